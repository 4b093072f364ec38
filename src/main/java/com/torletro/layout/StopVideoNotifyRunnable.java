package com.torletro.layout;

import com.torletro.player.PlayerCore;

final class StopVideoNotifyRunnable
  implements Runnable
{
  final VideoPlayerController controller;

  StopVideoNotifyRunnable(VideoPlayerController paramVideoPlayerController)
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
