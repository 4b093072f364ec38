package com.torletro.layout;

final class VideoPlayerController$48
  implements Runnable
{
  final VideoPlayerController controller;

  VideoPlayerController$48(VideoPlayerController paramVideoPlayerController)
  {
    this.controller = paramVideoPlayerController;
  }

  @Override
  public final void run()
  {
    // Only deactivates the player; its listener's onDeactivated is not called here.
    if (this.controller.mediaPlayer != null)
      this.controller.mediaPlayer.setActive(false);
  }
}
