package com.torletro.layout;

import com.torletro.huf4android.VideoPlayer;

/**
 * The video player screen's ear on its PlayerCore: the player's events go to the page
 * (huf.pal.VideoPlayer.on...) and to the screen's loading layer and pending seek.
 */
public class PlayerEventListener implements VideoPlayer.VideoPlayerListener {
    private final VideoPlayerController mController;

    public PlayerEventListener(VideoPlayerController controller) {
        mController = controller;
    }

    private void callPage(String event, String param) {
        mController.CallJSFunction("huf.pal.VideoPlayer." + event, param == null ? null : new String[] { param });
    }

    @Override
    public void onError(int errorCode) {
        mController.toggleLoading(false);
        callPage("onError", String.valueOf(errorCode));
    }

    @Override
    public void onCompletion() {
        callPage("onCompletion", null);
    }

    @Override
    public void onStatusChanged(String status) {
        callPage("onStatusChanged", status);
    }

    @Override
    public void onPrepared() {
        mController.toggleLoading(false);
        callPage("onPrepared", String.valueOf(mController.getDuration()));
    }

    /** The seek asked for while this one ran goes next. */
    @Override
    public void onSeekCompleted() {
        mController.mHandler.post(new Runnable() {
            public void run() {
                mController.isSeeking = false;
                if (mController.pendingSeekPosition >= 0) {
                    mController.fastSeekTo(mController.pendingSeekPosition);
                }
            }
        });
    }

    @Override
    public void onVolumeChanged(boolean volumeUp) {
        callPage("onVolumeChange", null);
    }

    @Override
    public void onBufferingStateChanged(boolean buffering) {
        mController.toggleLoading(buffering);
    }

    /** The player stopped where a seek ended the video: the page hears it as the video's end. */
    public void onDeactivated() {
        callPage("onCompletion", null);
    }
}
