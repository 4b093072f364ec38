package com.torletro.layout;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.huf4android.App;
import com.torletro.huf4android.DisplayUtils;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.PageParamHolder;
import com.torletro.huf4android.VideoPipeController;
import com.torletro.media.CLMediaPlayerWrapper;
import com.torletro.media.video.CLVideoView;
import com.torletro.media.video.VideoOverlayStyle;
import com.torletro.media.video.VideoOverlayView;
import com.torletro.player.DebugInfoHolder;
import com.torletro.player.DebugInfoThread;
import com.torletro.player.PlayerCommand;
import com.torletro.player.PlayerCommandHandler;
import com.torletro.player.PlayerCore;
import com.torletro.player.PlayerState;
import com.torletro.player.SubtitleTrack;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.util.AdConstants;
import com.torletro.util.AdController;
import com.torletro.util.DtsPurchaseHelper;
import com.torletro.util.FontScaleUtils;
import com.torletro.util.MediaUtils;
import com.torletro.util.permission.Permission;
import com.torletro.util.permission.PermissionHelper;
import com.torletro.widget.BarAnimationListener;
import com.torletro.widget.ControlBar;
import com.torletro.widget.GestureTutorial;
import com.torletro.widget.IapActionListener;
import com.torletro.widget.KeyboardManager;
import com.torletro.widget.PlaybackController;
import com.torletro.wonton.AdConfigManager;
import com.torletro.wonton.DtsManager;
import com.torletro.wonton.PipeManager;
import com.torletro.wonton.PlaybackFormats;
import com.torletro.wonton.ProductActivation;
import com.torletro.wonton.ProfileBridge;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;

public class VideoPlayerController extends HufHost implements AudioManager.OnAudioFocusChangeListener, PlaybackController, IapActionListener {
    static final String TAG = VideoPlayerController.class.getSimpleName();

    /**
     * Values of PlaybackFormats.getCurrent() for which playback is forced to low quality.
     */
    private static HashSet mForcedLowQualityVideoIds = null;

    /**
     * Values of PlaybackFormats.getCurrent() for which RTSP boost is enabled.
     */
    private static HashSet mBoostRTSPVideoIds = null;

    /**
     * The view references below stay null until onCreate looks them up from the inflated layout;
     * the static gesture helpers and the Runnables use them directly, so none of them may run
     * before onCreate.
     */
    SeekBar seekBar = null;
    SeekBar simpleSeekBar = null;
    TextView fileNameText = null;
    TextView currentTimeText = null;
    TextView seekTimeText = null;
    TextView currentVolumeText = null;
    View playerUiView = null;
    private AlertDialog.Builder mSelectAudioView = null;
    private AlertDialog.Builder mSelectSubtitleView = null;
    LinearLayout seekMessageLayout = null;
    LinearLayout volumeMessageLayout = null;
    ImageView volumeIconView = null;
    ImageView volumeButton = null;
    ControlBar simpleControlBar = null;
    CLVideoView videoView = null;
    private VideoOverlayView mVideoSubtitleView = null;
    PlayerCore mediaPlayer = null;
    private VideoPipeController mVideoPipeController = null;

    /**
     * Created only when the matching dialog builder exists, which onCreate allows only on releases
     * newer than Honeycomb.
     */
    private DialogInterface.OnClickListener mSelectAudioOnClickListener = null;
    private DialogInterface.OnClickListener mSelectSubtitleOnClickListener = null;
    private boolean jsDisabled = false;  //When jsDisable = true, js will not change the UI component.

    boolean isPrepared = false;
    boolean wasPaused = false;
    /**
     * onCreate passes this as the max of both seek bars, so bar progress runs from 0 to 100.
     */
    double maxSeekValue = 100;
    int playbackState = 0;
    /**
     * Index into mStrAudioTrackNames; initAudioTrackOptions checks the radio button at this index,
     * and saveResumeInfo stores it with the resume point.
     */
    int currentAudioTrackIndex = 0;
    int loadingState = 0;
    /**
     * -1 means no subtitle has been picked yet; clickMenuButton turns it into the last list entry
     * (the None track that getSubtitleFileInfo appends) when there are real tracks, or into 0
     * otherwise.
     */
    int currentSubtitleIndex = -1;

    String pageParamTitle = null;
    int videoCount = 0;

    private DtsPurchaseHelper mDtsHelper = null;
    private AdController adController = new AdController();

    /**
     * Loaded together with mStrAudioTrackNames in loadAudioTrackInfo and cleared with it;
     * getAudioTrackListIndex maps a player track index to a position in this list.
     */
    ArrayList mCurrAudioTrackIds = null;
    String[] mStrAudioTrackNames = null;

    /**
     * The player's subtitle tracks with one extra None entry at the end, so a size above 1 means
     * at least one real track.
     */
    ArrayList subtitleTracks = null;

    /**
     * Built once in onCreate with the "pause" command and broadcast by sendPauseBroadcast.
     */
    private Intent musicPauseIntent = null;

    /**
     * Set by clickLockButton and cleared only by unlockScreen; while set, setControlBarVisible,
     * seekByDrag and changeVolumeByDrag do nothing and showPlaybackControls hides the banner.
     */
    boolean screenLocked = false;
    int playIndex = -1;

    /**
     * Filled by initGestureParams; its width sets speedThreshold and its height sets
     * volumeStepSize.
     */
    Point displaySize = new Point();

    // Gesture for volume and seek
    float touchStartX = 0;
    /**
     * Start points of the current drag; the drag helpers move them forward by each whole step they
     * consume, so each call acts only on distance not yet turned into steps.
     */
    float volumeTouchStartY = 0;
    float touchCurrentX = 0;
    float volumeTouchCurrentY = 0;
    /**
     * Timestamps of the first move of seek gestures; seekByDrag divides the drag distance by their
     * gap to measure speed.
     */
    long lastSeekTime = 0;
    long currentSeekTime = 0;
    /**
     * speedThreshold is this share of the display width per second, e.g. 1920 px wide gives 960
     * px/s.
     */
    private static final float SEEK_THRESHOLD_RATIO = 0.5f;
    private static final float SPEED_THRESHOLD = 2.0f;
    /**
     * Each seek step is this many ms times seekMode, so a step moves 1 s in normal mode and 2 s in
     * fast mode.
     */
    private static final int SEEK_STEP_MS = 1000;
    private static final int FAST_SEEK_MAX_MS = 90 * 1000;
    private static final int SEEK_MODE_NORMAL = 1;
    private static final int SEEK_MODE_FAST = 2;
    private static final int SEEK_MODE_MAX = 10;
    /**
     * Drag speed in px/s above which a seek gesture runs in SEEK_MODE_FAST; set by
     * initGestureParams.
     */
    int speedThreshold = 0;
    /**
     * 0 until the first move of a seek gesture, then SEEK_MODE_NORMAL or SEEK_MODE_FAST; the value
     * is also the multiplier for each step's time.
     */
    int seekMode = 0;
    /**
     * Horizontal pixels per seek step in seekByDrag; with its start value of 1, each whole pixel
     * of drag is one step.
     */
    int volumeStepPixels = 1;
    private static final int VOLUME_MODE_NORMAL = 1;
    /**
     * Highest volume level; initGestureParams replaces it with the stream maximum when that is
     * positive, and changeVolumeByDrag clamps the icon level to it.
     */
    int maxVolumeLevel = VOLUME_MODE_NORMAL;
    /**
     * Vertical pixels per volume step: display height divided by maxVolumeLevel, e.g. 1080 px and
     * 15 levels give 72 px.
     */
    int volumeStepSize = 1;
    boolean gestureSeeking = false;
    boolean gestureVolume = false;
    int seekAccumulated = 0;
    int volumeAccumulated = 0;
    private static final int MAX_SEEK_MODE = 3;
    /**
     * Total ms of the seek shown in seekTimeText as "[+mm:ss]" or "[-mm:ss]"; seekByDrag sets it
     * back to 0 when the drag changes direction.
     */
    int seekDel = 0;
    /**
     * Direction of the last seek step; seekByDrag uses the flag of the opposite direction to
     * detect a reversal.
     */
    boolean seekingForward = false;
    boolean seekingBackward = false;
    /**
     * Cleared when a seek gesture pauses playback; the page reads it through
     * isChangePlayBtnStatus.
     */
    boolean playButtonStateChanged = true;
    /**
     * Position each seek step is measured from: the playback position at the first move, then the
     * target of each previous step.
     */
    int seekStartPosition = 0;
    boolean brightnessGesture = false;
    boolean subtitleGesture = false;
    int lastVolumeLevel = -1;
    boolean lockedFlag = false;
    boolean seekOverlayActive = false;
    boolean streamingUrl = false;
    private GestureTutorial mGestureTutorial = null;

    // AdMob
    InterstitialAd interstitialAd = null;
    private boolean adShownFlag = false;
    long playbackStartTime = 0;
    long playbackEndTime = 0;
    /**
     * Set in onCreate: true when the ad variation is "Interstitial". While true, banner handling
     * is skipped and onBackPressed may show the interstitial; while false, the banner code runs.
     */
    boolean adDisabled = true;
    /**
     * Replaced in onCreate by the configured minutes times 60000, e.g. 3 minutes gives 180000 ms.
     */
    long adTriggerDuration = 180000;//3 mins
    long adMinPlayDuration = 15000;//15 second
    /**
     * Created on demand by listenToCallState and cleared in onDestroy after listening stops.
     */
    TelephonyManager telephonyManager = null;
    PhoneStateListener phoneStateListener = null;

    /**
     * Registered on Settings.System in onCreate and unregistered in onDestroy.
     */
    private SettingsObserver settingsObserver = new SettingsObserver(this, new Handler());

    /**
     * When true, onStop leaves playback running; setKeepPlaying sets it, and onCreate and
     * onActivityResult for request code 109 clear it.
     */
    boolean keepPlayingFlag = false;

    /**
     * Posted 5 s ahead by resetHideUiTimer; seeks and onDestroy remove it so the bars don't hide
     * mid-action or after teardown.
     */
    final Runnable hideUiRunnable = new HideControlBarsRunnable(this);
    private boolean pendingUiFlag = false;

    PageListener seekHintRunnable = new NoOpPageListener(this);

    /**
     * The drag helpers post the show Runnable when the indicator is hidden, and otherwise re-post
     * the hide Runnable 200 ms ahead, so the indicator disappears 200 ms after the last step.
     */
    Runnable volumeIndicatorShowRunnable = new ShowVolumeIndicatorRunnable(this);

