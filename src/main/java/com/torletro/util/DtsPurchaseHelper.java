package com.torletro.util;

import android.app.Activity;
import android.content.Intent;

import com.torletro.widget.IapActionListener;

/**
 * The DTS audio purchase of a player screen. A purchase's result (request 10001) comes back
 * through handleActivityResult; the store's stand-in answers unpaid, so the screen hears that
 * nothing was bought.
 */
public class DtsPurchaseHelper {
    public static final int REQUEST_CODE = 10001;
    private Activity mActivity;

    public DtsPurchaseHelper(Activity activity) {
        mActivity = activity;
    }

    /** Whether the result was the purchase's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || mActivity == null) {
            return false;
        }
        if (mActivity instanceof IapActionListener) {
            ((IapActionListener) mActivity).handleIAPNoAction();
        }
        return true;
    }

    /** What the store answers decides the purchase, not the screen: this changes nothing. */
    public void setPurchased(boolean purchased) {
    }

    public void dispose() {
        mActivity = null;
    }
}
