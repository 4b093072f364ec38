package com.torletro.widget;

import android.view.View;
import android.widget.SeekBar;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_02.R;

/**
 * The music control bar (shuffle, previous, play/pause, next, repeat) and its volume bar. Button
 * clicks go to JS as huf.MusicPlayerController.on&lt;Button&gt;Click and to the listener; the
 * bar keeps its state so it can be restored onto a new root view.
 */
public class MusicControlBar {

	private static final String JS = "huf.MusicPlayerController.";

	public interface OnClickListener {
		public void onShuffleButtonClick();
		public void onRepeatButtonClick();
		public void onPreviousButtonClick();
		public void onPlayPauseButtonClick();
		public void onNextButtonClick();
	}

	public interface OnSeekBarChangeListener {
		public void onVolumeBarRateChanged(double rate);
	}

	private static final int[] BUTTON_IDS = { R.id.btnMusicShuffle, R.id.btnMusicPrevious,
		R.id.btnMusicPlayPause, R.id.btnMusicNext, R.id.btnMusicRepeat };
	private static final int VOLUME_MAX = 100;

	private final HufHost mActivity;
	private View mRootView;
	private SeekBar mVolumeBar = null;
	private OnClickListener mOnClickListener = null;
	private OnSeekBarChangeListener mOnSeekBarChangeListener = null;

	private boolean mEnabled = true;
	private boolean mVisible = true;
	private boolean mMaximized = true;
	private boolean mPlaying = false;
	private boolean mRepeat = false;
	private boolean mShuffle = false;
	/** Volume as a rate from 0 to 1. */
	private double mVolumeRate = 0;
	private int mThumbResId = 0;
	private int mMuteThumbResId = 0;
	private int mThumbOffset = -1;

	/** The bar last built, which the newer browser pages show on their own root view. */
	private static MusicControlBar sInstance = null;

	public static MusicControlBar getInstance(HufHost activity) {
		return sInstance != null && sInstance.mActivity == activity ? sInstance : null;
	}

	public MusicControlBar(HufHost activity, View rootView) {
		sInstance = this;
		mActivity = activity;
		mRootView = rootView;
		applyState();
	}

	public void setOnClickListener(OnClickListener listener) {
		mOnClickListener = listener;
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		mOnSeekBarChangeListener = listener;
	}

	private final View.OnClickListener mButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			String func;
			if (id == R.id.btnMusicShuffle) {
				func = "onShuffleButtonClick";
				if (mOnClickListener != null) mOnClickListener.onShuffleButtonClick();
			} else if (id == R.id.btnMusicRepeat) {
				func = "onRepeatButtonClick";
				if (mOnClickListener != null) mOnClickListener.onRepeatButtonClick();
			} else if (id == R.id.btnMusicPrevious) {
				func = "onPreviousButtonClick";
				if (mOnClickListener != null) mOnClickListener.onPreviousButtonClick();
			} else if (id == R.id.btnMusicNext) {
				func = "onNextButtonClick";
				if (mOnClickListener != null) mOnClickListener.onNextButtonClick();
			} else {
				func = "onPlayPauseButtonClick";
				if (mOnClickListener != null) mOnClickListener.onPlayPauseButtonClick();
			}
			mActivity.CallJSFunction(JS + func, null);
		}
	};

	/**
	 * Binds the buttons of the current root view.
	 */
	public void initListener() {
		for (int id : BUTTON_IDS) {
			View v = mRootView.findViewById(id);
			if (v != null)
				v.setOnClickListener(mButtonClickListener);
		}
	}

	/**
	 * Binds the volume bar inside a popup view; a change is reported as a rate from 0 to 1.
	 */
	public void initVolumeBar(View view) {
		mVolumeBar = view.findViewById(R.id.seekBarVolume);
		if (mVolumeBar == null)
			return;
		mVolumeBar.setMax(VOLUME_MAX);
		mVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!fromUser)
					return;
				mVolumeRate = (double) progress / VOLUME_MAX;
				applyThumb();
				mActivity.CallJSFunction(JS + "onVolumeBarChange", new String[] { String.valueOf(mVolumeRate) });
				if (mOnSeekBarChangeListener != null)
					mOnSeekBarChangeListener.onVolumeBarRateChanged(mVolumeRate);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		applyVolume();
	}

	/**
	 * Moves the bar onto a new root view (after a configuration change) with its state.
	 */
	public void restore(View rootView) {
		mRootView = rootView;
		applyState();
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
		applyState();
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
		applyState();
	}

	/** Maximized shows the buttons; minimized leaves only the album art and volume buttons. */
	public void toggleControlBar(boolean maximized) {
		mMaximized = maximized;
		applyState();
	}

	/** The play/pause button shows "pause" (selected) while the player reports Playing. */
	public void setPlaybackStatus(String status) {
		mPlaying = "Playing".equals(status);
		applyState();
	}

	public void setRepeatState(boolean repeat) {
		mRepeat = repeat;
		applyState();
	}

	public void setShuffleState(boolean shuffle) {
		mShuffle = shuffle;
		applyState();
	}

	public void setVolumeBar(double rate) {
		mVolumeRate = rate;
		applyVolume();
	}

	/** Thumbs of the volume bar: the first for a volume above zero, the second for zero. */
	public void setThumb(int thumbResId, int muteThumbResId) {
		mThumbResId = thumbResId;
		mMuteThumbResId = muteThumbResId;
		applyThumb();
	}

	public void setVolumeThumbOffset(int offset) {
		mThumbOffset = offset;
		applyVolume();
	}

	private void applyState() {
		if (mRootView == null)
			return;
		View bar = mRootView.findViewById(R.id.musicControlBar);
		if (bar != null)
			bar.setVisibility(mVisible ? View.VISIBLE : View.GONE);
		View buttons = mRootView.findViewById(R.id.musicControlButtons);
		if (buttons != null)
			buttons.setVisibility(mMaximized ? View.VISIBLE : View.GONE);
		for (int id : BUTTON_IDS) {
			View v = mRootView.findViewById(id);
			if (v != null)
				v.setEnabled(mEnabled);
		}
		setSelected(R.id.btnMusicPlayPause, mPlaying);
		setSelected(R.id.btnMusicRepeat, mRepeat);
		setSelected(R.id.btnMusicShuffle, mShuffle);
	}

	private void setSelected(int id, boolean selected) {
		View v = mRootView.findViewById(id);
		if (v != null)
			v.setSelected(selected);
	}

	private void applyVolume() {
		if (mVolumeBar == null)
			return;
		mVolumeBar.setProgress((int) Math.round(mVolumeRate * VOLUME_MAX));
		applyThumb();
		if (mThumbOffset >= 0)
			mVolumeBar.setThumbOffset(mThumbOffset);
	}

	private void applyThumb() {
		int thumb = (mVolumeRate <= 0) ? mMuteThumbResId : mThumbResId;
		if (mVolumeBar != null && thumb != 0) {
			mVolumeBar.setThumb(mActivity.getResources().getDrawable(thumb));
			if (mThumbOffset >= 0)
				mVolumeBar.setThumbOffset(mThumbOffset);
		}
	}
}
