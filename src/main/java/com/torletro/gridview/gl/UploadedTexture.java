package com.torletro.gridview.gl;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * A texture made from a bitmap, uploaded to GL on the first draw (again after the GL context is
 * lost). Subclasses give the bitmap; until they can, the texture is "uploading" and draws nothing.
 */
public abstract class UploadedTexture implements Texture {
    private Bitmap mBitmap = null;
    private int mId = 0;
    private int mGeneration = -1;
    private boolean mRecycled = false;

    /** The bitmap to show, or null while it is not ready yet. */
    protected abstract Bitmap onGetBitmap();

    /** The bitmap is no longer needed by this texture. */
    protected abstract void onFreeBitmap(Bitmap bitmap);

    private synchronized Bitmap getBitmap() {
        if (mBitmap == null && !mRecycled) mBitmap = onGetBitmap();
        return mBitmap;
    }

    /** True while there is nothing to draw yet: not on the GPU and no bitmap to upload. */
    public boolean isUploading() {
        return mId == 0 && getBitmap() == null;
    }

    public int getWidth() {
        Bitmap b = getBitmap();
        return b == null ? 0 : b.getWidth();
    }

    public int getHeight() {
        Bitmap b = getBitmap();
        return b == null ? 0 : b.getHeight();
    }

    private boolean upload(GLCanvas canvas) {
        if (mId != 0 && mGeneration == GLCanvas.getGeneration()) return true;
        Bitmap b = getBitmap();
        if (b == null || b.isRecycled()) return false;
        mId = canvas.uploadTexture(b);
        mGeneration = GLCanvas.getGeneration();
        return true;
    }

    public void draw(GLCanvas canvas, int x, int y, int w, int h) {
        if (upload(canvas)) canvas.drawTexture(mId, 0, 0, 1, 1, x, y, w, h);
    }

    public void draw(GLCanvas canvas, RectF source, RectF target) {
        if (!upload(canvas)) return;
        float w = getWidth(), h = getHeight();
        canvas.drawTexture(mId, source.left / w, source.top / h, source.right / w, source.bottom / h,
                target.left, target.top, target.width(), target.height());
    }

    /** Frees the bitmap and the GL texture; the texture draws nothing afterwards. */
    public synchronized void recycle() {
        mRecycled = true;
        if (mId != 0 && mGeneration == GLCanvas.getGeneration()) GLCanvas.deleteTexture(mId);
        mId = 0;
        if (mBitmap != null) onFreeBitmap(mBitmap);
        mBitmap = null;
    }
}
