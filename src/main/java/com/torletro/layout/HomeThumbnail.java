/*
 * Shows a thumbnail inside a layout by cross-fading between two ImageViews. Each new image,
 * whether from a resource, a file or the caller, is framed through BitmapUtil with the current
 * region rectangle and border drawable. It is then posted to the UI thread, where the next view
 * slot gets the bitmap and the previous view fades out. Shown bitmaps go into a list capped at
 * three, and the oldest is recycled on overflow. recycle() empties that list and resets the slot
 * indices. Region and border are read each time a thumbnail is built, so they must be set before
 * the setNew methods to affect that image.
 */
package com.torletro.layout;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.torletro.util.BitmapUtil;

import java.util.ArrayList;

class HomeThumbnail
{
    private static final String TAG = "HomeThumbnail";

    // 2 images as transition
    private static final int mSize = 2;

    private Activity mActivity = null;
    private ViewGroup mLayout = null;

    // 2 views as transition
    private ImageView[] mView = new ImageView[mSize];

    // region rectangle
    private Rect mRegionRect = null;

    // border drawable
    private int mDrawableBorder = -1;

    /**
     * -1 means no view has received a bitmap yet; otherwise these are the mView indices of the
     * view shown now and the one shown before it.
     */
    private int mCurrIdx = -1;
    private int mLastIdx = -1;

    /**
     * Bitmaps already handed to the views, oldest first; addToCache keeps at most three.
     */
    private ArrayList<Bitmap> mBitmap = new ArrayList<Bitmap>();

    // transition animation fade in/out duration
    private static final int mTransitionDurationMS = 1000;

    /**
     * The layout and both image views are looked up in the activity's current content view, so
     * that view must already hold these ids; a missing id leaves a null field.
     */
    public HomeThumbnail(Activity activity, int resLayout, int resImgView1, int resImgView2)
    {
        for (int i = 0; i < mSize; i++)
        {
            mView[i] = null;
        }

        mActivity = activity;
        mLayout = (ViewGroup) activity.findViewById(resLayout);

        mView[0] = (ImageView) activity.findViewById(resImgView1);
        mView[1] = (ImageView) activity.findViewById(resImgView2);
    }

    public ViewGroup getLayout()
    {
        return mLayout;
    }

    public void removeFromParent()
    {
        if (mLayout.getParent() != null)
        {
            ((ViewGroup) mLayout.getParent()).removeView(mLayout);
        }
    }

    public void addToParent(ViewGroup parent)
    {
        if (parent != null)
        {
            // A View can have only one parent and addView throws if the layout still has one, so
            // it is detached first.
            removeFromParent();
            parent.addView(mLayout);
        }
    }

    /**
     * The array needs at least four entries or the indexing throws.
     */
    public void setRegionRect(int[] array)
    {
        // assume array ordering is {left, top, right, bottom}
        mRegionRect = new Rect(array[0], array[1], array[2], array[3]);
    }

    public void setRegionRect(Rect rect)
    {
        // The Rect reference is stored, so later changes to it affect the next thumbnail built.
        mRegionRect = rect;
    }

    public void setBorderDrawable(int borderDraw)
    {
        mDrawableBorder = borderDraw;
    }

    public synchronized void setNewDrawableRes(final int resDrawable)
    {
        setNewBitmap(createThumbBitmap(BitmapFactory.decodeResource(mActivity.getResources(), resDrawable), true, true));
    }

    public synchronized void setNewImagePath(final String filePath)
    {
        setNewBitmap(createThumbBitmap(BitmapFactory.decodeFile(filePath), true, true));
    }

