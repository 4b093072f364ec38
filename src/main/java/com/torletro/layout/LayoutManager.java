/*
 * Manages a single set of nine page views, each identified by a JavaScript view name, and switches
 * between them with alpha fades, reporting each step back to script through CallJSFunction. setup
 * creates the page controllers and registers them with the host as JavaScript interfaces, so
 * getInstance then setup must come before any other call. setNewView records the current and last
 * page and their controllers; showHideViewWithAnim then fades the current view in and sometimes
 * fades the last one out, and the fade-end listeners finish both steps. Page backgrounds are
 * decoded into a small bitmap cache of limited size, dropped before an orientation change and
 * reloaded after it. The class also keeps one shared progress dialog for transfers and the indexes
 * that browser pages return to.
 */
package com.torletro.layout;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.torletro.gridview.CLGLGridView;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.PhotoPlayer;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.util.BitmapEx;

import java.util.ArrayList;

/**
 * Singleton: the instance lives from the first getInstance until release.
 */
public class LayoutManager {
	private static final String TAG = "LayoutManager";
	
	/**
	 * Duration in milliseconds of both the fade-in and the fade-out.
	 */
	private static long ANIM_TIME = 200;
	/**
	 * Static, so callers read the last decoded backgrounds without an instance; the head bitmap is
	 * null when the current page has no head image.
	 */
	private static BitmapEx mCurrHeadBG 	= null;
	private static BitmapEx mCurrBodyBG 	= null;

	private static LayoutManager mInstance 	= null;
	private HufHost mActivity 			= null;
	private Animation mAnimLeave 		= null;
	private Animation mAnimStart 		= null;
	/**
	 * Decoded backgrounds in insertion order; once it holds MAX_CACHE_BITMAP entries, the oldest
	 * is released before a new one is added.
	 */
	private ArrayList<BitmapEx> mCacheBitmap = new ArrayList<BitmapEx>();
	private int MAX_CACHE_BITMAP		= 4;
	
	/**
	 * JavaScript view names; the empty string before the first setNewView matches no view, so
	 * lookups on it find nothing.
	 */
	private String mCurrView 			= "";
	private String mLastView 			= "";
	private PageController mCurrController 	= null;
	private PageController mLastController 	= null;
	/**
	 * True from preConfigChanged until the end of postConfigChanged, and passed to
	 * onChangedBackground so pages can tell a rotation from a page change.
	 */
	private boolean mIsOrientating 			= false;
	private Runnable mPostSignInWorker 		= null;
	
	private HomeController mHomeController 					= null;
	private AboutController mAboutController 				= null;
	private DMSSettingController mDMSSettingController 		= null;
	private PhotoBrowserController mPhotoBrowserController 	= null;
	private MusicBrowserController mMusicBrowserController 	= null;
	private VideoBrowserController mVideoBrowserController 	= null;
	private PhotoPlayerController mPhotoPlayerController 	= null;
	private VideoPlayerDMRController mVideoPlayerDMRController = null;
	private MusicPlayerController mMusicPlayerController = null;
	
	//JS view names
	private final static String JS_VIEW_HOME 			= "Home";
	private final static String JS_VIEW_ABOUT 			= "About";
	private final static String JS_VIEW_DMSSETTING 		= "DMSSetting";
	private final static String JS_VIEW_PHOTOBROWSER 	= "PhotoBrowser";
	private final static String JS_VIEW_MUSICBROWSER 	= "MusicBrowser";
	private final static String JS_VIEW_VIDEOBROWSER 	= "VideoBrowser";
	private final static String JS_VIEW_PHOTOPLAYER 	= "PhotoPlayer";
	private final static String JS_VIEW_MUSICPLAYER 	= "MusicPlayer";
	private final static String JS_VIEW_VIDEOPLAYERDMR = "VideoPlayerDMR";
	
	
	public static BitmapEx getCurrBG() { return mCurrBodyBG; }
	public static BitmapEx getCurrHeadBG() { return mCurrHeadBG; }
	
