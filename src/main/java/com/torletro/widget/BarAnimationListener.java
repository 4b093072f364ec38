package com.torletro.widget;

/**
 * Hears a ControlBar hide (the screen goes full screen) and show again.
 */
public interface BarAnimationListener {
	void onEnterFullscreen();

	void onExitFullscreen();
}