    public synchronized void setNewBitmap(final Bitmap newBmp)
    {
        if (newBmp != null)
        {
            // The view work is posted so views are only touched on the UI thread; the index
            // updates happen when the runnable runs, not before setNewBitmap returns.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "setNewBitmap");
                    //-------------------------------------------------
                    // handle the indexes for image view
                    //-------------------------------------------------
                    if (mCurrIdx != -1)
                    {
                        mLastIdx = mCurrIdx;
                    }

                    // First call: -1 becomes 0 and mLastIdx stays -1. Second call: last 0, current
                    // 1. Third call: last 1, current 0. The two views alternate.
                    mCurrIdx = (mCurrIdx + 1) % mSize;

                    //-------------------------------------------------
                    // do the transition
                    //-------------------------------------------------
                    if (mView[mCurrIdx] != null)
                    {
                        if (mCurrIdx != -1)
                        {
                            mView[mCurrIdx].setImageBitmap(newBmp);

                            final ImageView lastView = (mLastIdx != -1) ? mView[mLastIdx] : null;

                            transitionView(lastView, mView[mCurrIdx], new Runnable() {
                                @Override
                                public void run()
                                {
                                    if (lastView != null)
                                    {
                                        addToCache(newBmp);
                                    }
                                }
                            });

                            // With no previous view, transitionView returns without animating and
                            // never runs the callback, so the bitmap is cached here. Otherwise it
                            // is cached after the fade-out, giving one cache entry per bitmap.
                            if (lastView == null)
                            {
                                addToCache(newBmp);
                            }
                        }
                    }
                }
            });
        }
    }

    private synchronized void addToCache(Bitmap bmp)
    {
        final int maxSize = 3;

        // With three bitmaps held, adding a fourth removes and recycles the one at index 0.
        if (mBitmap.size() >= maxSize)
        {
            Bitmap bmpReleased = mBitmap.remove(0);
            bmpReleased.recycle();
        }

        mBitmap.add(bmp);
    }

    /**
     * After this, the next setNewBitmap fills view 0 again with no fade, since both indices are
     * back to -1.
     */
    public synchronized void recycle()
    {
        Log.i(TAG, "recycle");
        if (mView[0] != null)
        {
            mView[0].setVisibility(View.GONE);
        }

        if (mView[1] != null)
        {
            mView[1].setVisibility(View.GONE);
        }

        for (int i = 0; i < mBitmap.size(); i++)
        {
            Bitmap bmp = mBitmap.get(i);
            bmp.recycle();
        }

        mBitmap.clear();

        if (mView[0] != null)
        {
            mView[0].setVisibility(View.VISIBLE);
        }

        if (mView[1] != null)
        {
            mView[1].setVisibility(View.VISIBLE);
        }

        mCurrIdx = -1;
        mLastIdx = -1;
    }

    private synchronized void transitionView(final View fadeOutView, final View fadeInView, final Runnable afterFadeOut)
    {
        // If either view is null, nothing animates and afterFadeOut is not run.
        if (fadeOutView == null || fadeInView == null)
        {
            return;
        }

        Log.i(TAG, "transitionView");

        fadeOutView.setVisibility(View.VISIBLE);
        fadeInView.setVisibility(View.VISIBLE);

        final Animation mAnimFadeOut = new AlphaAnimation(1.0f, 0.0f);
        mAnimFadeOut.setDuration(mTransitionDurationMS);
        mAnimFadeOut.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The old view is hidden once faded, so only the new one stays visible. The
                // listener is cleared before the callback caches the bitmap.
                fadeOutView.setVisibility(View.GONE);
                mAnimFadeOut.setAnimationListener(null);
                afterFadeOut.run();
            }

        });

        final Animation mAnimFadeIn = new AlphaAnimation(0.0f, 1.0f);
        mAnimFadeIn.setDuration(mTransitionDurationMS);

        // Both animations share the 1000 ms duration and start together, so the fades overlap
        // exactly.
        fadeOutView.startAnimation(mAnimFadeOut);
        fadeInView.startAnimation(mAnimFadeIn);
    }

    private synchronized Bitmap createThumbBitmap(Bitmap originalImage, boolean releaseOriImage, boolean isReflection)
    {
        // mDrawableBorder is still -1 here if setBorderDrawable was never called.
        return BitmapUtil.createBitmapWithBorder(
            mActivity,
            originalImage,
            releaseOriImage,
            mRegionRect,
            mDrawableBorder,
            isReflection,
            1);
    }
}
