package com.torletro.layout;

final class BringControlsToFrontRunnable
  implements Runnable
{
  final VideoPlayerController controller;

  BringControlsToFrontRunnable(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void run()
  {
    // playerUiView must be non-null; requestLayout lets the raised order take effect.
    this.controller.playerUiView.bringToFront();
    this.controller.playerUiView.requestLayout();
  }
}
