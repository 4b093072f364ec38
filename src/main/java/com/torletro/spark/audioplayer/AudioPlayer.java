package com.torletro.spark.audioplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.torletro.huf.IHufJS;
import com.torletro.spark.utilities.Logger;
import com.torletro.wonton.DeviceProfile;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays one MediaPlayer over a list of URIs and reports state, index, position, volume and mute
 * changes to JavaScript through IHufJS. States are compared by reference, so mCurState must only
 * ever hold one of the STATUS_ constants.
 */
public class AudioPlayer implements MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
    MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener,
    onAudioPlayerListener {
  private static final String TAG = "AudioPlayer";
  // Declares the interface to the JavaScript engine
  protected Activity mActivityReference = null;
  protected IHufJS mHufJS = null;


  protected AudioManager mAudioManager;
  protected MediaPlayer m_MediaPlayer;
  protected boolean mMute;
  protected boolean mUIHandlePlayingError;
  protected int mPlayingIndex;
  protected String mCurState;
  protected CopyOnWriteArrayList<String> mUrlList;

  protected boolean mRepeat;
  protected boolean mShuffle;


  /**
   * Target of the last seek on an http source. onBufferingUpdate restarts the position timer only
   * once playback reaches it. It stays at 0 until the first such seek.
   */
  private int mSeekPos = 0;         //position check to ensure playing has started
  /**
   * Last position sent to the UI and the wall-clock time it was sent. Together they are the base
   * for estimating the position when the player reports 0.
   */
  private int mCurrentPosition = 0;
  private boolean mIsBuffering = false;
  private boolean mIsSeeking = false;
  private long mPreviousTime = 0;

  /**
   * Set only in finalize. Once true, every JS callback is suppressed.
   */
  private boolean mUninitailizing;

  private Timer mNotifiyPlayingPosTimer;
  /**
   * 0 means position notifications are disabled. Otherwise the value is at least 500.
   */
  private int mNotifiyPlayingPosIntervelMs;

  /**
   * mIsPrepare is true from onPrepared until a stop or error; duration and position are read from
   * the player only while it is true. mIsPreparing covers prepareAsync up to onPrepared or
   * onError.
   */
  private boolean mIsPrepare;
  private boolean mIsPreparing;
  private boolean mIsCancelPlayback;

  public static final String ERROR_OPEN_FAIL = "Open fail";
  public static final String ERROR_PLAYBACK_FAIL = "Playback fail";

  public static final String STATUS_PREPARING = "Preparing";
  public static final String STATUS_PREPARED = "Prepared";
  public static final String STATUS_PREPARED_TO_START = "Prepared to start";
  public static final String STATUS_PLAYLING = "Playing";
  public static final String STATUS_PAUSED = "Paused";
  public static final String STATUS_STOPPED = "Stopped";

  private BroadcastReceiver mReceiver;
  private PowerManager mPowerManager;
  private PowerManager.WakeLock mWakeLock;

  /**
   * Sent before playing or resuming to ask other music players to pause. The receiver below
   * listens on a different action, so this player does not pause itself.
   */
  private Intent mPauseCommand = new Intent("com.android.music.musicservicecommand.pause");
  private static final String MUSIC_PAUSE_CMD = "com.android.music.musicservicecommand.pause";

  public AudioPlayer(Activity activityReference, IHufJS mhufJS) {
    mActivityReference = activityReference;
    mHufJS = mhufJS;
    mUIHandlePlayingError = true;
    mCurState = STATUS_STOPPED;
    mAudioManager = (AudioManager) activityReference.getSystemService(Context.AUDIO_SERVICE);

    mMute = false;
    // play() always releases this player and creates a new one, and it sets the listeners only
    // there.
    m_MediaPlayer = new MediaPlayer();

    if (null == m_MediaPlayer) {
      Logger.error(TAG, "m_MediaPlayer is null !!");
    }

    mUrlList = new CopyOnWriteArrayList<String>();
    mPlayingIndex = -1;
    mRepeat = false;
    mShuffle = false;
    mUninitailizing = false;
    mNotifiyPlayingPosTimer = null;
    mNotifiyPlayingPosIntervelMs = 0;
    mIsPrepare = false;
    mIsPreparing = false;
    mIsCancelPlayback = false;

    // Register BroadcastReceiver to handle pause command from other music player.
    mReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive(com.android.music.musicservicecommand) command  = "
            + intent.getStringExtra("command"));
        String command = intent.getStringExtra("command");
        if ("pause".equals(command)) {
          AudioPlayer.this.pause();
        }
      }
    };
    IntentFilter mFilter = new IntentFilter();
    mFilter.addAction("com.android.music.musicservicecommand");
    // This registration must be balanced by unReg(). finalize does not unregister.
    // From Android 13 on, a receiver of other apps' broadcasts has to say so.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      mActivityReference.registerReceiver(mReceiver, mFilter, Context.RECEIVER_EXPORTED);
    } else {
      mActivityReference.registerReceiver(mReceiver, mFilter);
    }

    mPowerManager = (PowerManager) mActivityReference.getSystemService(Context.POWER_SERVICE);
    // PARTIAL_WAKE_LOCK: Wake lock that ensures that the CPU is running
    // The screen might not be on.
    mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PARTIAL_WAKE_LOCK");
  }

  // close resource for destructor
  @Override
  public void finalize() {
    // Set first so that the teardown below sends no callbacks to JavaScript.
    mUninitailizing = true;
    disableNotifiyPlayingPosTimer();
    clearUriList();
    m_MediaPlayer.release();
    powerManagerWakeLockRelease();
  }

  public void unReg() {
    mActivityReference.unregisterReceiver(mReceiver);
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    Logger.debug(TAG, "onError: what= " + what + " extra=" + extra);
    stopNotifiyPlayingPosTimer();
    powerManagerWakeLockRelease();
    onPlaybackError(ERROR_PLAYBACK_FAIL);
    // The player is in its error state, where stop() would throw, so Stopped is forced here, and a
    // failure during preparation also ends the preparing flag.
    if (isPreparing()) {
      // force the current state while still preparing
      setCurState(STATUS_STOPPED);
      mIsPreparing = false;
    }
    setCurState(STATUS_STOPPED);
    mIsPrepare = false;
    // Returning false makes MediaPlayer also call onCompletion, which happens when
    // setUISkipPlayingError(true) was called.
    return mUIHandlePlayingError;
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    Logger.debug(TAG, "onCompletion ");
    stopNotifiyPlayingPosTimer();
    powerManagerWakeLockRelease();
    setCurState(STATUS_STOPPED);
    onPlayCompletion("onCompletion");
  }

  @Override
  public void onSeekComplete(MediaPlayer mp) {
    Logger.debug(TAG, "onSeekComplete ");
    mIsSeeking = false;
    onSeekCompletion("onSeekComplete");
  }

  /**
   * The callback function to notify the UI player is ready playback.
   *
   * @param curState The status of prepare notify.
   */
  @Override
  public void onPrepareNotify(String curState) {
    if (!mUninitailizing && mHufJS != null) {
      final String[] strArray = new String[] { curState };
      mHufJS.CallJSFunction("huf.pal.AudioPlayer.onPrepareNotify", strArray);
    }
  }

  /**
   * The callback function to notify the UI to do some handling when playback is complete.
   *
   * @param curState The status of playback completion.
   */
  @Override
  public void onPlayCompletion(String curState) {
    if (!mUninitailizing && mHufJS != null) {
      final String[] strArray = new String[] { curState };
      mHufJS.CallJSFunction("huf.pal.AudioPlayer.onPlayCompletion", strArray);
    }
  }

  /**
   * The callback function to notify the UI to do some handling when seek is complete.
   *
   * @param curState The status of seek completion.
   */
  @Override
  public void onSeekCompletion(String curState) {
    if (!mUninitailizing && mHufJS != null) {
      final String[] strArray = new String[] { curState };
      mHufJS.CallJSFunction("huf.pal.AudioPlayer.onSeekCompletion", strArray);
    }
  }

  /**
   * The callback function to notify UI current player status changed.
   *
   * @param curState The status of player is change.
   */
  @Override
  public void onStatusChange(String curState) {
    if (!mUninitailizing && mHufJS != null) {
      final String[] strArray = new String[] { curState };
      mHufJS.CallJSFunction("huf.pal.AudioPlayer.onStatusChange", strArray);
    }
  }

  /**
   * The callback function to notify UI index of play list.
   *
   * @param playlingIndex The index is going to play.
   */
  @Override
  public void onPlayIndexChange(final int playlingIndex) {
    if (!mUninitailizing && mHufJS != null) {
      final String[] strArray = new String[] { String.valueOf(playlingIndex) };
      mHufJS.CallJSFunction("huf.pal.AudioPlayer.onPlayIndexChange", strArray);
    }
  }

  /**
   * The callback function to notify UI showing Playback fail.
   *
   * @param errorMsg The message index of playback failed.
   */
  @Override
  public void onPlaybackError(final String errorMsg) {
    if (!mUninitailizing && mHufJS != null) {
      final String[] strArray = new String[] { errorMsg };
      mHufJS.CallJSFunction("huf.pal.AudioPlayer.onPlaybackError", strArray);
    }
  }

  /**
   * The callback function to notify UI when the volume change.
   *
   * @param curVolumeRate The current volume change status.
   */
  @Override
  public void onVolumeChange(final float curVolumeRate) {
    if (!mUninitailizing && mHufJS != null) {
      final String[] strArray = new String[] { String.valueOf(curVolumeRate) };
      mHufJS.CallJSFunction("huf.pal.AudioPlayer.onVolumeChange", strArray);
    }
  }

  /**
   * The callback function to notify UI when the mute status change.
   *
   * @param curMute The current mute status.
   */
  @Override
  public void onMuteChange(boolean curMute) {
    if (!mUninitailizing && mHufJS != null) {
      final String[] strArray = new String[] { String.valueOf(curMute) };
      mHufJS.CallJSFunction("huf.pal.AudioPlayer.onMuteChange", strArray);
    }
  }

  /**
   * Notifies the UI of the current playing position and the total duration.
   */
  public void onTimerNotifiyPlayingPos() {
    if (!mUninitailizing && mHufJS != null) {
      /*
       * If the player reports position 0 while playing (not buffering or seeking),
       * estimate the position from the time elapsed since the last notification.
       */

      int tempPosition = getCurrentPos();
      long currentTime = System.currentTimeMillis();
      Logger.debug(TAG, "onTimerNotifiyPlayingPos(): currentTime = " + currentTime);
      // Some sources report 0 while playing. In that case the position advances by the wall-clock
      // time since the last tick, capped at the duration. Example: 12000 ms last sent and a tick
      // 500 ms later gives 12500.
      if (mCurState == STATUS_PLAYLING && !mIsBuffering && !mIsSeeking && tempPosition == 0) {
        Logger.debug(TAG, "onTimerNotifiyPlayingPos(): tempPosition==0 mPreviousTime = " + mPreviousTime);
        tempPosition = mCurrentPosition + (int) (currentTime - mPreviousTime);
        if (getTotalDuration() < tempPosition) {
          tempPosition = getTotalDuration();
        }
      }
      mPreviousTime = currentTime;
      mCurrentPosition = tempPosition;
      final String[] strArray = new String[] { String.valueOf(mCurrentPosition),
          String.valueOf(getTotalDuration()) };
      mHufJS.CallJSFunction("huf.pal.AudioPlayer.onTimerNotifiyPlayingPos", strArray);
    }
  }

  /**
   * Enable notify playing position timer.
   */
  public void enableNotifiyPlayingPosTimer(int intervelMs) {
    // Intervals below 500 ms are raised to 500. For example, 200 becomes 500 and 1000 stays 1000.
    mNotifiyPlayingPosIntervelMs =  (intervelMs < 500) ? 500 : intervelMs;
    // The timer starts now only if playing. Otherwise onPrepared or resume starts it with the
    // stored interval.
    startNotifiyPlayingPosTimer();
  }

  /**
   * Disable notify playing position timer.
   */
  public void disableNotifiyPlayingPosTimer() {
    mNotifiyPlayingPosIntervelMs = 0;
    stopNotifiyPlayingPosTimer();
  }

  /**
   * Start notify playing position timer.
   *
   * @return true if the timer was started, false otherwise.
   */
  protected boolean startNotifiyPlayingPosTimer() {
    // Only one timer exists at a time, so a second start while one runs does nothing.
    if (null == mNotifiyPlayingPosTimer && 0 != mNotifiyPlayingPosIntervelMs && isPlaying()) {
      // Reset the reference time used to estimate the playing position.
      mPreviousTime = System.currentTimeMillis();

      mNotifiyPlayingPosTimer = new Timer("AudioPlayer NotifiyPlayingPosTimer");
      TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
          onTimerNotifiyPlayingPos();
        }
      };
      // The first tick runs at once, then every interval on the Timer's own thread rather than the
      // UI thread.
      mNotifiyPlayingPosTimer.schedule(timerTask, 0, mNotifiyPlayingPosIntervelMs);
      return true;
    }
    return false;
  }

  /**
   * stop notify playing position timer.
   *
   * @return true The function is finished successfully. false if timer doesn't exist.
   */
  protected boolean stopNotifiyPlayingPosTimer() {
    if (null == mNotifiyPlayingPosTimer) {
      return false;
    } else {
      // A tick that is already running still finishes and may notify once more.
      mNotifiyPlayingPosTimer.cancel();
      mNotifiyPlayingPosTimer = null;
      return true;
    }
  }

  /**
   * Disable the PowerManger WakeLock function.
   */
  public void disableWakeLock() {
    powerManagerWakeLockRelease();
  }

  /**
   * Acquire PowerManger WakeLock.
   */
  protected void powerManagerWakeLockAcquire() {
    if (mWakeLock != null) {
      if (!mWakeLock.isHeld()) {
        Logger.debug(TAG, "powerManagerWakeLockAcquire(): Acquire()");
        mWakeLock.acquire();
      }
    }
  }

  /**
   * Release PowerManger WakeLock.
   */
  protected void powerManagerWakeLockRelease() {
    if (mWakeLock != null) {
      if (mWakeLock.isHeld()) {
        Logger.debug(TAG, "powerManagerWakeLockRelease(): Release()");
        mWakeLock.release();
      }
    }
  }

  /**
   * Any out-of-range index, including -1, stores -1. The UI is told only when the stored index
   * actually changes.
   */
  private int setPlayingIndex(int index) {
    int tmp = mPlayingIndex;
    if (0 <= index && mUrlList.size() > index) {
      mPlayingIndex = index;
    } else {
      mPlayingIndex = -1;
    }
    if (tmp != mPlayingIndex) {
      onPlayIndexChange(mPlayingIndex);
    }
    return mPlayingIndex;
  }

  private String setCurState(String state) {
    String tmp = mCurState;
    mCurState = state;
    // Reference comparison: the UI is notified only when a different constant is stored.
    if (tmp != mCurState) {
      onStatusChange(mCurState);
    }
    return mCurState;
  }

  /**
   * Enable/Disable the UI cantrol is handling the playing error or not.
   *
   * @param skip The skip of UI handles error. True: MUST make sure UI is already handling the
   * playing error. False: UI does not handle the playing error.
   */
  public void setUISkipPlayingError(boolean skip) {
    // skip=true makes onError return false and makes play() move on to the next source after an
    // open failure. skip=false leaves both to the UI.
    mUIHandlePlayingError = !skip;
  }

  /**
   * Append a music source to the current play list.
   *
   * @param uri The uri to the music source.
   * @return The position of the play list in which the specified uri appears, or -1 if the
   *         uri is empty.
   */
  public int appendUri2List(String uri) {
    int retIndex;
    if ("".equals(uri)) {
      retIndex = -1;
    } else {
      mUrlList.add(uri);
      retIndex = mUrlList.size() - 1;

      // The first append to a list without a playing index selects index 0.
      if (-1 == mPlayingIndex) {
        setPlayingIndex(0);
      }
    }
    return retIndex;
  }

  /**
   * Set URI list to do the music service.
   *
   * @param uriList The URI list of music player that will be used.
   * @return Whether this function is successful or not. True is result success. False is result
   *         failed.
   */
  public boolean setUriList(String[] uriList) {
    return setUriList(uriList, 0);
  }

  /**
   * Set URI list to do the music service.
   *
   * @param uriList The URI list of music player that will be used.
   * @param playIndex The index of current music player.
   * @return Whether this function is successful or not. True is result success. False is result
   *         failed.
   */
  public boolean setUriList(String[] uriList, int playIndex) {
    // Stops any running playback and resets the index to -1 before refilling.
    clearUriList();

    for (int i = 0; i < uriList.length; i++)
      mUrlList.add(uriList[i]);

    if (mUrlList.isEmpty() == false) {
      // An out-of-range playIndex falls back to 0. An empty array leaves the index at -1 and still
      // returns true.
      if (0 > playIndex || mUrlList.size() <= playIndex) {
        setPlayingIndex(0);
      } else {
        setPlayingIndex(playIndex);
      }
    }

    return true;
  }

  /**
   * Clear the available URI list, and do not playing music service.
   *
   * @return The URI list clear status.
   */
  public boolean clearUriList() {
    // Must run before the list is cleared, because stop() does nothing on an empty list.
    if (isRunning())
      stop();
    setPlayingIndex(-1);
    mUrlList.clear();
    return true;
  }

  /**
   * Get current URI list size.
   *
   * @return The number of URIs in the list.
   */
  public int getUriListSize() {
    return mUrlList.size();
  }

  /**
   * Get the URI of a music source in the list.
   *
   * @param sourceIndex The index of the music source.
   * @return The URI at the index, or an empty string if the index is out of range.
   */
  public String getUri(int sourceIndex) {

    if (0 <= sourceIndex && mUrlList.size() > sourceIndex)
      return mUrlList.get(sourceIndex);
    else
      return ""; // return empty string;
  }

  /**
   * Get current URI of music source.
   *
   * @return The URI of the current music source, or an empty string if there is none.
   */
  public String getPlayingUri() {
    return getUri(mPlayingIndex);
  }

  /**
   * Get now playing source of the music player.
   *
   * @return The index of current URI source.
   */
  public int getPlayingIndex() {
    // An empty list reports -1 whatever the stored index is.
    if (mUrlList.isEmpty())
      return -1;
    else
      return mPlayingIndex;
  }

  /**
   * Get current status of music player.
   *
   * @return The current status of the music player.
   */
  public String getCurStatus() {
    return mCurState;
  }

  public boolean isStopped() {
    return mCurState == STATUS_STOPPED;
  }

  public boolean isPrepare() {
    return mIsPrepare;
  }

  public boolean isPreparing() {
    return mIsPreparing;
  }

  public boolean isRunning() {
    return mCurState == STATUS_PLAYLING || mCurState == STATUS_PAUSED;
  }

  public boolean isPlaying() {
    return mCurState == STATUS_PLAYLING;
  }

  public boolean isPaused() {
    return mCurState == STATUS_PAUSED;
  }

  /**
   * Release playing resource.
   */
  private void release() {
    Logger.debug(TAG, "release()");
    if (null != m_MediaPlayer) {
      Logger.debug(TAG, ">>>release(): m_MediaPlayer.release() IN");
      m_MediaPlayer.release();
      Logger.debug(TAG, ">>>release(): m_MediaPlayer.release() OUT");
      setCurState(STATUS_STOPPED);
      m_MediaPlayer = null;
    }

  }

  /**
   * Play the current URI in the play list.
   *
   * @return The playback start status. True is result success. False is result failed.
   */
  public boolean play() {
    return play(mPlayingIndex);
  }

  /**
   * Play the URI specified by index in the current play list.
   *
   * @param index The index of current play music source.
   * @return The playback start status. True is result success. False is result failed.
   */
  public boolean play(final int index) {
    mIsBuffering = false;
    mIsSeeking = false;
    // Only acts when not Playing or Paused. prev() and next() stop first for that reason.
    if (mUrlList.isEmpty() == false && isRunning() == false) {
      String uri = getUri(index);
      if (uri == "")
        return false;
      boolean ret = true;
      mActivityReference.sendBroadcast(mPauseCommand);
      // The previous player is released and replaced. onPrepared ignores callbacks from any player
      // other than the current one.
      release();
      try {
        // initial setting
        Logger.error(TAG, "play() uri = " + uri);
        m_MediaPlayer = new MediaPlayer();
        Logger.debug(TAG, "play(): new MediaPlayer");
        mIsPrepare = false;
        mIsCancelPlayback = false;
        m_MediaPlayer.setOnCompletionListener(this);
        m_MediaPlayer.setOnBufferingUpdateListener(this);
        m_MediaPlayer.setOnSeekCompleteListener(this);
        m_MediaPlayer.setOnErrorListener(this);
        m_MediaPlayer.setOnPreparedListener(this);
        m_MediaPlayer.setOnInfoListener(this);

        m_MediaPlayer.setDataSource(uri);
        // State becomes Preparing before prepareAsync, so onPrepared always follows it.
        setCurState(STATUS_PREPARING);
        m_MediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        m_MediaPlayer.prepareAsync();
        mIsPreparing = true;
      } catch (Exception ex) {
        ret = false;
        ex.printStackTrace();
        Logger.error(TAG, ex.getLocalizedMessage());
      }

      // The index moves even on failure, so next() continues after the failed source.
      setPlayingIndex(index);
      if (ret == false) {
        stopNotifiyPlayingPosTimer();
        powerManagerWakeLockRelease();
        onPlaybackError(ERROR_OPEN_FAIL); // show Open failed
        mIsPrepare = false;
        setCurState(STATUS_STOPPED);
        if (mUIHandlePlayingError == false) {
          // Each open failure moves on through next(), until a source opens or the list ends.
          ret = next();
        }
      }
      return ret;
    }
    return false;
  }

  /**
   * Start playback once the player is prepared, unless playback was cancelled.
   */
  @Override
  public void onPrepared(MediaPlayer mp) {
    Logger.debug(TAG, "onPrepared()");

    mIsPrepare = true;
    mIsPreparing = false;

    // Callbacks from a player that has already been replaced are ignored.
    if (m_MediaPlayer == mp)
      try {
        // Cancelled playback never reaches Playing and the UI gets no prepare notification.
        if (mIsCancelPlayback) {
          stopNotifiyPlayingPosTimer();
          powerManagerWakeLockRelease();
          m_MediaPlayer.start();
          m_MediaPlayer.stop();
          mIsPrepare = false;
          setCurState(STATUS_STOPPED);
        } else {
          setCurState(STATUS_PREPARED_TO_START);
          onPrepareNotify("onPrepared");
          m_MediaPlayer.seekTo(0);
          m_MediaPlayer.start();
          setCurState(STATUS_PLAYLING);
          startNotifiyPlayingPosTimer();
          powerManagerWakeLockAcquire();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        Logger.error(TAG, ex.getLocalizedMessage());
        stopNotifiyPlayingPosTimer();
        powerManagerWakeLockRelease();
        mIsPrepare = false;
        setCurState(STATUS_STOPPED);
      }
  }

  /**
   * Pause current playback operation if available.
   *
   * @return Pause the music player is successful or not. True is result success. False is result
   *         failed.
   */
  public boolean pause() {
    // Only from Playing. Pausing also drops the position timer and the wake lock.
    if (mUrlList.isEmpty() == false && isPlaying()) {
      stopNotifiyPlayingPosTimer();
      powerManagerWakeLockRelease();
      m_MediaPlayer.pause();
      setCurState(STATUS_PAUSED);
      return true;
    }
    return false;
  }

  /**
   * Resume current playback operation if available.
   *
   * @return Resume the music player is successful or not. True is result success. False is result
   *         failed.
   */
  public boolean resume() {
    // Only from Paused. Other music players are asked to pause again first.
    if (mUrlList.isEmpty() == false && isPaused()) {
      mActivityReference.sendBroadcast(mPauseCommand);
      m_MediaPlayer.start();
      setCurState(STATUS_PLAYLING);
      startNotifiyPlayingPosTimer();
      powerManagerWakeLockAcquire();
      return true;
    }
    return false;
  }

  /**
   * Stop current playback operation.
   *
   * @return Stop the music player is successful or not. True is result success. False is result
   *         failed.
   */
  public boolean stop() {
    // Only from Playing or Paused, and only with a non-empty list.
    if (mUrlList.isEmpty() == false && isRunning()) {
      stopNotifiyPlayingPosTimer();
      powerManagerWakeLockRelease();
      m_MediaPlayer.stop();
      setCurState(STATUS_STOPPED);
      return true;
    }
    return false;
  }

  /**
   * Playback previous URI in the current play list and start playback operation if it is allow.
   *
   * @return The playback start status. True is result success. False is result failed.
   */
  public boolean prev() {
    // No wrap-around: at index 0 this does nothing and returns false.
    int newIndex = mPlayingIndex - 1;
    boolean retResult = false;
    if (0 <= newIndex && mUrlList.size() > newIndex) {
      stop();
      retResult = play(newIndex);
    }
    return retResult;
  }

  /**
   * Playback next URI in the current play list and start playback operation if it is allow.
   *
   * @return The playback start status. True is result success. False is result failed.
   */
  public boolean next() {
    int newIndex = mPlayingIndex + 1;
    boolean retResult = false;
    // At the last index this does nothing and returns false.
    if (0 <= newIndex && mUrlList.size() > newIndex) {
      stop();
      retResult = play(newIndex);
    }
    return retResult;
  }

  /**
   * Forwards or backs to specified time.
   *
   * @param pos The specified position.
   * @return The seek player is successful or not. True is result success. False is result failed.
   */
  public boolean seek(int pos) {
    boolean success = true;
    // Rejected unless the player is prepared and pos is in [0, duration).
    if (isStopped() || isPreparing() || !isPrepare() || 0 > pos || pos >= m_MediaPlayer.getDuration()) {
      success = false;
    } else {
      /*
       * For http sources, hold the position timer until playback reaches
       * the seek target (restarted from onBufferingUpdate).
       */
      if (getPlayingUri().startsWith("http")) {
        // For http sources, the position timer is held until playback reaches pos.
        mSeekPos = pos;
        stopNotifiyPlayingPosTimer();
      }
      // Mark seeking so the position is not estimated in the meantime.
      mIsSeeking = true;
      m_MediaPlayer.seekTo(pos);
    }
    return success;
  }

  /**
   * Get total duration of the music source.
   *
   * @return The total duration of a music source.
   */
  public int getTotalDuration() {
    // 0 until prepared, because the player's duration is only read after onPrepared.
    if (!isPrepare())
      return 0;
    return m_MediaPlayer.getDuration();
  }

  /**
   * Get current playing position of a music source.
   *
   * @return The current playing position.
   */
  public int getCurrentPos() {
    if (!isPrepare())
      return 0;
    return m_MediaPlayer.getCurrentPosition();
  }

  /**
   * Set the volume level of current music player. Player volume setting range is 0(min) ~ 1(max).
   *
   * @param volume The volume level of current music player.
   * @return The volume setting status. True is result success. False is result failed.
   */
  public boolean setVolumeRate(int volume) {
    return setVolumeRate((float)volume);
  }

  /**
   * Set the volume level of current music player. Player volume setting range is 0(min) ~ 1(max).
   *
   * @param volume The volume level of current music player.
   * @return The volume setting status. True is result success. False is result failed.
   */
  public boolean setVolumeRate(double volume) {
    return setVolumeRate((float)volume);
  }

  /**
   * Set the volume level of current music player. Player volume setting range is 0(min) ~ 1(max).
   *
   * @param vlume The volume level of current music player.
   * @return The volume setting status. True is result success. False is result failed.
   */
  public boolean setVolumeRate(float vlume) {
    if (vlume < 0.f)
      vlume = 0.f;
    else if (vlume > 1.f)
      vlume = 1.f;

    int maxVolumeIndex = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    // Truncates toward zero. For example, a max of 15 at rate 0.5 gives index 7.
    int targetVolumeIndex = (int) (maxVolumeIndex * vlume);
    int originVolumeIndex = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    int diffVolumeIndex;
    int nDirection;
    if (targetVolumeIndex > originVolumeIndex) {
      nDirection = AudioManager.ADJUST_RAISE;
    } else {
      nDirection = AudioManager.ADJUST_LOWER;
    }

    diffVolumeIndex = Math.abs(targetVolumeIndex - originVolumeIndex);
    // Step the stream volume one index at a time towards the target.
    for (int i = 0; i < diffVolumeIndex; ++i) {
      // Moves one index per call. Flags 0 means no volume UI is shown.
      mAudioManager.adjustSuggestedStreamVolume(nDirection, AudioManager.STREAM_MUSIC, 0);
    }

    // Reports the requested rate, not the rate the stream index ends up at.
    onVolumeChange(vlume);

    return true;
  }

  /**
   * Get the volume level of current music player. Player volume setting range is 0(min) ~ 1(max).
   *
   * @return The volume level of current music player.
   */
  public float getVolumeRate() {
    int maxVolumeIndex = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    // Example: index 7 of 15 gives about 0.467, so a set then get can return less than was set.
    return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) maxVolumeIndex;
  }

  /**
   * Set the mute status of current music player.
   *
   * @param mute The mute setting value of current music player.
   * @return The mute setting status. True is result success. False is result failed.
   */
  public boolean setMute(boolean mute) {
    // The UI is notified before the stream mute is applied.
    onMuteChange(mute);
    mMute = mute;
    mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, mMute);
    return true;
  }

  /**
   * Get the mute status of current music player.
   *
   * @return The mute status of current music player.
   */
  public boolean getMute() {
    return mMute;
  }

  /**
   * Cancel playback status after prepare.
   *
   * @param enable Whether playback is cancelled once the player is prepared.
   * @return Always true.
   */
  public boolean setCancelPlayback(boolean enable) {
    // Read only in onPrepared, and every play() resets it to false, so it must be set after play()
    // to take effect.
    mIsCancelPlayback = enable;
    return true;
  }

  /**
   * Set whether audio player need to keep loop playing current play-list. this is reserved function
   * of repeat.
   **/
  public boolean setRepeat(boolean repeat) {
    mRepeat = repeat;
    // Always returns false. The flag is only stored.
    return false;
  }

  /**
   * Get whether audio player need to keep loop playing current play-list. this is reserved function
   * of repeat.
   **/
  public boolean getRepeat() {
    return mRepeat;
  }

  /**
   * Set whether audio player need to playing current play-list as random mode. this is reserved
   * function of shuffle.
   **/
  public boolean setShuffle(boolean shuffle) {
    mShuffle = shuffle;
    // Always returns false. The flag is only stored.
    return false;
  }

  /**
   * Get whether audio player need to playing current play-list as random mode. this is reserved
   * function of shuffle.
   **/
  public boolean getShuffle() {
    return mShuffle;
  }


  @Override
  public void onBufferingUpdate(MediaPlayer mp, int percent) {
    //percent: 0 ~ 100
    Logger.debug(TAG, "onBufferingUpdate(): percent = " + percent);
    // Restart the position timer once playback has reached the last seek target.
    if (m_MediaPlayer.getCurrentPosition() >= mSeekPos) {
      startNotifiyPlayingPosTimer();
    }

    // When this DeviceProfile check holds, rtsp sources take their buffering state from the
    // percentage instead of onInfo, and anything below 100 counts as buffering.
    if (DeviceProfile.isNotNotifyOnInfoOnRTSP()) {
      String uriString = getPlayingUri();
      if (uriString.toLowerCase(Locale.US).contains("rtsp://")) {
        mIsBuffering = percent < 100;
      }
    }
  }

  @Override
  public boolean onInfo(MediaPlayer mp, int what, int extra) {
    Logger.debug(TAG, "onInfo(): what = " + what + ", extra = " + extra);
    // Track the buffering state so the position is not estimated while buffering.
    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
      mIsBuffering = true;
    } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
      mIsBuffering = false;
    }
    return false;
  }
}
