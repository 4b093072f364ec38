package com.torletro.layout;

import android.view.animation.AlphaAnimation;

/**
 * Hides both control overlays with a fade-out unless keepControlsVisible is set; 4 is INVISIBLE,
 * so they still take layout space.
 */
final class HideSeekMessageRunnable
  implements Runnable
{
  final VideoPlayerController controller;

  HideSeekMessageRunnable(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void run()
  {
    if (!this.controller.seekOverlayActive)
    {
      VideoPlayerController.access$5200(this.controller.seekMessageLayout, new AlphaAnimation(1.0F, 0.0F));
      VideoPlayerController.access$5200(this.controller.simpleControlBar, new AlphaAnimation(1.0F, 0.0F));
      this.controller.seekMessageLayout.setVisibility(4);
      this.controller.simpleControlBar.setVisibility(4);
    }
  }
}
