package com.torletro.player;

import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.torletro.huf4android.CLTimedTextDriver;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.VideoPlayer;
import com.torletro.layout.PlayerEventListener;
import com.torletro.media.CLMediaPlayerWrapper;
import com.torletro.media.video.CLVideoView;
import com.torletro.util.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The player screen's video engine. The huf4android VideoPlayer plays the source on the
 * CLVideoView's surface; this keeps its state as a PlayerState, the positions where sources
 * resume, the subtitle files beside the source, and hands the player's events to the screen's
 * PlayerEventListener.
 */
public class PlayerCore implements VideoPlayer.VideoPlayerListener {
    private static final String TAG = "PlayerCore";
    private static final String SUBRIP = "application/x-subrip";

    private final HufHost mHost;
    private final Handler mHandler = new Handler();
    /** The engine; null until a source is opened and after it is released. */
    public VideoPlayer player = null;
    public PlayerEventListener eventListener = null;
    public PlayerCommandHandler commandHandler = null;
    public boolean debugEnabled = false;
    public DebugInfoHolder debugInfo = null;
    public long debugStartTime = 0;
    /** Positions to resume at, by MediaUtils.buildResumeKey of the source. */
    public final HashMap<String, Long> resumeCache = new HashMap<String, Long>();
    public CLVideoView videoView = null;
    /** The source being opened; cleared once it is prepared. */
    public String pendingSource = null;
    public final AudioManager audioManager;
    public int duration = 0;
    public boolean isPreparing = false;
    public String mimeType = "";

    private PlayerState mState = PlayerState.IDLE;
    private String mSource = null;
    private ArrayList<SubtitleTrack> mSubtitleTracks = null;
    private CLTimedTextDriver mSubtitle = null;
    private final Runnable mSubtitleUpdate = new Runnable() {
        @Override
        public void run() {
            if (mSubtitle == null) {
                return;
            }
            videoView.getOverlayView().setText(mSubtitle.getText(getCurrentPosition()));
            mHandler.postDelayed(this, 200);
        }
    };

    /**
     * The engine follows CONFIG_CLMEDIAPLAYER as VideoPlayer reads it; engine names the same
     * choice.
     */
    public PlayerCore(Context context, CLMediaPlayerWrapper.Engine engine) {
        mHost = (HufHost) context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        commandHandler = new PlayerCommandHandler(this);
        commandHandler.start();
    }

    /**
     * Opens source on the video view. It starts at the position saved for it in resumeCache, once
     * prepared; eventListener hears when it is.
     */
    public void openSource(String source, String charset) {
        if (mState == PlayerState.DESTROY) {
            return;
        }
        setSubtitleTrack(0, false);
        mSource = source;
        mSubtitleTracks = null;
        pendingSource = source;
        isPreparing = true;
        duration = 0;
        if (player == null) {
            player = new VideoPlayer(mHost);
            player.setListener(this);
        }
        player.setMimeType(mimeType);
        player.initSurfaceView(videoView.getSurfaceView());
        try {
            player.openVideo(source, source, -1);
        } catch (IOException e) {
            Log.e(TAG, "openSource " + source, e);
            onError(MediaPlayer.MEDIA_ERROR_UNKNOWN);
        }
    }

    public void setState(PlayerState state) {
        mState = state;
    }

    public PlayerState getState() {
        if (mState == PlayerState.DESTROY || player == null) {
            return mState;
        }
        return PlayerState.valueOf(player.getCurState());
    }