    Runnable volumeIndicatorHideRunnable = new HideVolumeIndicatorRunnable(this);

    Runnable seekMessageShowRunnable = new ShowSeekMessageRunnable(this);

    Runnable seekMessageHideRunnable = new HideSeekMessageRunnable(this);

    private Runnable unlockButtonShowRunnable = new ShowUnlockButtonRunnable(this);

    Runnable unlockButtonHideRunnable = new HideUnlockButtonRunnable(this);

    private BarAnimationListener controlBarAnimationListener = new FullscreenBarAnimationListener(this);

    boolean subtitleEnabled = false;
    boolean audioEnabled = false;

    // A seek in flight, and the position asked for meanwhile (-1 for none), which goes next.
    boolean isSeeking = false;
    int pendingSeekPosition = -1;
    int selectedAudioIndex = 0;
    int selectedSubtitleIndex = 0;
    /** Cleared while the seek bar is dragged: setTime leaves the time and the bars alone. */
    boolean progressUpdateEnabled = true;
    boolean resumeAfterSeek = false;
    boolean touchReleased = false;
    boolean keepIndicatorVisible = false;

    /**
     * Returns the new value, false, so callers can use the call inside an expression.
     */
    static boolean clearSubtitleEnabled(VideoPlayerController controller) {
        controller.subtitleEnabled = false;
        return false;
    }

    static void clearOverlayPadding(VideoPlayerController controller) {
        controller.setOverlayPadding(0.0F);
    }

    /**
     * Subtitle padding is 15% of the view height when the view is taller than wide, otherwise 6%;
     * e.g. a 1080 px high landscape view gets 64.8 px.
     */
    static void applySubtitlePadding(VideoPlayerController controller) {
        if (controller.videoView.getHeight() > controller.videoView.getWidth()) {
            controller.setOverlayPadding(controller.videoView.getHeight() * 0.15F);
        } else {
            controller.setOverlayPadding(controller.videoView.getHeight() * 0.06F);
        }
    }

    // Width of the equalizer dialog in pixels, scaled by the font scale.
    static int getEqualizerDialogWidth(VideoPlayerController controller) {
        float fontScale = FontScaleUtils.getFontScale(controller);
        // 123.2 dp grows with the font scale, e.g. a scale of 1.3 gives about 160.2 dp before
        // conversion to pixels.
        int pixalFromDp = DisplayUtils.pixalFromDp(controller, 123.200005F * fontScale);
        Log.v(TAG, "getEqulizerDialogWidth() " + pixalFromDp + "px, fontScale: " + fontScale);
        return pixalFromDp;
    }

    /**
     * Fades over 500 ms drawn above other views; clearAnimation cancels any running animation
     * first so two animations don't fight over the view.
     */
    static void startFade(View view, AlphaAnimation animation) {
        animation.setDuration(500L);
        animation.setZAdjustment(Animation.ZORDER_TOP);
        view.clearAnimation();
        view.startAnimation(animation);
    }

    /**
     * Returns the new value, true.
     */
    static boolean setKeepPlaying(VideoPlayerController controller) {
        controller.keepPlayingFlag = true;
        return true;
    }

