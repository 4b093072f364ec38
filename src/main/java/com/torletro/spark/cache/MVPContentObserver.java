/*
 * Process-wide holder of ContentObservers for MediaStore content URIs, delivering change
 * notifications on its own looper thread. init creates the single instance, whose constructor
 * starts that thread and waits until its Handler exists. The register methods wrap an
 * IOnContentChanged in a ContentObserver bound to that Handler and record it. stopObserving,
 * called through uinit, unregisters every recorded observer and quits the looper, after which the
 * instance is discarded.
 */
package com.torletro.spark.cache;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.torletro.spark.utilities.Logger;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class MVPContentObserver
{
    private static final boolean sDebug = false;
    private static final String TAG = MVPContentObserver.class.getSimpleName();

    /**
     * Null until init and again after uinit; getInstance hands it out as is.
     */
    private static MVPContentObserver sInstance = null;
    private Context mContext;
    private Thread  mThread;
    private Handler mHandler;
    /**
     * Every registered observer, kept so stopObserving can unregister each one.
     */
    private ArrayList<ContentObserver> mObserverList = null;

    private MVPContentObserver (Context context)
    {
        mContext = context;
        mObserverList = new ArrayList<ContentObserver>();

        // mHandler is assigned on the new thread once its looper is prepared; this constructor
        // waits for it, so observers are always built with the looper thread's handler.
        final CountDownLatch handlerReady = new CountDownLatch(1);
        mThread = new Thread(TAG + ": Looper") {
            @Override
            public void run() {
                Looper.prepare();
                mHandler = new Handler(); // Create Handler
                handlerReady.countDown();
                Looper.loop();
            }
        };
        mThread.start();
        boolean interrupted = false;
        // An interrupt during the wait is remembered and the wait resumes, so mHandler is never
        // read before it is set; the interrupt flag is restored afterwards.
        while (true) {
            try {
                handlerReady.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
    }
    /**
     * Does nothing when an instance already exists, so a later context is ignored.
     */
    public static void init (Context context)
    {
        if(sInstance == null)
            sInstance = new MVPContentObserver(context);
    }

    public static void uinit ()
    {
        sInstance.stopObserving();
        sInstance = null;
    }

    /**
     * Unregisters every observer first and quits the looper last, so no registered observer is
     * left bound to a stopped looper.
     */
    public void stopObserving ()
    {
        for (int i=0; i<mObserverList.size(); i++) {
            ContentObserver observer = mObserverList.get(i);
            mContext.getContentResolver().unregisterContentObserver(observer);
        }

        // Stop thread
        mThread.interrupt();
        mHandler.getLooper().quit(); // this should be execute at last
    }

    public static MVPContentObserver getInstance ()
    {
        if(sInstance == null)
            Logger.error(TAG, "MVPContentObserver hasn't been initialized.");
        return sInstance;
    }

    public void registerAudioContentObserver (IOnContentChanged handler)
    {
        registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, handler);
    }

    public void registerAudioAlbumContentObserver (IOnContentChanged handler)
    {
        registerContentObserver(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, handler);
    }

    public void registerVideoContentObserver (IOnContentChanged handler)
    {
        registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, handler);
    }

    public void registerImageContentObserver (IOnContentChanged handler)
    {
        registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, handler);
    }

    /**
     * Registers with notifyForDescendants true, so changes to any URI under uri, such as one
     * item's URI, also reach the handler.
     */
    public void registerContentObserver (Uri uri, final IOnContentChanged handler)
    {
        ContentObserver observer = new ContentObserver(mHandler)
        {
            private Uri mUri;

            public ContentObserver setUri (Uri uri)
            {
                mUri = uri;
                return this;
            }

            @Override
            public void onChange(boolean selfChange) {
                handler.onChange(selfChange);
            }
        }.setUri(uri);

        mContext.getContentResolver().registerContentObserver(uri, true, observer);
        mObserverList.add(observer);
    }
}
