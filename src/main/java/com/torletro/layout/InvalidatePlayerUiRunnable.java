/*
 * Asks the controller to invalidate its player UI. It reaches the controller through the
 * SubtitleDrawnListener that created this runnable.
 */
package com.torletro.layout;

final class InvalidatePlayerUiRunnable
  implements Runnable
{
  final SubtitleDrawnListener outer;

  InvalidatePlayerUiRunnable(SubtitleDrawnListener outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    VideoPlayerController.invalidatePlayerUi(this.outer.controller);
  }
}
