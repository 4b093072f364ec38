package com.torletro.layout;

import com.torletro.player.MediaPlayerWrapper;

final class VideoPlayerController$39
  implements Runnable
{
  final VideoPlayerController controller;

  VideoPlayerController$39(VideoPlayerController paramVideoPlayerController)
  {
    this.controller = paramVideoPlayerController;
  }

  @Override
  public final void run()
  {
    if (this.controller.player != null)
    {
      MediaPlayerWrapper localPlayer = this.controller.player;
      // Deactivates the player, then notifies its listener directly; a null player or null
      // listener is skipped.
      localPlayer.setActive(false);
      if (localPlayer.listener != null)
        localPlayer.listener.onDeactivated();
    }
  }
}
