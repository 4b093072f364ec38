/*
 * Drives a full-screen photo viewer page: it shows an overlay control bar in a PopupWindow, turns
 * touch and multi-touch input into pan, zoom, rotate, swipe-to-next and tap actions, and paints up
 * to four photos on a SurfaceView through a PhotoPlayer. Button presses and navigation requests go
 * out as calls to script functions on HufHost, and the script side drives state back in through
 * the public setters and the image-effect commands. Each displayed photo is an ImageEffect holding
 * five animated values (alpha, scale, angle, moveX, moveY) keyed in mImageEffectMap. Input
 * handlers change those values and call startDrawPhotoCanvas, and a Timer thread repaints every 33
 * ms until no animation is running. The lifecycle callbacks set the order: onAnimStartEnd attaches
 * the surface and starts the timer, while onAnimLeaveBegin and preConfigChanged cancel the timer
 * and detach the views.
 */
package com.torletro.layout;

import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.torletro.huf4android.GestureDetector;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.IGestureCallback;
import com.torletro.huf4android.PhotoPlayer;
import com.torletro.powerdvd.PDA111031_02.R;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class PhotoPlayerController implements PageController{
	protected static final String TAG = "PhotoPlayerController";

	// Constant Value
	public static final int PLAY_STATE_STOP = 0;
	public static final int PLAY_STATE_PLAY = 1;
	/**
	 * Zoom is kept between 1x and 20x of a photo's basic fit-to-screen scale; gestureScale and
	 * fitPhotoToScreen both clamp to this range.
	 */
	protected static final float[] ZOOM_RANGE = { 1.0f, 20.0f };
    
	// UI Layer
	private HufHost mActivity = null;
	private SurfaceView mSurfaceView = null;
	private Handler mHandler = null;
	private PopupWindow mPopupPhotoEnhance = null;
	private View mPlayerUiView = null;
	private PopupWindow mPlayerUIViewPW = null;
	/**
	 * True from GESTURE_START until GESTURE_END from the gesture detector; while set,
	 * single-finger events are not routed to the touch start, move and end handlers.
	 */
	private boolean mIsGestureDetected = false;
    
    // UI Data
    private boolean mShowControlBar = true;
	private boolean mShowLoading = false;
	private boolean mEnableMagicButton = false;
	private boolean mEnablePhotoEnhanceSaveButton = false;
	private boolean mEnablePhotoEnhanceSaveAsButton = false;
	private boolean mEnablePhotoEnhanceResetButton = false;
    /**
     * Compared against the literal "Stop": that value shows the play icon, and any other string
     * shows the pause icon.
     */
    private String mStatePlayPauseButton = "Stop";
    /**
     * Cached size of the photo area; getDisplayWidth and getDisplayHeight refresh it when the root
     * view exists and otherwise return the last cached value, which is 0 before any read.
     */
    private int mDisplayWidth = 0;
    private int mDisplayHeight = 0;

    /**
     * Set once the enter animation ends and cleared when leaving; postConfigChanged rebuilds the
     * views only while it is set.
     */
    private boolean mStarted = false;
    /**
     * While true, every button listener and the popup dismiss listener ignore events; it is set
     * when the control bar starts hiding and cleared only when the show animation ends.
     */
    private boolean mDisableButtons = false;
    
    // Animation
	private Animation.AnimationListener mAnimListener = new Animation.AnimationListener(){
		@Override
		public void onAnimationEnd(Animation animation) {
			// This listener is attached only to the top bar's show animation, so buttons accept
			// taps again once the bar has slid back in.
			mDisableButtons = false;
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationStart(Animation animation) {
		}
	};

    // Runnable
    protected Runnable mRunnableShowHideControlBar = new Runnable(){
		@Override
		public void run() {
			// Runs on the UI thread and plays the slide animations that match the current
			// mShowControlBar value; only animations are started here, and visibility is not
			// changed.
			if (mShowControlBar) {
				Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.slide_show_from_top);
				anim.setAnimationListener(mAnimListener);
				mPlayerUiView.findViewById(R.id.layerTopUI).startAnimation(anim);
				mPlayerUiView.findViewById(R.id.layerBottomUI).startAnimation(
						AnimationUtils.loadAnimation(mActivity, R.anim.slide_show_from_bottom));
			} else {
				// Buttons are disabled before the hide animation starts, so taps during and after
				// the slide-out do nothing until the bar is shown again.
				mDisableButtons = true;
				mPlayerUiView.findViewById(R.id.layerTopUI).startAnimation(
						AnimationUtils.loadAnimation(mActivity, R.anim.slide_hide_to_top));
				mPlayerUiView.findViewById(R.id.layerBottomUI).startAnimation(
						AnimationUtils.loadAnimation(mActivity, R.anim.slide_hide_to_bottom));
			}
		}
    };
	protected Runnable mRunnableShowHideLoading = new Runnable() {
		@Override
		public void run() {
			// Loading indicator visibility follows the stored flag, which showHideLoading changes
			// only when the value differs.
			mPlayerUiView.findViewById(R.id.layerLoading).setVisibility(mShowLoading ? View.VISIBLE : View.GONE);
		}
    };
	/**
	 * Creates the enhancement popup lazily on first use and places it above the magic button.
	 */
	private Runnable mRunnableShowPhotoEnhancePopup = new Runnable(){
		@Override
		public void run() {
			if (mPopupPhotoEnhance == null)
				mPopupPhotoEnhance = createPhotoEhancePopupWindow();
			
			int[] location = new int[2];
			View clickedView = mPlayerUiView.findViewById(R.id.btnMagic);
			clickedView.getLocationInWindow(location);
			// x becomes the horizontal centre of the button in window coordinates.
			location[0] += clickedView.getWidth()/2;
			// y becomes the distance from the bottom of the player UI to the top of the button,
			// because the popup is placed with BOTTOM gravity; for a button top at 1000 in a
			// 1200-high view, the popup's bottom edge sits 200 pixels up from the bottom.
			location[1] = mPlayerUiView.getHeight() - location[1];
			View parentView = mActivity.findViewById(R.id.activity_main);
			mPopupPhotoEnhance.showAtLocation(parentView, Gravity.LEFT | Gravity.BOTTOM, location[0], location[1]);
		}
    };
	private Runnable mRunnableHidePhotoEnhancePopup = new Runnable(){
		@Override
		public void run() {
			if (mPopupPhotoEnhance != null)
				mPopupPhotoEnhance.dismiss();
		}
    };
	private Runnable mRunnableEnableMagicButton = new Runnable(){
		@Override
		public void run() {
			mPlayerUiView.findViewById(R.id.btnMagic).setEnabled(mEnableMagicButton); 
		}
    };
	/**
	 * Pushes all three stored enable flags to the popup's buttons. If the popup has not been built
	 * yet nothing happens here, and createPhotoEhancePopupWindow applies the same flags when it
	 * builds it.
	 */
	private Runnable mRunnableEnablePhotoEnhanceButton = new Runnable(){
		@Override
		public void run() {
			if (mPopupPhotoEnhance != null) {
				View popupView = mPopupPhotoEnhance.getContentView();
				popupView.findViewById(R.id.btnReset).setEnabled(mEnablePhotoEnhanceResetButton);
				popupView.findViewById(R.id.btnSave).setEnabled(mEnablePhotoEnhanceSaveButton);
				popupView.findViewById(R.id.btnSaveAs).setEnabled(mEnablePhotoEnhanceSaveAsButton);
			}
		}
    };
    private Runnable mRunnableUpdatePlayPauseButton = new Runnable(){
		@Override
		public void run() {
			// The same icon rule is used by updateUIViewState when the overlay is shown again.
			int res = mStatePlayPauseButton.compareTo("Stop")==0 ? R.drawable.state_controller_play : R.drawable.state_controller_pause;
			ImageButton btnPlayPause = (ImageButton)mPlayerUiView.findViewById(R.id.btnPlayPause);
			btnPlayPause.setImageResource(res);
		}
    };

    // Event Listener
	private View.OnClickListener mOnBackBtnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Each click listener forwards its click to the named script function with no
			// arguments, unless buttons are disabled while the bar is hidden.
			if (!mDisableButtons)
				mActivity.CallJSFunction("huf.PhotoPlayerController.onBackButtonClick", null);
		}
    };
	private View.OnClickListener mOnPreviousBtnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (!mDisableButtons)
				mActivity.CallJSFunction("huf.PhotoPlayerController.onPreviousButtonClick", null);
		}
    };
	private View.OnClickListener mOnNextBtnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (!mDisableButtons)
				mActivity.CallJSFunction("huf.PhotoPlayerController.onNextButtonClick", null);
		}
    };
	private View.OnClickListener mOnPlayPauseBtnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (!mDisableButtons)
				mActivity.CallJSFunction("huf.PhotoPlayerController.onPlayPauseButtonClick", null);
		}
    };
	private View.OnClickListener mOnMaigcBtnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (!mDisableButtons)
				mActivity.CallJSFunction("huf.PhotoPlayerController.onMagicButtonClick", null);
		}
    };
	private View.OnClickListener mOnAutoFixBtnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (!mDisableButtons)
				mActivity.CallJSFunction("huf.PhotoPlayerController.onAutoFixButtonClick", null);
		}
    };
	private View.OnClickListener mOnAutoLightingBtnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (!mDisableButtons)
				mActivity.CallJSFunction("huf.PhotoPlayerController.onAutoLightingButtonClick", null);
		}
    };
	private View.OnClickListener mOnAutoContrastBtnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (!mDisableButtons)
				mActivity.CallJSFunction("huf.PhotoPlayerController.onAutoContrastButtonClick", null);
		}
    };
	private View.OnClickListener mOnAutoBalanceBtnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (!mDisableButtons)
				mActivity.CallJSFunction("huf.PhotoPlayerController.onAutoBalanceButtonClick", null);
		}
    };
	private View.OnClickListener mOnResetBtnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (!mDisableButtons)
				mActivity.CallJSFunction("huf.PhotoPlayerController.onResetButtonClick", null);
		}
    };
	private View.OnClickListener mOnSaveBtnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (!mDisableButtons)
				mActivity.CallJSFunction("huf.PhotoPlayerController.onSaveButtonClick", null);
		}
    };
	private View.OnClickListener mOnSaveAsBtnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (!mDisableButtons)
				mActivity.CallJSFunction("huf.PhotoPlayerController.onSaveAsButtonClick", null);
		}
    };
	/**
	 * Popup dismissal is reported to the script side too, including dismissal by a touch outside
	 * the popup.
	 */
	private PopupWindow.OnDismissListener mOnPhotoEhancePopupDismissListener = new PopupWindow.OnDismissListener(){
		@Override
		public void onDismiss() {
			if (!mDisableButtons)
				mActivity.CallJSFunction("huf.PhotoPlayerController.onPhotoEhancePopupDismissListener", null);
		}
    };
	/**
	 * Routes raw touches on the overlay to the gesture detector and to the single-finger handlers.
	 */
	private View.OnTouchListener mOnPhotoDisplayTouchListener = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
    		// Every event goes to the multi-touch detector first, which may fire detectGesture and
    		// change mIsGestureDetected before the switch below reads it.
    		mGestureDetector.updateMotion(event);
    		if (!mIsGestureDetected) {
	    		switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            	onPhotoDisplayTouchStart(event.getX(), event.getY());
	            	break;
	            case MotionEvent.ACTION_UP:
	            	onPhotoDisplayTouchEnd(event.getX(), event.getY());
	            	break;
	            case MotionEvent.ACTION_MOVE:
	            	onPhotoDisplayTouchMove(event.getX(), event.getY());
	            	break;
	            default:
	            	break;
	    		}
    		}
			// Always consumes the event so the view keeps receiving the MOVE and UP events of the
			// same touch.
			return true;
    	}
	};
    /**
     * Only detectGesture has behaviour: it maps the detector's start, change and end states onto
     * the photo gesture handlers and keeps mIsGestureDetected in step with them.
     */
    private IGestureCallback mGestureDetectorCallback = new IGestureCallback() {
    	@Override
		public void detectZoom(int ZoomDirection, float zoomLevel) {
		}

		@Override
		public void detectRotate(int RotateDirection, float radian) {
		}

		@Override
		public void detectMove(float moveX, float moveY) {
		}

		@Override
		public void detectGesture(int state, float scale, float rotation, float mid_x, float mid_y) {
			// state: 0 = start, 1 = change, 2 = end
			switch(state) {
			case GestureDetector.GESTURE_START:
				mIsGestureDetected = true;
				onPhotoDisplayGestureStart(scale, rotation, mid_x, mid_y);
				break;
			case GestureDetector.GESTURE_CHANGE:
				onPhotoDisplayGestureChange(scale, rotation, mid_x, mid_y);
				break;
			case GestureDetector.GESTURE_END:
				mIsGestureDetected = false;
				onPhotoDisplayGestureEnd(scale, rotation, mid_x, mid_y);
				break;
			// An unknown state clears the flag so single-finger handling is not left blocked.
			default:
				mIsGestureDetected = false;
				break;
			}
		}

		@Override
		public void detectFingerUp(float x, float y) {
		}

		@Override
		public void detectFingerDown(float x, float y) {
		}

		@Override
		public void fingerTrace(float moveX, float moveY, float holdX, float holdY) {
		}
    };
    
	private PhotoPlayerProxy mPhotoPlayerProxy = null;
	private GestureDetector mGestureDetector;
    /**
     * Changed only by updatePlayState; a tap toggles the bar or zooms only while stopped, and
     * rotatePhoto stops playback first when it is not stopped.
     */
    private int mPlayState = PLAY_STATE_STOP;
	/**
	 * When exactly 1, doDrawPhotoCanvas never draws a neighbouring photo beside the current one.
	 */
	private int mPhotoCount = 0;
    /**
     * Maps keys handed out by createImageEffect to their ImageEffect; setCurrImageEffect prunes it
     * down to the four referenced entries.
     */
    SparseArray<ImageEffect> mImageEffectMap = new SparseArray<ImageEffect>();

	// Touch events
    private boolean mIsGesture = false;
    /**
     * mIsTouchMove is set once a drag passes the 5-pixel threshold, mIsTouchClick while a first
     * tap waits for a possible second, and the two gesture flags lock a two-finger gesture into
     * either zoom or rotate; all are cleared at touch end.
     */
    private boolean mIsTouchMove = false;
    private boolean mIsTouchClick = false;
    private boolean mIsGestureScale = false;
    private boolean mIsGestureRotate = false;
	/**
	 * Finger-down position, or null when no touch is tracked; both drag and tap handling require
	 * it.
	 */
	private PointF mTouchStartValue = null;
	/**
	 * The last two drag positions: touchMove pans by their difference, and touch end reads them to
	 * decide a swipe rotation.
	 */
	private PointF mTouchMoveNewPos = null;
	private PointF mTouchMovePrevPos = null;
	private GestureEvent mGestureStartValue = null;
	/**
	 * Successive gesture scale values; their ratio drives each incremental zoom step.
	 */
	private float mGestureScaleNewDist = 0;
	private float mGestureScalePrevDist = 0;
	/**
	 * mGestureMidPos is the two-finger midpoint when zoom locks in; mGestureAdjPos is the current
	 * photo's offset at gesture start.
	 */
	private PointF mGestureMidPos = null;
	private PointF mGestureAdjPos = null;
    /**
     * Fires 300 ms after a single tap unless a second tap cancels it, and then toggles the control
     * bar.
     */
    private Runnable mRunnableDelayTouchClickEvent = new Runnable(){
		@Override
		public void run() {
            showHideControlBar(!mShowControlBar);
			mIsTouchClick = false;
		}
    };
	/**
	 * Snapshot of the gesture values at start; only rotation is read later, as the baseline for
	 * rotate detection.
	 */
	class GestureEvent {
		public GestureEvent(float scale, float rotation, float mid_x, float mid_y) {
			this.scale = scale;
			this.rotation = rotation;
			this.mid_x = mid_x;
			this.mid_y = mid_y;
		}
		
		float scale;
		float rotation;
		float mid_x;
		float mid_y;
	}

	// Draw photo
    private ImageEffect mCurrImageEffect = null;
    /**
     * mCurrImageEffect is the photo being viewed. mPrevImageEffect is drawn right after it each
     * frame, and mNextImageEffect or mBackImageEffect is drawn beside it when it is dragged past
     * its edge.
     */
    private ImageEffect mPrevImageEffect = null;
    private ImageEffect mNextImageEffect = null;
    private ImageEffect mBackImageEffect = null;
    private Timer mTimerIntervalDraw = null;
    /**
     * Repaint flag read on the timer thread: startDrawPhotoCanvas sets it, and doDrawPhotoCanvas
     * clears it once nothing is animating; both writes are made under mIntervalDrawLock.
     */
    private Boolean mIsIntervalDraw = false;
    private final Object mIntervalDrawLock = new Object();
    /**
     * Requests one extra draw of the current photo with fastMode off on the frame where animation
     * stops.
     */
    private boolean mNeedRedrawAtEnd = false;
    
    // Constructor
    public PhotoPlayerController(HufHost activity, PhotoPlayer photoPlayer, SurfaceView photoPlayerView) {
        // The Handler is bound to the calling thread's looper, the player is held only weakly
        // through the proxy, and the overlay is inflated now but shown only by the page animation
        // callbacks.
        mActivity = activity;
        mHandler = new Handler();
    	mPhotoPlayerProxy = new PhotoPlayerProxy(photoPlayer);
        mSurfaceView = photoPlayerView;
        mGestureDetector = new GestureDetector(mGestureDetectorCallback);
        
        // Initialize UI
    	initUIView();
    }
    
    @Override
    public int getRootID() {
    	return R.id.viewPhotoPlayer;
    }
    
	@Override
    public View getRootView() {
        return (mActivity == null) ? null : mActivity.findViewById(R.id.viewPhotoPlayer);
    }

	@Override
	public int getBGDrawable() {
		return -1;
	}

	@Override
	public int getHeadBGDrawable() {
		return -1;
	}

	@Override
	public int getBGSamplingSize() {
		return 2;
	}

	@Override
	public void onAnimStartBegin() {
		Log.d(TAG, "onAnimStartBegin()");

		// Pre-load layout size
		getDisplayWidth();
		getDisplayHeight();
		
		// Display UI Views
		showUIView();
	}

	/**
	 * The surface and the repaint timer are attached only after the enter animation has finished.
	 */
	@Override
	public void onAnimStartEnd() {
		mStarted = true;

		showUIView();
		addSurfaceView();
        initDrawPhotoCanvas();
	}

	/**
	 * Also clears the effect map, so keys issued during this visit are gone and createImageEffect
	 * starts again from 0.
	 */
	@Override
	public void onAnimLeaveBegin() {
        mStarted = false;

        removeUIView();
        cancelDrawPhotoCanvas();
        mImageEffectMap.clear();
        removeSurfaceView();
	}

	@Override
	public void onAnimLeaveEnd() {
		Log.d(TAG, "onAnimLeaveEnd()");
		removeUIView();
	}

	@Override
	public void onChangedBackground(boolean isRotating) {		
	}

	@Override
	public void setDomVisibility(String domId, boolean visible) {		
	}

	/**
	 * Tears down the timer, surface and overlay before a configuration change; postConfigChanged
	 * rebuilds them only if the page had started.
	 */
	@Override
	public void preConfigChanged() {
		cancelDrawPhotoCanvas();
		removeSurfaceView();
		removeUIView();
	}

	@Override
	public void postConfigChanged() {
		if (mStarted) {
			showUIView();
			// Stored button, loading and bar state is reapplied to the re-shown overlay, because
			// the setters push to views only when a value changes.
			updateUIViewState();
			addSurfaceView();
			initDrawPhotoCanvas();
		}
	}

    /**
     * Inflates the overlay once and wires its buttons and touch area; the enhancement popup is
     * built separately on first show.
     */
    private void initUIView() {
        // Initialize Player Layout
        mPlayerUiView = ((LayoutInflater)mActivity.getSystemService("layout_inflater")).inflate(R.layout.photo_player_ui, null, false);

        // Set UI Event Listener
        mPlayerUiView.findViewById(R.id.TopBackButton).setOnClickListener(mOnBackBtnClickListener);
        mPlayerUiView.findViewById(R.id.btnPrevious).setOnClickListener(mOnPreviousBtnClickListener);
        mPlayerUiView.findViewById(R.id.btnPlayPause).setOnClickListener(mOnPlayPauseBtnClickListener);
        mPlayerUiView.findViewById(R.id.btnNext).setOnClickListener(mOnNextBtnClickListener);
        mPlayerUiView.findViewById(R.id.btnMagic).setOnClickListener(mOnMaigcBtnClickListener);
        // All photo interaction comes from touches on this overlay area, not from the surface view
        // itself.
        mPlayerUiView.findViewById(R.id.photoPlayerUI).setOnTouchListener(mOnPhotoDisplayTouchListener);
        
        // Initialize Popup Window
        mPlayerUIViewPW = new PopupWindow(mPlayerUiView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
    }
    
    /**
     * Sizes the overlay popup to the whole default display and shows it at the top-left of the
     * page's UI layer.
     */
    private void showUIView() {
        // Show Player Layout
        int displayWidth = mActivity.getWindowManager().getDefaultDisplay().getWidth();
        int displayHeight = mActivity.getWindowManager().getDefaultDisplay().getHeight();
        mPlayerUIViewPW.setWidth(displayWidth);
        mPlayerUIViewPW.setHeight(displayHeight);
        RelativeLayout playerUIViewParent = (RelativeLayout) getRootView().findViewById(R.id.layerPhotoPlayerUI);
        mPlayerUIViewPW.showAtLocation(playerUIViewParent, Gravity.LEFT | Gravity.TOP, 0, 0);
    }
    
    private void removeUIView() {
        mPlayerUIViewPW.dismiss();
    }
    
    private void updateUIViewState() {
    	((ImageButton)mPlayerUiView.findViewById(R.id.btnPlayPause)).setImageResource(mStatePlayPauseButton.compareTo("Stop")==0 ? R.drawable.state_controller_play : R.drawable.state_controller_pause);
    	mPlayerUiView.findViewById(R.id.btnMagic).setEnabled(mEnableMagicButton);
        mPlayerUiView.findViewById(R.id.layerLoading).setVisibility(mShowLoading ? View.VISIBLE : View.GONE);
		// When the bar was hidden, the hide animations are replayed with zero duration so no slide
		// is visible.
		if (!mShowControlBar) {
			Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.slide_hide_to_top);
			anim.setDuration(0);
			mPlayerUiView.findViewById(R.id.layerTopUI).startAnimation(anim);
			anim = AnimationUtils.loadAnimation(mActivity, R.anim.slide_hide_to_bottom);
			anim.setDuration(0);
			mPlayerUiView.findViewById(R.id.layerBottomUI).startAnimation(anim);
		}
    }
    
    /**
     * Detaches the surface from any earlier parent first, since an Android view can have only one
     * parent, then makes it the only child of the photo area, filling it.
     */
    private void addSurfaceView() {
    	removeSurfaceView();
    	
        RelativeLayout photoPlayerLayout = (RelativeLayout) getRootView().findViewById(R.id.photoDisplay);
        photoPlayerLayout.removeAllViews();
        photoPlayerLayout.addView(mSurfaceView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void removeSurfaceView() {
    	if (mSurfaceView != null && mSurfaceView.getParent() != null) {
    		((ViewGroup)mSurfaceView.getParent()).removeView(mSurfaceView);
    	}
    }

	/**
	 * Builds the enhancement popup with all seven buttons wired to their script calls and the
	 * three stored enable flags applied.
	 */
	protected PopupWindow createPhotoEhancePopupWindow() {
        View popupView = ((LayoutInflater)mActivity.getSystemService("layout_inflater")).inflate(R.layout.popup_photoenhance, null, false);
        
        popupView.findViewById(R.id.btnAutoFix).setOnClickListener(mOnAutoFixBtnClickListener);
        popupView.findViewById(R.id.btnAutoLighting).setOnClickListener(mOnAutoLightingBtnClickListener);
        popupView.findViewById(R.id.btnAutoContrast).setOnClickListener(mOnAutoContrastBtnClickListener);
        popupView.findViewById(R.id.btnAutoBalance).setOnClickListener(mOnAutoBalanceBtnClickListener);
        popupView.findViewById(R.id.btnReset).setOnClickListener(mOnResetBtnClickListener);
        popupView.findViewById(R.id.btnSave).setOnClickListener(mOnSaveBtnClickListener);
        popupView.findViewById(R.id.btnSaveAs).setOnClickListener(mOnSaveAsBtnClickListener);

        popupView.findViewById(R.id.btnReset).setEnabled(mEnablePhotoEnhanceResetButton);
        popupView.findViewById(R.id.btnSave).setEnabled(mEnablePhotoEnhanceSaveButton);
        popupView.findViewById(R.id.btnSaveAs).setEnabled(mEnablePhotoEnhanceSaveAsButton);

        // Focusable, so it takes input while shown; the background drawable together with
        // outside-touchable lets a touch outside dismiss it and fire the dismiss listener.
        PopupWindow pw = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pw.setBackgroundDrawable(new BitmapDrawable(mActivity.getResources()));
        pw.setOutsideTouchable(true);
        pw.setOnDismissListener(mOnPhotoEhancePopupDismissListener);
        return pw;
	}

	protected View getPhotoDisplayView() {
		return getRootView() == null ? null : getRootView().findViewById(R.id.photoDisplay);
	}

	/**
	 * Returns the current width of the photo area, or the last known width when the root view
	 * cannot be found; before layout this can be 0.
	 */
	protected int getDisplayWidth() {
		if (getPhotoDisplayView() != null) {
			mDisplayWidth = getPhotoDisplayView().getWidth();
		}
        return mDisplayWidth;
	}

	protected int getDisplayHeight() {
		if (getPhotoDisplayView() != null) {
			mDisplayHeight = getPhotoDisplayView().getHeight();
		}
        return mDisplayHeight;
	}
	
	/**
	 * Always posts the animation, even when the state is unchanged, unlike the other setters.
	 */
	public void showHideControlBar(boolean isShow) {
		mShowControlBar = isShow;
		mActivity.runOnUiThread(mRunnableShowHideControlBar);
	}

	/**
	 * This and the enable setters store the value and, only when it changes, post the matching
	 * runnable so the view update runs on the UI thread whatever thread calls them.
	 */
	public void showHideLoading(boolean isShow) {
		if (mShowLoading != isShow) {
			mShowLoading = isShow;
			mActivity.runOnUiThread(mRunnableShowHideLoading);
		}
	}

	public boolean isPhotoEhancePopupShowed() {
		return (mPopupPhotoEnhance != null && mPopupPhotoEnhance.isShowing());
	}

	public void showHidePhotoEnhancePopup(boolean isShow) {
		if (isShow)
			mActivity.runOnUiThread(mRunnableShowPhotoEnhancePopup);
		else
			mActivity.runOnUiThread(mRunnableHidePhotoEnhancePopup);
	}

	public void enableMagicButton(boolean isEnabled) {
		if (mEnableMagicButton != isEnabled) {
			mEnableMagicButton = isEnabled;
			mActivity.runOnUiThread(mRunnableEnableMagicButton);
		}
	}

	public void enablePhotoEnhanceSaveButton(boolean isEnabled) {
		if (mEnablePhotoEnhanceSaveButton != isEnabled) {
			mEnablePhotoEnhanceSaveButton = isEnabled;
			mActivity.runOnUiThread(mRunnableEnablePhotoEnhanceButton);
		}
	}

	public void enablePhotoEnhanceSaveAsButton(boolean isEnabled) {
		if (mEnablePhotoEnhanceSaveAsButton != isEnabled) {
			mEnablePhotoEnhanceSaveAsButton = isEnabled;
			mActivity.runOnUiThread(mRunnableEnablePhotoEnhanceButton);
		}
	}

	public void enablePhotoEnhanceResetButton(boolean isEnabled) {
		if (mEnablePhotoEnhanceResetButton != isEnabled) {
			mEnablePhotoEnhanceResetButton = isEnabled;
			mActivity.runOnUiThread(mRunnableEnablePhotoEnhanceButton);
		}
	}

	/**
	 * Compares strings, so any state other than "Stop" shows the pause icon.
	 */
	public void setPlayPauseButton(String state) {
		if (mStatePlayPauseButton.compareTo(state) != 0) {
			mStatePlayPauseButton = state;
			mActivity.runOnUiThread(mRunnableUpdatePlayPauseButton);
		}
	}
   
    /**
     * Strings other than "Play" and "Stop" leave the state unchanged.
     */
    public void updatePlayState(String state) {
    	if ("Play".compareTo(state) == 0)
        	mPlayState = PLAY_STATE_PLAY;
    	else if ("Stop".compareTo(state) == 0)
        	mPlayState = PLAY_STATE_STOP;
    }

    public void updatePhotoCount(int count) {
    	mPhotoCount = count;
    }
    
	/**
	 * Keys grow by one from the largest key present; SparseArray keeps keys sorted, so
	 * keyAt(size-1) is that largest. With keys 3 and 4 held the next key is 5, and an empty map
	 * gives 0. The key is separate from imageIdx, which names the image in the player.
	 */
	public int createImageEffect(int imageIdx) {
		ImageEffect value = new ImageEffect(imageIdx);
		int key = 0;
		if (mImageEffectMap.size() > 0) {
			key = mImageEffectMap.keyAt(mImageEffectMap.size()-1) + 1;
		}
		mImageEffectMap.append(key, value);
		return key;
	}

	/**
	 * Any argument with no entry leaves that slot null. The loop advances only when it keeps an
	 * entry, because removing one shifts the following entries down one index.
	 */
	public void setCurrImageEffect(int curr, int next, int back, int prev) {
		mCurrImageEffect = mImageEffectMap.get(curr);
		mNextImageEffect = mImageEffectMap.get(next);
		mPrevImageEffect = mImageEffectMap.get(prev);
		mBackImageEffect = mImageEffectMap.get(back);
		for (int i = 0; i < mImageEffectMap.size();) {
			int k = mImageEffectMap.keyAt(i);
			if (k != curr && k != next && k != back && k != prev)
				mImageEffectMap.remove(k);
			else
				i++;
		}
    }
    
    /**
     * Unknown keys and unknown effect names are ignored. For updateBasicScale the flag arrives in
     * func as the string "true"; that effect and ResetToDefault take effect at once and never
     * parse value.
     */
    public void procImageEffectCommand(int key, String effect, String func, long time, String value) {
    	ImageEffect imageEffect = mImageEffectMap.get(key);
    	if (imageEffect != null) {
    		ImageEffectElement ele = null;
    		if ("alpha".compareTo(effect) == 0) {
        		ele = imageEffect.alpha;
    		} else if ("angle".compareTo(effect) == 0) {
        		ele = imageEffect.angle;
    		} else if ("scale".compareTo(effect) == 0) {
        		ele = imageEffect.scale;
    		} else if ("moveX".compareTo(effect) == 0) {
        		ele = imageEffect.moveX;
    		} else if ("moveY".compareTo(effect) == 0) {
        		ele = imageEffect.moveY;
    		} else if ("updateBasicScale".compareTo(effect) == 0) {
    			imageEffect.updateBasicScale(func.compareTo("true")==0);
	    	} else if ("ResetToDefault".compareTo(effect) == 0) {
	    		imageEffect.resetToDefault();
	    	}
    		if (ele != null) {
    			float effectValue = 0f;
    			// The value "BasicScale" stands for the photo's current fit scale; anything else
    			// is parsed as a float, and Float.valueOf throws NumberFormatException on text
    			// that is not a number.
    			if ("BasicScale".compareTo(value) == 0) {
            		effectValue = imageEffect.getBasicScale();
    			} else {
            		effectValue = Float.valueOf(value);
    			}
    			// Reset animates from the previous target over time milliseconds, while Assign
    			// jumps straight there; any other func does nothing.
    			if ("Reset".compareTo(func) == 0) {
    				ele.Reset(time, effectValue);
    			} else if ("Assign".compareTo(func) == 0) {
    				ele.Assign(effectValue);
    			}
    		}
    	}
    }

    /**
     * Recomputes the fit scales of the back, current and next photos. If the current photo sat
     * exactly at its fit scale, all three snap to the new fit scale; otherwise the zoom is kept
     * and fitPhotoToScreen re-clamps scale and offsets.
     */
    public void reinitImageEffect() {
    	if (mCurrImageEffect != null) {
	    	// Tested before updateBasicScale runs, so it compares against the old fit scale.
	    	if (mCurrImageEffect.getBasicScale() == mCurrImageEffect.scale.QueryValue()) {
	    		if (mBackImageEffect != null) mBackImageEffect.updateBasicScale(true);
	    		mCurrImageEffect.updateBasicScale(true);
	    		if (mNextImageEffect != null) mNextImageEffect.updateBasicScale(true);
	    	} else {
	    		if (mBackImageEffect != null) mBackImageEffect.updateBasicScale(false);
	    		mCurrImageEffect.updateBasicScale(false);
	    		if (mNextImageEffect != null) mNextImageEffect.updateBasicScale(false);
	    		fitPhotoToScreen();
	    	}
    	}
    }

	/**
	 * Ignored while a repaint animation runs, which leaves mTouchStartValue null so the matching
	 * move and release are ignored too. Otherwise it asks the script side to stop playback.
	 */
	public void onPhotoDisplayTouchStart(float tx, float ty) {
		if (!mIsIntervalDraw) {
			stop();
			mTouchStartValue = new PointF(tx, ty);
			mTouchMoveNewPos = mTouchStartValue;
		}
	}
	
	public void onPhotoDisplayTouchMove(float tx, float ty) {
		if (!mIsGesture && mTouchStartValue != null) {
			PointF diff = new PointF(tx - mTouchStartValue.x, ty - mTouchStartValue.y);
			if (!mIsTouchMove) {
				// A drag starts only after the finger moves more than 5 pixels on either axis from
				// the start point; smaller jitter still counts as a tap.
				if (Math.abs(diff.x) > 5.0f || Math.abs(diff.y) > 5.0f) {
					mIsTouchMove = true;
				}
			}
			if (mIsTouchMove) {
	   			mTouchMovePrevPos = mTouchMoveNewPos;
	   			mTouchMoveNewPos = new PointF(tx, ty);
	   			touchMove();
			}
		}
	}
	
	/**
	 * Ends a single-finger touch: a drag either pages, rotates or re-fits the photo, and a release
	 * without drag is treated as a tap.
	 */
	public void onPhotoDisplayTouchEnd(float tx, float ty) {
		if (mIsTouchMove) {
			float moveH = 0;
			// Vertical change of the last move step only, positive when the finger moved up.
			float moveY = mTouchMovePrevPos.y - mTouchMoveNewPos.y;
			// (angle%2)*2 picks one of four orientations, each 0.5 of angle being one step, and
			// moveH is the offset along the screen's horizontal axis in that orientation.
			switch((int)((mCurrImageEffect.angle.getTarget()%2)*2)) {
			case 0: moveH = mCurrImageEffect.moveX.QueryValue(); break ;
			case 1: moveH = -mCurrImageEffect.moveY.QueryValue(); break;
			case 2: moveH = -mCurrImageEffect.moveX.QueryValue(); break;
			case 3: moveH = mCurrImageEffect.moveY.QueryValue(); break;
			}
			MoveLimit limit = mCurrImageEffect.getLimitMoveX();
            // Dragging more than 30 pixels beyond the horizontal limit pages: with limit.min -100
            // and moveH -140, -100 - (-140) = 40 > 30, so the following photo is requested with
            // direction 1.
            if (limit.min - moveH > 30) {
            	// Check if exceed left
            	scrollToNextPhoto(1);
            } else if (moveH - limit.max > 30) {
            	// Check if exceed right
            	scrollToNextPhoto(-1);
            } else if (mCurrImageEffect.scale.QueryValue() == mCurrImageEffect.getBasicScale() && moveY != 0) {
            	// Rotate
				int displayWidth = getDisplayWidth();
            	// At fit scale a vertical swipe rotates: on the left 45% of the screen an upward
            	// last step gives direction +1, on the right 45% the sign is flipped, and the
            	// middle 10% does not rotate.
            	if (mTouchMovePrevPos.x < displayWidth*0.45 && mTouchMoveNewPos.x < displayWidth*0.45) {
            		touchRotate((int)((moveY)/Math.abs(moveY)));
            	} else if (mTouchMovePrevPos.x > displayWidth*0.55 && mTouchMoveNewPos.x > displayWidth*0.55) {
            		touchRotate((int)((-moveY)/Math.abs(moveY)));
            	}
				fitPhotoToScreen();
            } else {
            	// Fit photo to screen
            	fitPhotoToScreen();
            }
		} else if (mPlayState == PLAY_STATE_STOP && !mIsGesture && mTouchStartValue != null) {
			// A tap counts only while stopped and outside a gesture. The first tap waits 300 ms; a
			// second tap inside that window cancels the pending bar toggle and zooms instead.
			if (!mIsTouchClick) {
				mHandler.postDelayed(mRunnableDelayTouchClickEvent, 300);
				mIsTouchClick = true;
			} else { 
	            mHandler.removeCallbacks(mRunnableDelayTouchClickEvent);  
	            mIsTouchClick = false;
	            dbClickZoomPhoto();
	            fitPhotoToScreen();
			}
		}
		// Clears all per-touch state so the next touch starts fresh.
		mTouchStartValue = null;
        mIsTouchMove = false;
        mIsGestureScale = false;
        mIsGestureRotate = false;
        mIsGesture = false;
	}
    
    /**
     * Stops playback and records the starting values, including the current photo's offset for
     * zoom anchoring in gestureScale; mCurrImageEffect must already be set.
     */
    public void onPhotoDisplayGestureStart(float scale, float rotation, float mid_x, float mid_y) {
		stop();
		
		mIsGesture = true;
		mGestureStartValue = new GestureEvent(scale, rotation, mid_x, mid_y);
		mGestureScaleNewDist = scale;
		mGestureAdjPos = new PointF(mCurrImageEffect.moveX.QueryValue(), mCurrImageEffect.moveY.QueryValue());
    }
    
    public void onPhotoDisplayGestureChange(float scale, float rotation, float oriMidX, float oriMidY) {
    	if (!mIsTouchMove) {
	    	if (!mIsGestureScale && !mIsGestureRotate) {
	    		// The first change of more than 8% in scale locks the gesture into zoom; otherwise
	    		// a rotation of more than 10 from the start locks it into rotate. Once locked, the
	    		// mode holds until touch end.
	    		if (scale>1.08 || scale<0.92) {
	    			mIsGestureScale = true;
	    			// Starting the previous value at 1.0 makes the first zoom step the whole scale
	    			// ratio, so 1.1 gives a 10% step.
	    			mGestureScaleNewDist = 1.0f;
	    			mGestureMidPos = new PointF(oriMidX, oriMidY);
	    		} else if (Math.abs(rotation - mGestureStartValue.rotation)>10) {
	    			mIsGestureRotate = true;
	    		}
	    	}
	    	if (mIsGestureScale) {
	    		mGestureScalePrevDist = mGestureScaleNewDist;
	    		mGestureScaleNewDist = scale;
	    		gestureScale();
	    	}
    	}
    }
    
    /**
     * A rotate gesture turns the photo one step only if the total rotation exceeds 30 in either
     * direction; any other gesture just requests one more repaint.
     */
    public void onPhotoDisplayGestureEnd(float scale, float rotation, float oriMidX, float oriMidY) {
        if (mIsGestureRotate) {
        	float gestureRotateDiff = rotation - mGestureStartValue.rotation;
	        if (Math.abs(gestureRotateDiff) > 30) {
		        if (gestureRotateDiff > 0) {
            		rotatePhoto(1);
		        } else if (gestureRotateDiff < 0) {
            		rotatePhoto(-1);
		        }
	        }
        } else {
        	startDrawPhotoCanvas(false);
		}
        mGestureStartValue = null;
    }

    /**
     * Animates the offsets back to zero over 150 ms alongside the turn, so the turned photo ends
     * centred.
     */
    private void touchRotate(int dir) {
    	mCurrImageEffect.moveX.Reset(150, 0f);
    	mCurrImageEffect.moveY.Reset(150, 0f);
   		rotatePhoto(dir);
    }
    
    /**
     * At fit scale vertical motion is dropped, so a drag can only slide the photo sideways. The
     * screen-space step is rotated into the photo's axes before being added to moveX and moveY,
     * and it is applied without animation.
     */
    private void touchMove() {
		if (mCurrImageEffect != null && mTouchMoveNewPos != null && mTouchMovePrevPos != null) {
			PointF adjDiff = null;
			PointF touchMoveDist = new PointF(mTouchMoveNewPos.x - mTouchMovePrevPos.x, mTouchMoveNewPos.y - mTouchMovePrevPos.y);
			if (mCurrImageEffect.scale.getTarget() == mCurrImageEffect.getBasicScale())
				touchMoveDist.y = 0;
			adjDiff = posConvertByAngle(mCurrImageEffect.angle.QueryValue(), touchMoveDist.x, touchMoveDist.y);
	    	mCurrImageEffect.moveX.Assign(mCurrImageEffect.moveX.QueryValue() + adjDiff.x);
	    	mCurrImageEffect.moveY.Assign(mCurrImageEffect.moveY.QueryValue() + adjDiff.y);
	    	startDrawPhotoCanvas(false);
		}
    }
    
    /**
     * Multiplies the zoom relative to fit scale by the ratio of the last two gesture values and
     * clamps it to ZOOM_RANGE. Example: fit scale 0.5 at zoom 1 and a step from 1.0 to 1.1 give
     * zoom 1.1 and scale 0.55.
     */
    private void gestureScale() {
    	float diff = mGestureScaleNewDist / mGestureScalePrevDist;
    	float zoom = mCurrImageEffect.scale.QueryValue() / mCurrImageEffect.getBasicScale();
    	zoom *= diff;
    	zoom = Math.max(ZOOM_RANGE[0], Math.min(zoom, ZOOM_RANGE[1]));
    	mCurrImageEffect.scale.Assign(mCurrImageEffect.getBasicScale() * zoom);

        // When zoomed, the offset is shifted by the pinch midpoint's distance from the display
        // centre, rotated into the photo's axes and taken relative to the offset at gesture start,
        // times the change in gesture value.
        if (mCurrImageEffect.scale.QueryValue() != mCurrImageEffect.getBasicScale()) {
			float zoomDiff = mGestureScaleNewDist - mGestureScalePrevDist;
			float deltaX = mGestureMidPos.x - getDisplayWidth()/2;
			float deltaY = mGestureMidPos.y - getDisplayHeight()/2;
			PointF adjDelta = posConvertByAngle(mCurrImageEffect.angle.getTarget(), deltaX, deltaY);

			mCurrImageEffect.moveX.Assign(mCurrImageEffect.moveX.QueryValue() - (adjDelta.x - mGestureAdjPos.x) * zoomDiff);
			mCurrImageEffect.moveY.Assign(mCurrImageEffect.moveY.QueryValue() - (adjDelta.y - mGestureAdjPos.y) * zoomDiff);
        }

        startDrawPhotoCanvas(false);
        updateZoomProgress();
    }
    
    /**
     * Toggles between fit scale and 2x over 200 ms. It reads mTouchStartValue, which the tap path
     * in onPhotoDisplayTouchEnd still holds when it calls this.
     */
    public void dbClickZoomPhoto() {
    	float zoomto = 1f;
        if (mCurrImageEffect.scale.QueryValue() == mCurrImageEffect.getBasicScale()) {
        	zoomto = 2f;
			float scale = mCurrImageEffect.scale.QueryValue();
			float limitX, limitY;
	        // For whole-number angles the photo's width lies along the screen width; for quarter
	        // turns width and height swap.
	        if (mCurrImageEffect.angle.getTarget()%1 == 0) {
	        	limitX = Math.max((mCurrImageEffect.getImageWidth() * zoomto * scale - getDisplayWidth())/2, 0);
	        	limitY = Math.max((mCurrImageEffect.getImageHeight() * zoomto * scale - getDisplayHeight())/2, 0);
	        } else {
	        	limitX = Math.max((mCurrImageEffect.getImageHeight() * zoomto * scale - getDisplayWidth())/2, 0);
	        	limitY = Math.max((mCurrImageEffect.getImageWidth() * zoomto * scale - getDisplayHeight())/2, 0);
	        }
			// Aims the zoom at the tap point, doubled, then clamps it to the pan limit of the
			// zoomed photo. Example: image 1000x750, display 800x600, fit scale 0.8: the zoomed
			// width 1600 gives limitX 400, and a tap at x 700 gives deltaX 600, clamped to 400.
			float deltaX = (mTouchStartValue.x - getDisplayWidth()/2) * zoomto;
			float deltaY = (mTouchStartValue.y - getDisplayHeight()/2) * zoomto;
			if (deltaX > 0)
				deltaX = Math.min(deltaX, limitX);
			else
				deltaX = Math.max(deltaX, -limitX);
			if (deltaY > 0)
				deltaY = Math.min(deltaY, limitY);
			else
				deltaY = Math.max(deltaY, -limitY);
			PointF adjDelta = posConvertByAngle(mCurrImageEffect.angle.getTarget(), deltaX, deltaY);
			// The offsets are negated so the tapped side moves toward the centre; in the example
			// above moveX animates to -400.
			mCurrImageEffect.moveX.Reset(200, -adjDelta.x);
    		mCurrImageEffect.moveY.Reset(200, -adjDelta.y);
        } else {
        	mCurrImageEffect.moveX.Reset(200, 0f);
    		mCurrImageEffect.moveY.Reset(200, 0f);
        }
        mCurrImageEffect.scale.Reset(200, mCurrImageEffect.getBasicScale() * zoomto);

        startDrawPhotoCanvas(true);
    }
    
    /**
     * Ignored while a rotation is already animating. The turn takes 150 ms, fitPhotoToScreen is
     * passed as the end action, and a photo at fit scale has its scale animated to the fit scale
     * of the new orientation.
     */
    public void rotatePhoto(int dir) {
       	if (!mCurrImageEffect.angle.getIsRunning()) {
       		if (mPlayState != PLAY_STATE_STOP) {
	            stop();
       		}
			boolean reset = mCurrImageEffect.scale.getTarget() == mCurrImageEffect.getBasicScale();
			// Wrapping to angle%2 + 2 keeps the value positive after a -0.5 step, so the
			// orientation switches still see cases 0 to 3; for example 1.5 becomes 3.5, and
			// turning +1 targets 4.0, orientation 0.
			float angleFrom = mCurrImageEffect.angle.QueryValue() % 2 + 2;
			float angleTo = angleFrom + dir*0.5f;
			mCurrImageEffect.angle.Assign(angleFrom);
			mCurrImageEffect.angle.Reset(150, angleTo, new Runnable(){
	            @Override
				public void run() {
	        		fitPhotoToScreen();
	            }
	        });
			if (reset) {
				mCurrImageEffect.scale.Reset(150, mCurrImageEffect.getBasicScale());
			}
            startDrawPhotoCanvas(true);
       	}
    }
    
    /**
     * Works on animation targets rather than current values, so it fits the end state of any
     * running animation; it does nothing until the image is loaded.
     */
    public void fitPhotoToScreen() {
    	if (mCurrImageEffect.isImageComplete()) {
        	boolean needRepaint = false;
	    	float zoom = mCurrImageEffect.scale.getTarget() / mCurrImageEffect.getBasicScale();
	    	float zoom_fit = Math.max(ZOOM_RANGE[0], Math.min(zoom, ZOOM_RANGE[1]));
	        // Any zoom above fit scale triggers a repaint even when nothing is clamped.
	        if (zoom > 1.0f)
	        	needRepaint = true;
	        if (zoom != zoom_fit) {
		    	mCurrImageEffect.scale.Reset(500, mCurrImageEffect.getBasicScale() * zoom_fit);
		    	needRepaint = true;
	        }
	
	        float width = mCurrImageEffect.getImageWidth() * mCurrImageEffect.scale.getTarget();
	        float height = mCurrImageEffect.getImageHeight() * mCurrImageEffect.scale.getTarget();
	        float targetWidth = getDisplayWidth();
	        float targetHeight = getDisplayHeight();
	        if (mCurrImageEffect.angle.getTarget() % 1 != 0) {
	            targetHeight = getDisplayWidth();
	            targetWidth = getDisplayHeight();
	        }
	        
	        float moveX = mCurrImageEffect.moveX.getTarget();
	        float moveX_fit = moveX;
	        // Centres the photo on an axis where it fits; otherwise the offset is clamped to half
	        // the overflow. Example: width 1600 on 800 allows -400 to 400, so a moveX target of
	        // 500 animates to 400 over 500 ms.
	        if (width <= targetWidth) {
		        moveX_fit = 0f;
	        } else {
		        moveX_fit = Math.max(moveX_fit, (targetWidth-width)/2);
		        moveX_fit = Math.min(moveX_fit, (width-targetWidth)/2);
	        }
	        if (moveX != moveX_fit) {
				mCurrImageEffect.moveX.Reset(500, moveX_fit);
				needRepaint = true;
	        }
	
	        float moveY = mCurrImageEffect.moveY.getTarget();
	        float moveY_fit = moveY;
	        if (height <= targetHeight) {
		        moveY_fit = 0f;
	        } else {
		        moveY_fit = Math.max(moveY_fit, (targetHeight-height)/2);
		        moveY_fit = Math.min(moveY_fit, (height-targetHeight)/2);
	        }
	        if (moveY != moveY_fit) {
				mCurrImageEffect.moveY.Reset(500, moveY_fit);
				needRepaint = true;
	        }
	
	        if (needRepaint) {
	        	startDrawPhotoCanvas(true);
	        }
    	}
    }

    /**
     * Direction is sent as a string; 1 is sent when the photo was dragged past its left limit and
     * -1 past its right limit.
     */
    private void scrollToNextPhoto(int direction) {
    	mActivity.CallJSFunction("huf.PhotoPlayerController.onScrollToNextPhoto", new String[]{String.valueOf(direction)});
    }
    
    private void stop() {
    	mActivity.CallJSFunction("huf.PhotoPlayerController.onStop", null);
    }    
    
    private void reloadImageCache() {
    	mActivity.CallJSFunction("huf.PhotoPlayerController.onReloadImageCache", null);
    }
	  
    private void updateZoomProgress() {
    }

    // Draw Photos
    public void initDrawPhotoCanvas() {
    	// Starts the repaint timer only if none exists; it calls doDrawPhotoCanvas every 33 ms,
    	// about 30 times a second, on the timer's own thread rather than the UI thread.
    	Log.d(TAG, "initDrawPhotoCanvas() ");
    	
    	if (mTimerIntervalDraw == null) {
    		mTimerIntervalDraw = new Timer();
    		mTimerIntervalDraw.schedule(new TimerTask() {
				@Override
				public void run() {
					doDrawPhotoCanvas();
				}
			}, 33, 33);
    	}
    }
    
    /**
     * Clears the repaint flag and discards the timer so a later initDrawPhotoCanvas creates a new
     * one, since a cancelled java.util.Timer cannot be scheduled again.
     */
    public void cancelDrawPhotoCanvas() {
    	mIsIntervalDraw = false;
    	if (mTimerIntervalDraw != null) {
    		mTimerIntervalDraw.purge();
    		mTimerIntervalDraw.cancel();
    		mTimerIntervalDraw = null;
    	}
    }
    
    /**
     * Only raises flags; the next timer tick does the drawing. Without a timer the flag is still
     * set, and nothing draws until initDrawPhotoCanvas runs.
     */
    public void startDrawPhotoCanvas(boolean needRedrawAtEnd) {
    	if (mTimerIntervalDraw == null) {
    		Log.w(TAG, "Cannot start draw photo canvas, timer not created.");
    	}
    	synchronized (mIntervalDrawLock) {
    		mIsIntervalDraw = true;
    	}
    	// A call without the final redraw never clears one that is already pending.
    	if (needRedrawAtEnd) {
    		mNeedRedrawAtEnd = true;
    	}
    }
    
    /**
     * One repaint tick: draws the current and overlay photos, then a neighbour if dragged past an
     * edge, and on the last tick reloads the cache and performs the final redraw.
     */
    public void doDrawPhotoCanvas() {
        // Does nothing unless a repaint was requested and the current photo is loaded, which is
        // how the timer idles between animations.
        if (mIsIntervalDraw && mCurrImageEffect != null && mCurrImageEffect.isImageComplete()) {
	        synchronized (mIntervalDrawLock) {
	        	// The flag stays set only while the current or overlay photo is animating, so this
	        	// tick is the last one once both have finished; offsets assigned directly by a
	        	// drag give a single frame.
	        	mIsIntervalDraw = (mCurrImageEffect != null && mCurrImageEffect.getIsRunning())
	        						|| (mPrevImageEffect != null && mPrevImageEffect.getIsRunning());
	        }
	        mPhotoPlayerProxy.beginRender();
	        mPhotoPlayerProxy.clearCanvas();
		        
	        // Init
	        float moveH = 0;
	        float moveV = 0;
	        // Same orientation mapping as in onPhotoDisplayTouchEnd, also giving the vertical
	        // offset moveV.
	        switch((int)((mCurrImageEffect.angle.getTarget()%2)*2)) {
	        case 0: moveH = mCurrImageEffect.moveX.QueryValue();  moveV = mCurrImageEffect.moveY.QueryValue();  break;
	        case 1: moveH = -mCurrImageEffect.moveY.QueryValue();  moveV = mCurrImageEffect.moveX.QueryValue();  break;
	        case 2: moveH = -mCurrImageEffect.moveX.QueryValue();  moveV = -mCurrImageEffect.moveY.QueryValue();  break;
	        case 3: moveH = mCurrImageEffect.moveY.QueryValue();  moveV = -mCurrImageEffect.moveX.QueryValue();  break;
	        }
	        MoveLimit limit = mCurrImageEffect.getLimitMoveX();
	        float zoom = mCurrImageEffect.scale.QueryValue() / mCurrImageEffect.getBasicScale();
	
	        // Draw CurrImageEffect
	        drawEffectImage(mCurrImageEffect, true);
	        
	        // Draw PrevImageEffect
	        if (mPrevImageEffect != null) {
		        drawEffectImage(mPrevImageEffect, true);
	        }
	
			int displayWidth = getDisplayWidth();
	        // Past the left limit the next photo is placed one zoomed display width to the right,
	        // and past the right limit the back photo one width to the left. Example: width 800,
	        // zoom 1, limit (0,0) and moveH -50 put the next photo at 750.
	        if (mPhotoCount != 1) {
		        if (mNextImageEffect != null && limit.min-moveH > 0 && mNextImageEffect.isImageComplete()) {
		        	// Draw mNextImageEffect
		        	mNextImageEffect.scale.Assign(mNextImageEffect.getBasicScale() * zoom);
		        	// The neighbour takes the same relative zoom as the current photo, and its
		        	// position is rotated into its own orientation.
		        	PointF nextImgPos = posConvertByAngle(mNextImageEffect.angle.getTarget(), displayWidth*zoom + moveH, moveV);
		        	mNextImageEffect.moveX.Assign(nextImgPos.x);
		        	mNextImageEffect.moveY.Assign(nextImgPos.y);
		        	drawEffectImage(mNextImageEffect, true);
		        } else if (mBackImageEffect != null && moveH-limit.max > 0 && mBackImageEffect.isImageComplete()) {
		        	// Draw mBackImageEffect
		        	mBackImageEffect.scale.Assign(mBackImageEffect.getBasicScale() * zoom);
		        	PointF backImgPos = posConvertByAngle(mBackImageEffect.angle.getTarget(), moveH-displayWidth*zoom, moveV);
		        	mBackImageEffect.moveX.Assign(backImgPos.x);
		        	mBackImageEffect.moveY.Assign(backImgPos.y);
		        	drawEffectImage(mBackImageEffect, true);
		        }
	        }
	
	        // On the final tick the script side is asked to reload its image cache, and a pending
	        // final redraw draws the current photo again with fastMode off.
	        if (!mIsIntervalDraw) {
	        	// Refresh Image Cache
	    		reloadImageCache();
		        
	    		// Redraw canvas if needed
	        	if (mNeedRedrawAtEnd) {
	        		drawEffectImage(mCurrImageEffect, false);
	        		mNeedRedrawAtEnd = false;
	        	}
	        }
	        
	        mPhotoPlayerProxy.endRender();
        }
    }
    
    /**
     * Draws one photo at the values its animations have at this moment, addressed by its image id;
     * null is skipped.
     */
    public void drawEffectImage(ImageEffect effect, boolean fastMode) {
    	if (effect != null) {
	        float alpha = effect.alpha.QueryValue();
	        float scale = effect.scale.QueryValue();
	        float angle = effect.angle.QueryValue();
	        float movex = effect.moveX.QueryValue();
	        float movey = effect.moveY.QueryValue();
	        mPhotoPlayerProxy.drawImage(effect.imageId, alpha, scale, angle, movex, movey, fastMode, false);
    	}
    }

    /**
     * Rotates a screen-space vector into the photo's axes for the orientation given by angle: case
     * 1 maps (x, y) to (y, -x), case 2 negates both, and case 3 maps to (-y, x).
     */
    PointF posConvertByAngle(float angle, float adjX, float adjY) {
    	PointF pos = new PointF();
        switch((int)((angle%2)*2)) {
        case 0: pos.x = adjX; pos.y = adjY;  break;
        case 1: pos.x = adjY; pos.y = -adjX;  break;
        case 2: pos.x = -adjX; pos.y = -adjY;  break;
        case 3: pos.x = -adjY; pos.y = adjX;  break;
        }
        return pos;
    }

	/**
	 * One displayed photo: five animated values plus two fit scales, one for the unrotated
	 * orientation and one for a quarter turn.
	 */
	class ImageEffect {
	    ImageEffectElement alpha = new ImageEffectElement(0);
	    ImageEffectElement scale = new ImageEffectElement(1);
	    ImageEffectElement angle = new ImageEffectElement(0);
	    ImageEffectElement moveX = new ImageEffectElement(0);
	    ImageEffectElement moveY = new ImageEffectElement(0);

	    int imageId;
	    
	    float mBasicScaleH = 1f;
	    float mBasicScaleV = 1f;
	
	    /**
	     * If the image is not yet loaded, both fit scales stay 1 and scale keeps its initial 1
	     * until updateBasicScale runs.
	     */
	    ImageEffect(int imageIdx) {
	        imageId = imageIdx;
	        if (isImageComplete()) {
	        	initBasicScale();
	        	scale.Assign(getBasicScale());
	        }
	    }
	    
	    boolean getIsRunning() {
	        return alpha.getIsRunning() || scale.getIsRunning() || angle.getIsRunning() || moveX.getIsRunning() || moveY.getIsRunning(); 
	    }
	    
	    void updateBasicScale(boolean needReset) {
	    	initBasicScale();
	        if (isImageComplete() && needReset) {
		    	scale.Assign(getBasicScale());
	        }
	    }
	
	    int getImageWidth() {
	        return mPhotoPlayerProxy.getImageWidth(imageId);
	    }
	
	    int getImageHeight() {
	        return mPhotoPlayerProxy.getImageHeight(imageId);
	    }
	
	    boolean isImageComplete() {
	        return mPhotoPlayerProxy.isImageComplete(imageId);
	    }
	
	    /**
	     * mBasicScaleH fits the image inside the display and mBasicScaleV fits it turned a
	     * quarter. Example: image 1000x750 on 800x600 gives H = min(0.8, 0.8) = 0.8 and V =
	     * min(800/750, 600/1000) = 0.6. A zero dimension keeps the previous values.
	     */
	    void initBasicScale() {
	    	float imgWidth = getImageWidth();
	    	float imgHeight = getImageHeight();
	        float tgrWidth = getDisplayWidth();
	        float tgrHeight = getDisplayHeight();
	        if (imgWidth!=0 && imgHeight!=0) {
		        mBasicScaleH = Math.min(tgrWidth/imgWidth, tgrHeight/imgHeight);
		        mBasicScaleV = Math.min(tgrWidth/imgHeight, tgrHeight/imgWidth);
	        }
	        
	    }
	    
	    /**
	     * Snaps every value with no animation; angle is reset before scale, so scale uses the
	     * unrotated fit.
	     */
	    void resetToDefault() {
	    	alpha.Assign(0f);
	    	angle.Assign(0f);
	    	moveX.Assign(0f);
	    	moveY.Assign(0f);
	    	scale.Assign(getBasicScale());
	    }
	    
	    /**
	     * Whole-number angles use the unrotated fit, and all other angles use the quarter-turn
	     * fit.
	     */
	    float getBasicScale() {
	        return angle.getTarget()%1 == 0 ? mBasicScaleH : mBasicScaleV;
	    }
	    
	    /**
	     * Allowed horizontal offset range at the target scale: zero when the photo fits, else plus
	     * or minus half the overflow; on quarter turns the image width is compared with the
	     * display height.
	     */
	    MoveLimit getLimitMoveX() {
	        float width = getImageWidth() * scale.getTarget();
	        float targetWidth = getDisplayWidth();
	        if (angle.getTarget() % 1 != 0) {
	            targetWidth = getDisplayHeight();
	        }
	        return (width <= targetWidth) ? new MoveLimit(0,0) : new MoveLimit((targetWidth-width)/2, (width-targetWidth)/2);
	    }
	    
	    MoveLimit getLimitMoveY() {
	        float height = getImageHeight() * scale.getTarget();
	        float targetHeight = getDisplayHeight();
	        if (angle.getTarget() % 1 != 0) {
	            targetHeight = getDisplayWidth();
	        }
	        return (height <= targetHeight) ? new MoveLimit(0,0) : new MoveLimit((targetHeight-height)/2, (height-targetHeight)/2);
	    }
	}

	/**
	 * An animated float: linear interpolation from mFrom to mTo over mDurationMS, driven by the
	 * wall clock and read through QueryValue.
	 */
	class ImageEffectElement {
	    float mFrom = 0;
	    float mTo = 0;
	    float mFromToDelta = 0;
	    long mDurationMS = 0;
	    long mStartMS = 0;
	    boolean mIsRunning = false;
	    Runnable mOnEnd = null;
	    
	    ImageEffectElement(float init_value) {
	        mTo = init_value;
	        mFrom = init_value;
	    }
	    
	    /**
	     * Jumps to value and ends any running animation.
	     */
	    void Assign(float value) {
	        mTo = value;
	        mFrom = value;
	        mIsRunning = false;
	    }
	    void Reset(long t, float target) {
	        Reset(t, target, null);
	    }
	    /**
	     * Durations of 0 or less fall back to Assign. The run starts at the previous target rather
	     * than the value mid-animation, so an interrupted run restarts from where it was heading.
	     */
	    void Reset(long t, float target, Runnable onend) {
	    	if (t <= 0) {
	    		Log.w(TAG, "ImageEffectElement.Reset(): parameter error, the duration should great than 0!!");
	        	Assign(target);
	    	} else {
		        mDurationMS = t;
		        mStartMS = System.currentTimeMillis();
		        mFrom = mTo;
		        mTo = target;
		        mFromToDelta = mTo - mFrom;
		        mIsRunning = true;
		        mOnEnd = onend;
	        }
	    }
	    
	    /**
	     * Progress is elapsed time over duration, clamped to 0..1, and reading at or past the end
	     * marks the run stopped. Example: 0 to 100 over 200 ms read at 50 ms gives 25. Only reads
	     * end a run, so getIsRunning stays true until the next QueryValue.
	     */
	    float QueryValue() {
	        if (!mIsRunning) {
	            return mTo;
	        } else {
		        long now = System.currentTimeMillis();
		        float pos = Math.min(Math.max((float)(now-mStartMS)/mDurationMS, 0), 1);
		        if (pos >= 1)
		        	mIsRunning = false;
		        return pos * mFromToDelta + mFrom;
	        }
	    }
	
	    boolean getIsRunning() {
	        return mIsRunning;
	    }
	    
	    /**
	     * The end value of the current run, or the value itself when idle.
	     */
	    float getTarget() {
	        return mTo;
	    }
	}

	/**
	 * Holds the player weakly: once it is gone, sizes read as -1, images as not complete and
	 * render calls do nothing. Image indices are passed to the player as decimal strings.
	 */
	class PhotoPlayerProxy {
		WeakReference<PhotoPlayer> mPhotoPlayerRef = null;
		
		public PhotoPlayerProxy(PhotoPlayer target) {
			mPhotoPlayerRef = new WeakReference<PhotoPlayer>(target);
		}
	
		public int getImageWidth(int idx) {
			PhotoPlayer referent = mPhotoPlayerRef.get();
			return (referent == null) ? -1 : referent.getImageWidth(String.valueOf(idx));
		}
	
		public int getImageHeight(int idx) {
			PhotoPlayer referent = mPhotoPlayerRef.get();
			return (referent == null) ? -1 : referent.getImageHeight(String.valueOf(idx));
		}
	
		public boolean isImageComplete(int idx) {
			PhotoPlayer referent = mPhotoPlayerRef.get();
			return (referent == null) ? false : referent.isImageComplete(String.valueOf(idx));
		}
	
		public void beginRender() {
			PhotoPlayer referent = mPhotoPlayerRef.get();
			if (referent != null)
				referent.beginRender();
		}
		
		public void endRender() {
			PhotoPlayer referent = mPhotoPlayerRef.get();
			if (referent != null)
				referent.endRender();
		}
		
		public void clearCanvas() {
			PhotoPlayer referent = mPhotoPlayerRef.get();
			if (referent != null)
				referent.clearCanvas();
		}
	
		public void drawImage(int idx, float alpha, float scale, float angle, float movex, float movey, boolean fastMode, boolean oriSize) {
			PhotoPlayer referent = mPhotoPlayerRef.get();
			if (referent != null)
				referent.drawImage(String.valueOf(idx), alpha, scale, angle, movex, movey, fastMode, oriSize);
		}
	}

	/**
	 * Lowest and highest allowed offset along one axis.
	 */
	class MoveLimit {
	    float min = 0;
	    float max = 0;
	    
	    MoveLimit(float min, float max) { this.max = max; this.min = min; }
	}

    /**
     * Only hides the overlay; the repaint timer and surface are left in place.
     */
    @Override
    public void onPause() {
        removeUIView();
    }

    @Override
    public void onResume() {
        // Shows the overlay again and plays the bar's show animation, which also re-enables the
        // buttons when it ends.
        showUIView();
        showHideControlBar(true);
    }
}