    public void releaseMediaPlayer() {
        if (Looper.myLooper() != mHandler.getLooper()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    releaseMediaPlayer();
                }
            });
            return;
        }
        mHandler.removeCallbacks(mSubtitleUpdate);
        mSubtitle = null;
        VideoPlayer engine = player;
        player = null;
        if (engine != null) {
            engine.destroy();
        }
    }

    public void play() {
        if (player != null && getState() != PlayerState.PLAYING) {
            player.playVideo();
        }
    }

    public void pause() {
        if (player != null) {
            player.pauseVideo();
        }
    }

    /** An inactive player stops; the screen hears nothing of it. */
    public void setActive(boolean active) {
        if (!active && player != null) {
            player.stopVideo();
        }
    }

    public void seekTo(int msec) {
        if (player != null) {
            player.seekTo(msec);
        }
    }

    /** fromBar: the seek comes from the seek bar, where the engine seeks the same way. */
    public void seekTo(int msec, boolean fromBar) {
        seekTo(msec);
    }

    public int getCurrentPosition() {
        return player == null ? 0 : player.getPosition();
    }

    /** Moves the music volume steps steps in direction (1 up, -1 down). */
    public void adjustVolume(int steps, int direction) {
        for (int i = 0; i < steps; i++) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
        }
    }

    public void saveResumePosition(long position, String key) {
        resumeCache.put(key, position);
    }

    /**
     * Fits the video into the screen; with a display aspect ratio set (crop to fill) it covers
     * the screen instead, its overflow cut off.
     */
    public void refreshVideoLayout() {
        if (player == null) {
            return;
        }
        player.resetSurfaceView();
        ViewGroup.LayoutParams params = videoView.getSurfaceView().getLayoutParams();
        if (videoView.getDisplatAspectRatio() != 0 && params.width > 0 && params.height > 0) {
            Point size = new Point();
            mHost.getWindowManager().getDefaultDisplay().getSize(size);
            float scale = Math.max((float) size.x / params.width, (float) size.y / params.height);
            params.width = (int) (params.width * scale);
            params.height = (int) (params.height * scale);
            videoView.getSurfaceView().setLayoutParams(params);
        }
    }

    /** Switches between fitting and filling the screen; returns the display aspect ratio now set, 0 for fitting. */
    public double toggleCropToFill() {
        double ratio = 0;
        if (videoView.getDisplatAspectRatio() == 0) {
            Point size = new Point();
            mHost.getWindowManager().getDefaultDisplay().getSize(size);
            ratio = (double) size.x / size.y;
        }
        videoView.setDisplayAspectRatio(ratio);
        refreshVideoLayout();
        return ratio;
    }

    public String[] getAudioTrackNames() {
        return player == null ? null : player.getAudioTrackLanguages();
    }

    public ArrayList getAudioTrackIds() {
        return player == null ? null : player.getAudioTrackIndexes();
    }

    public boolean setAudioTrack(int trackId) {
        return player != null && player.selectTrack(trackId);
    }

    /**
     * The .srt files beside the source whose names begin with its name, e.g. movie.srt and
     * movie.en.srt for movie.mp4; null when no source is open.
     */
    public ArrayList<SubtitleTrack> getSubtitleTracks() {
        if (mSource == null) {
            return null;
        }
        if (mSubtitleTracks == null) {
            mSubtitleTracks = new ArrayList<SubtitleTrack>();
            File video = new File(mSource);
            String name = video.getName();
            String base = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
            File[] files = video.getAbsoluteFile().getParentFile() == null ? null
                    : video.getAbsoluteFile().getParentFile().listFiles();
            if (files != null) {
                java.util.Arrays.sort(files);
                for (File file : files) {
                    if (file.getName().startsWith(base) && file.getName().toLowerCase().endsWith(".srt")) {
                        mSubtitleTracks.add(new SubtitleTrack(file.getPath(), file.getName(),
                                MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, SUBRIP, mSubtitleTracks.size()));
                    }
                }
            }
        }
        return new ArrayList<SubtitleTrack>(mSubtitleTracks);
    }

    /** Shows the subtitle track trackId over the video, or none when enable is false. */
    public boolean setSubtitleTrack(int trackId, boolean enable) {
        mHandler.removeCallbacks(mSubtitleUpdate);
        mSubtitle = null;
        if (videoView != null) {
            videoView.getOverlayView().setText("");
        }
        if (!enable) {
            return true;
        }
        if (mSubtitleTracks == null || trackId < 0 || trackId >= mSubtitleTracks.size()) {
            return false;
        }
        SubtitleTrack track = mSubtitleTracks.get(trackId);
        CLTimedTextDriver driver = new CLTimedTextDriver();
        try {
            driver.addTimedTextSource(track.name, track.mimeType);
        } catch (Exception e) {
            Log.e(TAG, "setSubtitleTrack " + track.name, e);
            return false;
        }
        mSubtitle = driver;
        mSubtitleUpdate.run();
        return true;
    }

    @Override
    public void onError(int errorCode) {
        isPreparing = false;
        if (eventListener != null) {
            eventListener.onError(errorCode);
        }
    }

    @Override
    public void onCompletion() {
        if (eventListener != null) {
            eventListener.onCompletion();
        }
    }

    @Override
    public void onStatusChanged(String status) {
        if (eventListener != null) {
            eventListener.onStatusChanged(status);
        }
    }

    /** The source starts at its saved position, if any, before the screen hears of it. */
    @Override
    public void onPrepared() {
        isPreparing = false;
        pendingSource = null;
        duration = player.getDuration();
        Long position = resumeCache.get(MediaUtils.buildResumeKey(new String[] { mSource }));
        if (position != null && position > 0 && position < duration) {
            player.seekTo(position.intValue());
        }
        refreshVideoLayout();
        if (eventListener != null) {
            eventListener.onPrepared();
        }
    }

    @Override
    public void onSeekCompleted() {
        if (eventListener != null) {
            eventListener.onSeekCompleted();
        }
    }

    @Override
    public void onVolumeChanged(boolean volumeUp) {
        if (eventListener != null) {
            eventListener.onVolumeChanged(volumeUp);
        }
    }

    @Override
    public void onBufferingStateChanged(boolean buffering) {
        if (eventListener != null) {
            eventListener.onBufferingStateChanged(buffering);
        }
    }
}
