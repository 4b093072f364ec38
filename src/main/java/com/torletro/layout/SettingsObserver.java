package com.torletro.layout;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches the system settings, where the volume is kept, for the video player's volume icon.
 */
final class SettingsObserver extends ContentObserver {
    private final VideoPlayerController mController;

    SettingsObserver(VideoPlayerController controller, Handler handler) {
        super(handler);
        mController = controller;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (mController.volumeButton != null) {
            mController.setVolumeIcon(mController.volumeButton, mController.getVolumeLevel());
        }
    }
}
