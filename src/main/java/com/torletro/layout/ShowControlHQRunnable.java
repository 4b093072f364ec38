/*
 * run tests playerUiView against null with an empty body, so it has no effect on any state.
 */
package com.torletro.layout;

final class ShowControlHQRunnable
  implements Runnable
{
  final VideoPlayerController controller;

  ShowControlHQRunnable(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void run()
  {
    if (this.controller.playerUiView == null)
    {
    }
  }
}
