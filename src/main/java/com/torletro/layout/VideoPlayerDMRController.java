/*
 * Runs a playback-control screen that shows a source and a target thumbnail with device titles,
 * transport buttons, a time seek bar and a volume popup. User actions go out as script calls named
 * "huf." + TAG + ".<action>" through mActivity.CallJSFunction. The script side pushes state back
 * through the public setters, most of which post their view work with runOnUiThread. Playback
 * state is kept in fields so initUI can rebuild the views on entry (onAnimStartBegin) and after a
 * configuration change (postConfigChanged). setCurrentModule has to run before entry; otherwise
 * mCurrentModule is null and the photo layout is used.
 */
package com.torletro.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ClipDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.torletro.dmr.spark.utilities.Logger;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.widget.TopBar;

public class VideoPlayerDMRController extends BaseBrowserController {

	/**
	 * Chosen by setCurrentModule. A null field means no module has been set yet, and initLayout,
	 * initUI and getTopBarSpec all treat it like Photo.
	 */
	private enum ModuleType {
		Music,
		Photo,
		Video
	}

	/**
	 * Copied into mVolumeProgress on each entry, before the script has reported a real volume.
	 */
	private final int DEFAULT_VOLUME = 50;

	private View mViewPopupVolumeBar = null;
	private PlayToDMRThumbnail mPlayFrom = null;
	private PlayToDMRThumbnail mPlayTo = null;
	private Boolean mIsRandomPressed = false;
	private Boolean mIsRepeatPressed = false;
	private Boolean mIsPlay = false;
	/**
	 * Previous and next are enabled only when this is above 1. The default of 1 keeps them
	 * disabled until setPlayList reports more items and setNextPrevious runs.
	 */
	private int mListLength = 1;
	/**
	 * Uses the 0..100 scale of the volume seek bar. Any value above 0 shows the normal icon; 0 or
	 * less shows the mute icon.
	 */
	private int mVolumeProgress = 0;
	private String mCurrentDuration = null;
	private String mPlayFromDev = null;
	private String mPlayToDev = null;
	private ModuleType mCurrentModule = null;
	private boolean mIsSeekVolume = false;
	private PopupWindow popupVolume = null;
	private TopBar.TopBarSpec mTopBarSpec = null;

	public VideoPlayerDMRController(HufHost activity) {
		super(activity);
		
		// The log line still uses the inherited TAG. The new TAG set below also becomes the script
		// object name in every CallJSFunction call and in the top bar's jsController.
		Log.i(TAG, "init");
		TAG = "VideoPlayerDMRController";
	}

	@Override
	public int getRootID() {
		return R.id.RootVideoPlayerDMR;
	}

	@Override
	public View getRootView() {
		return mActivity.findViewById(R.id.RootVideoPlayerDMR);
	}

	@Override
	public int getBGDrawable() {
		return R.drawable.bg;
	}
	
	@Override
	public int getHeadBGDrawable() {
		return -1;
	}
	
	@Override
	public void onAnimStartBegin() {
		super.onAnimStartBegin();
		Log.i(TAG, "onAnimStartBegin");
		setCamera(-1, null);
		// The volume is reset before initUI so the volume icon set there reflects 50 rather than a
		// value left from the last visit.
		mVolumeProgress = DEFAULT_VOLUME;
		initLayout();
		initUI();
	}
	
	@Override
	public void onAnimStartEnd() {
		
	}
	
	@Override
	public void onAnimLeaveBegin() {
		
	}

	@Override
	public void onAnimLeaveEnd() {
		super.onAnimLeaveEnd();
		Log.i(TAG, "onAnimLeaveEnd");
		// The fields are not cleared here. The next entry replaces both thumbnails in initLayout.
		if (popupVolume != null) popupVolume.dismiss();
		if (mPlayFrom != null) mPlayFrom.recycle();
		if (mPlayTo != null) mPlayTo.recycle();
	}
	
	@Override
	public void preConfigChanged() {
		super.preConfigChanged();
		// The thumbnail views are detached from the old containers so postConfigChanged can add
		// the same views to the new ones. addView throws if a child still has a parent.
		if (mPlayFrom != null && mPlayTo != null) {
			((ViewGroup) getRootView().findViewById(R.id.playFromLayout)).removeAllViews();
			((ViewGroup) getRootView().findViewById(R.id.playToLayout)).removeAllViews();
		}
		// The popup is dropped; the next tap on the volume button builds a new one around the kept
		// content view.
		if (popupVolume != null && popupVolume.isShowing()) {
			popupVolume.dismiss();
			popupVolume = null;
		}
	}
	
