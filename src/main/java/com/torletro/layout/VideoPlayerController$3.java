package com.torletro.layout;

import android.view.animation.AlphaAnimation;

/**
 * Hides both control overlays with a fade-out unless keepControlsVisible is set; 4 is INVISIBLE,
 * so they still take layout space.
 */
final class VideoPlayerController$3
  implements Runnable
{
  final VideoPlayerController controller;

  VideoPlayerController$3(VideoPlayerController paramVideoPlayerController)
  {
    this.controller = paramVideoPlayerController;
  }

  @Override
  public final void run()
  {
    if (!this.controller.keepControlsVisible)
    {
      VideoPlayerController.animateView(this.controller.primaryOverlay, new AlphaAnimation(1.0F, 0.0F));
      VideoPlayerController.animateView(this.controller.secondaryOverlay, new AlphaAnimation(1.0F, 0.0F));
      this.controller.primaryOverlay.setVisibility(4);
      this.controller.secondaryOverlay.setVisibility(4);
    }
  }
}
