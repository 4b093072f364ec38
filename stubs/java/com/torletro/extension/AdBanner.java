package com.torletro.extension;

import android.view.View;

/**
 * Stand-in for the browser pages' ad banner (an ad service, which is not rebuilt): it never loads
 * or shows an ad.
 */
public class AdBanner {
	public void show(boolean animate) {
	}

	public void hide(boolean animate) {
	}

	public void detach(View root) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void loadAd() {
	}
}
