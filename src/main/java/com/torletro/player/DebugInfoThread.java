package com.torletro.player;

import android.os.Handler;
import android.os.Looper;

/**
 * Writes the player's state into its debugging overlay every 100 ms until debugging is turned
 * off.
 */
public class DebugInfoThread extends Thread {
    private final PlayerCore mCore;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public DebugInfoThread(PlayerCore core) {
        super("DebugInfoThread");
        mCore = core;
    }

    @Override
    public void run() {
        while (mCore.debugEnabled) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    DebugInfoHolder info = mCore.debugInfo;
                    if (info == null || !mCore.debugEnabled) {
                        return;
                    }
                    info.codecInfo.setText("mimetype: " + mCore.mimeType);
                    info.playingInfo.setText((System.currentTimeMillis() - mCore.debugStartTime) + " ms - "
                            + mCore.getState() + " " + mCore.getCurrentPosition() + "/" + mCore.duration);
                }
            });
        }
    }
}
