/*
 * Passes fullscreen events from the bar animation to the controller: entering hides the system
 * bars, exiting restores the fullscreen UI. Both run only on API 16 (Jelly Bean) and later, so
 * older devices ignore them.
 */
package com.torletro.layout;

import android.os.Build;

import com.torletro.widget.BarAnimationListener;

final class FullscreenBarAnimationListener
  implements BarAnimationListener
{
  final VideoPlayerController controller;

  FullscreenBarAnimationListener(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void onEnterFullscreen()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
      VideoPlayerController.hideSystemBars(this.controller);
  }

  @Override
  public final void onExitFullscreen()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
      this.controller.setFullscreenUi();
  }
}
