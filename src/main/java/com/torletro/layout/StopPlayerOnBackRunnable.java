/*
 * Deactivates the controller's player with setActive(false) when run; with no player it does
 * nothing, and no listener is notified.
 */
package com.torletro.layout;

final class StopPlayerOnBackRunnable
  implements Runnable
{
  final VideoPlayerController controller;

  StopPlayerOnBackRunnable(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void run()
  {
    if (this.controller.mediaPlayer != null)
      this.controller.mediaPlayer.setActive(false);
  }
}