	/**
	 * Detach drawable callbacks of a view tree and optionally remove its child views
	 */
	private void unbindDrawables(View view, boolean needsRemoveView) {
		// Children are visited before removeAllViews runs, so the child count stays stable while
		// the loop walks it.
		if(view == null) return;
		
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		
		if(view instanceof ImageView) {
			ImageView imgview = (ImageView)view;
			if(imgview.getDrawable() != null) {
				imgview.getDrawable().setCallback(null);
			}
		}
		
		//AdapterView is skipped: it does not support removeAllViews
		if(view instanceof ViewGroup 
				&& !(view instanceof AdapterView<?>)) {
			for(int i=0; i<((ViewGroup)view).getChildCount(); i++) {
				unbindDrawables( ((ViewGroup)view).getChildAt(i), needsRemoveView ); 
			}
			if(needsRemoveView) {
				((ViewGroup)view).removeAllViews();
			}
		}
	}

	private LayoutManager(HufHost activity) {  
		mActivity = activity;
    }
	
	/**
	 * Maps a JavaScript view name to its layout id, or -1 for any other name, including the empty
	 * string. The name must not be null, because compareTo is called on it. View.NO_ID is -1, so
	 * findViewById returns null for it and every caller's null check skips the view.
	 */
	private int getViewByString(String viewName) {
		if(viewName.compareTo(JS_VIEW_HOME) == 0)
			return R.id.viewHome;
		else if(viewName.compareTo(JS_VIEW_PHOTOBROWSER) == 0)
			return R.id.viewPhotoBrowser;
		else if(viewName.compareTo(JS_VIEW_VIDEOBROWSER) == 0)
			return R.id.viewVideoBrowser;
		else if(viewName.compareTo(JS_VIEW_MUSICBROWSER) == 0)
			return R.id.viewMusicBrowser;
		else if(viewName.compareTo(JS_VIEW_VIDEOPLAYERDMR) == 0)
			return R.id.viewVideoPlayerDMR;
		else if(viewName.compareTo(JS_VIEW_ABOUT) == 0)
			return R.id.viewAbout;
		else if(viewName.compareTo(JS_VIEW_DMSSETTING) == 0)
			return R.id.viewDMSSetting;
		else if(viewName.compareTo(JS_VIEW_PHOTOPLAYER) == 0)
			return R.id.viewPhotoPlayer;
		else if(viewName.compareTo(JS_VIEW_MUSICPLAYER) == 0)
    		return R.id.viewMusicPlayer;
    	else
    		return -1;
	}
	
	//get Controller by id
	public PageController getControllerById(int id) {
		// An unknown id gives null; animLastViewLeaveBegin treats a null current controller as
		// needing the leave fade.
		PageController current = null;
		
		switch(id) {
			case R.id.viewHome:
				current = mHomeController;
				break;
			case R.id.viewPhotoBrowser:
				current = mPhotoBrowserController;
				break;
			case R.id.viewVideoBrowser:
				current = mVideoBrowserController;
				break;
			case R.id.viewMusicBrowser:
				current = mMusicBrowserController;
				break;
			case R.id.viewVideoPlayerDMR:
				current = mVideoPlayerDMRController;
				break;
			case R.id.viewAbout:
				current = mAboutController;
				break;
			case R.id.viewDMSSetting:
				current = mDMSSettingController;
				break;
			case R.id.viewPhotoPlayer:
				current = mPhotoPlayerController;
				break;
			case R.id.viewMusicPlayer:
				current = mMusicPlayerController;
				break;
			default:
				Log.e(TAG, "getControllerById: Error: No controller for id: " + id);
				break;
		}
		
		return current;
	}
	