	@Override
	public void postConfigChanged() {
		super.postConfigChanged();
		
		// The new containers are cleared first so the thumbnails are not added twice, then the
		// surviving thumbnail layouts are attached.
		if (mPlayFrom != null && mPlayTo != null) {
			((ViewGroup) getRootView().findViewById(R.id.playFromLayout)).removeAllViews();
			((ViewGroup) getRootView().findViewById(R.id.playToLayout)).removeAllViews();
			((ViewGroup) getRootView().findViewById(R.id.playFromLayout)).addView(mPlayFrom.getLayout());
			((ViewGroup) getRootView().findViewById(R.id.playToLayout)).addView(mPlayTo.getLayout());
		}
		
		// initUI rewires every listener, because the views it finds now are the ones created for
		// the new configuration.
		initUI();
		setCamera(-1, null);
	}
	
	private void initUI() {
		// This view is inflated once and reused by every popup. setVolume(String) updates its bar
		// only once it exists.
		if (mViewPopupVolumeBar == null) {
			mViewPopupVolumeBar = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_volumebar, null, false);
		}

		// Replays the stored duration, list length, repeat/random flags, device titles and volume
		// icon onto the views, so the screen matches state set before it existed.
		setCurrentDuration();
		setNextPrevious();
		setRepeatRandom();
		setDevTile();
		setVolume();
		initModule();

