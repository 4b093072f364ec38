package com.torletro.layout;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Pauses the video player when a call rings or is taken.
 */
final class CallStateListener extends PhoneStateListener {
    private final VideoPlayerController mController;

    CallStateListener(VideoPlayerController controller) {
        mController = controller;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        if (state != TelephonyManager.CALL_STATE_IDLE) {
            mController.pauseVideo();
        }
    }
}
