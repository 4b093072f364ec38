package com.torletro.layout;

import com.torletro.player.PlayerCore;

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
    if (this.controller.mediaPlayer != null)
    {
      PlayerCore localPlayer = this.controller.mediaPlayer;
      // Deactivates the player, then notifies its listener directly; a null player or null
      // listener is skipped.
      localPlayer.setActive(false);
      if (localPlayer.eventListener != null)
        localPlayer.eventListener.onDeactivated();
    }
  }
}
