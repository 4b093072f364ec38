/*
 * Seeks the player to a position but never starts a second seek while isSeeking is set; the
 * position is parked in pendingSeekPosition instead, and a later run overwrites an earlier one.
 */
package com.torletro.layout;

final class FastSeekToRunnable
  implements Runnable
{
  final VideoPlayerController controller;
  final int position;

  FastSeekToRunnable(VideoPlayerController controller, int position)
  {
    this.controller = controller;
    this.position = position;
  }

  @Override
  public final void run()
  {
    if (this.controller.mediaPlayer != null)
    {
      // a seek is already running: remember the position for later
      if (this.controller.isSeeking)
      {
        this.controller.pendingSeekPosition = this.position;
      }
      else
      {
        this.controller.isSeeking = true;
        this.controller.mediaPlayer.seekTo(this.position);
        // -1 marks that no seek is waiting, so the started seek discards any parked position.
        this.controller.pendingSeekPosition = -1;
      }
    }
  }
}
