package com.torletro.layout;

import android.view.View;
import android.view.animation.AlphaAnimation;

final class ShowVolumeIndicatorRunnable
  implements Runnable
{
  final VideoPlayerController controller;

  ShowVolumeIndicatorRunnable(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void run()
  {
    VideoPlayerController.startFade(this.controller.volumeMessageLayout, new AlphaAnimation(0.0F, 1.0F));
    this.controller.volumeMessageLayout.setVisibility(View.VISIBLE);
    // Fades the indicator in, then runs volumeIndicatorHideRunnable 200 ms later; repeated runs
    // queue repeated callbacks.
    this.controller.mHandler.postDelayed(this.controller.volumeIndicatorHideRunnable, 200L);
  }
}
