package com.torletro.huf4android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Screen measures, for the code and for the page ("HUFPALSYSUTIL" of the video player), and
 * whether the device has a network.
 */
public class DisplayUtils
{
	public DisplayUtils(Context context)
	{
	}

	/** dp in pixels on context's screen, rounded. */
	public static int pixalFromDp(Context context, float dp)
	{
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static int dpFromPixal(Context context, float px)
	{
		return (int) (px / context.getResources().getDisplayMetrics().density);
	}

	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
