package com.torletro.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The grid's thumbnail: its size is set by the adapter, so a new bitmap needs no new layout of the
 * grid.
 */
public class ImageViewEx extends ImageView {
	private boolean noLayout = false;

	public ImageViewEx(Context context) {
		super(context);
	}

	public ImageViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageBitmapNoRequestLayout(Bitmap bitmap) {
		noLayout = true;
		setImageBitmap(bitmap);
		noLayout = false;
	}

	@Override
	public void requestLayout() {
		if (!noLayout)
			super.requestLayout();
	}
}
