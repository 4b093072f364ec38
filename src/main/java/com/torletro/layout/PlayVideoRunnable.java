package com.torletro.layout;

import com.torletro.util.MediaUtils;
import com.torletro.wonton.DtsManager;

/**
 * Opens a video in the player screen: its title, the tracks of the last video dropped, the play
 * counted, and the player opening info (its path) at seekTimeMs.
 */
final class PlayVideoRunnable implements Runnable {
    private final VideoPlayerController mController;
    private final String mVideoId;
    private final String mInfo;
    private final String mTitle;
    private final int mSeekTimeMs;
    private final String mCharset;

    PlayVideoRunnable(VideoPlayerController controller, String videoId, String info, String videoTitle,
            int seekTimeMs, String charset, String videoSize) {
        mController = controller;
        mVideoId = videoId;
        mInfo = info;
        mTitle = videoTitle;
        mSeekTimeMs = seekTimeMs;
        mCharset = charset;
    }

    @Override
    public void run() {
        VideoPlayerController c = mController;
        if (c.mediaPlayer == null) {
            return;
        }
        c.pageParamTitle = c.resolveVideoTitle(mVideoId, mInfo, mTitle, mCharset);
        c.fileNameText.setText(c.pageParamTitle);
        c.subtitleTracks = null;
        c.currentSubtitleIndex = -1;
        c.mStrAudioTrackNames = null;
        c.currentAudioTrackIndex = 0;
        c.playbackStartTime = System.currentTimeMillis();
        DtsManager preferences = DtsManager.getInstance(c);
        preferences.setTimesOfPlaying(preferences.getTimesOfPlaying() + 1);
        c.toggleLoading(true);
        c.mediaPlayer.saveResumePosition(mSeekTimeMs, MediaUtils.buildResumeKey(new String[] { mInfo }));
        c.mediaPlayer.openSource(mInfo, mCharset);
    }
}