    // Starts listening to call state changes.
    static void listenToCallState(VideoPlayerController controller) {
        // The listener and the manager are created only once and reused; onDestroy stops listening
        // and clears both, so a later call starts fresh.
        if (controller.phoneStateListener == null) {
            controller.phoneStateListener = new CallStateListener(controller);
        }
        if (controller.telephonyManager == null) {
            controller.telephonyManager = (TelephonyManager) controller.getSystemService(Context.TELEPHONY_SERVICE);
        }
        controller.telephonyManager.listen(controller.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Returns the new value, 0.
     */
    static int resetSeekStartPosition(VideoPlayerController controller) {
        controller.seekStartPosition = 0;
        return 0;
    }

    // Seeks according to the horizontal drag distance of the seek gesture.
    static void seekByDrag(VideoPlayerController controller) {
        // Moves in any other player state, or while locked, are ignored and touchStartX isn't
        // moved, so the distance keeps growing until seeking is possible.
        if ((controller.getCurState() == PlayerState.PLAYING
                || controller.getCurState() == PlayerState.PAUSED) && !controller.screenLocked) {
            float distance = controller.touchCurrentX - controller.touchStartX;
            // seekMode 0 marks the first move of a gesture (resetSeekMode resets it). The drag speed
            // is measured only on that move, and the mode it picks holds for the rest of the
            // gesture.
            if (controller.seekMode == 0) {
                controller.currentSeekTime = System.currentTimeMillis();
                // The gap is measured from lastSeekTime, set on the previous gesture's first move;
                // a zero gap gives speed 0 and normal mode. Example: 300 px over 0.2 s is 1500
                // px/s, above a 960 px/s threshold, so fast mode.
                float elapsedSeconds = (controller.currentSeekTime - controller.lastSeekTime) / 1000.0F;
                double speed = elapsedSeconds > 0.0F ? Math.abs(distance) / elapsedSeconds : 0.0;
                controller.lastSeekTime = controller.currentSeekTime;
                if (speed > controller.speedThreshold) {
                    controller.seekMode = SEEK_MODE_FAST;
                } else {
                    controller.seekMode = SEEK_MODE_NORMAL;
                }
                controller.seekStartPosition = controller.getPosition();
            }
            // Example: a 37.6 px drag with 1 px steps gives 37 steps, 37000 ms, and in fast mode a
            // 74000 ms offset.
            int absDistance = (int) Math.abs(distance);
            // Moves shorter than one step change nothing, and because touchStartX stays put, the
            // distance adds up over later moves.
            if (absDistance >= controller.volumeStepPixels) {
                int steps;
                // Guards the division; a step size of 0 yields no steps.
                if (controller.volumeStepPixels > 0) {
                    steps = absDistance / controller.volumeStepPixels;
                } else {
                    steps = 0;
                }
                int stepTime = steps * SEEK_STEP_MS;
                int offset = controller.seekMode * stepTime;
                int target;
                if (distance > 0.0F) {
                    controller.seekingForward = true;
                    // A reversal restarts the shown delta at 0, so it counts only the distance
                    // moved in the new direction.
                    if (controller.seekingBackward) {
                        controller.seekDel = 0;
                        controller.seekingBackward = false;
                    }
                    target = controller.getDuration();
                    int forwardTarget = controller.seekStartPosition + offset;
                    // Forward seeks stop at the duration, e.g. start 50000, duration 60000, offset
                    // 20000 gives target 60000 and adds only 10000 to seekDel.
                    if (forwardTarget > target) {
                        controller.seekDel += target - controller.seekStartPosition;
                    } else {
                        controller.seekDel += offset;
                        target = forwardTarget;
                    }
                    // Only the pixels turned into steps are consumed; the remainder stays for the
                    // next move.
                    controller.touchStartX += steps * controller.volumeStepPixels;
                    controller.seekTimeText.setText("[+" + MediaUtils.formatTime(controller.seekDel) + "]");
                } else {
                    controller.seekingBackward = true;
                    if (controller.seekingForward) {
                        controller.seekDel = 0;
                        controller.seekingForward = false;
                    }
                    target = controller.seekStartPosition - offset;
                    // Backward seeks stop at 0, e.g. start 5000 and offset 8000 give target 0 and
                    // add 5000 to seekDel.
                    if (target < 0) {
                        controller.seekDel += controller.seekStartPosition;
                        target = 0;
                    } else {
                        controller.seekDel += offset;
                    }
                    controller.touchStartX -= steps * controller.volumeStepPixels;
                    controller.seekTimeText.setText("[-" + MediaUtils.formatTime(controller.seekDel) + "]");
                }
                // Playback is paused at once and without showing the controls while the user
                // scrubs; playButtonStateChanged records that the gesture did it.
                if (controller.getCurState() == PlayerState.PLAYING) {
                    controller.playButtonStateChanged = false;
                    controller.pauseVideo(false, true);
                }
                controller.fastSeekTo(target);
                controller.seekOverlayActive = false;
                // With the full bars up, only their hide timer restarts; otherwise the simple time
                // views and the seek message show the target.
                if (controller.isControlBarShowUp()) {
                    controller.setControlBarVisible(true);
                } else {
                    TextView currentView = (TextView) controller.playerUiView.findViewById(R.id.textSimpleViewCurrent);
                    if (currentView != null) {
                        currentView.setText(MediaUtils.formatTime(target));
                    }
                    TextView durationView = (TextView) controller.playerUiView.findViewById(R.id.textSimpleViewDuration);
                    if (durationView != null) {
                        durationView.setText(MediaUtils.formatTime(controller.getDuration()));
                    }
                    controller.currentTimeText.setText(MediaUtils.formatTime(target));
                    controller.mHandler.removeCallbacks(controller.seekMessageHideRunnable);
                    if (controller.seekMessageLayout.getVisibility() == View.VISIBLE) {
                        controller.mHandler.postDelayed(controller.seekMessageHideRunnable, 200L);
                    } else {
                        controller.mHandler.post(controller.seekMessageShowRunnable);
                    }
                }
                // The next step is measured from this target rather than from the live position,
                // which may not have caught up with the posted seek.
                controller.seekStartPosition = target;
            }
        }
    }

    // Changes the volume according to the vertical drag distance of the volume gesture.
    static void changeVolumeByDrag(VideoPlayerController controller) {
        int level = 0;
        if (!controller.screenLocked) {
            // Screen Y grows downward, so a negative distance (drag up) raises the volume.
            // Example: 150 px with 72 px steps gives 2 steps and moves the start by 144 px.
            float distance = controller.volumeTouchCurrentY - controller.volumeTouchStartY;
            int absDistance = (int) Math.abs(distance);
            if (absDistance >= controller.volumeStepSize) {
                int steps;
                if (controller.volumeStepSize > 0) {
                    steps = absDistance / controller.volumeStepSize;
                } else {
                    steps = 0;
                }
                if (distance < 0.0F) {
                    controller.mediaPlayer.adjustVolume(steps, AudioManager.ADJUST_RAISE);
                    controller.volumeTouchStartY -= steps * controller.volumeStepSize;
                } else {
                    controller.mediaPlayer.adjustVolume(steps, AudioManager.ADJUST_LOWER);
                    controller.volumeTouchStartY += steps * controller.volumeStepSize;
                }
                // The icon level is clamped to 0..maxVolumeLevel; getVolumeLevel returns -1
                // without an audio manager, which leaves the level at 0.
                int volumeLevel = controller.getVolumeLevel();
                if (volumeLevel > controller.maxVolumeLevel) {
                    level = controller.maxVolumeLevel;
                } else if (volumeLevel >= 0) {
                    level = volumeLevel;
                }
                controller.setVolumeIcon(controller.volumeButton, level);
                if (controller.isControlBarShowUp()) {
                    controller.setControlBarVisible(true);
                } else {
                    // The indicator text and icon use the unclamped level read again here.
                    int currentLevel = controller.getVolumeLevel();
                    controller.currentVolumeText.setText(String.valueOf(currentLevel));
                    controller.setVolumeIcon(controller.volumeIconView, currentLevel);
                    controller.mHandler.removeCallbacks(controller.volumeIndicatorHideRunnable);
                    if (controller.volumeMessageLayout.getVisibility() == View.VISIBLE) {
                        controller.mHandler.postDelayed(controller.volumeIndicatorHideRunnable, 200L);
                    } else {
                        controller.mHandler.post(controller.volumeIndicatorShowRunnable);
                    }
                }
            }
        }
    }

    // Hides the system bars unless the resume page is visible.
    static void hideSystemBars(VideoPlayerController controller) {
        if (!controller.isResumePageVisible()) {
            // Adds hidden navigation and fullscreen to the base flags, and immersive mode on
            // KitKat and later; skipped while the resume page is visible.
            int flags = controller.getSystemUiFlags() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            controller.setSystemUiFlags(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    ? flags | View.SYSTEM_UI_FLAG_IMMERSIVE : flags);
        }
    }

    static void dismissControlBars(VideoPlayerController controller) {
        // When the bars are hidden and the screen unlocked, setControlBarVisible(false) shows both
        // bars in their untouched mode and restarts the hide timer; otherwise the bars are hidden.
        if (!controller.isControlBarShowUp() && !controller.screenLocked) {
            controller.setControlBarVisible(false);
        } else {
            controller.hideControlBars();
        }
    }

    /**
     * Returns the new value, 0.
     */
    static int resetSeekDelta(VideoPlayerController controller) {
        controller.seekDel = 0;
        return 0;
    }

    /**
     * Returns 0; a seekMode of 0 makes the next seekByDrag call measure speed and pick a mode
     * afresh.
     */
    static int resetSeekMode(VideoPlayerController controller) {
        controller.seekMode = 0;
        return 0;
    }

    static void invalidatePlayerUi(VideoPlayerController controller) {
        if (controller.isControlBarShowUp()) {
            controller.playerUiView.findViewById(R.id.video_player_ui).invalidate();
        }
    }

    /**
     * Returns the new value, true.
     */
    static boolean setSeekOverlayActive(VideoPlayerController controller) {
        controller.seekOverlayActive = true;
        return true;
    }

    static void setControlBarVisible(VideoPlayerController controller, boolean isTouched) {
        controller.setControlBarVisible(isTouched);
    }

    static boolean isSubStationAlphaSubtitle(VideoPlayerController controller, int subtitleIndex) {
        return controller.isSubStationAlphaSubtitle(subtitleIndex);
    }

    // Maps a player audio track index to its position in the audio track list.
    static int getAudioTrackListIndex(VideoPlayerController controller, int playerIndex) {
        // Returns 0, the first list position, both when the list is null and when no entry holds
        // playerIndex.
        if (controller.mCurrAudioTrackIds != null) {
            for (int i = 0; i < controller.mCurrAudioTrackIds.size(); i++) {
                if (((Integer) controller.mCurrAudioTrackIds.get(i)).intValue() == playerIndex) {
                    Log.d(TAG, "getAudioTrackListIndex playerindex:" + playerIndex + " result:" + i);
                    return i;
                }
            }
        }
        return 0;
    }

    // Unlocks the screen and restores sensor orientation.
    static void unlockScreen(VideoPlayerController controller) {
        // The pending hide is removed first so it can't run against the button after it is gone.
        controller.mHandler.removeCallbacks(controller.unlockButtonHideRunnable);
        View unlockView = controller.findViewById(R.id.btn_unlock);
        if (unlockView != null) {
            unlockView.clearAnimation();
            unlockView.setVisibility(View.GONE);
        }
        controller.screenLocked = false;
        controller.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        controller.showPlaybackControls();
    }

    // Creates and loads the interstitial ad.
    static void loadInterstitialAd(VideoPlayerController controller) {
        // A new ad object is made on each call; the listener is attached after loadAd has been
        // called.
        controller.interstitialAd = new InterstitialAd(controller);
        String adUnitId = App.getResString(R.string.KEY_ADMOD_MIXSET_INTERSTITIAL_UNIT_ID_PLAYER);
        controller.interstitialAd.setAdUnitId(adUnitId);
        controller.interstitialAd.loadAd(AdController.buildAdRequest());
        controller.interstitialAd.setAdListener(new InterstitialAdLogListener(controller));
    }

    @Override
    public void release() {

    }

    public String getAudioNotSupportedString() {
        return getString(R.string.audio_not_support);
    }

    /**
     * Hands the toast to the UI thread, so callers on the page's thread can use it.
     */
    public void showToast(final String msg, final int duration, final float bottomPercentage, final float widthPercentage) {
        runOnUiThread(new ShowToastRunnable(this, msg, duration, bottomPercentage, widthPercentage));
    }

    @JavascriptInterface
    public void cleanTextPercent() {
        runOnUiThread(new ClearTextPercentRunnable(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Request code 109 posts mActivityResultHandler, when set, and clears keepPlayingFlag;
        // 10001 is handed to mDtsHelper only while the activity isn't finishing.
        switch (requestCode) {
        case 109:
            if (mActivityResultHandler != null) {
                mHandler.post(mActivityResultHandler);
            }
            // Clears the flag set by setKeepPlaying, so the next onStop can stop playback again.
            keepPlayingFlag = false;
            break;
        case 10001:
            if (mDtsHelper != null && !isFinishing() && mDtsHelper.handleActivityResult(requestCode, resultCode, data)) {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
            break;
        default:
            break;
        }
    }

    @Override
    public synchronized void onStop() {

        Log.v(TAG, "onStop(): ");

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Playback is stopped only when the screen is still on, so turning the screen off keeps
        // the activity and its player.
        boolean screenOn = pm.isScreenOn();

        // Stops the video and runs the parent's back handling, not this class's onBackPressed, so
        // no interstitial logic runs here.
        if (!isFinishing() && !getHufPalCore().isResumeVideoFromHome() && screenOn && !keepPlayingFlag) {
            stopVideo();
            super.onBackPressed();
        }
        super.onStop();
    }

    @Override
    protected final void onVolumeChanged() {
        // Passes null arguments; the page reads the volume itself.
        CallJSFunction("huf.pal.VideoPlayer.onVolumeKeyEvent", null);
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume(): ");
        super.onResume();
        // The banner controller is resumed only when banners are in use; onPause pauses it under
        // the same test.
        if (!adDisabled) {
            adController.resume();
        }

        videoView.onResume();
        // When resuming from the home screen, playback restarts through the same posted path the
        // page uses.
        if (!isFinishing()&&getHufPalCore().isResumeVideoFromHome()) {
            Log.v(TAG, "onResume(): !isFinishing(): ");
            playPauseVideo();
        }

        // Registered here and unregistered in onPause, so the noisy-audio receiver is active only
        // between these two callbacks.
        IntentFilter iFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(getNoisyAudioReceiver(), iFilter);
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause(): ");
        super.onPause();
        videoView.onPause();
        if (!adDisabled) {
            adController.pause();
        }
        // The posted pause runs only if the activity isn't finishing; teardown goes through
        // onDestroy instead.
        if (!isFinishing()) {
            Log.v(TAG, "onPause(): !isFinishing(): ");
            pauseVideo();
        }

        // Unregister the BroadCastReceiever
        unregisterReceiver(getNoisyAudioReceiver());
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();

        if (mVideoPipeController != null) {
            mVideoPipeController.setVideoPipeId("-1");
        }

        // The state is set to DESTROY and the event listener cleared before release, so no player
        // callbacks reach this activity while it is torn down. With a command handler, release is
        // queued on it and its loop flag cleared; otherwise the player is released directly.
        if (null != mediaPlayer) {
            PlayerCore core = this.mediaPlayer;
            Log.d("VideoPlayer", "VideoPlayer destroy");
            core.setState(PlayerState.DESTROY);
            core.eventListener = null;
            if (core.commandHandler == null) {
                core.releaseMediaPlayer();
            } else {
                PlayerCommandHandler commandHandler = core.commandHandler;
                commandHandler.sendCommand(PlayerCommand.RELEASE_MEDIAPLAYER, new String[0]);
                commandHandler.running = false;
            }
            core.debugEnabled = false;
            core.resumeCache.clear();
            mediaPlayer = null;
        }

        if (mDtsHelper != null) {
            mDtsHelper.dispose();
            mDtsHelper = null;
        }

        // Banner views hosted in playerUiView are destroyed even when banners were never set up.
        if (adController != null) {
            adController.destroy(playerUiView);
        }

        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(this);
        }

        if (null != mHandler) {
            mHandler.removeCallbacks(hideUiRunnable);
        }

        if (mGestureTutorial != null) {
            mGestureTutorial.release();
            mGestureTutorial = null;
        }

        // Undoes listenToCallState. Both references are cleared so a later call creates them again.
        if (telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
            telephonyManager = null;
        }
        // Track lists are cleared so the next activity instance loads fresh ones.
        clearAudioTrackInfo();
        clearSubtitleFileInfo();
        unregRingerModeChangedReceiver();
        // Pairs with the registration of the same observer in onCreate.
        getApplicationContext().getContentResolver().unregisterContentObserver(settingsObserver);
    }

    @JavascriptInterface
    public void saveResumeInfo(String url, long duration, long position) {
        // Returns early for sources beginning with "http:".
        if (url != null && url.startsWith("http:")) {
            return;
        }

        // The saved subtitle name is empty when no valid subtitle index is selected.
        String subtitleTrackName = "";
        if (subtitleTracks != null && currentSubtitleIndex >= 0 && subtitleTracks.size() > currentSubtitleIndex) {
            subtitleTrackName = ((SubtitleTrack) subtitleTracks.get(currentSubtitleIndex)).name;
        }
        int audioTrackIndex = currentAudioTrackIndex;

        DtsManager dtsManager = DtsManager.getInstance(this);
        long minResumeMs = dtsManager.getResumeVideoMinimumDuration();

        // The minimum is multiplied by 1000 before the comparison with duration; e.g. a minimum of
        // 60 and a duration of 45000 give 45000 < 60000, so position is saved as 0. A negative
        // minimum also zeroes it.
        if (0 > minResumeMs || duration < (minResumeMs * 1000)) {
            position = 0;
        }

        long id = 0;
        if (url != null) {
            // The file size joins the url as the key for the resume point, subtitle name and audio
            // track.
            id = MediaUtils.getFileSize(url);
            dtsManager.saveResumePoint(url, id, duration, position);
            dtsManager.saveResumeSubtitleName(url, id, subtitleTrackName);
            dtsManager.saveResumeAudioTrackIndex(url, id, audioTrackIndex);
        }

        String message = "huf.pal.VideoPlayer.saveResumePoint url = " + url
                + "; duration = " + duration
                + "; position = " + position
                + "; size = " + id;
        Log.d(TAG, message);
        // Only a nonzero position goes into the player's resume cache, keyed by the url.
        if (position != 0) {
            String resumeKey = MediaUtils.buildResumeKey(new String[] { url });
            mediaPlayer.saveResumePosition(position, resumeKey);
        }
    }

    @Override
    @JavascriptInterface
    public void onBackPressed() {
        // An open menu is closed and the back press stops there.
        View view = playerUiView.findViewById(R.id.view_menu);
        if (view != null && view.getVisibility() != View.GONE) {
            hideMenu();
            return;
        }

        Log.v(TAG, "onBackPressed(): ");
        AdConfigManager adConfigManager = AdConfigManager.getInstance(App.getAppContext());

        boolean isAdTimeEnough;
        DtsManager appPreference = DtsManager.getInstance(this);
        // With the interstitial variation, an ad is allowed unless the product is activated and
        // purchased, AdMob is off in config, or the ad config says not to show it. It becomes due
        // after more than adTriggerDuration ms of playback, or when the play count is one below
        // the trigger count.
        if (adDisabled) {
            if (ProductActivation.isActivated() && ProductActivation.isPurchased()
                    || !App.getResBoolean(R.bool.CONFIG_ENABLE_ADMOB) || !adConfigManager.isAdMobIsShown()) {
                isAdTimeEnough = false;
            } else {
                isAdTimeEnough = true;
            }

            long currentTime = System.currentTimeMillis();
            Log.d(TAG, "onBackPressed: (mTimePlaybackEnd - mTimePlaybackStart) = " + (currentTime-playbackStartTime));
            Log.d(TAG, "onBackPressed: (appPreference.getTimesOfPlaying() ==  "+ appPreference.getTimesOfPlaying());
            if ((currentTime - playbackStartTime > adTriggerDuration  && playbackStartTime != 0) || (appPreference.getTimesOfPlaying() == adConfigManager.getTriggerAdFiles() - 1)) {
                adShownFlag = true;
            }
        } else {
            isAdTimeEnough = true;
        }
        Log.d(TAG, "onBackPressed: variation  " + adShownFlag + adDisabled + isAdTimeEnough);

        // The stop is posted, so it runs on the handler after super.onBackPressed has returned.
        mHandler.post(new StopPlayerOnBackRunnable(this));

        super.onBackPressed();

        if (interstitialAd != null) {
            // The interstitial shows only when it is due, allowed, in the interstitial variation
            // and loaded; afterwards the play count is set to one below the trigger count.
            if (adShownFlag && adDisabled && isAdTimeEnough && interstitialAd.isLoaded()) {
                interstitialAd.show();
                appPreference.setTimesOfPlaying(
                        adConfigManager.getTriggerAdFiles() - 1);
            }
        }
    }

    @Override
    protected final void registerExtraJavascriptInterface() {
        // The second argument is the global name each object gets in the page's JavaScript.
        this.addJavascriptInterface(this, "HUFVIDEOCONTROLLER");
        this.addJavascriptInterface(new PipeManager(this), "HUFPIPEMANAGER");
        this.addJavascriptInterface(new DisplayUtils(this), "HUFPALSYSUTIL");
        // Kept in a field so onDestroy can reset its pipe id.
        mVideoPipeController = new VideoPipeController();
        this.addJavascriptInterface(mVideoPipeController, "HUFPIPECONTROLLER");
        this.addJavascriptInterface(new ProfileBridge(), "HUFANDROIDPROFILE");
        this.addJavascriptInterface(DtsManager.getInstance(this), "HUFPREFERENCESVIDEO");
    }

    @Override
    protected final String getWebPageUrl() {
        return "file:///android_asset/VideoPlayer.html";
    }

    @Override
    protected final int getContentViewId() {
        return R.layout.activity_videoplayer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The purchase helper exists only when DTS purchase is enabled or this is the bundle
        // build; all its uses check for null.
        if (getHufPalCore().isEnabledDTSPurchase() || App.getResBoolean(R.integer.CONFIG_IS_BUNDLE_VER)) {
            mDtsHelper = new DtsPurchaseHelper(this);
        }

        AdConfigManager adConfigManager = AdConfigManager.getInstance(this);

        if (adConfigManager.getAdVariation().equals("Interstitial")) {
            adDisabled = true;
        } else {
            adDisabled = false;
        }

        DtsManager appPreference = DtsManager.getInstance(this);
        appPreference.setTriggerAdTimes(adConfigManager.getTriggerAdFiles());

        // Config minutes to ms, e.g. 3 gives 180000.
        adTriggerDuration = adConfigManager.getTriggerAdDuration() * 60 * 1000;

        adShownFlag = false;

        keepPlayingFlag = false;

        musicPauseIntent = new Intent("com.android.music.musicservicecommand");
        musicPauseIntent.putExtra("command", "pause");

        // Config value "0" picks the platform player; any other value lets the wrapper choose.
        CLMediaPlayerWrapper.Engine engine = "0".equals(getString(R.string.CONFIG_CLMEDIAPLAYER))
                ? CLMediaPlayerWrapper.Engine.ANDROID_PLAYER
                : CLMediaPlayerWrapper.Engine.AUTO;
        mediaPlayer = new PlayerCore(this, engine);
        mediaPlayer.eventListener = new PlayerEventListener(this);
        // A keyboard manager is made only when the keyboard config is 1.
        if (Integer.parseInt(getString(R.string.CONFIG_KEYBOARD)) == 1) {
            mKeyboardManager = new KeyboardManager(this);
        }
        regRingerModeChangedReceiver(new RingerModeChangedReceiver(this));
        getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);

        // When to change the hyperlink into the local file path.
        Intent mIntent = getIntent();
        String action = getIntent().getAction();
        String pageParam = "";

        // For view and review intents, a JSON page parameter is built with the media resource (the
        // local path for file: URIs, else the whole URI string, escaped by JSONObject.quote) and
        // singlePlayback true.
        if (Intent.ACTION_VIEW.equals(action) || "com.cooliris.media.action.REVIEW".equals(action)) {
            // In this case, the user wants to review the specified data item(s)
            Uri data = mIntent.getData();

            if (data != null) {
                // Local files use their path, other sources the whole data string.
                String source = data.getScheme() != null && data.getScheme().equals(ContentResolver.SCHEME_FILE)
                        ? data.getPath() : data.toString();
                pageParam += "{\r\n";
                pageParam += "\t\t\"mediaResource\" : " + JSONObject.quote(source) + ",\r\n";
                pageParam += "\t\t\"singlePlayback\" : true\r\n";
                pageParam += "}\r\n";
            }
        }

        // An intent parameter wins over the shared holder's value; the holder is emptied either
        // way, so a value placed there is used once.
        mPageParam = pageParam.equals("") ? PageParamHolder.pageParam : pageParam;
        PageParamHolder.pageParam = "";

        // Must run after the PlayerCore exists, because the volume step size needs the player's
        // audio manager.
        initGestureParams();


        mForcedLowQualityVideoIds = new HashSet<>();
        mForcedLowQualityVideoIds.add(PlaybackFormats.FORCED_LOW_QUALITY_FIRST);
        mForcedLowQualityVideoIds.add(PlaybackFormats.FORCED_LOW_QUALITY_SECOND);

        mBoostRTSPVideoIds = new HashSet<>();
        mBoostRTSPVideoIds.add(PlaybackFormats.BOOST_RTSP_FIRST);
        mBoostRTSPVideoIds.add(PlaybackFormats.BOOST_RTSP_SECOND);
        mBoostRTSPVideoIds.add(PlaybackFormats.BOOST_RTSP_THIRD);

        // Always true here, since mediaPlayer was created above.
        if (mediaPlayer != null) {
            videoView = (CLVideoView) findViewById(R.id.videoView);
            mVideoSubtitleView = videoView.getOverlayView();
            videoView.setOverlayStretched(false);
            mediaPlayer.videoView = videoView;

            // In debug mode, an overlay of codec and playback text views is added and a thread
            // started to fill them.
            if (isDebugMode()) {
                ViewGroup statisticLayout =
                        (ViewGroup) getLayoutInflater().inflate(R.layout.view_videoplayer_debugger, null, false);
                addContentView(statisticLayout, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                TextView txtCodecInfo = (TextView) statisticLayout.findViewById(R.id.textViewDebugInfo);
                TextView txtPlayingInfo = (TextView) statisticLayout.findViewById(R.id.textViewDebug);
                PlayerCore core = this.mediaPlayer;
                DebugInfoHolder debugInfo = new DebugInfoHolder(txtCodecInfo, txtPlayingInfo);
                core.debugEnabled = true;
                core.debugInfo = debugInfo;
                if (core.debugEnabled) {
                    core.debugStartTime = System.currentTimeMillis();
                    new DebugInfoThread(core).start();
                }
            }

            playerUiView = findViewById(R.id.video_player_ui);
            // The themed builder constructor is used only on releases newer than Honeycomb; older
            // ones get no track dialogs.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                mSelectAudioView = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
                mSelectSubtitleView = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
            } else {
                mSelectAudioView = null;
                mSelectSubtitleView = null;
            }

            // UI Listener
            seekBar = (SeekBar) playerUiView.findViewById(R.id.seekBar);
            seekBar.setMax((int) maxSeekValue);
            simpleSeekBar = (SeekBar) playerUiView.findViewById(R.id.simpleSeekBar);
            simpleSeekBar.setMax((int) maxSeekValue);
            seekBar.setOnSeekBarChangeListener(new SeekBarDragListener(this));

            volumeButton = (ImageView) findViewById(R.id.imgVolume);
            volumeButton.setOnClickListener(new VolumeButtonClickListener(this));
            setVolumeIcon(volumeButton, getVolumeLevel());

            fileNameText = (TextView) playerUiView.findViewById(R.id.layerFileName);
            currentTimeText = (TextView) playerUiView.findViewById(R.id.layerCurrentTime);
            seekTimeText = (TextView) playerUiView.findViewById(R.id.layerSeekTime);
            currentVolumeText = (TextView) playerUiView.findViewById(R.id.layerCurrentVolume);
            seekMessageLayout = (LinearLayout) playerUiView.findViewById(R.id.layerSeekMsg);
            volumeMessageLayout = (LinearLayout) playerUiView.findViewById(R.id.layerVolumeMsg);
            volumeIconView = (ImageView) playerUiView.findViewById(R.id.image_icon_volume);
            simpleControlBar = (ControlBar) playerUiView.findViewById(R.id.layerBottomSimpleUI);

            // Touches on the top and bottom bars go to one listener; the full-screen touch layer
            // gets the gesture listener that drives seek and volume drags.
            View.OnTouchListener onBarTouchListener = new ControlBarTouchListener(this);

            View.OnTouchListener onTouchListener = new VideoGestureTouchListener(this);

            playerUiView.findViewById(R.id.layerTopUI).setOnTouchListener(onBarTouchListener);
            playerUiView.findViewById(R.id.layerBottomUI).setOnTouchListener(onBarTouchListener);
            playerUiView.findViewById(R.id.layerTouch).setOnTouchListener(onTouchListener);

            showControlDefault();

            // Subtitle dialog setup, the disabled menu button, the subtitle drawn listener, the
            // system UI listener and the top bar's animation listener are all set only when the
            // audio builder exists.
            if(mSelectAudioView == null) {
                Log.w(TAG, "initUI() mSelectAudioView == null");
                mSelectAudioOnClickListener = null;
            } else {
                mSelectAudioOnClickListener = new AudioTrackDialogListener(this);

                mSelectAudioView.setTitle("Audio Tracks");
                mSelectAudioView.setCancelable(true);
                mSelectAudioView.setNeutralButton("Cancel", mSelectAudioOnClickListener);

                if(mSelectSubtitleView == null) {
                    Log.w(TAG, "initUI() mSelectSubtitleView == null");
                    mSelectSubtitleOnClickListener = null;
                } else {
                    mSelectSubtitleOnClickListener = new SubtitleTrackDialogListener(this);

                    mSelectSubtitleView.setTitle(getString(R.string.Subtitle_Tracks));
                    mSelectSubtitleView.setCancelable(true);
                    mSelectSubtitleView.setNeutralButton(getString(R.string.Cancel), mSelectSubtitleOnClickListener);

                    ImageButton imageButton = (ImageButton) playerUiView.findViewById(R.id.ImageButtonMenu);
                    // The menu button starts disabled.
                    imageButton.setEnabled(false);

                    mVideoSubtitleView.setOnDrawnListener(new SubtitleDrawnListener(this));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new IgnoreSystemUiVisibilityListener(this));
                        setFullscreenUi();
                    }

                    ControlBar topControlBar = ((ControlBar) playerUiView.findViewById(R.id.layerTopUI));
                    topControlBar.setBarAnimationListener(controlBarAnimationListener);
                }
            }
            // Sizes the resume page to the current display and shows the right crop or letterbox
            // button.
            updateResumePageLayout();
            if (!adDisabled) {
                initBannerAd();
            }

            View unlockView = findViewById(R.id.btn_unlock);
            if (unlockView != null) {
                unlockView.setOnClickListener(new UnlockButtonClickListener(this));
            }

            // Gesture tutorial
            if (mGestureTutorial == null) {
                // The tutorial is created once per instance and reattached to playerUiView if it
                // already exists.
                mGestureTutorial = GestureTutorial.create("Video_Gesture_Tutorial", this, (RelativeLayout) playerUiView);
            } else {
                mGestureTutorial.attach("Video_Gesture_Tutorial", (RelativeLayout) playerUiView);
            }
        }
    }

    private void initGestureParams() {
        Display display = getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            displaySize = MediaUtils.getRealDisplaySize(display);
        } else {
            display.getSize(displaySize);
        }
        int maxVolume = getMaxVolumeLevel();
        // A max of -1 (no audio manager) keeps the previous level and step size.
        if (maxVolume > 0) {
            maxVolumeLevel = maxVolume;
            volumeStepSize = (VOLUME_MODE_NORMAL * displaySize.y) / maxVolumeLevel;
        }
        speedThreshold = (int) (displaySize.x * SEEK_THRESHOLD_RATIO);
    }

