package com.torletro.util;

import android.view.View;

/**
 * The banner's close button: hides the banner for its hidden minutes and tells its visibility
 * callback.
 */
public final class AdController$2 implements View.OnClickListener {
    final AdController controller;

    public AdController$2(AdController controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(View view) {
        controller.mHiddenUntil = System.currentTimeMillis() + controller.hiddenMinutes * 60000L;
        controller.hideAd(true);
        if (controller.visibilityCallback != null) {
            controller.visibilityCallback.onClick(view);
        }
    }
}
