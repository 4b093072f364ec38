package com.facebook.a;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Stand-in for the Facebook Audience Network's "ad choices" badge of a native ad (its obfuscated
 * name): an empty view of no size, laid out in a RelativeLayout.
 */
public class b extends View {
	public b(Context context, k ad) {
		super(context);
		setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}