    /**
     * While the unlock button is visible, unlockButtonHideRunnable is posted again after 2000 ms.
     * Otherwise unlockButtonShowRunnable is posted at once.
     */
    final void refreshUnlockButton() {
        mHandler.removeCallbacks(unlockButtonHideRunnable);
        // A visible button gets its hide pushed back by 2000 ms; a hidden one is shown at once.
        if (findViewById(R.id.btn_unlock).getVisibility() == View.VISIBLE) {
            mHandler.postDelayed(unlockButtonHideRunnable, 2000L);
        } else {
            mHandler.post(unlockButtonShowRunnable);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.w(TAG, "onConfigurationChanged " + newConfig.toString());

        super.onConfigurationChanged(newConfig);

        if (mediaPlayer != null) {
            // In portrait a custom display aspect ratio is reset to 0, the value for which
            // updateCropToFillButton offers the crop button.
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && videoView.getDisplatAspectRatio() != 0) {
                videoView.setDisplayAspectRatio(0.0);
            }

            mediaPlayer.refreshVideoLayout();
            if (videoView != null) {
                // SSA and ASS subtitles are drawn unstretched without padding; other subtitles are
                // stretched and padded by 6% of the smaller side in landscape or 15% of the larger
                // side in portrait, e.g. 1080 x 1920 portrait gives 288 px.
                boolean changed = isSubStationAlphaSubtitle(currentSubtitleIndex);

                if (changed) {
                    videoView.setOverlayStretched(false);
                    setOverlayPadding(0);
                } else {
                    videoView.setOverlayStretched(true);
                    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if (videoView.getHeight() > videoView.getWidth()) {
                            setOverlayPadding(videoView.getWidth() * 0.06f);
                        } else {
                            setOverlayPadding(videoView.getHeight() * 0.06f);
                        }

                    } else {
                        if (videoView.getHeight() > videoView.getWidth()) {
                            setOverlayPadding(videoView.getHeight() * 0.15f);
                        } else {
                            setOverlayPadding(videoView.getWidth() * 0.15f);
                        }
                    }
                }
            }

            if (playerUiView != null) {
                View menuFlyout = playerUiView.findViewById(R.id.view_menu_flyout);
                if (menuFlyout != null) {
                    // Restore the weight first
                    if (menuFlyout.getVisibility() == View.VISIBLE) {
                        LinearLayout.LayoutParams menuFlyoutParam = (LinearLayout.LayoutParams) menuFlyout.getLayoutParams();
                        int resWeight = App.getResInteger(R.integer.videoplayer_menu_weight);
                        menuFlyoutParam.weight = resWeight;
                    }

                    // Hide Menu's flyout panel, when screen orientation changed.
                    hideMenu();
                }
            }
            // Update resume page layout.
            if (playerUiView != null) {
                View resume = playerUiView.findViewById(R.id.view_resume);
                if (resume != null && resume.getVisibility() == View.VISIBLE) {
                    View background = resume.findViewById(R.id.view_resume_default_frame);
                    // Clearing the background before setting it again makes the frame take the
                    // drawable for the new configuration.
                    background.setBackgroundResource(0);
                    background.setBackgroundResource(R.drawable.bg_resume_full);

                    background = resume.findViewById(R.id.view_resume_mask_frame);
                    background.setBackgroundResource(0);
                    background.setBackgroundResource(R.drawable.bg_resume);

                    int resWeight = getResources().getInteger(R.integer.videoplayer_resume_button_weight);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, resWeight);
                    View layout_resume = resume.findViewById(R.id.layout_resume);
                    layout_resume.setLayoutParams(params);
                    View layout_restart = resume.findViewById(R.id.layout_restart);
                    layout_restart.setLayoutParams(params);

                    resWeight = getResources().getInteger(R.integer.videoplayer_resume_left_mergin_weight);
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, resWeight);
                    View mergin_left = resume.findViewById(R.id.view_resume_mergin_left);
                    mergin_left.setLayoutParams(params1);

                    resWeight = getResources().getInteger(R.integer.videoplayer_resume_background_bottom_weight);
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, resWeight);
                    View mergin_bottom = resume.findViewById(R.id.view_resume_frame_mergin_bottom);
                    mergin_bottom.setLayoutParams(params2);
                }
            }

            updateResumePageLayout();

            // The banner is rebuilt for the new layout: the old ad is destroyed, its layout
            // removed, a fresh one inflated and initialized, and the controls shown if a banner
            // may show now.
            if (playerUiView != null && !adDisabled) {
                adController.destroy(playerUiView);
                View adLayout = playerUiView.findViewById(R.id.layout_advertisement);
                if (adLayout != null) {
                    ViewGroup viewGroup = (ViewGroup)adLayout.getParent();
                    if (viewGroup != null) {
                        viewGroup.removeView(adLayout);
                    }
                }
                ViewGroup viewGroup = (ViewGroup)playerUiView;
                viewGroup.addView(getLayoutInflater().inflate(R.layout.view_admob_videoplayer, viewGroup, false));
                initBannerAd();

                if (shouldShowBannerAd()) {
                    showPlaybackControls();
                }
            }

            // Step sizes and the speed threshold follow the new display size.
            initGestureParams();
        }
    }

    /**
     * Return true when resume view is visible
     */
    final boolean isResumePageVisible() {
        if (playerUiView != null) {
            View view = playerUiView.findViewById(R.id.view_resume);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                return true;
            }
        }

        return false;
    }

    /**
     * Update ResumePageLayout when the video's size changed.
     */
    private void updateResumePageLayout() {
        if (playerUiView != null) {
            Point pt = getHufPalCore().getDisplaySize();

            View resumeView = playerUiView.findViewById(R.id.view_resume);
            if (resumeView != null) {
                ViewGroup.LayoutParams params = resumeView.getLayoutParams();
                params.width = pt.x;
                resumeView.getLayoutParams().height = pt.y;
            }

            // The crop button choice depends on whether the frame is wider than tall.
            updateCropToFillButton(videoView.getDisplatAspectRatio(), pt.x > pt.y);
        }
    }

    public void refreshAudioMenu() {
        View view = playerUiView.findViewById(R.id.view_menu);
        // Rebuilds the audio options only while the menu is open.
        if (view != null && view.getVisibility() == View.VISIBLE) {
            // refresh the content of the menu
            initAudioTrackOptions();
        }
    }

    public void notifyDtsPurchase(boolean status) {
        if (mDtsHelper != null) {
            mDtsHelper.setPurchased(status);
        }
    }

    @Override
    public void handleIAPNoAction() {
        refreshAudioMenu();
    }

    @Override
    public void handleIAPUpgradeAction() {
        PlayerCore core = this.mediaPlayer;
        // After an upgrade, a source that was waiting is opened again.
        if (core.pendingSource != null) {
            core.openSource(core.pendingSource, "");
        }
    }

    @Override
    public void handleIAPCheckGoogleAccountAction() {
        onBackPressed();
    }

    /**
     * Init audio section of menu
     */
    private void initAudioTrackOptions() {
        Log.d(TAG, "initAudioTrackOptions mAudioStreamCurrIdx = " + currentAudioTrackIndex);

        RadioGroup group = (RadioGroup) playerUiView.findViewById(R.id.RadioGroupAudioTrack);

        // The group is rebuilt from scratch on each call.
        group.removeAllViews();

        // Track names are loaded lazily, on first use after a clear.
        if (mStrAudioTrackNames == null) {
            loadAudioTrackInfo();
        }

        // The audio section is shown only with two or more tracks.
        if (mStrAudioTrackNames != null && mStrAudioTrackNames.length > 1) {
            for (int i = 0; i < mStrAudioTrackNames.length; i++) {

                ViewGroup.LayoutParams rparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // A plain View spacer goes between consecutive buttons.
                if (i != 0) {
                    View imageView = new View(this);
                    imageView.setLayoutParams(rparams);
                    group.addView(imageView);
                }

                RadioButton button = createRadioButton();
                button.setPadding(button.getPaddingLeft() + 10, 10,
                        button.getPaddingRight(), 10);

                int px = (int) getResources().getDimension(R.dimen.f45dp);
                button.setHeight(px);

                button.setText(mStrAudioTrackNames[i]);
                button.setEllipsize(TextUtils.TruncateAt.valueOf("MIDDLE"));
                button.setSingleLine(true);
                group.addView(button);

                //update rb state
                if (i == currentAudioTrackIndex) {
                    button.setChecked(true);
                }
                button.setOnCheckedChangeListener(new AudioTrackCheckListener(this, i));

            }

            View audioTrackMenu = playerUiView.findViewById(R.id.viewAudioTracksMenu);
            audioTrackMenu.setVisibility(View.VISIBLE);
            group.setVisibility(View.VISIBLE);

        } else {
            View menuView = playerUiView.findViewById(R.id.viewAudioTracksMenu);
            menuView.setVisibility(View.GONE);
        }
    }

    private RadioButton createRadioButton() {

        RadioButton btn = new RadioButton(this);
        ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btn.setButtonDrawable(R.drawable.state_radio_btn);
        btn.setLayoutParams(lparams);
        btn.setTextColor(Color.argb(255, 255, 255, 255));

        return btn;
    }

    private boolean isSubStationAlphaSubtitle(int subtitleIndex) {
        boolean ret = false;
        try {
            // Indexes out of range give false, as does any exception while reading the track.
            if (subtitleIndex >= 0 && subtitleTracks != null && subtitleTracks.size() > subtitleIndex) {
                String mimeType = ((SubtitleTrack) subtitleTracks.get(subtitleIndex)).mimeType;
                Log.d(TAG, "[isSRTSubtitle] MIMEType = " + mimeType);

                if ("application/x-ssa".equals(mimeType) || "application/x-ass".equals(mimeType)) {// SSA
                    ret = true;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "[isSubStationAlphaSubtitle] Exception e = " + e);
        }
        return ret;
    }

    private void setOverlayPadding(float padding) {
        if (videoView != null) {
            // Starts from the overlay view's current style and overrides bottom padding, a black
            // shadow of radius 5 and a stroke width of 3.
            VideoOverlayStyle overlayStyle = new VideoOverlayStyle.Builder()
                    .inheritViewStyles(videoView.getOverlayView())
                    .setPaddingBottom(padding)
                    .setShadowLayer(5, 0, 0, Color.BLACK)
                    .setStrokeWidth(3)
                    .build();
            videoView.setOverlayStyle(overlayStyle);
        }
    }

    public void clickBackButton(View view) {
        onBackPressed();
    }

    /**
     * Locks the screen to the current orientation and hides the controls. Only unlockScreen clears
     * screenLocked and restores sensor orientation.
     */
    public void clickLockButton(View view) {
        screenLocked = true;
        Display display = getWindowManager().getDefaultDisplay();
        // Get the display rotation in 0, 1, 2, 3 which represents  0, 90, 180, 270 degree.
        int rotation = display.getRotation();
        Point pt = getHufPalCore().getDisplaySize(); // Width and height of frame
        int width = pt.x, height = pt.y;
        // Shift the rotation when it does not match the frame orientation.
        if ((width < height && (rotation % 2) != 0) || (width > height && (rotation % 2) == 0)) {
            rotation += 1;
            rotation = rotation % 4;
        }
        switch (rotation) {
            case Surface.ROTATION_0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;

            case Surface.ROTATION_90:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;

            case Surface.ROTATION_180:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;

            case Surface.ROTATION_270:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;

            default:
                break;
        }

        if (!adDisabled) {
            adController.hideAd(true);
        }

        hideControlBars();

        ((TextView) findViewById(R.id.textview_lock)).setText(R.string.Locked);
        ((ImageView) findViewById(R.id.img_lock)).setImageDrawable(getResources().
                getDrawable(R.drawable.state_controller_lock));

        LinearLayout lockBtn = (LinearLayout) findViewById(R.id.btn_unlock);
        // The unlock button starts not clickable; refreshUnlockButton then shows it or schedules
        // its hide.
        lockBtn.setClickable(false);
        refreshUnlockButton();
    }

    @JavascriptInterface
    public void hideMenu() {
        runOnUiThread(new HideMenuRunnable(this));
    }

    public void toggleCropToFill(View view) {
        Point pt = getHufPalCore().getDisplaySize(); // Width and height of frame
        boolean isLandscape = (pt.x > pt.y);

        // The player toggles the mode and returns the new display aspect ratio.
        double displayAspectRatio = mediaPlayer.toggleCropToFill();
        updateCropToFillButton(displayAspectRatio, isLandscape);
    }

    /**
     * Display the correct button according the screen orientation and video ratio.
     */
    public void updateCropToFillButton(double displayAspectRatio, boolean isLandscape) {

        // In landscape, a ratio of 0 shows the crop button and any other ratio shows letterbox; in
        // portrait both are hidden.
        if (isLandscape) {
            if (displayAspectRatio == 0) {
                playerUiView.findViewById(R.id.ImageButtonLetterbox).setVisibility(View.GONE);
                playerUiView.findViewById(R.id.ImageButtonCrop).setVisibility(View.VISIBLE);
            } else {
                playerUiView.findViewById(R.id.ImageButtonLetterbox).setVisibility(View.VISIBLE);
                playerUiView.findViewById(R.id.ImageButtonCrop).setVisibility(View.GONE);
            }
        } else {
            playerUiView.findViewById(R.id.ImageButtonLetterbox).setVisibility(View.GONE);
            playerUiView.findViewById(R.id.ImageButtonCrop).setVisibility(View.GONE);
        }
    }

    public void clickMenuButton(View view) {
        View menuView = playerUiView.findViewById(R.id.view_menu);
        menuView.setOnClickListener(new MenuCloseClickListener(this));
        menuView.setVisibility(View.VISIBLE);

        // Calculate the margins of the menu flyout.
        View menuFlyoutView = playerUiView.findViewById(R.id.view_menu_flyout);
        if (menuFlyoutView != null) {
            Point videoSize = getHufPalCore().getDisplaySize(); // Width and height of frame
            Point windowSize = getHufPalCore().getWindowSize(); // Width and height of window
            int paddingBottom = getResources().getDimensionPixelSize(R.dimen.video_player_menu_margin_bottom);
            int paddingRight = getResources().getDimensionPixelSize(R.dimen.video_player_menu_margin_right);
            // The system bar sizes are the window minus the display frame, e.g. a 1920 x 1080
            // window with a 1794 px wide frame gives a 126 px right bar.
            int bottomBarHeight = windowSize.y - videoSize.y;
            int rightBarWidth = windowSize.x - videoSize.x;
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) menuFlyoutView
                    .getLayoutParams();
            marginLayoutParams.bottomMargin = bottomBarHeight + paddingBottom;
            marginLayoutParams.rightMargin = rightBarWidth + paddingRight;

            int height = getResources().getDisplayMetrics().heightPixels;
            // In portrait the flyout starts a third of the way down the screen.
            int topLocation = (height / 3) * 1;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                marginLayoutParams.topMargin = topLocation;
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                marginLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.video_player_menu_margin_top_land);
            }

            menuFlyoutView.setLayoutParams(marginLayoutParams);
        }

        initAudioTrackOptions();

        RadioGroup group = (RadioGroup) playerUiView.findViewById(R.id.RadioGroupSubtitles);
        group.removeAllViews();

        if (subtitleTracks == null) {
            getSubtitleFileInfo();
        }

        if (subtitleTracks != null && subtitleTracks.size() > 1) {
            // With real tracks and no choice yet, the last entry, None, is selected.
            if (currentSubtitleIndex == -1) {
                currentSubtitleIndex = subtitleTracks.size() - 1;
            }
            for (int i = 0; i < subtitleTracks.size(); i++) {
                ViewGroup.LayoutParams rparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (i != 0) {
                    View tmpView = new View(this);
                    tmpView.setLayoutParams(rparams);
                    group.addView(tmpView);
                }

                RadioButton button = createRadioButton();
                button.setPadding(button.getPaddingLeft() + 10, 10,
                        button.getPaddingRight(), 10);
                int px = (int) getResources().getDimension(R.dimen.f45dp);

                button.setHeight(px);
                button.setText(((SubtitleTrack) subtitleTracks.get(i)).displayName);
                button.setEllipsize(TextUtils.TruncateAt.valueOf("MIDDLE"));
                button.setSingleLine(true);

                // Here the listener is attached before the initial setChecked below, so that check
                // reaches SubtitleTrackCheckListener.
                button.setOnCheckedChangeListener(new SubtitleTrackCheckListener(this, i));

                group.addView(button);

                if (currentSubtitleIndex == i) {
                    button.setChecked(true);
                }
            }

            TextView title = (TextView) playerUiView.findViewById(R.id.textSubtitle);
            // The title background depends on whether the audio section is shown above it.
            if (mStrAudioTrackNames != null && mStrAudioTrackNames.length > 1) {
                title.setBackgroundResource(R.drawable.subtitle_selection_titlte_bg_medium);
            } else {
                title.setBackgroundResource(R.drawable.subtitle_selection_titlte_bg_top);
            }

            View subtitleView = playerUiView.findViewById(R.id.viewSubtitleMenu);
            subtitleView.setVisibility(View.VISIBLE);
            group.setVisibility(View.VISIBLE);
        } else {
            // With one entry or none, an unset index becomes 0 and the section is hidden.
            if (currentSubtitleIndex == -1) {
                currentSubtitleIndex = 0;
            }
            View subtitleView = playerUiView.findViewById(R.id.viewSubtitleMenu);
            subtitleView.setVisibility(View.GONE);
        }

        // Opening the menu hides the banner and keeps the bars up.
        if (!adDisabled) {
            adController.hideAd(true);
        }

        setControlBarVisible(true);
    }

    public void clickPrevButton(View view) {
        AdConfigManager adConfigManager = AdConfigManager.getInstance(App.getAppContext());
        DtsManager appPreference = DtsManager.getInstance(this);
        // When the play count is one below the trigger count, it is lowered by one before moving
        // on.
        if (appPreference.getTimesOfPlaying() == adConfigManager.getTriggerAdFiles() - 1) {
            appPreference.setTimesOfPlaying(appPreference.getTimesOfPlaying() - 1 );
        }

        String[] args = new String[2];
        // Asks the page to move one video back; the second argument is passed as "true".
        args[0] = "-1";
        args[1] = "true";

        CallJSFunction("huf.pal.VideoPlayer.Next", args);
    }

    public void clickNextButton(View view) {
        AdConfigManager adConfigManager = AdConfigManager.getInstance(App.getAppContext());
        DtsManager appPreference = DtsManager.getInstance(this);
        if (appPreference.getTimesOfPlaying() == adConfigManager.getTriggerAdFiles() - 1) {
            appPreference.setTimesOfPlaying(appPreference.getTimesOfPlaying() - 1);
        }

        String[] args = new String[2];
        // Asks the page to move one video forward; the second argument is passed as "true".
        args[0] = "1";
        args[1] = "true";

        CallJSFunction("huf.pal.VideoPlayer.Next", args);
    }

    public void clickPlayButton(View view) {
        CallJSFunction("huf.pal.VideoPlayer.PlayPause", null);
    }

    public void clickPauseButton(View view) {
        CallJSFunction("huf.pal.VideoPlayer.PlayPause", null);
    }

    final void loadAudioTrackInfo() {
        // Clears before loading so stale ids never pair with new names.
        clearAudioTrackInfo();

        mStrAudioTrackNames = mediaPlayer.getAudioTrackNames();
        mCurrAudioTrackIds = mediaPlayer.getAudioTrackIds();
    }

    private void clearAudioTrackInfo() {
        if (mStrAudioTrackNames != null) {
            mStrAudioTrackNames = null;
        }

        if (mCurrAudioTrackIds != null) {
            mCurrAudioTrackIds.clear();
            mCurrAudioTrackIds = null;
        }
    }

    @SuppressLint("InlinedApi")
    final void getSubtitleFileInfo() {
        Log.i(TAG, "getSubtitleFileInfo");
        clearSubtitleFileInfo();

        subtitleTracks = mediaPlayer.getSubtitleTracks();

        if (subtitleTracks != null) {
            // Appends the None entry last; a null list from the player stays null.
            subtitleTracks.add(new SubtitleTrack("", getString(R.string.None), MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, "", 0));
        }
    }

    private void clearSubtitleFileInfo() {
        if (subtitleTracks != null) {
            subtitleTracks.clear();
            subtitleTracks = null;
        }
    }

    // Implements the functions used in Javascript code
    @JavascriptInterface
    public void updateVideoCount(int count) {
        videoCount = count;

        // Enabling of the next and previous buttons is updated on the UI thread from the new
        // count.
        runOnUiThread(new EnableNextPreviousRunnable(this));
    }

    public boolean isGestureSeeking() {
        return gestureSeeking;
    }

    @JavascriptInterface
    public void hideResumePage() {
        runOnUiThread(new HideResumePageRunnable(this));
    }

    @JavascriptInterface
    public void showResumePage(final String title, final String resumeTime, final String restartTime) {
        runOnUiThread(new ShowResumePageRunnable(this, title, resumeTime, restartTime));
    }

    @JavascriptInterface
    public void resetUI() {
        // Calls from the page that change views are dropped while jsDisabled is true.
        if (false == jsDisabled) {
            mHandler.post(new ResetUiLogRunnable(this));
        }
    }

    @JavascriptInterface
    public void setVolume(final String volume) {
        if (false == jsDisabled) {
            mHandler.post(new VolumeChangedRunnable(this, volume));
        }
    }

    @JavascriptInterface
    public void setTime(final String position, final String duration, final String progress) {
        if (false == jsDisabled) {
            mHandler.post(new UpdatePlaybackTimeRunnable(this, position, duration, progress));

            // Each time update also asks for an interstitial preload on the UI thread.
            runOnUiThread(new PreloadInterstitialAdRunnable(this));
        }
    }

    @JavascriptInterface
    public void toggleLoading(final boolean loading) {
        // Unlike most page calls, this one ignores jsDisabled.
        mHandler.post(new ToggleLoadingRunnable(this, loading));
    }

    @JavascriptInterface
    public void showControlHQ() {
        if (false == jsDisabled) {
            VideoPlayerController.this.runOnUiThread(new ShowControlHQRunnable(this));
        }
    }

    @JavascriptInterface
    public void showControlDefault() {
        if (false == jsDisabled) {
            VideoPlayerController.this.runOnUiThread(new ShowControlDefaultRunnable(this));
        }
    }

    @JavascriptInterface
    public void showControlLocal() {
        if (false == jsDisabled) {
            VideoPlayerController.this.runOnUiThread(new ShowControlLocalRunnable(this));
        }
    }

    @JavascriptInterface
    public void togglePlayPause(final boolean playPause) {
        if (false == jsDisabled) {
            runOnUiThread(new TogglePlayPauseRunnable(this, playPause));
        }
    }

    @Override
    public void onAttachedToWindow() {
        Log.i(TAG, "onAttachedToWindow");
        // Shows the bars in untouched mode as soon as the window is attached.
        setControlBarVisible(false);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    @JavascriptInterface
    public boolean isControlBarShowUp() {
        ControlBar layerTop = (ControlBar) playerUiView.findViewById(R.id.layerTopUI);

        // Only the top bar's state is read; the bottom bar is shown and hidden together with it.
        return layerTop.shown;
    }

    private void setControlBarVisible(boolean isTouched) {
        if (!screenLocked) {
            // Restarts the 5 s hide timer and hides the simple bar and the seek and volume
            // messages while the full bars show.
            resetHideUiTimer();
            ((ControlBar) playerUiView.findViewById(R.id.layerTopUI)).show(isTouched);
            ((ControlBar) playerUiView.findViewById(R.id.layerBottomUI)).show(isTouched);
            seekMessageLayout.setVisibility(View.INVISIBLE);
            simpleControlBar.setVisibility(View.INVISIBLE);
            volumeMessageLayout.setVisibility(View.INVISIBLE);
        }
    }

    final void hideControlBars() {
        // The hide timer is posted again here too, so the hide Runnable still runs 5 s later.
        resetHideUiTimer();
        final ControlBar layerTopUI = (ControlBar) playerUiView.findViewById(R.id.layerTopUI);
        layerTopUI.hide();
        final ControlBar layerBottomUI = (ControlBar) playerUiView.findViewById(R.id.layerBottomUI);
        layerBottomUI.hide();
    }

    /** The bars hide 5 s after they were last shown or touched. */
    private void resetHideUiTimer() {
        mHandler.removeCallbacks(hideUiRunnable);
        mHandler.postDelayed(hideUiRunnable, 5000L);
        // The controls are also posted to be brought to the front.
        mHandler.post(new BringControlsToFrontRunnable(this));
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    final void setFullscreenUi() {
        // Reapplies the base layout flags, then makes the status and navigation bars transparent
        // on Lollipop and later.
        setSystemUiFlags(getSystemUiFlags());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    final int getSystemUiFlags() {
        // With the resume page visible the status bar is hidden too; otherwise the layout only
        // extends under the bars.
        if (isResumePageVisible()) {
            return View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            return View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    final void setSystemUiFlags(final int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            runOnUiThread(new SetSystemUiFlagsRunnable(this, flags));
        }
    }

    public void playVideo(String videoId, String info) {
        // Defaults: unknown title, no seek time (-1), subtitle and audio toggles off, empty
        // charset, no size.
        playVideo(videoId, info, "(Unknown)", -1, "false", "false", "", null);
    }

    //==== PlayControl ======================================================================
    @JavascriptInterface
    public void playVideo(String videoId, String info, String videoTitle, int seekTimeMs, String enableSubtitleToggleString, String enableAudioToggleString, String charset, String videoSize) {
        playIndex = -1;
        subtitleGesture = false;
        subtitleEnabled = "true".equals(enableSubtitleToggleString);
        audioEnabled = "true".equals(enableAudioToggleString);
        String lowerCaseInfo = info.toLowerCase(Locale.US);
        // The streaming flag is set before the permission check, so it holds even if playback
        // waits for the permission.
        streamingUrl = lowerCaseInfo.startsWith("rtsp://") || lowerCaseInfo.startsWith("http://");

        // Playback is posted at once with storage permission; otherwise it runs from the callback
        // after the permission request.
        if (PermissionHelper.hasPermission(Permission.STORAGE, this)) {
            mHandler.post(new PlayVideoRunnable(
                    this, videoId, info, videoTitle, seekTimeMs, charset, videoSize));
        } else {
            PermissionHelper.requestPermissions(new Permission[]{Permission.STORAGE},
                    new PlayVideoPermissionCallback(this, videoId, info, videoTitle, seekTimeMs, charset, videoSize), this);
        }
    }

    final String resolveVideoTitle(String videoId, String info, String videoTitle, String charset) {
        // A non-empty title is returned unchanged; otherwise the file name comes from info,
        // decoded with charset when one is given, falling back to the raw string if the charset is
        // unsupported.
        if (TextUtils.isEmpty(videoTitle)) {
            if (!TextUtils.isEmpty(info) && !TextUtils.isEmpty(videoId)) {
                Uri fileUri = null;
                if (charset == null || charset.isEmpty()) {
                    fileUri = Uri.parse(info);
                } else {
                    try {
                        Log.v(TAG, "Use " + charset + " to decode " + info);
                        String decodedFilePath = URLDecoder.decode(info, charset);
                        fileUri = Uri.parse(decodedFilePath);
                    } catch (UnsupportedEncodingException e) {
                        fileUri = Uri.parse(info);
                    }
                }

                String localPath = MediaUtils.getPathFromUri(this, fileUri);
                videoTitle = MediaUtils.getFileName(localPath);

            } else {
                // Without both info and an id, the title is empty.
                videoTitle = "";
            }
        }
        return videoTitle;
    }

    @JavascriptInterface
    public boolean isChangePlayBtnStatus() {
        return playButtonStateChanged;
    }

    @JavascriptInterface
    public void pauseVideo() {
        pauseVideo(true, false);
    }

    /**
     * @param autoShowUI The playback controls will be displayed again if it is set to true.
     * @param urgent If true, pause immediately instead of posting to the handler.
     */
    public void pauseVideo(final boolean autoShowUI, final boolean urgent) {
        // An urgent pause acts at once on the calling thread; otherwise it is posted to the
        // handler.
        if (true == urgent) {
            if (null != mediaPlayer) {
                mediaPlayer.pause();
                if (autoShowUI) {
                    showPlaybackControls();
                }
            }
        } else {
            mHandler.post(new PauseVideoRunnable(this, autoShowUI));
        }
    }

    @JavascriptInterface
    public void playPauseVideo() {
        playPauseVideo(true);
    }

    public void playPauseVideo(final boolean autoShowUI) {
        // Always posts the resume Runnable, whether or not playback is paused.
        mHandler.post(new ResumePlaybackRunnable(this, autoShowUI));
    }

    @JavascriptInterface
    public void stopVideo() {
        stopVideo(false);
    }

    public void seekToStopVideo() {
        mHandler.post(new StopVideoNotifyRunnable(this));
    }

    @JavascriptInterface
    public void stopVideo(final boolean resumeVideo) {
        mHandler.post(new StopVideoRunnable(this, resumeVideo));
    }

    @JavascriptInterface
    public PlayerState getCurState() {
        // Reports DESTROY once the player is gone.
        return mediaPlayer == null ? PlayerState.DESTROY : mediaPlayer.getState();
    }

    @JavascriptInterface
    public int getDuration() {
        return mediaPlayer == null ? 0 : mediaPlayer.duration;
    }

    @JavascriptInterface
    public int getPosition() {
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }

    public int getMaxVolumeLevel() {
        // Returns -1 when there is no player or audio manager.
        int maxVolume = -1;
        if (this.mediaPlayer != null) {
            PlayerCore core = this.mediaPlayer;
            if (core.audioManager != null) {
                maxVolume = core.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            }
        }
        return maxVolume;
    }

    @JavascriptInterface
    public void seekTo(int msec) {
        seekTo(msec, false);
    }

    public void seekTo(final int msec, final boolean bar) {
        // Removing the pending hide keeps the bars up while the seek is posted.
        mHandler.removeCallbacks(hideUiRunnable);
        mHandler.post(new SeekToRunnable(this, msec, bar));
    }

    public void fastSeekTo(final int msec) {
        mHandler.removeCallbacks(hideUiRunnable);
        mHandler.post(new FastSeekToRunnable(this, msec));
    }

    public boolean isPlaying() {
        boolean playing = false;
        if (this.mediaPlayer != null) {
            PlayerCore core = this.mediaPlayer;
            // A player still preparing counts as not playing.
            if (core.player != null && !core.isPreparing) {
                playing = core.player.isPlaying();
            }
        }
        return playing;
    }

    public void sendPauseBroadcast() {
        Log.v(TAG, "sendPauseBroadcast()");
        // Other players handling this action are told to pause, then audio focus is requested for
        // music.
        sendBroadcast(musicPauseIntent); // Notice the other same action receivers to stop playing audio
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public void setVolumeRate(float value) {
        mHandler.post(new SetVolumeRateRunnable(this, value));
    }

    @JavascriptInterface
    public int getVolumeLevel() {
        int volume;
        if (this.mediaPlayer == null) {
            volume = 0;
        } else {
            PlayerCore core = this.mediaPlayer;
            volume = core.audioManager != null ? core.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : -1;
        }
        return volume;
    }

    @JavascriptInterface
    public void setMute(boolean enable) {
        mHandler.post(new SetMuteRunnable(this, enable));
    }

    public boolean isForcedLowQualityPlayback() {
        return mForcedLowQualityVideoIds.contains(PlaybackFormats.getCurrent());
    }

    public boolean isBoostRTSP() {
        return mBoostRTSPVideoIds.contains(PlaybackFormats.getCurrent());
    }

    @JavascriptInterface
    public void setMimeType(final String mimeType) {
        mediaPlayer.mimeType = mimeType;
    }

    @Override
    public void onMediaKeyPrevious() {
        clickPrevButton(null);
    }

    @Override
    public void onMediaKeyNext() {
        clickNextButton(null);
    }

    @Override
    public void onMediaKeyPlayPause() {
        clickPlayButton(null);
    }

    @Override
    public PlaybackController getCurrentController() {
        return this;
    }

    private void initBannerAd() {
        if (!adDisabled) {
            AdController controller = adController;
            View parent = playerUiView;
            // The controller is rebound to playerUiView, destroying the ad in any earlier parent
            // first.
            if (controller.parentView != null && controller.parentView != parent) {
                controller.destroy(controller.parentView);
            }
            controller.parentView = parent;
            controller.layoutId = R.id.layout_advertisement;
            controller.hostViewId = R.id.adViewHostId;
            controller.closeButtonId = R.id.btn_close_ad;
            controller.state = AdConstants.DEFAULT_STATE;
            controller.adUnitIdRes = R.string.KEY_ADMOD_BANNER_UNIT_ID_PLAYER;
            controller.adSize = AdSize.BANNER;

            AdController bannerController = adController;
            CloseBannerAdClickListener visibilityCallback = new CloseBannerAdClickListener(this);
            int hiddenMinutes = App.getResInteger(R.integer.AD_HIDDEN_MINUTES_DURATION);
            // Throws when the parent or the host view is missing; a new AdView is created on every
            // call.
            if (bannerController.parentView == null) {
                throw new IllegalStateException("Parent view was gone");
            }
            ViewGroup host = (ViewGroup) bannerController.parentView.findViewById(bannerController.hostViewId);
            if (host == null) {
                throw new IllegalStateException("Host vew was gone");
            }
            bannerController.adView = new AdView(bannerController.parentView.getContext());
            bannerController.adView.setAdListener(bannerController.adListener);
            bannerController.adView.setAdSize(bannerController.adSize);
            bannerController.adView.setAdUnitId(bannerController.adView.getResources().getString(bannerController.adUnitIdRes));
            host.addView(bannerController.adView);
            bannerController.hiddenMinutes = hiddenMinutes;
            bannerController.visibilityCallback = visibilityCallback;
            View closeButton = bannerController.parentView.findViewById(bannerController.closeButtonId);
            if (closeButton != null) {
                closeButton.setOnClickListener(new AdController.CloseButtonListener(bannerController));
            }
        }
    }

    final void showPlaybackControls() {
        // The banner and bars show only when a banner may show and the screen isn't locked;
        // otherwise hideBannerAd shows the bars in untouched mode.
        if (!shouldShowBannerAd() || screenLocked) {
            hideBannerAd();
        } else {
            if (!adDisabled) {
                adController.showAd(true);
            }
            setControlBarVisible(true);
        }
    }

    final void hideBannerAd() {
        if (!adDisabled) {
            adController.hideAd(true);
        }
        setControlBarVisible(false);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    final boolean shouldShowBannerAd() {
        // A banner may show only while the activity is alive (isDestroyed is checked from
        // JELLY_BEAN_MR1), banners are in use, the menu is closed, playback is paused or
        // completed, and the controller has an ad.
        if (!isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed())
                && playerUiView != null && mediaPlayer != null && !adDisabled) {
            View menuView = playerUiView.findViewById(R.id.view_menu);
            if (menuView == null || menuView.getVisibility() != View.VISIBLE) {
                PlayerState state = mediaPlayer.getState();
                if (state == PlayerState.PAUSED || state == PlayerState.PLAYBACK_COMPLETED) {
                    return adController.isAdAvailable();
                }
            }
        }
        return false;
    }

    @Override
    protected final void onHeadsetChanged() {
        // Unplugging or plugging a headset pauses only playback that is running.
        if (mediaPlayer != null && isPlaying()) {
            mediaPlayer.pause();
        }
    }

    final void setVolumeIcon(ImageView view, int curVolume) {
        // The level is first turned into a percent, e.g. 10 of 15 gives 66, shown as level 2;
        // above 70 is level 3, above 35 level 2, above 0 level 1, else 0. A max of -1 makes the
        // percent negative, giving level 0.
        int volume = (curVolume * 100) / getMaxVolumeLevel();
        if(volume > 70) {
            view.setImageLevel(3);
        } else if(volume > 35){
            view.setImageLevel(2);
        } else if(volume > 0){
            view.setImageLevel(1);
        } else if(volume <= 0){
            view.setImageLevel(0);
        }
    }
}
