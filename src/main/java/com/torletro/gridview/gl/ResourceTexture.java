package com.torletro.gridview.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A texture of a drawable resource, decoded at once so its size is known before the first draw.
 */
public class ResourceTexture extends UploadedTexture {
    private Bitmap mBitmap;

    public ResourceTexture(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        mBitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    @Override
    protected Bitmap onGetBitmap() {
        return mBitmap;
    }

    @Override
    protected void onFreeBitmap(Bitmap bitmap) {
        bitmap.recycle();
        mBitmap = null;
    }
}
