package com.facebook.a;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

/**
 * Stand-in for the Facebook Audience Network's native ad (its obfuscated name). The ad service is
 * not rebuilt: a load is answered at once with "no fill", so the ad never has a title, a call to
 * action or an icon, and registering or showing it does nothing.
 */
public class k implements a_2 {
	public static final int NO_FILL = 1001;

	private final String placementId;
	private d listener;

	public k(Context context, String placementId) {
		this.placementId = placementId;
	}

	@Override
	public String a() {
		return placementId;
	}

	/** Sets who hears the load's answer. */
	public void a(d listener) {
		this.listener = listener;
	}

	/** Loads the ad: there is no ad service, so the listener hears "no fill". */
	public void b() {
		if (listener != null)
			listener.a(this, new c(NO_FILL, "No fill"));
	}

	/** The call to action. */
	public String h() {
		return null;
	}

	/** The title. */
	public String g() {
		return null;
	}

	/** The icon's URL. */
	public String e() {
		return null;
	}

	/** Shows the icon in the view: there is none. */
	public static void a(String icon, ImageView view) {
	}

	/** Makes the views clickable for the ad. */
	public void a(View view, List<View> clickableViews) {
	}

	/** Releases the ad. */
	public void l() {
		listener = null;
	}
}
