package com.torletro.extension;

import android.graphics.Bitmap;

import com.torletro.util.BitmapEx;

/**
 * A bitmap that the browser pages hand to their grid (a background, a watermark), counted as the
 * grid's other bitmaps are.
 */
public class GLBitmap extends BitmapEx {
    public GLBitmap(Bitmap bitmap) {
        super(bitmap);
    }

    public Bitmap getBitmap() {
        return get();
    }

    public void recycle() {
        release();
    }
}
