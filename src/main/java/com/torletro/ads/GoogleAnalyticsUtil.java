/*
 * Sends Google Analytics events through one static tracker; init must run first, or each event is
 * dropped with a debug log.
 */
package com.torletro.ads;

import android.content.Context;
import android.util.Log;

import com.torletro.powerdvd.PDA111031_02.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.Tracker;

public final class GoogleAnalyticsUtil {
	private static Tracker tracker = null;
	
	public static void init(Context context) {
		// Tracker settings come from the global_tracker XML resource; calling init again replaces
		// the tracker.
		tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
	}

	public static void sendEvent(String category, String action, String label, String cd1) {
		dispatchEvent(category, action, label, cd1);
	}

	public static void sendEvent(String category, String action, String label) {
		dispatchEvent(category, action, label, null);
	}
	
	private static void dispatchEvent(String category, String action, String label, String cd1) {
		if (tracker != null) {
			EventBuilder eventBuilder = new EventBuilder().setCategory(category)
					.setAction(action).setLabel(label);

			// The optional fourth value goes to custom dimension 1; the three-argument overload
			// omits it.
			if (cd1 != null) {
				eventBuilder.setCustomDimension(1, cd1);
			}

			tracker.send(eventBuilder.build());
		} else {
			Log.d("GAUtil", "sendGAEvent failed: sGATracker == null");
		}
	}

}
