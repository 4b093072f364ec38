package com.torletro.ads;

import android.view.View;

public final class ViewUtils {
	private ViewUtils() {
	}

	/** A flag from the resources as a view's visibility: 0 is GONE, any other VISIBLE. */
	public static int toVisibility(int flag) {
		return flag != 0 ? View.VISIBLE : View.GONE;
	}
}
