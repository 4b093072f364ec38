/*
 * Runs one video playback session on a SurfaceView through CLMediaPlayerWrapper, offering open,
 * play, pause, stop and seek, plus volume and audio-track control, and passing player events to a
 * single VideoPlayerListener. openVideo releases any previous engine, creates a new one (retrying
 * with the Android engine on IOException) and prepares it asynchronously; onPrepared marks it
 * ready, and playVideo then starts it along with a position-polling thread. The size, completion,
 * prepared and error callbacks compare the reporting wrapper with mMediaPlayer, so events from a
 * replaced engine are dropped. The state string is guarded by STATE_LOCK, while position, seek
 * target and flags are plain fields shared by the caller, the position thread, a seek-poll thread
 * and runnables posted to mHandler. Seeks and quality switches store a target in mSeekMSec, which
 * checkSeek compares with polled positions to decide completion or a retry.
 */
package com.torletro.huf4android;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.media.CLMediaPlayerWrapper;
import com.torletro.media.CLMediaPlayerWrapperListener;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.wonton.DeviceProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 
 * VideoPlayer wraps CLMediaPlayerWrapper and related video controls
 * (seek, pause, play, stop...)
 * 
 */
public class VideoPlayer implements
        CLMediaPlayerWrapperListener, TcpRelayUdpService.RelayListener {

    private final String TAG = "VideoPlayer";

    /**
     * Playback states held in mCurrentState; the code compares them by reference (== and !=), so
     * any state set must be one of these constants, not an equal string built elsewhere.
     */
    public static class STATE {
        public static final String DESTROY = "DESTROY";
        public static final String IDLE = "IDLE";
        public static final String PREPARING = "PREPARING";
        public static final String PREPARED = "PREPARED";
        public static final String PLAYING = "PLAYING";
        public static final String PAUSED = "PAUSED";
        public static final String PLAYBACK_COMPLETED = "PLAYBACK_COMPLETED";
        public static final String STOPPED = "STOPPED";
        public static final String ERROR = "ERROR";
        public static final String RESUME = "RESUME";
        public static final String SUSPEND = "SUSPEND";
        public static final String END = "END";
        public static final String SUSPEND_UNSUPPORTED = "SUSPEND_UNSUPPORTED";
    }

    /**
     * Receives player events on whatever thread raised them, which can be the caller of a control
     * method, the position thread, the seek poller or mHandler's thread.
     */
    public interface VideoPlayerListener {

        void onError(int errorCode);

        void onCompletion();

        /**
         * Receives the new STATE constant, and only when the state actually changed.
         */
        void onStatusChanged(String status);

        void onPrepared();

        void onSeekCompleted();
        
        void onVolumeChanged(boolean volumeUp);

        void onBufferingStateChanged(boolean buffering);
    }

    /**
     * Created without a looper argument, so it binds to the constructing thread; debug refreshes,
     * relay errors and buffer timeouts are posted to run there.
     */
    private Handler mHandler = new Handler();

    private HufHost mHufHost = null;

    private SurfaceView mSurfaceView = null;
    private SurfaceHolder mSurfaceHolder = null;

    private CLMediaPlayerWrapper mMediaPlayer = null;

    private AudioManager mAudioManager = null;

    private PhoneStateListener mPhoneStateListener = null;
    private TelephonyManager mTelephonyManager = null;
    private VideoPlayerListener mListener = null;

    /**
     * Stays -1 until the engine reports a positive size; with -1 values resetSurfaceView gives the
     * view the full display size.
     */
    private int mVideoWidth = -1;
    private int mVideoHeight = -1;
    private String mVideoPath = null;
    private String mFilePath = null;

    /**
     * Read and written through getCurState and setCurState under STATE_LOCK.
     */
    private String mCurrentState = STATE.IDLE;

    /**
     * Set by onPrepared, cleared by initMediaPlayer and onError; playVideo, getPosition and the
     * position thread all wait on it.
     */
    private boolean mIsPrepared = false;
    private boolean mIsError = false;
    private boolean mIsBuffering = false;
    /**
     * True while reopening at a saved position (openVideo with seekToMSec of 0 or more); it keeps
     * mCurrentPosition across release and makes getPosition report it until seekToCompleted clears
     * it.
     */
    private boolean mIsQualitySelecting = false;
    private boolean mIsSeeking = false;
    /**
     * Set once the buffering timeout has been reported, so the position thread posts that error
     * only once.
     */
    private boolean mIsBufferTimeoutNotified = false;

    private int mPlaybackEngineMode = CLMediaPlayerWrapper.PLAYBACK_ENGINE_AUTODETECT;
    /**
     * Pending seek target in ms; -1 means none. checkSeek compares polled positions against it.
     */
    private int mSeekMSec = -1;
    /**
     * Wall-clock time of the last position poll, used to extrapolate playback when the engine
     * reports 0.
     */
    private long mPreviousTime = 0;
    /**
     * Last accepted position in ms, which getPosition returns instead of querying the engine.
     */
    private int mCurrentPosition = 0;
    private int mDuration = 0;
    private int mBufferingPercent = 0;
    private String mBufferingState = "UNKNOWN";
    private Object DEBUG_LOCK = new Object();
    /**
     * Bounded log shown in the debug overlay; guarded by DEBUG_LOCK because control calls,
     * callbacks and the handler refresh all touch it.
     */
    private ArrayList<String> mBufferDebugMsg = new ArrayList<String>();
    private Thread mCheckSeekThread = null;
    private PositionThread mPositionThread = null;
    private long mDebugStartTime = 0;
    private boolean mShowDebug = false;
    private String mStrMimeType = "";

    /**
     * Appends a timestamped line only while the overlay is on. It keeps at most 20 lines on
     * extra-large screens and 10 otherwise, dropping the oldest first; e.g. a seek 1500 ms after
     * the overlay started logs "1500 - seekTo:60000".
     */
    private void addToDebugMsg(String msg) {
        if (mShowDebug == true) {
            synchronized (DEBUG_LOCK) {
                int max = 0;
                if ((mHufHost.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    max = 20;
                } else {
                    max = 10;
                }
                if (mBufferDebugMsg.size() >= max) {
                    mBufferDebugMsg.remove(0);
                }
                long addtime = System.currentTimeMillis() - mDebugStartTime;
                mBufferDebugMsg.add(addtime + " - " + msg);
            }
        }
    }

    /**
     * When the overlay is enabled, resets the timestamp origin, shows the text view and starts a
     * thread that posts a refresh to mHandler every 100 ms, so the TextView is only touched on the
     * handler's thread. The loop ends once mShowDebug turns false, which destroy does.
     */
    private void showDebugMessage() {
        if (mShowDebug == true) {
            mDebugStartTime = System.currentTimeMillis();
            mHufHost.findViewById(R.id.textViewDebug)
                    .setVisibility((mShowDebug == true) ? View.VISIBLE : View.GONE);
            Thread t = new Thread(new Runnable() {

                private String toStr(boolean v) {
                    return v ? "1" : "0";
                }

                @Override
                public void run() {
                    while (mShowDebug == true) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                        // Builds a snapshot of the fields and then reads the log lines under
                        // DEBUG_LOCK before setting the text.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String str = "";
                                str += "mFilePath: " + mFilePath + "\n";
                                str += "mVideoPath: " + mVideoPath + "\n";
                                str += "\n";
                                str += "mCurrentState: " + mCurrentState + "\n";
                                str += "mDuration: " + mDuration + "\n";
                                str += "mCurrentPosition: " + mCurrentPosition + "\n";
                                str += "mSeekMSec: " + mSeekMSec + "\n";
                                str += "mPreviousTime: " + mPreviousTime;
                                str += "\n\n";
                                str += "mIsPrepared:" + toStr(mIsPrepared) + ",";
                                str += "mIsError:" + toStr(mIsError) + ",";
                                str += "mIsBuffering:" + toStr(mIsBuffering) + ",";
                                str += "mIsQualitySelecting:" + toStr(mIsQualitySelecting) + ",";
                                str += "mIsSeeking:" + toStr(mIsSeeking) + ",";
                                str += "mIsBufferTimeoutNotified:" + toStr(mIsBufferTimeoutNotified) + ",";
                                str += "mPlaybackEngineMode:" + mPlaybackEngineMode;
                                str += "\n\n";
                                str += "mBufferingPercent:" + mBufferingPercent + ",";
                                str += "mBufferingState: " + mBufferingState;
                                str += "\n\n";
                                str += "mimetype:" + mStrMimeType + "\n\n";
                                synchronized (DEBUG_LOCK) {
                                    for (String each : mBufferDebugMsg) {
                                        str += each + "\n";
                                    }
                                }
                                TextView tv =
                                    (TextView) mHufHost.findViewById(R.id.textViewDebug);
                                if (tv != null) {
                                    tv.setText(str);
                                }
                            }
                        });
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Only shown in the debug overlay.
     */
    public void setMimeType(String mimetype) {
        mStrMimeType = mimetype;
    }

    /**
     * Swaps the state under STATE_LOCK but notifies the listener outside the lock and only when
     * the state changed, so pausing twice sends a single onStatusChanged(PAUSED).
     */
    private String setCurState(String state) {
        boolean isChanged = false;
        synchronized (STATE_LOCK) {
            String oldState = mCurrentState;
            mCurrentState = state;
            // Reference comparison suffices because every caller passes a STATE constant.
            if (oldState != mCurrentState) {
                isChanged = true;
            }
        }
        if (mListener != null && isChanged) {
            mListener.onStatusChanged(mCurrentState);
        }
        addToDebugMsg("setCurState: " + state);
        return mCurrentState;
    }

    private Object STATE_LOCK = new Object();

    public String getCurState() {
        synchronized (STATE_LOCK) {
            return mCurrentState;
        }
    }

    /**
     * Only logs call-state changes; playback is neither paused nor resumed here.
     */
    public class VideoPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.v(TAG, "onCallStateChanged(): ");
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.v(TAG, "CALL_STATE.STATE_IDLE(): ");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.v(TAG, "CALL_STATE.STATE_OFFHOOK(): ");
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    Log.v(TAG, "CALL_STATE.STATE_RINGING(): ");
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    @Override
    public void onTimedText(CLMediaPlayerWrapper mp, TimedText text) {
    }

    /**
     * Registers the call-state listener for the object's lifetime; destroy unregisters it.
     */
    public VideoPlayer(HufHost hufHost) {
        mHufHost = hufHost;
        mPhoneStateListener = new VideoPhoneStateListener();
        mTelephonyManager =
            (TelephonyManager) mHufHost.getSystemService(Context.TELEPHONY_SERVICE);
        mTelephonyManager.listen(mPhoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
        mAudioManager =
            (AudioManager) mHufHost.getSystemService(Context.AUDIO_SERVICE);

    }

    /**
     * Must run before openVideo, which returns without opening while no surface is set. It uses
     * push buffers, switches to RGB_565 on one device profile, and starts the debug overlay if
     * enabled.
     */
    public void initSurfaceView(SurfaceView sv) {
        Log.v(TAG, "initSurfaceView");
        mSurfaceView = sv;
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        if (DeviceProfile.getThisDeviceProfile() == DeviceProfile.motorolaMilestone) {
            mSurfaceHolder.setFormat(PixelFormat.RGB_565);
            Log.w(TAG, "initSurfaceView(): setFormat(RGB_565)");
        }
        showDebugMessage();
    }

    private String getFileExtension() {
        return mFilePath.substring(mFilePath.lastIndexOf(".") + 1,
                mFilePath.length());
    }

    /**
     * Starts a new session: resets seek flags, releases any previous engine, re-reads the engine
     * mode, then creates, wires and asynchronously prepares the engine, with readiness arriving
     * through onPrepared. A seekToMSec of 0 or more marks a quality switch, so the position
     * survives release and the position thread seeks there after play. Returns silently after
     * destroy, with a null path, or without a surface.
     */
    synchronized public void openVideo(String videoPath, String filePath,
            int seekToMSec) throws IllegalArgumentException,
            IllegalStateException, IOException {
        synchronized (this) {
            if (getCurState() == STATE.DESTROY) {
                Log.e(TAG, "openVideo: getCurState() == STATE.DESTROY");
                return;
            }
            if (videoPath == null) {
                Log.e(TAG, "openVideo: no videoPath");
                return;
            }
            if (mSurfaceView == null || mSurfaceHolder == null) {
                Log.e(TAG, "openVideo: mSurfaceView/mSurfaceHolder not ready");
                return;
            }
            TcpRelayUdpService.getInstance().setRelayListener(this);
            addToDebugMsg("openVideo");
            mIsBuffering = false;
            mIsSeeking = false;
            mIsQualitySelecting = false;
            if (seekToMSec >= 0) {
                mIsQualitySelecting = true;
            }
            mSeekMSec = seekToMSec;
            mVideoPath = videoPath;
            mFilePath = filePath;

            // Release comes after mIsQualitySelecting is set, so during a quality switch release
            // keeps mCurrentPosition.
            release();
            try {
                playerConfig();
                setCurState(STATE.IDLE);
                Log.v("mplayer", ">>>openVideo(): mPlaybackEngineMode: "
                        + mPlaybackEngineMode);
                mMediaPlayer = CLMediaPlayerWrapper
                        .getInstace();
                mMediaPlayer.createPlaybackEngine(mPlaybackEngineMode,
                        mFilePath);
                // Attaches this object as listener and sets the display before the data source and
                // prepareAsync, so it is in place when onPrepared and onVideoSizeChanged arrive.
                initMediaPlayer();
                mMediaPlayer.setDataSource(mFilePath);
                Log.d(TAG, "openVideo(): mFilePath=" + mFilePath);
                mMediaPlayer.prepareAsync();
                Log.d(TAG, "openVideo(): prepareAsync() called");
            } catch (IOException ex) {
                // fall back to the Android media player engine
                try {
                    // Same sequence as above but forcing the Android media player engine; any
                    // failure here is reported as an unknown error.
                    playerConfig();
                    setCurState(STATE.IDLE);
                    Log.e(TAG,
                            "openVideo(): try to use ANDROIDMEDIAPLAYER");
                    mMediaPlayer = CLMediaPlayerWrapper
                            .getInstace();
                    mMediaPlayer.createPlaybackEngine(
                            CLMediaPlayerWrapper.PLAYBACK_ENGINE_ANDROIDMEDIAPLAYER,
                            mFilePath);
                    initMediaPlayer();
                    mMediaPlayer.setDataSource(mFilePath);
                    Log.d(TAG, "openVideo(): mFilePath=" + mFilePath);
                    mMediaPlayer.prepareAsync();
                    Log.d(TAG, "openVideo(): prepareAsync() called");
                }
                // notify Error
                catch (Throwable exception) {
                    Log.w(TAG, "IOExcep Unable to open content: "
                            + exception);
                    // Passing mMediaPlayer makes onError's identity check pass, so the error
                    // reaches the listener.
                    onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            } catch (IllegalArgumentException ex) {
                Log.w(TAG, "Illegal Unable to open content: " + ex);
                onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    /**
     * Clearing mIsPrepared and mIsError here keeps playVideo and getPosition blocked until the new
     * engine's onPrepared.
     */
    synchronized private void initMediaPlayer() {
        addToDebugMsg("initMediaPlayer");
        mIsPrepared = false;
        mIsError = false;
        mMediaPlayer.setMediaPlayerListener(this);
        mMediaPlayer.setDisplay(mSurfaceHolder);
        mMediaPlayer.setScreenOnWhilePlaying(true);
    }

    /**
     * Ends the current session: zeroes the position unless a quality switch is in progress, stops
     * any running seek poller, then releases the engine.
     */
    synchronized private void release() {
        Log.d(TAG, "release");
        if (mIsQualitySelecting == false) {
            mCurrentPosition = 0;
        }

        // interrupt check seek thread
        if (mCheckSeekThread != null && mCheckSeekThread.isAlive()) {
            // Joins the running poller; the one started in its place leaves its loop at once
            // because mIsSeeking is now false, and only reports buffering off.
            checkSeeking(null);
            mCheckSeekThread = null;
        }
        releaseMediaPlayer();
    }

    private boolean isDMR() {
        return mVideoPath.toLowerCase(Locale.US).contains("rtsp://");
    }

    /**
     * Tolerance in ms around the seek target that counts as reached, and the minimum position
     * before a re-seek is considered.
     */
    private int mSeekOffset = 100;

    /**
     * A polled position more than this many ms from the target, when the target is not yet
     * reached, triggers one re-seek.
     */
    private int mSeekDiff = 500;

    /**
     * Set after a re-seek so a pending seek is retried at most once; cleared when the seek is
     * judged complete.
     */
    private boolean mSeekAgain = false;

    /**
     * Mutes the whole music stream through AudioManager, not only this player.
     */
    public void setMute(boolean toMute) {
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, toMute);
    }

    /**
     * Called with each polled position. It first judges completion: while playing, the position
     * must reach target+100 ms, otherwise target-100 ms, so a paused seek to 60000 completes at
     * 59950; rtsp paths complete on any position. Then, if a seek is still flagged, a position
     * over 100 ms yet more than 500 ms off the target triggers one retry; if no seek is flagged
     * but a target is set (quality switch), the seek is issued now.
     */
    private void checkSeek(final int pos) {
        Log.d(TAG, "checkSeek: pos: " + pos);
        int seekoffset = mSeekOffset;
        seekoffset *= (getCurState() != STATE.PLAYING) ? -1 : 1;
        if ((pos >= mSeekMSec + seekoffset) || isDMR()) {
            mSeekAgain = false;
            seekToCompleted(mMediaPlayer);
        }
        // After seekToCompleted, mIsSeeking is false and mSeekMSec is -1, so the next branch
        // returns.
        boolean isSeeking = mIsSeeking && mSeekMSec > 0;
        boolean needSeekAgain = (pos > mSeekOffset) && !mSeekAgain &&
            Math.abs(pos - mSeekMSec) > mSeekDiff;
        if (isSeeking && needSeekAgain) {
            Log.i(TAG, "checkseek: seekagain...");
            mSeekAgain = true;
            // Clearing mIsSeeking lets the code below issue the seek again; seekTo sets it back.
            mIsSeeking = false;
        } else if (mSeekMSec < 0 || mIsSeeking) {
            return;
        }
        Log.i(TAG, "checkSeek:" + pos);
        // Both branches seek to the stored target; profiles not flagged by isNotNotifyOnInfoOnRTSP
        // also report buffering on.
        if (DeviceProfile.isNotNotifyOnInfoOnRTSP()) {
            mCurrentPosition = mSeekMSec;
            seekTo(mSeekMSec);
        } else {
            mCurrentPosition = mSeekMSec;
            seekTo(mSeekMSec);
            onBufferingStateChanged(true);
        }
    }

    /**
     * A new poller replaces any running one, which then leaves its loop, so only one poller runs.
     * checkSeeking(null) clears mIsSeeking and waits for the running one. The new one checks every
     * 300 ms until mIsSeeking is false or mSeekMSec is -1, then reports buffering off.
     */
    private void checkSeeking(final CLMediaPlayerWrapper mediaplayer) {
        if (mediaplayer != null && mCheckSeekThread == Thread.currentThread()) {
            // the running poller keeps checking
            return;
        }
        if (mediaplayer == null) {
            mIsSeeking = false;
            try {
                mCheckSeekThread.join();
            } catch (InterruptedException e1) {
            }
        }

        mCheckSeekThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "checkSeeking start");
                while (mIsSeeking && mSeekMSec != -1
                        && mCheckSeekThread == Thread.currentThread()) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                    }
                    // When checkSeek re-seeks while not playing, seekTo calls checkSeeking from
                    // this thread, which returns at once because this thread is the current
                    // poller.
                    checkSeek(mediaplayer.getCurrentPosition());
                }
                Log.i(TAG, "checkSeeking end");
                onBufferingStateChanged(false);
            }
        });
        mCheckSeekThread.start();
    }

    public void stopVideo() {
        stopVideo(false);
    }

    /**
     * Stops only from PLAYING without error; other states are ignored. With bQualitySelecting true
     * the position is kept for a reopen at the same point. Engine exceptions are logged and the
     * state is left unchanged.
     */
    synchronized public void stopVideo(boolean bQualitySelecting) {
        Log.i(TAG, "stopVideo");
        if (mMediaPlayer == null
                || getCurState() != STATE.PLAYING || mIsError) {
            return;
        }

        /*
         * Must be called before stop()
         */
        try {
            addToDebugMsg("stopVideo");
            stopUpdateCurrentPosition();

            if (bQualitySelecting == false) {
                mCurrentPosition = 0;
            }
            mMediaPlayer.stop();
            setCurState(STATE.STOPPED);
            setKeepScreenOn(false);
        } catch (Exception e) {
            Log.e(TAG, "Fail to stop", e);
        }
    }

    /**
     * Cached by onPrepared; 0 before preparation and after an error.
     */
    public int getDuration() {
        return mDuration;
    }

    /**
     * Returns the cached position, not a fresh engine query. During a quality switch it returns
     * the held position even before the new engine is prepared; otherwise it returns 0 until
     * prepared or after an error. It also raises the buffering-timeout error once the position
     * thread has seen no movement for over 30 s.
     */
    public int getPosition() {
        int nPosition = 0;
        if (mIsQualitySelecting) {
            nPosition =mCurrentPosition;
        } else {
            if (mMediaPlayer != null && mIsPrepared && !mIsError) {
                if (mPositionThread != null && mPositionThread.isTimeout()) {
                    onError(mMediaPlayer, MediaPlayerErrorHandler.ERROR_BUFFER_TIME_OUT /* Buffering Timeout */, 0);
                }
                nPosition = mCurrentPosition;
            }
        }
        return nPosition;
    }

    /**
     * Records the target so checkSeek can judge completion and sets mCurrentPosition to it at
     * once, so getPosition reports the target during the seek. mIsSeeking is set even with no
     * engine. The position thread runs only between playVideo and pause, stop, completion or
     * release, so outside PLAYING a seek poller is started to watch for completion.
     */
    synchronized public void seekTo(int milliSec) {
        Log.i(TAG, "seekTo:" + milliSec);
        addToDebugMsg("seekTo:" + milliSec);
        mIsSeeking = true;
        if (isDMR()) {
            mIsBuffering = true;
        }
        if (mMediaPlayer != null && !mIsError) {
            mCurrentPosition = milliSec;
            mSeekMSec = milliSec;
            mMediaPlayer.seekTo(milliSec);
            if (getCurState() != STATE.PLAYING) {
                checkSeeking(mMediaPlayer);
            }
        }
    }

    /**
     * Ignores a stale wrapper and acts only while a seek is flagged, so the listener gets one
     * onSeekCompleted per seek. Setting mSeekMSec to -1 also ends the seek poller's loop and ends
     * a quality switch.
     */
    synchronized private void seekToCompleted(CLMediaPlayerWrapper mp) {
        if (mMediaPlayer != mp) {
            return;
        }
        if (mIsSeeking) {
            addToDebugMsg("seekToCompleted");
            Log.i(TAG, "seekToCompleted");
            // unlock, notify it's okay to seek again
            mSeekMSec = -1;
            mIsQualitySelecting = false;
            mIsSeeking = false;
            if (mListener != null) {
                mListener.onSeekCompleted();
            }
        }
    }

    /**
     * Asks the engine directly, unlike getPosition.
     */
    public boolean isPlaying() {
        return mMediaPlayer != null && !mIsError ? mMediaPlayer.isPlaying() : false;
    }

    /**
     * Only stores the percent for the debug overlay.
     */
    @Override
    public void onBufferingUpdate(CLMediaPlayerWrapper mp, int percent) {
        Log.d(TAG, "onBufferingUpdate " + percent);
        addToDebugMsg("onBufferingUpdate " + percent);
        mBufferingPercent = percent;
    }

    /**
     * Runs on the caller's thread, which can be the position thread or the seek poller, so the
     * listener is not necessarily called on the thread that owns the views.
     */
    private void onBufferingStateChanged(boolean state) {
        Log.d(TAG, "onBufferingStateChanged: " + state);
        addToDebugMsg("onBufferingStateChanged: buffering: " + state);
        mIsBuffering = state;
        if (mListener != null) {
            mListener.onBufferingStateChanged(state);
        }
    }

    /**
     * Only records buffering start and end as text for the overlay, and always returns false.
     */
    @Override
    public boolean onInfo(CLMediaPlayerWrapper mp, int what,
            int extra) {
        Log.d(TAG, "onInfo what:" + what + " extra:" + extra);
        addToDebugMsg("onInfo what:" + what + " extra:" + extra);
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            mBufferingState = "START";
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            mBufferingState = "END";
        }
        return false;
    }

    /**
     * Ignores events from a stale wrapper and non-positive sizes, and reads the size from the
     * wrapper rather than the arguments.
     */
    @Override
    public void onVideoSizeChanged(CLMediaPlayerWrapper mp, int width, int height) {
        if (mMediaPlayer != mp) {
            return;
        }

        if (width > 0 && height > 0) {
            Log.v(TAG, "onVideoSizeChanged " + width + " " + height);
            addToDebugMsg("onVideoSizeChanged " + width + " " + height);
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            resetSurfaceView();
        }
    }

    /**
     * Fits the video into the display while keeping its aspect ratio, then centers the view. For
     * 1920x1080 on 800x480, 1920*480 > 800*1080, so the height becomes 800*1080/1920 = 450, giving
     * 800x450; 640x480 on 800x480 takes the other branch, with width 480*640/480 = 640.
     */
    public void resetSurfaceView() {
        Log.v(TAG, "resetSurfaceView " + mVideoWidth + " " + mVideoHeight);
        if (mVideoWidth != 0 && mVideoHeight != 0 && mSurfaceView != null) {
            int viewWidth = mHufHost.getWindowManager()
                    .getDefaultDisplay().getWidth();
            int viewHeight = mHufHost.getWindowManager()
                    .getDefaultDisplay().getHeight();
            if (mVideoWidth > 0 && mVideoHeight > 0) {
                // Cross-multiplying compares aspect ratios without division; equal ratios keep the
                // display size.
                if (mVideoWidth * viewHeight > viewWidth * mVideoHeight) {
                    viewHeight = viewWidth * mVideoHeight / mVideoWidth;
                } else if (mVideoWidth * viewHeight < viewWidth * mVideoHeight) {
                    viewWidth = viewHeight * mVideoWidth / mVideoHeight;
                }
            }

            mSurfaceView.setLayoutParams(new RelativeLayout.LayoutParams(
                    viewWidth, viewHeight));
            ((RelativeLayout.LayoutParams) mSurfaceView.getLayoutParams())
                    .addRule(RelativeLayout.CENTER_IN_PARENT);

        }
    }

    /**
     * Stops polling and resets the cached position to 0 before notifying the listener.
     */
    @Override
    synchronized public void onCompletion(CLMediaPlayerWrapper mp) {
        if (mMediaPlayer != mp) {
            return;
        }

        Log.v(TAG, "onCompletion");
        addToDebugMsg("onCompletion");
        stopUpdateCurrentPosition();
        mCurrentPosition = 0;

        setCurState(STATE.PLAYBACK_COMPLETED);
        if (mListener != null) {
            mListener.onCompletion();
        }
    }

    /**
     * Caches the duration and unblocks playVideo; playback does not start here, so the listener
     * decides when to call playVideo.
     */
    @Override
    public void onPrepared(CLMediaPlayerWrapper mp) {
        Log.d(TAG, "onPrepared");
        if (mMediaPlayer != mp) {
            return;
        }
        addToDebugMsg("onPrepared");
        setCurState(STATE.PREPARED);
        mIsPrepared = true;
        mDuration = mMediaPlayer.getDuration();
        if (mListener != null) {
            mListener.onPrepared();
        }

    }

    /**
     * Moves to ERROR, or through ERROR to END when the server died, so the listener sees both
     * changes. Clearing the prepared flag and setting mIsError block play, pause, stop and engine
     * seeks until the next openVideo. Raw codes are mapped through MediaPlayerErrorHandler before
     * notifying; relay and buffer-timeout errors also come through here.
     */
    @Override
    synchronized public boolean onError(final CLMediaPlayerWrapper mp, int what, int extra) {
        if (mMediaPlayer != mp) {
            return false;
        }

        Log.e(TAG, "onError " + what + ", " + extra);
        setCurState(STATE.ERROR);
        mDuration = 0;
        mIsError = true;
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            setCurState(STATE.END);
        }

        mIsPrepared = false;
        setKeepScreenOn(false);
        int errorCode = MediaPlayerErrorHandler.checkError(
                mHufHost, mVideoPath, what, extra);
        if (mListener != null) {
            mListener.onError(errorCode);
        }
        addToDebugMsg("onError " + what + ", " + extra +
                " errorCode:" + MediaPlayerErrorHandler.errorToString(errorCode));
        return false;
    }

    /**
     * Only logged; completion is judged instead by polled positions in checkSeek.
     */
    @Override
    public void onSeekComplete(CLMediaPlayerWrapper mp) {
        addToDebugMsg("onSeekComplete");
    }

    /**
     * Clamps the rate to 0..1 and steps the system music volume one unit at a time toward the
     * target. With a max of 15, a rate of 0.5 and a current volume of 10, the target is (int)7.5 =
     * 7, so it makes three ADJUST_LOWER steps.
     */
    public void setVolumeRate(float volumeRate) {
        if (volumeRate < 0f) {
            volumeRate = 0f;
        } else if (volumeRate > 1f) {
            volumeRate = 1f;
        }

        final int maxVolume = mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int tempNewVolume = (int) (maxVolume * volumeRate);
        final int tempCurrentVolume = mAudioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        // When the target equals the current volume the loop runs zero times, so the chosen
        // direction has no effect.
        int direction = tempNewVolume > tempCurrentVolume ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER;
        for (int i = 0; i < (Math.abs(tempNewVolume - tempCurrentVolume)); i++) {
            mAudioManager.adjustSuggestedStreamVolume(direction,
                    AudioManager.STREAM_MUSIC, 0);
        }
    }

    /**
     * direction is passed straight to AudioManager.adjustStreamVolume, which takes its ADJUST_
     * constants.
     */
    public void adjustVolume(int direction) {
        if (mAudioManager != null) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    direction, 0);
        }
    }

    /**
     * Returns -1 without an AudioManager; otherwise current over max, e.g. 7/15 ≈ 0.47.
     */
    public float getVolumeRate() {
        float rate = -1;
        if (mAudioManager != null) {
            int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            rate = (float) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    / maxVolume;
        }
        return rate;
    }

    /**
     * Does nothing before initSurfaceView.
     */
    private void setKeepScreenOn(boolean keepScreenOn) {
        if (mSurfaceView == null) {
            Log.w(TAG, "setKeepScreenOn(): mSurfaceView is null, not ready.");
            return;
        }
        mSurfaceView.setKeepScreenOn(keepScreenOn);
        Log.v(TAG, "setKeepScreenOn(): " + keepScreenOn);
    }

    /**
     * Final teardown: the DESTROY state makes later openVideo calls return, the engine is
     * released, the call listener is unregistered and the debug loop ends.
     */
    public void destroy() {
        setCurState(STATE.DESTROY);
        releaseMediaPlayer();

        if (mTelephonyManager != null && mPhoneStateListener != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        mShowDebug = false;
        mBufferDebugMsg.clear();
    }

    /**
     * Returns true, so releaseMediaPlayer releases on the calling thread and returns after the
     * engine is released.
     */
    private boolean shouldSyncReleaseMediaPlayer() {
        return true;
    }

    /**
     * Stops the position thread first so it no longer polls the engine being released, and resets
     * the relay handlers; any error is logged and swallowed.
     */
    synchronized private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            try {
                stopUpdateCurrentPosition();
                TcpRelayUdpService.getInstance().resetServedHandlers();
                if (shouldSyncReleaseMediaPlayer()) {
                    Log.d(TAG, "releaseMediaPlayer() sync release");
                    (new ReleasePlayerRunnable(mMediaPlayer)).run();
                } else {
                    Log.d(TAG, "releaseMediaPlayer() async release");
                    int threadID = (mMediaPlayer != null) ? mMediaPlayer.hashCode() : -1;
                    (new Thread(new ReleasePlayerRunnable(mMediaPlayer), "VideoPlayer - release MediaPlayer: " + threadID)).start();
                }
            } catch (Throwable e) {
                Log.e(TAG, "releaseMediaPlayer error: ", e);
            }
        }
    }

    /**
     * Posts the handling to mHandler's thread, where the engine is stopped and a relay error is
     * raised through onError.
     */
    @Override
    public void onRelayError(final Exception e) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                addToDebugMsg("onRelayError: " + e.getMessage());
                Log.e(TAG, "TCP relay error.");
                mMediaPlayer.stop();
                onError(mMediaPlayer, MediaPlayerErrorHandler.ERROR_TCP_RELAY_UDP_SOCKET, 0);
            }
        });
    }

    /**
     * Holds its own reference so it releases the player captured at construction, even if
     * mMediaPlayer is replaced meanwhile.
     */
    private class ReleasePlayerRunnable implements Runnable {
        private CLMediaPlayerWrapper mPlayer;

        public ReleasePlayerRunnable(CLMediaPlayerWrapper player) {
            mPlayer = player;
        }

        @Override
        public void run() {
            if (mPlayer != null) {
                int threadID = mPlayer.hashCode();
                addToDebugMsg("releaseMediaPlayer begin");
                Log.v(TAG, "releaseMediaPlayer [" + threadID + "] release begin");
                mPlayer.releasePlaybackEngine();
                Log.v(TAG, "releaseMediaPlayer [" + threadID + "] release done");
                addToDebugMsg("releaseMediaPlayer done");
                mPlayer = null;
            }
        }
    }

    /**
     * Polls the engine every 300 ms while playing and maintains mCurrentPosition: it extrapolates
     * zero readings, filters jumps, and drives seek checks and the buffering timeout. playVideo
     * starts it and interrupt() ends it.
     */
    private class PositionThread extends Thread {

        /**
         * Up to this many changing outlying readings are ignored before one is accepted.
         */
        private static final int TOLERANT_COUNT = 7;

        /**
         * A reading at least this many ms away from the accepted position counts as an outlier.
         */
        private static final int TOLERANT_DIFF_MS = 2000;

        private boolean mIsLoop = true;

        private int previousPosition = 0;

        private int diffCount = 0;

        /**
         * Tracks when the accepted position last changed and, after 30 s without change, posts a
         * single stop plus buffering-timeout error to mHandler.
         */
        private class TimeoutReferee {

            private static final int TIME_OUT = 1000 * 30; // 30 sec

            private long lastTimestamp;

            private int lastPosition;

            private TimeoutReferee() {
                stampCurrentTime();
            }

            /**
             * Any change restarts the clock; an unchanged position raises the error only while
             * mIsBufferTimeoutNotified is still false.
             */
            private void notePosition(int currentPosition) {
                if (lastPosition != currentPosition) {
                    this.lastPosition = currentPosition;
                    stampCurrentTime();
                } else if (isTimeout() == true && mIsBufferTimeoutNotified == false) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mMediaPlayer.stop();
                            onError(mMediaPlayer, MediaPlayerErrorHandler.ERROR_BUFFER_TIME_OUT/* Buffering Timeout */, 0);
                        }
                    });
                    mIsBufferTimeoutNotified = true;
                }
            }

            private void stampCurrentTime() {
                this.lastTimestamp = System.currentTimeMillis();
            }

            private boolean isTimeout() {
                return (System.currentTimeMillis() - lastTimestamp) > TIME_OUT;
            }
        }

        private TimeoutReferee timeoutReferee = null;

        @Override
        public void run() {
            // A fresh referee per thread, so each new poller restarts the 30 s window.
            timeoutReferee = new TimeoutReferee();

            mPreviousTime = System.currentTimeMillis();
            while (mIsLoop) {
                Log.v(TAG, "Position update:" + mCurrentPosition + " " + mMediaPlayer.getCurrentPosition());
                try {
                    sleep(300);
                    // mIsLoop is checked again after the sleep so an interrupted thread does not
                    // poll the engine.
                    if (mMediaPlayer != null && mIsPrepared && !mIsError && mIsLoop) {
                        int tempPosition = mMediaPlayer.getCurrentPosition();
                        long currentTime = System.currentTimeMillis();
                        // A 0 reading during normal playback is replaced by the last position plus
                        // the elapsed time, e.g. 5000 + 300 = 5300 ms, capped at the duration.
                        if (getCurState() == STATE.PLAYING &&
                                !mIsBuffering && !mIsSeeking && tempPosition == 0) {
                            tempPosition = mCurrentPosition +
                                    (int) (currentTime - mPreviousTime);
                            if (mDuration < tempPosition) {
                                tempPosition = mDuration;
                            }
                        }
                        mPreviousTime = currentTime;
                        // During a quality switch, readings go straight to checkSeek, which issues
                        // the pending seek; the jump filter and timeout are skipped for that
                        // round.
                        if (mIsQualitySelecting &&
                                (mSeekMSec >= 0 || mCurrentPosition > tempPosition)) {
                            checkSeek(tempPosition);
                            continue;
                        }

                        int diff = Math.abs(mCurrentPosition - tempPosition);

                        // A reading 2000 ms or more away is ignored while diffCount is at most 7.
                        // diffCount grows only when the reading changed since the last round, so
                        // after eight changed outliers the ninth is accepted, while a reading
                        // stuck at one outlying value stays ignored. An accepted position of 0
                        // always takes the reading.
                        if (diff >= TOLERANT_DIFF_MS
                                && mCurrentPosition != 0
                                && diffCount <= TOLERANT_COUNT) {
                            if (tempPosition != previousPosition) {
                                diffCount++;
                            }
                        } else {
                            mCurrentPosition = tempPosition;
                            // On profiles flagged by isNotNotifyOnInfoOnRTSP, movement while
                            // buffering is what ends the buffering state.
                            if (mIsBuffering && diff != 0
                                && DeviceProfile.isNotNotifyOnInfoOnRTSP()) {
                                onBufferingStateChanged(false);
                            }
                            // diffCount resets with each accepted reading.
                            checkSeek(tempPosition);
                            diffCount = 0;
                        }

                        previousPosition = tempPosition;

                        if (timeoutReferee != null) {
                            timeoutReferee.notePosition(mCurrentPosition);
                        }

                    }
                } catch (Exception e) {
                    // The InterruptedException from interrupt() also lands here; the loop then
                    // ends because mIsLoop is false.
                    Log.v("vThread", "Ignored exception:" + e.toString());
                }
            }
        }

        /**
         * Clears mIsLoop before waking the sleep, and drops the referee so isTimeout reports false
         * afterward.
         */
        @Override
        public void interrupt() {
            mIsLoop = false;
            timeoutReferee = null;
            super.interrupt();
        }

        public boolean isTimeout() {
            return (timeoutReferee != null) ? (timeoutReferee.isTimeout()) : false;
        }
    }

    /**
     * Starts at most one poller; a running one is kept.
     */
    synchronized private void startUpdateCurrentPosition() {

        if (mPositionThread == null) {
            mPositionThread = new PositionThread();
            mPositionThread.start();
        }
        addToDebugMsg("startUpdateCurrentPosition");
    }

    /**
     * Called before the engine is stopped, paused or released, so the poller is told to end first.
     */
    synchronized private void stopUpdateCurrentPosition() {
        if (mPositionThread != null) {
            mPositionThread.interrupt();
            mPositionThread = null;
        }
        addToDebugMsg("stopUpdateCurrentPosition");
    }

    /**
     * Acts from PLAYING or PAUSED, so pausing while paused repeats the engine pause call. Position
     * polling stops, so seeks while paused rely on the seek poller.
     */
    synchronized public void pauseVideo() {
        if (mMediaPlayer == null ||
                mIsError || (getCurState() != STATE.PLAYING && getCurState() != STATE.PAUSED)) {
            return;
        }
        addToDebugMsg("pauseVideo");
        Log.d(TAG, "pauseVideo");
        setCurState(STATE.PAUSED);
        setKeepScreenOn(false);
        stopUpdateCurrentPosition();
        mMediaPlayer.pause();
    }

    /**
     * Does nothing until onPrepared has run or after an error; only those flags are checked, not
     * the state string.
     */
    synchronized public void playVideo() {
        if (mIsPrepared && mMediaPlayer != null && !mIsError) {
            addToDebugMsg("playVideo");
            Log.v(TAG, "playVideo");
            mMediaPlayer.start();
            setCurState(STATE.PLAYING);
            setKeepScreenOn(true);
            startUpdateCurrentPosition();
        }
    }

    /**
     * Single listener; a new one replaces the old, and null silences events.
     */
    public void setListener(VideoPlayerListener listener) {
        mListener = listener;
    }

    /**
     * Re-read on every openVideo: the string resource CONFIG_CLMEDIAPLAYER set to "0" selects the
     * Android engine, and any other value keeps autodetection.
     */
    private void playerConfig() {
        mPlaybackEngineMode = CLMediaPlayerWrapper.PLAYBACK_ENGINE_AUTODETECT;
        Resources resource = mHufHost.getResources();
        String CONFIG_CLMEDIAPLAYER = (String) resource.getText(resource
                .getIdentifier("CONFIG_CLMEDIAPLAYER", "string",
                        mHufHost.getPackageName()));
        if (CONFIG_CLMEDIAPLAYER != null && CONFIG_CLMEDIAPLAYER.equals("0")) {
            mPlaybackEngineMode = CLMediaPlayerWrapper.PLAYBACK_ENGINE_ANDROIDMEDIAPLAYER;
        }
    }

    /**
     * Returns positions in the engine's full track list (all track types) that hold audio, suited
     * to selectTrack; tracks [video, audio, text, audio] give [1, 3]. Returns null below API 16 or
     * when the engine rejects getTrackInfo.
     */
    public ArrayList<Integer> getAudioTrackIndexes() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Log.w(TAG,
                    "getAudioTrackIndexes() SDK level: " + Build.VERSION.SDK_INT +
                    " < 16, TrackInfo not supported");
            return null;
        } else {
            ArrayList<Integer> audioTrackIndexes = new ArrayList<Integer>();
            try {
                Log.d(TAG, "getAudioTrackIndexes()");
                audioTrackIndexes.clear();
                MediaPlayer.TrackInfo[] trackInfo = mMediaPlayer.getTrackInfo();
                for (int i = 0; i < trackInfo.length; i++) {
                    if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                        Log.d(TAG, "TrackInfo[" + i + "].getLanguage=" + trackInfo[i].getLanguage());
                        audioTrackIndexes.add(i);
                    }
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "getAudioTrackIndexes() IllegalStateException");
                return null;
            }

            return audioTrackIndexes;
        }
    }

    /**
     * Labels each audio track by its language; "und" (undetermined) becomes "Track n", with n its
     * position among audio tracks, so a second undetermined audio track reads "Track 1".
     */
    public String[] getAudioTrackLanguages() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Log.w(TAG,
                    "getAudioTrackLanguages() SDK level: " + Build.VERSION.SDK_INT +
                    " < 16, TrackInfo not supported");
            return null;
        } else {
            try {
                Log.d(TAG, "getAudioTrackLanguages()");
                MediaPlayer.TrackInfo[] trackInfo = mMediaPlayer.getTrackInfo();
                List<Integer> audioTrackIndexes = getAudioTrackIndexes();
                String[] aLangs = new String[audioTrackIndexes.size()];
                for (int i = 0; i < audioTrackIndexes.size(); i++) {
                    aLangs[i] = trackInfo[audioTrackIndexes.get(i)].getLanguage();
                    if (aLangs[i].equals("und")) {
                        aLangs[i] = "Track " + i;
                    }
                }
                return aLangs;
            } catch (IllegalStateException e) {
                Log.e(TAG, "getAudioTrackLanguages() IllegalStateException");
                return null;
            }
        }
    }

    /**
     * index is a position in the full track list, as returned by getAudioTrackIndexes; returns
     * false below API 16 or when the engine rejects the call.
     */
    public boolean selectTrack(int index) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Log.w(TAG, "selectTrack() SDK level: " + Build.VERSION.SDK_INT +
                    " < 16, TrackInfo not supported");
            return false;
        } else {
            try {
                Log.d(TAG, "selectTrack() index=" + index);
                mMediaPlayer.selectTrack(index);
                return true;
            } catch (IllegalStateException e) {
                Log.e(TAG, "selectTrack() IllegalStateException");
                return false;
            }
        }
    }

}
