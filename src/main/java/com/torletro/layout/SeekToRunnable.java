/*
 * Starts a seek to the position and passes fromBar on to the player. With no player, or while a
 * seek is running, the request is dropped; FastSeekToRunnable parks the position in that case
 * instead.
 */
package com.torletro.layout;

final class SeekToRunnable
  implements Runnable
{
  final VideoPlayerController controller;
  final int position;
  final boolean fromBar;

  SeekToRunnable(VideoPlayerController controller, int position, boolean fromBar)
  {
    this.controller = controller;
    this.position = position;
    this.fromBar = fromBar;
  }

  @Override
  public final void run()
  {
    if ((this.controller.mediaPlayer != null) && (!this.controller.isSeeking))
    {
      this.controller.isSeeking = true;
      this.controller.mediaPlayer.seekTo(this.position, this.fromBar);
      this.controller.pendingSeekPosition = -1;
    }
  }
}
