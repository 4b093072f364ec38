package com.torletro.huf4android;

import android.content.Context;

/**
 * Screen measures, for the code and for the page ("HUFPALSYSUTIL" of the video player).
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
}
