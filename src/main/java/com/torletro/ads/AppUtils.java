package com.torletro.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.torletro.huf4android.App;

/**
 * The program's page in the app store.
 */
public class AppUtils {
	private static final String TAG = "AppUtils";

	/** Opens the store's page of this program, where the user rates it. */
	public static void openRatePage() {
		Context context = App.getAppContext();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "openRatePage: no app store", e);
		}
	}
}
