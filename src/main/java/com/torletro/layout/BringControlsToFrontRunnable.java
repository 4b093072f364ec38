package com.torletro.layout;

final class BringControlsToFrontRunnable
  implements Runnable
{
  final VideoPlayerController controller;

  BringControlsToFrontRunnable(VideoPlayerController paramVideoPlayerController)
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
