package com.torletro.gridview.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.torletro.util.BitmapEx;

import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL surface of the grid. It renders its content pane (a GLView tree) over the background
 * bitmap when asked, between the top and bottom bars, and gives it the touches. The content pane is
 * laid out with the view, so its layout does not wait for the first frame. lockRenderThread keeps
 * a frame from running while the UI thread changes what it draws.
 */
public class GLRootView extends GLSurfaceView implements GLSurfaceView.Renderer {
    private final ReentrantLock mRenderLock = new ReentrantLock();
    private GLView mContentView = null;
    private GLCanvas mCanvas = null;
    private int mTopHeight = 0;
    private int mBottomHeight = 0;
    private BitmapEx mBackground = null;
    private UploadedTexture mBackgroundTexture = null;
    private volatile boolean mInConfigChange = false;

    public GLRootView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void lockRenderThread() {
        mRenderLock.lock();
    }

    public void unlockRenderThread() {
        mRenderLock.unlock();
    }

    public void setContentPane(GLView content) {
        lockRenderThread();
        try {
            if (mContentView != null) mContentView.onDetachFromRoot();
            mContentView = content;
            if (content != null) {
                content.onAttachToRoot(this);
                layoutContentPane();
            }
        } finally {
            unlockRenderThread();
        }
        requestRender();
    }

    /**
     * The heights of the bars over the grid; the content pane lies between them. Only a change
     * lays it out again (its layout reports back, and the answer sets the same heights).
     */
    public void setTopBottomHeight(int top, int bottom) {
        if (top == mTopHeight && bottom == mBottomHeight) return;
        lockRenderThread();
        try {
            mTopHeight = top;
            mBottomHeight = bottom;
            layoutContentPane();
        } finally {
            unlockRenderThread();
        }
        requestRender();
    }

    /** The watermark shows in the page's own image view over this view (ContentBrowser.resetWatermark). */
    public void setWaterMark(BitmapEx watermark) {
    }

    /** Takes a reference on the bitmap and releases the one of the previous background. */
    public void setBackground(BitmapEx bitmap) {
        lockRenderThread();
        try {
            if (mBackgroundTexture != null) mBackgroundTexture.recycle();
            if (mBackground != null) mBackground.release();
            mBackground = bitmap;
            final Bitmap b = bitmap.get();
            mBackgroundTexture = new UploadedTexture() {
                protected Bitmap onGetBitmap() {
                    return b;
                }

                protected void onFreeBitmap(Bitmap bitmap) {
                    // The BitmapEx owns the bitmap.
                }
            };
        } finally {
            unlockRenderThread();
        }
        requestRender();
    }

    /** While a configuration change is under way no frame is drawn. */
    public void setOnConfigChangedState(boolean inConfigChange) {
        mInConfigChange = inConfigChange;
    }

    private void layoutContentPane() {
        if (mContentView != null && getWidth() > 0) {
            mContentView.layout(0, mTopHeight, getWidth(), Math.max(mTopHeight, getHeight() - mBottomHeight));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        lockRenderThread();
        try {
            layoutContentPane();
        } finally {
            unlockRenderThread();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        lockRenderThread();
        try {
            if (mContentView == null) return false;
            event.offsetLocation(-mContentView.mBounds.left, -mContentView.mBounds.top);
            return mContentView.dispatchTouchEvent(event);
        } finally {
            unlockRenderThread();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mCanvas = new GLCanvas();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mCanvas.setSize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        lockRenderThread();
        try {
            mCanvas.clearBuffer(Color.BLACK);
            if (mInConfigChange) return;
            if (mBackgroundTexture != null) mBackgroundTexture.draw(mCanvas, 0, 0, getWidth(), getHeight());
            if (mContentView != null) {
                mCanvas.save(GLCanvas.SAVE_FLAG_ALL);
                mCanvas.translate(mContentView.mBounds.left, mContentView.mBounds.top);
                mContentView.render(mCanvas);
                mCanvas.restore();
            }
        } finally {
            unlockRenderThread();
        }
    }
}
