/*
 * Forwards events, session starts and session ends to Flurry, but only when the Flurry config flag
 * is on and the app is not in debug mode.
 */
package com.torletro.ads;

import android.content.Context;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PDA111031_02.R;
import com.flurry.android.FlurryAgent;

import java.util.Map;

public class FlurryTracker {
	private static final String TAG = FlurryTracker.class.getSimpleName();
	private static boolean isEnabled() {
		return App.getConfigBoolean(R.bool.CONFIG_ENABLE_FLURRY_ANALYTICS) && !App.isDebugMode();
	}
	
	public static void logEvent(String eventName, Map parameters) {
		if(!isEnabled()) return;
		FlurryAgent.logEvent(eventName, parameters);
		
	}
	
	public static void startSession(Context context) {
		if (!isEnabled()) return;
		// The agent is built with the key from resources on every start, before the session opens.
		new FlurryAgent.Builder().build(context, App.getResourceString(R.string.KEY_FLURRY_ANALYTICS));
		FlurryAgent.onStartSession(context);
	}
	
	public static void endSession(Context context) {
		if (!isEnabled()) return;
		FlurryAgent.onEndSession(context);
	}
}