	/**
	 * Initialize the PageControllers and register them as JavaScript interfaces
	 * @param photoplayer passed to the photo player controller
	 * @param view passed to the photo player controller
	 */
	private void initPageController(PhotoPlayer photoplayer, SurfaceView view) {
		// Each controller is registered under a fixed JavaScript name so page scripts can call it.
		// Only the photo player controller gets the player and the surface. The side panel is
		// created here but is not registered.
		Log.i(TAG, "initPageController");
		mHomeController = new HomeController(mActivity);
		mActivity.addJavascriptInterface(mHomeController, "HUFHOMECONTROLLER");
		mAboutController = new AboutController(mActivity);
		mActivity.addJavascriptInterface(mAboutController, "HUFABOUTCONTROLLER");
		mDMSSettingController = new DMSSettingController(mActivity); 
		mActivity.addJavascriptInterface(mDMSSettingController, "HUFDMSSETTINGCONTROLLER");
		mPhotoBrowserController = new PhotoBrowserController(mActivity);
		mActivity.addJavascriptInterface(mPhotoBrowserController, "HUFPHOTOBROWSERCONTROLLER");
		mMusicBrowserController = new MusicBrowserController(mActivity);
		mActivity.addJavascriptInterface(mMusicBrowserController, "HUFMUSICBROWSERCONTROLLER");
		mVideoBrowserController = new VideoBrowserController(mActivity);
		mActivity.addJavascriptInterface(mVideoBrowserController, "HUFVIDEOBROWSERCONTROLLER");
		mPhotoPlayerController = new PhotoPlayerController(mActivity, photoplayer, view);
		mActivity.addJavascriptInterface(mPhotoPlayerController, "HUFPHOTOPLAYERCONTROLLER");
		mVideoPlayerDMRController = new VideoPlayerDMRController(mActivity);
		mActivity.addJavascriptInterface(mVideoPlayerDMRController, "HUFVIDEOPLAYERDMRCONTROLLER");
		mMusicPlayerController = new MusicPlayerController(mActivity);
		mActivity.addJavascriptInterface(mMusicPlayerController, "HUFMUSICPLAYERCONTROLLER");
		mSidePanel = new SidePanel(mActivity);
	}
	
	/**
	 * The activity is used only when the instance is created; later calls return the existing
	 * instance and ignore the argument.
	 */
	public static LayoutManager getInstance(HufHost activity) {
		if(mInstance == null) {
			mInstance = new LayoutManager(activity);
		}
		return mInstance;
	}
	
	/**
	 * Releases the cached bitmaps, strips the current and last view trees of drawable callbacks
	 * and children, then clears the singleton so the next getInstance builds a fresh manager.
	 */
	public void release() {
		Log.i(TAG, "release");
		CLGLGridView.removeGLTemp();

		//Release cache bitmap
		if(mCacheBitmap != null) {
			// forceRelease is used here, while eviction in addToCacheBitmap uses release.
			for(int i=0;i<mCacheBitmap.size();i++) {
				if(mCacheBitmap.get(i) != null)
					mCacheBitmap.get(i).forceRelease();
			}
			mCacheBitmap.clear();
			mCacheBitmap = null;
		}
		
		Log.w(TAG, "start unbinddrawables...");
		unbindDrawables(mActivity.findViewById(getViewByString(mCurrView)), true);
		unbindDrawables(mActivity.findViewById(getViewByString(mLastView)), true);
		// The newer pages hold listeners and clients until released.
		mAboutController.release();
		System.gc();
		
		// After this, the next getInstance call runs the constructor again, and setup must be
		// called again.
		mInstance = null;
	}
	
	/**
	 * Animations are built before the controllers, so any page transition that starts afterwards
	 * has its fades ready. The GL template is attached to the gl_temp container.
	 */
	public void setup(PhotoPlayer photoplayer, SurfaceView view) {
		Log.i(TAG, "setup");
		
		initAnimation();
		initPageController(photoplayer, view);
		//add glView Template
		CLGLGridView.addGLTemp(mActivity, (ViewGroup)mActivity.findViewById(R.id.gl_temp));
	}
	
