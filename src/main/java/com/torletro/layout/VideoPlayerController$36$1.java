package com.torletro.layout;

final class VideoPlayerController$36$1
  implements Runnable
{
  final VideoPlayerController$36 outer;
  final PlayVideoRunnable task;

  VideoPlayerController$36$1(VideoPlayerController$36 param36, PlayVideoRunnable paramDeferredPlayTask)
  {
    this.outer = param36;
    this.task = paramDeferredPlayTask;
  }

  @Override
  public final void run()
  {
    // Queues the same deferred play task on the controller handler, not inline.
    this.outer.controller.mHandler.post(this.task);
  }
}
