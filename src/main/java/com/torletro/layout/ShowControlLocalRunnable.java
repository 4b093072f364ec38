package com.torletro.layout;

/**
 * Runnable holding its controller; run() only reads playerUiView and changes no state.
 */
final class ShowControlLocalRunnable
  implements Runnable
{
  final VideoPlayerController controller;

  ShowControlLocalRunnable(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void run()
  {
    if (this.controller.playerUiView == null);
  }
}
