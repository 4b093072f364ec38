package com.torletro.layout;

import android.view.View;
import android.view.animation.AlphaAnimation;

import com.torletro.powerdvd.PDA111031_02.R;

final class HideUnlockButtonRunnable
  implements Runnable
{
  final VideoPlayerController controller;

  HideUnlockButtonRunnable(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void run()
  {
    // Fades the unlock button out and sets it INVISIBLE, so it keeps its layout space.
    View unlockButton = this.controller.findViewById(R.id.btn_unlock);
    VideoPlayerController.startFade(unlockButton, new AlphaAnimation(1.0F, 0.0F));
    unlockButton.setVisibility(View.INVISIBLE);
  }
}
