package com.torletro.layout;

final class VideoPlayerController$34
  implements Runnable
{
  final VideoPlayerController controller;

  VideoPlayerController$34(VideoPlayerController paramVideoPlayerController)
  {
    this.controller = paramVideoPlayerController;
  }

  @Override
  public final void run()
  {
    // Panel must be non-null; requestLayout lets the raised order take effect.
    this.controller.playerUiView.bringToFront();
    this.controller.playerUiView.requestLayout();
  }
}