		// Repeat flips its flag and selected state locally before notifying the script. The script
		// can later override the flag through setIsRepeatPressed and setRepeatRandom.
		getRootView().findViewById(R.id.ImageButtonRepeat).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsRepeatPressed) {
					mIsRepeatPressed = false;
					v.setSelected(false);
				} else {
					mIsRepeatPressed = true;
					v.setSelected(true);
				}
				mActivity.CallJSFunction("huf." + TAG + ".repeatPressed", null);
			}
		});

		getRootView().findViewById(R.id.ImageButtonPrevious).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.CallJSFunction("huf." + TAG + ".previousPressed", null);
			}
		});

		getRootView().findViewById(R.id.ImageButtonNext).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.CallJSFunction("huf." + TAG + ".nextPressed", null);
			}
		});

		getRootView().findViewById(R.id.ImageButtonRandom).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsRandomPressed) {
					mIsRandomPressed = false;
					v.setSelected(false);
				} else {
					mIsRandomPressed = true;
					v.setSelected(true);
				}
				mActivity.CallJSFunction("huf." + TAG + ".randomPressed", null);
			}
		});

		getRootView().findViewById(R.id.ImageButtonVolume).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showVolumeBarePopUp(v);
			}
		});

		getRootView().findViewById(R.id.ImageButtonPlay).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.CallJSFunction("huf." + TAG + ".playClicked", null);
			}
		});

		getRootView().findViewById(R.id.ImageButtonPause).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.CallJSFunction("huf." + TAG + ".pauseClicked", null);
			}
		});

		// Restores the play/pause button from the last value stored by togglePlayPause.
		togglePlayPause(mIsPlay);

		SeekBar seekBarTime = (SeekBar) getRootView().findViewById(R.id.seekBarTime);
		seekBarTime.setMax(100);
		seekBarTime.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags are reported, so progress set by setPosition does not echo back to
				// the script. Progress on the 0..100 scale becomes a fraction, e.g. 37 is sent as
				// "0.37".
				if (fromUser) {
					double dseek = (double)progress / 100;
					String[] param = {String.valueOf(dseek)};

					Log.v(TAG, "dseek = "+dseek);

					mActivity.CallJSFunction("huf."+TAG+".updateSeek", param);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
		});

		// Sets the default look first: no bottom padding, random as a middle button and volume as
		// the last one. The config check and module check below then narrow it down.
		getRootView().findViewById(R.id.layerController).setPadding(0, 0, 0, 0);
		getRootView().findViewById(R.id.ImageButtonRandom).setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.state_controller_middle_bg));
		getRootView().findViewById(R.id.ImageButtonVolume).setVisibility(View.VISIBLE);
		getRootView().findViewById(R.id.ImageButtonVolume).setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.state_controller_last_bg));
		String CONFIG_PLAYTODMRVOLUME = (String)mActivity.getResources().getText(mActivity.getResources().getIdentifier("CONFIG_PLAYTODMRVOLUME", "string", mActivity.getPackageName()));
		Logger.debug(TAG, "CONFIG_PLAYTODMRVOLUME = " + CONFIG_PLAYTODMRVOLUME);

		// A config value of "0" hides the volume button and gives random the last-button
		// background in its place.
		if (CONFIG_PLAYTODMRVOLUME != null && CONFIG_PLAYTODMRVOLUME.equals("0")) {
			getRootView().findViewById(R.id.ImageButtonRandom).setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.state_controller_last_bg));
			getRootView().findViewById(R.id.ImageButtonVolume).setVisibility(View.GONE);
		}

		// Only video and music show the time seek bar. Photo, or no module set, hides it, adds 50
		// pixels of bottom padding and hides volume whatever the config says.
		if (mCurrentModule == ModuleType.Video) {
			getRootView().findViewById(R.id.linearLayoutSeekBar).setVisibility(View.VISIBLE);
		} else if (mCurrentModule == ModuleType.Music) {
			getRootView().findViewById(R.id.linearLayoutSeekBar).setVisibility(View.VISIBLE);
		} else {
			getRootView().findViewById(R.id.linearLayoutSeekBar).setVisibility(View.GONE);
			getRootView().findViewById(R.id.layerController).setPadding(0, 0, 0, 50);
			getRootView().findViewById(R.id.ImageButtonRandom).setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.state_controller_last_bg));
			getRootView().findViewById(R.id.ImageButtonVolume).setVisibility(View.GONE);
		}
	}

	/**
	 * Builds fresh thumbnails on each entry and clears repeat/random. The source border and region
	 * array follow the module, while the target always uses the device border and the video
	 * play-to region array.
	 */
	private void initLayout() {
		Log.i(TAG, "initLayout");
		mPlayFrom = new PlayToDMRThumbnail(mActivity, R.id.playFromObjects, R.id.playFromImageView);
		mPlayTo = new PlayToDMRThumbnail(mActivity, R.id.playToObjects, R.id.playToImageView);

		mIsRandomPressed = false;
		mIsRepeatPressed = false;
		int drawableid;
		int intarray;
		if (mCurrentModule == ModuleType.Video) {
			drawableid = R.drawable.video;
			intarray = R.array.videoPlayToDMR_playfrom_revise;
		} else if (mCurrentModule == ModuleType.Music) {
			drawableid = R.drawable.music;
			intarray = R.array.musicPlayToDMR_playfrom_revise;
		} else {
			drawableid = R.drawable.photo;
			intarray = R.array.photoPlayToDMR_playfrom_revise;
		}
		mPlayFrom.setBorderDrawable(drawableid);
		mPlayFrom.setRegionRect(mActivity.getResources().getIntArray(intarray));
		mPlayTo.setBorderDrawable(R.drawable.device);
		mPlayTo.setRegionRect(mActivity.getResources().getIntArray(R.array.videoPlayToDMR_playto_revise));
	}

	/**
	 * This only stores the length. The buttons change on the next setNextPrevious call, or on
	 * initUI.
	 */
	public void setPlayList(int length) {
		mListLength = length;
	}
	
	public void setVolume(final String svalue) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The text is parsed as a float and truncated, e.g. "42.7" gives 42. Text that is
				// not a number throws NumberFormatException inside this runnable.
				float value = Float.valueOf(svalue);
				mVolumeProgress = (int)value;
				setVolume();
				// Skipped if the popup view has not been inflated yet.
				if (mViewPopupVolumeBar == null)
					return;

				SeekBar seekBarVolume = (SeekBar) mViewPopupVolumeBar.findViewById(R.id.seekBarVolume);
				// The bar is moved only while the popup is showing and the value differs. That
				// setProgress is not from the user, so the listener updates the icon without
				// calling updateVolume back.
				if (seekBarVolume != null &&
						mVolumeProgress != seekBarVolume.getProgress() &&
						popupVolume != null &&
						popupVolume.isShowing()) {
					seekBarVolume.setProgress(mVolumeProgress);
				}
			}
		});
	}

	/**
	 * Stores the title, then reposts both titles; setPlayToTitle works the same way.
	 */
	public void setPlayFromTitle(String title) {
		mPlayFromDev = title;
		setDevTile();
	}

	public void setPlayToTitle(String title) {
		mPlayToDev = title;
		setDevTile();
	}

	public void setDevTile() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView textViewPlayFromDevice = (TextView) getRootView().findViewById(R.id.textViewPlayFromDevice);
				textViewPlayFromDevice.setText(mPlayFromDev);
				TextView textViewPlayToDevice = (TextView) getRootView().findViewById(R.id.textViewPlayToDevice);
				textViewPlayToDevice.setText(mPlayToDev);
			}
		});
	}

	/**
	 * Touches the button directly instead of posting to the UI thread, so it relies on being
	 * called from that thread.
	 */
	public void setVolume() {
		if (mVolumeProgress > 0) {
			((ImageButton) mActivity.findViewById(R.id.ImageButtonVolume)).setImageResource(R.drawable.state_controller_volume);
		} else {
			((ImageButton)mActivity.findViewById(R.id.ImageButtonVolume)).setImageResource(R.drawable.state_controller_volume_mute);
		}
	}

	public void refreshUI(final String path) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null path leaves both thumbnails as they are; otherwise the same image path
				// goes to the source and the target.
				if (path != null) {
					mPlayFrom.setNewImagePath(path);
					mPlayTo.setNewImagePath(path);
				}
			}
		});
	}

	public void togglePlayPause(final boolean isplay) {
		Log.i(TAG, "togglePlayPause: isplay: " + isplay);
		// Stored synchronously so initUI can restore the button after a configuration change. A
		// true value shows ImageButtonPlay and hides ImageButtonPause.
		mIsPlay = isplay;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isplay) {
					getRootView().findViewById(R.id.ImageButtonPlay).setVisibility(View.VISIBLE);
					getRootView().findViewById(R.id.ImageButtonPause).setVisibility(View.GONE);
				} else {
					getRootView().findViewById(R.id.ImageButtonPlay).setVisibility(View.GONE);
					getRootView().findViewById(R.id.ImageButtonPause).setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void setCurrent(final String time) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView textViewCurrent = (TextView) getRootView().findViewById(R.id.textViewCurrent);
				textViewCurrent.setText(time);
			}
		});
	}

	public void setDuration(String time) {
		// Kept in a field because initUI reapplies the duration text when views are rebuilt.
		mCurrentDuration = time;
		setCurrentDuration();
	}

	public void setCurrentDuration() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView textViewDuration = (TextView) getRootView().findViewById(R.id.textViewDuration);
				textViewDuration.setText(mCurrentDuration);
			}
		});
	}

	public void setPosition(final float rate) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SeekBar seekBar = (SeekBar) getRootView().findViewById(R.id.seekBarTime);
				// The rate is a fraction of the track, e.g. 0.456 gives floor(45.6) = 45 on the
				// 0..100 bar. SeekBar clamps values outside 0..max.
				seekBar.setProgress((int)Math.floor(rate * 100));
			}
		});
	}

	public void setNextPrevious() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "setNextPrevious");
				// A length of 0 or 1 disables both buttons.
				if (mListLength > 1) {
					getRootView().findViewById(R.id.ImageButtonPrevious).setEnabled(true);
					getRootView().findViewById(R.id.ImageButtonNext).setEnabled(true);
				} else {
					getRootView().findViewById(R.id.ImageButtonPrevious).setEnabled(false);
					getRootView().findViewById(R.id.ImageButtonNext).setEnabled(false);
				}
			}
		});
	}

	public void setRepeatRandom() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "setRepeatRandom");
				if (mIsRepeatPressed) {
					getRootView().findViewById(R.id.ImageButtonRepeat).setSelected(true);
				} else {
					getRootView().findViewById(R.id.ImageButtonRepeat).setSelected(false);
				}

				if (mIsRandomPressed) {
					getRootView().findViewById(R.id.ImageButtonRandom).setSelected(true);
				} else {
					getRootView().findViewById(R.id.ImageButtonRandom).setSelected(false);
				}
			}
		});
	}

	/**
	 * Only the flag changes; setRepeatRandom or initUI applies it to the button.
	 * setIsRandomPressed below works the same way.
	 */
	public void setIsRepeatPressed(boolean isRepeat) {
		mIsRepeatPressed = isRepeat;
	}

	public void setIsRandomPressed(boolean isRandom) {
		mIsRandomPressed = isRandom;
	}

	/**
	 * Each call adds 2000 to a ClipDrawable level, whose visible range is 0..10000, so repeated
	 * calls grow the arrows in steps.
	 */
	public void drawArrow() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//Vertical arrow level animation
				ImageView imageVView = (ImageView) getRootView().findViewById(R.id.ArrowVImageView);
				ClipDrawable drawableV = (ClipDrawable) imageVView.getDrawable();
				drawableV.setLevel(drawableV.getLevel() + 2000);
				
				// Vertical trace: 2000, 4000, 6000, 8000, then 10000 passes 8000 and resets to 0,
				// so this arrow never shows fully.
				if (drawableV.getLevel() > 8000) {
					drawableV.setLevel(0);
				}

				//Horizontal arrow level animation
				ImageView imageHView = (ImageView) getRootView().findViewById(R.id.ArrowHImageView);
				ClipDrawable drawableH = (ClipDrawable) imageHView.getDrawable();
				drawableH.setLevel(drawableH.getLevel() + 2000);

				// Horizontal trace: 2000 through 10000, then 12000 passes 10000 and resets to 0,
				// so this arrow fills completely before restarting.
				if (drawableH.getLevel() > 10000) {
					drawableH.setLevel(0);
				}
			}
		});
	}

	public void hideArrowAnimation() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getRootView().findViewById(R.id.ArrowVImageView).setVisibility(View.GONE);
				getRootView().findViewById(R.id.ArrowHImageView).setVisibility(View.GONE);
			}
		});
	}

	public void showArrowAnimation() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//Show the arrow that matches the current orientation
				if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					getRootView().findViewById(R.id.ArrowHImageView).setVisibility(View.VISIBLE);
					getRootView().findViewById(R.id.ArrowVImageView).setVisibility(View.GONE);
				} else if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					getRootView().findViewById(R.id.ArrowHImageView).setVisibility(View.GONE);
					getRootView().findViewById(R.id.ArrowVImageView).setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Only the exact strings "video" and "music" match; any other string maps to Photo. Nothing is
	 * redrawn here; the value is used by the next initLayout, initUI or getTopBarSpec.
	 */
	public void setCurrentModule(final String currentModule) {
		Log.i(TAG, "setCurrentModule: " + currentModule);
		if (currentModule.equals("video")) {
			mCurrentModule = ModuleType.Video;
		} else if (currentModule.equals("music")) {
			mCurrentModule = ModuleType.Music;
		} else {
			mCurrentModule = ModuleType.Photo;
		}
	}

	/**
	 * Each tap builds a new focusable PopupWindow around the one shared content view. Its width
	 * and height are the first two entries of the size array.
	 */
	protected void showVolumeBarePopUp(View v) {
		if (mViewPopupVolumeBar == null) {
			mViewPopupVolumeBar = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_volumebar, null, false);
		}
		final int [] size = mActivity.getResources().getIntArray(R.array.videoPlayerDMR_volume_popup_size);
		popupVolume = new PopupWindow(mViewPopupVolumeBar, size[0], size[1], true);
		popupVolume.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.shape_transparent));
		// A background drawable is set so that, with outside touches enabled, a tap outside closes
		// the popup.
		popupVolume.setOutsideTouchable(true);

		final SeekBar seekBarVolume = (SeekBar) mViewPopupVolumeBar.findViewById(R.id.seekBarVolume);
		seekBarVolume.setMax(100);
		seekBarVolume.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mIsSeekVolume = false;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mIsSeekVolume = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
				// Every change, programmatic or not, updates the stored volume and the mute icon.
				// Only user drags are sent to the script as updateVolume with the 0..100 value.
				mVolumeProgress = progress;
				setVolume();

				if (fromUser) {
					String[] param = {String.valueOf(progress)};
					mActivity.CallJSFunction("huf." + TAG + ".updateVolume", param);
				}
			}
		});

		popupVolume.showAsDropDown(v, 0, 0);
		// Seeds the bar with the current volume after showing. This setProgress is not from the
		// user, so it does not call the script.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				seekBarVolume.setProgress(mVolumeProgress);
			}
		});
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onResume() {

	}
	
	@Override
	public int getBGSamplingSize() {
		return 2;
	}
	
	@Override
	public void onChangedBackground(boolean isOrientation) {
		
	}
	
	@Override
	public TopBar.TopBarSpec getTopBarSpec() {
		// The spec and its jsController are created once. The module fields are rewritten on every
		// call so a later setCurrentModule shows in the top bar, with Photo as the fallback.
		if (mTopBarSpec == null) {
			mTopBarSpec = new TopBar.TopBarSpec();
			mTopBarSpec.jsController = "huf."+TAG;
		}
		
		if (mCurrentModule == ModuleType.Video) {
			mTopBarSpec.moduleNameResId = R.string.Video;
			mTopBarSpec.moduleDrawableResId = R.drawable.top_module_switch_video;
			mTopBarSpec.moduleButtonId = R.id.TopButtonModuleVideo;
		} else if (mCurrentModule == ModuleType.Music) {
			mTopBarSpec.moduleNameResId = R.string.Music;
			mTopBarSpec.moduleDrawableResId = R.drawable.top_module_switch_music;
			mTopBarSpec.moduleButtonId = R.id.TopButtonModuleMusic;
		} else {
			mTopBarSpec.moduleNameResId = R.string.Photo;
			mTopBarSpec.moduleDrawableResId = R.drawable.top_module_switch_photo;
			mTopBarSpec.moduleButtonId = R.id.TopButtonModulePhoto;
		}
		
		return mTopBarSpec;
	}
}
