package com.torletro.layout;

final class StopVideoRunnable
  implements Runnable
{
  final VideoPlayerController controller;
  final boolean active;

  StopVideoRunnable(VideoPlayerController paramVideoPlayerController, boolean paramBoolean)
  {
    this.controller = paramVideoPlayerController;
    this.active = paramBoolean;
  }

  @Override
  public final void run()
  {
    // Passes the flag to the player; with no player the call is skipped.
    if (this.controller.mediaPlayer != null)
      this.controller.mediaPlayer.setActive(this.active);
  }
}
