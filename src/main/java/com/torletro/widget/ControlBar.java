package com.torletro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A bar of player controls that is shown or hidden as a whole; its listener hears it hide (full
 * screen) and show.
 */
public class ControlBar extends LinearLayout {
	public boolean shown = true;
	private BarAnimationListener mListener = null;

	public ControlBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBarAnimationListener(BarAnimationListener listener) {
		mListener = listener;
	}

	/** Shows the bar when visible, else hides it. */
	public void show(boolean visible) {
		if (!visible) {
			hide();
			return;
		}
		setVisibility(VISIBLE);
		if (!shown && mListener != null)
			mListener.onExitFullscreen();
		shown = true;
	}

	public void hide() {
		setVisibility(GONE);
		if (shown && mListener != null)
			mListener.onEnterFullscreen();
		shown = false;
	}
}
