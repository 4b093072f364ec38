package com.torletro.layout;

import android.view.animation.AlphaAnimation;

final class VideoPlayerController$51
  implements Runnable
{
  final VideoPlayerController controller;

  VideoPlayerController$51(VideoPlayerController paramVideoPlayerController)
  {
    this.controller = paramVideoPlayerController;
  }

  @Override
  public final void run()
  {
    // While keepIndicatorVisible is set, the hide is skipped and not rescheduled; a later run must
    // hide it.
    if (!this.controller.keepIndicatorVisible)
    {
      VideoPlayerController.animateView(this.controller.indicatorView, new AlphaAnimation(1.0F, 0.0F));
      this.controller.indicatorView.setVisibility(4);
    }
  }
}
