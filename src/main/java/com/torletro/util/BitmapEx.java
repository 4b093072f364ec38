/*
 * Wraps a Bitmap with a reference count. get increments the count, and release decrements it and
 * recycles the bitmap once the count reaches zero or below.
 */
package com.torletro.util;

import android.graphics.Bitmap;

public class BitmapEx {
    private Bitmap mBitmap = null;
    private int mRefCount = 0;
    public BitmapEx(Bitmap src) {
        mBitmap = src;
    }
    public Bitmap get() {
        if (mBitmap == null)
            return null;
        mRefCount++;
        return mBitmap;
    }
    public boolean release() {
        if (mBitmap == null)
            return false;
        mRefCount--;
        // After a recycle, get returns null and the bitmap is not handed out again.
        return recycle();
    }
    public void forceRelease() {
        if (mBitmap != null) {
            mRefCount = 0;
            recycle();
        }
    }
    private boolean recycle() {
        if ((mBitmap != null) && (mRefCount <= 0)) {
            mBitmap.recycle();
            mBitmap = null;
            return true;
        }
        return false;
    }
}
