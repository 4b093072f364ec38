/*
 * Applies the visibility flags fixed at construction to the decor view of the controller's window,
 * replacing the flags that were set before.
 */
package com.torletro.layout;

final class SetSystemUiFlagsRunnable
  implements Runnable
{
  final VideoPlayerController controller;
  final int visibility;

  SetSystemUiFlagsRunnable(VideoPlayerController controller, int visibility)
  {
    this.controller = controller;
    this.visibility = visibility;
  }

  @Override
  public final void run()
  {
    this.controller.getWindow().getDecorView().setSystemUiVisibility(this.visibility);
  }
}
