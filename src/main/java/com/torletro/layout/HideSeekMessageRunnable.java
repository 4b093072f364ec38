package com.torletro.layout;

import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * Hides both control overlays with a fade-out unless seekOverlayActive is set; they turn
 * INVISIBLE, so they still take layout space.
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
      VideoPlayerController.startFade(this.controller.seekMessageLayout, new AlphaAnimation(1.0F, 0.0F));
      VideoPlayerController.startFade(this.controller.simpleControlBar, new AlphaAnimation(1.0F, 0.0F));
      this.controller.seekMessageLayout.setVisibility(View.INVISIBLE);
      this.controller.simpleControlBar.setVisibility(View.INVISIBLE);
    }
  }
}
