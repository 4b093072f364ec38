/*
 * Handles the banner-ad close button by first hiding the control bars. If the ad config allows
 * closing through in-app purchase, it calls notifyDtsPurchase(true); otherwise a product that is
 * not activated gets the serial-number activation dialog, and an activated one gets only the
 * hidden bars.
 */
package com.torletro.layout;

import android.view.View;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.wonton.AdConfigManager;
import com.torletro.wonton.ProductActivation;

final class CloseBannerAdClickListener
  implements View.OnClickListener
{
  final VideoPlayerController controller;

  CloseBannerAdClickListener(VideoPlayerController controller)
  {
    this.controller = controller;
  }

  @Override
  public final void onClick(View view)
  {
    this.controller.hideControlBars();
    if (AdConfigManager.getInstance(this.controller).isIAPAdClose())
    {
      this.controller.notifyDtsPurchase(true);
      return;
    }
    if (!ProductActivation.isActivated())
    {
      ActivationDialog.show(this.controller, this.controller.seekHintRunnable, App.getResString(R.string.Please_enter_your_serial_number), false);
      return;
    }
  }
}
