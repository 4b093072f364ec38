/*
 * A page hands the loader its container and image view ids; loadFromResource or loadFromPath
 * decodes, sampleBitmap applies the optional crop rectangle, the border drawable and the
 * configured sample size, and showBitmap posts the result. The load methods and recycle() all lock
 * on the loader, so recycle() waits for a running load. The recycled flag is read again on the UI
 * thread before the bitmap is set.
 */
package com.torletro.layout;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.spark.download.DownloadType;
import com.torletro.spark.utilities.MiscUtils;
import com.torletro.util.BitmapUtil;
import com.torletro.ads.HttpClientFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a bitmap on the caller's thread, processes it, then posts it to the image view on the UI
 * thread. Nothing is shown after recycle().
 */
class BitmapLoader
{

    private static final String LOG_TAG = BitmapLoader.class.getSimpleName();
    int borderDrawable;
    private Activity activity;
    /**
     * Optional crop passed to the framing step; it stays null until setCropRect is called.
     */
    private Rect cropRect;
    ViewGroup container;
    ImageView imageView;
    private PageController page;
    /**
     * Set by recycle() and never cleared; ShowBitmapTask checks it before touching the view.
     */
    boolean recycled;

    public BitmapLoader(Activity activity, PageController page, int containerId, int imageViewId)
    {
        this.activity = null;
        this.page = null;
        container = null;
        imageView = null;
        cropRect = null;
        borderDrawable = -1;
        recycled = false;
        this.activity = activity;
        this.page = page;
        // Both views are looked up once in the page's root view; when the image view id is
        // missing, imageView is null and ShowBitmapTask skips the update.
        container = (ViewGroup)page.getRootView().findViewById(containerId);
        imageView = (ImageView)page.getRootView().findViewById(imageViewId);
    }

    public final void setCropRect(int rect[])
    {
        // Needs at least four values in Rect order (left, top, right, bottom); a shorter array
        // throws ArrayIndexOutOfBoundsException.
        cropRect = new Rect(rect[0], rect[1], rect[2], rect[3]);
    }

    public final synchronized void loadFromResource(int resId)
    {
        showBitmap(sampleBitmap(BitmapFactory.decodeResource(activity.getResources(), resId)));
    }

    // Picks the source by prefix: content URI, downloaded http file, bundled asset or local file.
    protected final synchronized void loadFromPath(String path)
    {
        Bitmap bitmap = null;
        if(activity != null)
        {
            if(path.startsWith("content"))
            {
                Uri uri = Uri.parse(path);
                InputStream inputstream = null;
                try
                {
                    // A missing content entry is logged and leaves bitmap null, and the finally
                    // block closes the stream in every case.
                    inputstream = activity.getContentResolver().openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(inputstream);
                }
                catch(FileNotFoundException filenotfoundexception)
                {
                    filenotfoundexception.printStackTrace();
                }
                finally
                {
                    MiscUtils.closeIOStream(inputstream);
                }
            } else
            if(path.startsWith("http"))
            {
                // Decodes the cache file only when one exists; otherwise bitmap stays null.
                File file = HttpClientFactory.getCacheFile(activity, path, DownloadType.THUMBNAIL, null);
                if(file != null && file.exists())
                    bitmap = BitmapFactory.decodeFile(file.getPath());
            } else
            if(path.startsWith("images"))
            {
                InputStream assetstream = null;
                try
                {
                    assetstream = activity.getAssets().open(path);
                    bitmap = BitmapFactory.decodeStream(assetstream);
                }
                catch(IOException ioexception)
                {
                    ioexception.printStackTrace();
                }
                finally
                {
                    MiscUtils.closeIOStream(assetstream);
                }
            } else
            {
                // Any other path is treated as a local file and decoded down toward the configured
                // thumbnail maximum in both dimensions.
                int maxSize = activity.getResources().getInteger(R.integer.thumbnail_maximum_size);
                bitmap = BitmapUtil.decodeSampledBitmapFromUri(activity, path, maxSize, maxSize, -1);
            }
            // Every branch reaches this call, even with a null bitmap after a failed decode; with
            // no activity, nothing is decoded or posted.
            showBitmap(sampleBitmap(bitmap));
        }
    }

    private synchronized void showBitmap(Bitmap bitmap)
    {
        Log.i(LOG_TAG, "setNewBitmap");
        // Each load posts its own task holding its bitmap, so results reach the view in posting
        // order.
        activity.runOnUiThread(new ShowBitmapTask(bitmap));
    }

    public final synchronized void recycle()
    {
        Log.i(LOG_TAG, "recycle");
        // Set before the drawing cache is recycled so tasks still queued skip the view.
        recycled = true;
        for(int i = 0; i <= 0; i++)
        {
            if(imageView != null && imageView.getDrawingCache() != null)
                imageView.getDrawingCache().recycle();
        }
    }

    private synchronized Bitmap sampleBitmap(Bitmap bitmap)
    {
        // The sample size is read from resources on each call, then logged and passed to the
        // framing call unchanged.
        Log.i(LOG_TAG, (new StringBuilder()).append("BitmapSampleSize ").append(activity.getResources().getInteger(R.integer.BitmapSampleSize)).toString());
        // As PlayToDMRThumbnail frames its thumbnail; a borderDrawable of -1 means no border.
        bitmap = BitmapUtil.createBitmapWithBorder(activity, bitmap, true, cropRect, borderDrawable, false, activity.getResources().getInteger(R.integer.BitmapSampleSize));
        return bitmap;
    }

    private class ShowBitmapTask
        implements Runnable
    {

        private final Bitmap bitmap;

        ShowBitmapTask(Bitmap bitmap)
        {
            this.bitmap = bitmap;
        }

        @Override
        public final void run()
        {
            // Checked on the UI thread, so a bitmap posted before recycle() is dropped.
            if(imageView != null && !recycled)
                imageView.setImageBitmap(bitmap);
        }
    }

}
