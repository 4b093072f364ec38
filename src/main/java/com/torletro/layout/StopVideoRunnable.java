/*
 * Sets the player's active flag to the value fixed at construction, so one class serves both
 * activating and deactivating; with no player it does nothing.
 */
package com.torletro.layout;

final class StopVideoRunnable
  implements Runnable
{
  final VideoPlayerController controller;
  final boolean active;

  StopVideoRunnable(VideoPlayerController controller, boolean active)
  {
    this.controller = controller;
    this.active = active;
  }

  @Override
  public final void run()
  {
    if (this.controller.mediaPlayer != null)
      this.controller.mediaPlayer.setActive(this.active);
  }
}
