package com.torletro.layout;

final class SeekToRunnable
  implements Runnable
{
  final VideoPlayerController controller;
  final int position;
  final boolean precise;

  SeekToRunnable(VideoPlayerController paramVideoPlayerController, int paramInt, boolean paramBoolean)
  {
    this.controller = paramVideoPlayerController;
    this.position = paramInt;
    this.precise = paramBoolean;
  }

  @Override
  public final void run()
  {
    // A request arriving mid-seek is dropped, not stored. Any pending position is cleared once
    // this seek starts.
    if ((this.controller.mediaPlayer != null) && (!this.controller.isSeeking))
    {
      this.controller.isSeeking = true;
      this.controller.mediaPlayer.seekTo(this.position, this.precise);
      this.controller.pendingSeekPosition = -1;
    }
  }
}