	/**
	 * Must come before postConfigChanged. Every controller is told first, then only the current
	 * view's tree is unbound with its children removed, and its head and body backgrounds are
	 * cleared (needreload false).
	 */
	public void preConfigChanged() {
		Log.i(TAG, "preConfigChanged: do all views");
		mIsOrientating = true;
		mHomeController.preConfigChanged();
		mAboutController.preConfigChanged();
		mDMSSettingController.preConfigChanged();
		mPhotoBrowserController.preConfigChanged();
		mVideoBrowserController.preConfigChanged();
		mPhotoPlayerController.preConfigChanged();
		mVideoPlayerDMRController.preConfigChanged();
		mMusicBrowserController.preConfigChanged();
		mMusicPlayerController.preConfigChanged();
		Log.i(TAG, "preConfigChanged: do all views - END");
		Log.w(TAG, "start unbinddrawables...");
		unbindDrawables(mActivity.findViewById(getViewByString(mCurrView)), true);
		doSystemGC();
		// Passing false takes the clearing branch and decodes nothing.
		reloadCurrBG(mCurrController, false);
	}

	/**
	 * Explicit collection runs only below Ice Cream Sandwich (API 14).
	 */
	private void doSystemGC() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			System.gc();
		}
	}
	
	/**
	 * Makes the current view visible again and redecodes its background while mIsOrientating is
	 * still true, so onChangedBackground receives true.
	 */
	public void postConfigChanged() {
		if(mActivity.findViewById(getViewByString(mCurrView)) != null)
			mActivity.findViewById(getViewByString(mCurrView)).setVisibility(View.VISIBLE);
		reloadCurrBG(mCurrController, true);
		Log.i(TAG, "postConfigChanged: do all views");
		mHomeController.postConfigChanged();
		mAboutController.postConfigChanged();
		mDMSSettingController.postConfigChanged();
		mPhotoBrowserController.postConfigChanged();
		mVideoBrowserController.postConfigChanged();
		mPhotoPlayerController.postConfigChanged();
		mVideoPlayerDMRController.postConfigChanged();
		mMusicBrowserController.postConfigChanged();
		mMusicPlayerController.postConfigChanged();
		Log.i(TAG, "postConfigChanged: do all views - END");
		// Cleared last, after every controller has finished its post-change work.
		mIsOrientating = false;
	}

	/**
	 * Show Current View and hide Last View with Animation
	 */
	public void showHideViewWithAnim() {
		// View work has to run on the UI thread. The call goes through runOnUiThread like
		// setNewView, so when both are called from one thread in that order, this one sees the
		// updated names.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Log.i(TAG, "showHideViewWithAnim");
				//NOTE: View Leave/Start
				try {
					// Each step has its own try block, so an error in the leave step still lets
					// the new view appear.
					animLastViewLeaveBegin();
				} catch(Throwable t) {
					Log.e(TAG, "showViewWithAnim: Error Leave: " + t.getLocalizedMessage(), t);
				}
				try {
					animCurrViewStartBegin();
				} catch(Throwable t) {
					Log.e(TAG, "showViewWithAnim: Error Start: " + t.getLocalizedMessage(), t);
				}
			}
		});
	}

	public void setDomVisibility(final String dom, final boolean visibility) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Runs on the UI thread. Any error, including one from the controller, is only
					// logged.
					mCurrController.setDomVisibility(dom, visibility);
				} catch(Throwable t) {
					Log.e(TAG, "setDomVisibility: Error: " + t.getLocalizedMessage(), t);
				}
			}
		});
	}

	/**
	 * Reload the background of the current page on the UI thread.
	 */
	public void reloadBG() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Log.i(TAG, "reloadBG");
				reloadCurrBG(mCurrController, true);
			}
		});
	}
	
	/**
	 * With needreload true, decodes the page's head and body background resources and sets them on
	 * the PageHeadBG and PageBodyBG placeholders. Both placeholders must exist, and getBGDrawable
	 * must not be -1. With needreload false, it only clears the backgrounds of both placeholders.
	 */
	private void reloadCurrBG(PageController page, boolean needreload) {
		if(page == null) return;
		if(mActivity.findViewById(page.getRootID()) == null) return;
		Log.i(TAG, "reloadCurrBG: " + needreload);
		if(needreload) {
			if(page.getBGDrawable() != -1) {
				if(page.getRootView().findViewById(R.id.PageHeadBG) != null &&
						page.getRootView().findViewById(R.id.PageBodyBG) != null) {
					//PageBG
				    BitmapFactory.Options options = new BitmapFactory.Options();
				    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				    // The sampling size shrinks each side by that factor while decoding; for
				    // example, 2 gives a bitmap of half the width and half the height.
				    options.inSampleSize = page.getBGSamplingSize();
				    Drawable drawable = null;
				    if(page.getHeadBGDrawable() != -1) {
				    	mCurrHeadBG = new BitmapEx(BitmapFactory.decodeResource(
								mActivity.getResources(), page.getHeadBGDrawable(), options));
				    	drawable = new BitmapDrawable(mActivity.getResources(), mCurrHeadBG.get());
				    	page.getRootView().findViewById(R.id.PageHeadBG).setBackgroundDrawable(
				    			mActivity.getResources().getDrawable(page.getHeadBGDrawable()));
				    	page.getRootView().findViewById(R.id.PageHeadBG).setVisibility(View.VISIBLE);
				    } else {
				    	page.getRootView().findViewById(R.id.PageHeadBG).setVisibility(View.GONE);
				    	mCurrHeadBG = null;
				    }
					// Whichever branch ran, this sets the head's final background: the decoded
					// bitmap, or null when the page has no head resource.
					page.getRootView().findViewById(R.id.PageHeadBG).setBackgroundDrawable(drawable);
					// addToCacheBitmap ignores null, so a page without a head image adds only its
					// body bitmap.
					addToCacheBitmap(mCurrHeadBG);
							
					mCurrBodyBG = new BitmapEx( BitmapFactory.decodeResource(
							mActivity.getResources(), page.getBGDrawable(), options ) );
					drawable = new BitmapDrawable( mActivity.getResources(), mCurrBodyBG.get() );
					page.getRootView().findViewById(R.id.PageBodyBG).setBackgroundDrawable(drawable);
					addToCacheBitmap(mCurrBodyBG);
					
					//for background changed callback
					page.onChangedBackground(mIsOrientating);
				}
			}
		} else {
			if(	page.getRootView().findViewById(R.id.PageHeadBG) != null &&
				page.getRootView().findViewById(R.id.PageBodyBG) != null	) {
				page.getRootView().findViewById(R.id.PageHeadBG).setBackgroundDrawable(null);
				page.getRootView().findViewById(R.id.PageBodyBG).setBackgroundDrawable(null);
			}
		}
	}
	
	/**
	 * Example with a limit of 4: the first reload adds head H1 and body B1, and the second adds H2
	 * and B2, filling the list. On the third reload, adding H3 releases H1 and adding B3 releases
	 * B1.
	 */
	private void addToCacheBitmap(BitmapEx bmp) {
		if(bmp == null) return;
		
		if(mCacheBitmap.size() >= MAX_CACHE_BITMAP) {
			BitmapEx removebmp = mCacheBitmap.remove(0);
			if(removebmp != null) {
				Log.i(TAG, "addToCacheBitmap::recycling... " +  removebmp);
				removebmp.release();
			}
		}
		Log.i(TAG, "addToCacheBitmap::adding... " +  bmp);
		mCacheBitmap.add(bmp);
	}
	
	/**
	 * Shifts the current page to last and looks up the new one. For example, going from Home to
	 * PhotoBrowser leaves mLastView as Home and mCurrView as PhotoBrowser. Setting the same name
	 * twice makes both names equal, and the fade-in end listener then skips the leave step.
	 */
	public void setNewView(final String viewName) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Log.i(TAG, "setNewView: --- " + viewName);
				// A page this manager holds no view for (video or cloud settings) is not opened.
				if(getViewByString(viewName) == -1) return;
				mLastView 			= mCurrView;
				mCurrView 			= viewName;
				mLastController 	= mCurrController;
				mCurrController 	= getControllerById( getViewByString(viewName) );
			}
		});
	}
	
	/**
	 * The background is reloaded before the view is shown, and bringToFront draws the new view
	 * over the last one while it fades in. The end listener on mAnimStart then completes both
	 * steps.
	 */
	private void animCurrViewStartBegin() {
		if(mActivity.findViewById(getViewByString(mCurrView)) != null) {
			Log.i(TAG, "animCurrViewStartBegin");
			//NOTE: if you want to show bg anim, move it out to wherever you want to call to show bg
			reloadCurrBG( mCurrController, true );
			mActivity.findViewById(getViewByString(mCurrView)).setVisibility(View.VISIBLE);
			mActivity.findViewById(getViewByString(mCurrView)).bringToFront();
			mActivity.findViewById(getViewByString(mCurrView)).startAnimation(mAnimStart);;
			
			if(mCurrController != null)
				mCurrController.onAnimStartBegin();
			mActivity.CallJSFunction("huf.LayoutManager.animBeginCallback", null);
		}
	}
	
	private void animCurrViewStartEnd() {
		if(mActivity.findViewById(getViewByString(mCurrView)) != null) {
			Log.i(TAG, "animCurrViewStartEnd");
			// Clearing the animation drops the fill-after state; the view stays visible at full
			// opacity.
			mActivity.findViewById(getViewByString(mCurrView)).clearAnimation();

			if(mCurrController != null)
				mCurrController.onAnimStartEnd();
			mActivity.CallJSFunction("huf.LayoutManager.animEndCallback", null);
		}
	}
	
	/**
	 * Without the fade, the last view stays on screen under the new one until the fade-in ends.
	 */
	private void animLastViewLeaveBegin() {
		if(mActivity.findViewById(getViewByString(mLastView)) != null) {
			Log.i(TAG, "animLastViewLeaveBegin");
			//leave animation only without a current controller or when moving to the photo player
			if(mCurrController == null || mCurrController == mPhotoPlayerController)
				mActivity.findViewById(getViewByString(mLastView)).startAnimation(mAnimLeave);
			if(mLastController != null)
				mLastController.onAnimLeaveBegin();
			mActivity.CallJSFunction("huf.LayoutManager.animBeginCallback", null);
		}
	}
	
	private void animLastViewLeaveEnd() {
		if(mActivity.findViewById(getViewByString(mLastView)) != null) {
			Log.i(TAG, "animLastViewLeaveEnd");
			mActivity.findViewById(getViewByString(mLastView)).clearAnimation();
			// The view is hidden only after its animation is cleared, so it does not flash back to
			// full opacity first.
			mActivity.findViewById(getViewByString(mLastView)).setVisibility(View.GONE);
			
			if(mLastController != null)
				mLastController.onAnimLeaveEnd();
			mActivity.CallJSFunction("huf.LayoutManager.animEndCallback", null);
			
			//do it every time lastview leave
			doSystemGC();
		}
	}
	
	//Initialize Animation
	private void initAnimation() {
		Log.i(TAG, "initAnimation");
		// The fade-out goes from opaque to transparent. Fill-after keeps the view transparent
		// until animLastViewLeaveEnd clears it, and that method runs from the end listener below.
		mAnimLeave	= new AlphaAnimation(1.0f, 0.0f);
		mAnimLeave.setDuration(ANIM_TIME);
		mAnimLeave.setFillAfter(true);
		mAnimLeave.setFillBefore(true);
		mAnimLeave.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) { 
				 animLastViewLeaveEnd();
			}
			public void onAnimationStart(Animation animation) {}
		});

		// The fade-in goes from transparent to opaque. Fill-before keeps the view transparent from
		// the moment the animation is set.
		mAnimStart = new AlphaAnimation(0.0f, 1.0f);
    	mAnimStart.setDuration(ANIM_TIME);
    	mAnimStart.setFillAfter(true);
    	mAnimStart.setFillBefore(true);
    	mAnimStart.setAnimationListener(new Animation.AnimationListener() { 
    		public void onAnimationRepeat(Animation animation) { }
    		public void onAnimationEnd(Animation animation) {
    			// This also finishes the leave step, because the last view is faded out only in
    			// some cases and otherwise stays shown until the new view has faded in; a page
    			// shown again over itself is not left. When the leave animation did run,
    			// animLastViewLeaveEnd can run twice, so onAnimLeaveEnd and animEndCallback may
    			// fire twice.
    			if(!mLastView.equals(mCurrView))
    				animLastViewLeaveEnd();
    			animCurrViewStartEnd();
    		}
    		public void onAnimationStart(Animation animation) { }
    	}); 
	}
	
	/** What to do once the user has signed in to the cloud service. */
	public void setPostSignInWorker(Runnable worker) {
		// Kept as given, replacing any earlier worker.
		mPostSignInWorker = worker;
	}
	
	/**
	 * Only the current controller is paused; other pages get no call.
	 */
	public void onPause() {
		if(mCurrController != null)
			mCurrController.onPause();
		doSystemGC();
	}
	
	public void onResume() {
		if(mCurrController != null)
			mCurrController.onResume();
	}

	// The newer browser pages' side (browser.ContentBrowser, CloudActionHandler, VideoBrowserController):
	// the side panel, the indexes the pages go back to, and the progress of their transfers.
	private SidePanel mSidePanel = null;
	/**
	 * All of these indexes start at -1. Only the two video indexes have setters here.
	 */
	private int mLastPhotoPlaybackIndex = -1;
	private int mLastPhotoFolderIndex = -1;
	private int mLastVideoPlaybackIndex = -1;
	private int mLastVideoFolderIndex = -1;
	private int mLastMusicFolderIndex = -1;
	private int mLastSongPlaybackIndex = -1;
	private int mLastSongPlayedIndexByAlbumOrArtist = -1;
	/**
	 * A single dialog shared by downloads, uploads and deletes; each call updates its title and
	 * counts.
	 */
	private android.app.ProgressDialog mProgressDialog = null;

	/** The page of that id that is no page of the nine (the side panel); null for another. */
	public PageController getController(PageId id) {
		return id == PageId.SidePanel ? mSidePanel : null;
	}

	public int getLastPhotoPlaybackIndex() { return mLastPhotoPlaybackIndex; }
	public int getLastPhotoFolderIndex() { return mLastPhotoFolderIndex; }
	public int getLastVideoPlaybackIndex() { return mLastVideoPlaybackIndex; }
	public int getLastVideoFolderIndex() { return mLastVideoFolderIndex; }
	public int getLastMusicFolderIndex() { return mLastMusicFolderIndex; }
	public int getLastSongPlaybackIndex() { return mLastSongPlaybackIndex; }
	public int getLastSongPlayedIndexByAlbumOrArtist() { return mLastSongPlayedIndexByAlbumOrArtist; }
	public void setLastVideoPlaybackIndex(int index) { mLastVideoPlaybackIndex = index; }
	public void setLastVideoFolderIndex(int index) { mLastVideoFolderIndex = index; }

	/**
	 * For example, (10, 3) shows the Downloading title with the bar at 3 of 10.
	 */
	public void popDownloadProgressDialog(int total, int done) {
		popProgressDialog(R.string.Downloading, total, done);
	}

	public void popUploadProgressDialog(int total, int done) {
		popProgressDialog(R.string.Uploading, total, done);
	}

	public void popDeleteProgressDialog(int total, int done) {
		popProgressDialog(R.string.Deleting, total, done);
	}

	/**
	 * The percent argument is not passed on; progress comes from done and total only.
	 */
	public void popDeleteProgressDialog(int total, int done, double percent) {
		popDeleteProgressDialog(total, done);
	}

	/**
	 * Dismisses the shared dialog whatever title it shows, and drops it so the next pop creates a
	 * new one.
	 */
	public void dismissDeleteProgressDialog() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		});
	}

	/** One progress dialog: done of total files (0 of 0 while the count is not known). */
	private void popProgressDialog(final int title, final int total, final int done) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Created on the first call and reused afterwards, so repeated progress updates
				// move one bar rather than stacking new dialogs.
				if (mProgressDialog == null) {
					mProgressDialog = new android.app.ProgressDialog(mActivity);
					mProgressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
				}
				mProgressDialog.setTitle(title);
				mProgressDialog.setMax(total);
				mProgressDialog.setProgress(done);
				mProgressDialog.show();
			}
		});
	}
}
