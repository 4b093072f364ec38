package com.torletro.layout;

import android.view.View;
import android.view.animation.AlphaAnimation;

import com.torletro.powerdvd.PDA111031_02.R;

final class ShowUnlockButtonRunnable
  implements Runnable
{
  final VideoPlayerController controller;

  ShowUnlockButtonRunnable(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void run()
  {
    // Fades the unlock button in, sets its width, and schedules unlockButtonHideRunnable 2000 ms later.
    // A repeat run queues another callback without removing the pending one.
    View unlockButton = this.controller.findViewById(R.id.btn_unlock);
    VideoPlayerController.startFade(unlockButton, new AlphaAnimation(0.0F, 1.0F));
    unlockButton.setVisibility(View.VISIBLE);
    unlockButton.getLayoutParams().width = VideoPlayerController.getEqualizerDialogWidth(this.controller);
    this.controller.mHandler.postDelayed(this.controller.unlockButtonHideRunnable, 2000L);
  }
}
