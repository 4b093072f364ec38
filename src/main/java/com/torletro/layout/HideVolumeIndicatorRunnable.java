/*
 * Fades the volume indicator out and makes it INVISIBLE, so it still takes layout space; while
 * keepIndicatorVisible is set the run does nothing and the indicator stays on screen.
 */
package com.torletro.layout;

import android.view.View;
import android.view.animation.AlphaAnimation;

final class HideVolumeIndicatorRunnable
  implements Runnable
{
  final VideoPlayerController controller;

  HideVolumeIndicatorRunnable(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void run()
  {
    if (!this.controller.keepIndicatorVisible)
    {
      VideoPlayerController.startFade(this.controller.volumeMessageLayout, new AlphaAnimation(1.0F, 0.0F));
      this.controller.volumeMessageLayout.setVisibility(View.INVISIBLE);
    }
  }
}
