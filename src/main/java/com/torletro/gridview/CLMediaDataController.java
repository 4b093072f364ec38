/*
 * Hands out media items one at a time from batches fetched through a ContentLoaderListener, and
 * tells a ContentListener on the main thread when the total count changes. getMediaSync counts
 * down the current batch and, once it is used up, drops it and asks for the next batch starting
 * after the last loaded index. It assumes indices are requested in order, once each, since every
 * call that finds a batch uses up one slot whether or not the index falls inside it.
 */
package com.torletro.gridview;

import android.os.Handler;
import android.util.Log;

import com.torletro.huf4android.HufApp;

import java.util.ArrayList;

public class CLMediaDataController {
    private static final String TAG = "CLMediaDataController";

    private Handler mHandler = null;
    private ContentListener mContentListener = null;
    private ContentLoaderListener mContentLoaderListener = null;
    private ArrayList<CLMediaData> mLoadedMedias = new ArrayList<CLMediaData>();
    private int mTotalMediaSize = 0;
    private int mLoadedSize = 0; //loaded total size
    private int mReloadedSize = 0; //remaining entries of the current preload batch
    private int mLastIndex = 0; //from total
    /**
     * Index of the first item in the current batch, used to map a requested index into
     * mLoadedMedias.
     */
    private int mTempLastIndex = 0;

    public CLMediaDataController(HufApp application) {
        mHandler = new Handler(application.getMainLooper());
    }

    public interface ContentListener {
        public void onContentDirty();
    }

    public interface ContentLoaderListener {
        public ArrayList<CLMediaData> onGetDataPreLoadSync(int startIndex);
    }

    public void setContentListener(ContentListener l) {
        mContentListener = l;
    }

    public void setContentLoaderListener(ContentLoaderListener l) {
        mContentLoaderListener = l;
    }

    public int getTotalMediaSize() {
        return mTotalMediaSize;
    }

    public synchronized void setTotalMediaSize(int iTotalSize) {
        Log.i(TAG, "setTotalMediaSize " + iTotalSize);
        mTotalMediaSize = iTotalSize;
        contentDirty();
    }

    public synchronized void clearAll() {
        Log.i(TAG, "clearAll");
        // Paging starts over from index 0, but unlike setTotalMediaSize no listener is notified.
        mLoadedSize = mReloadedSize = mTempLastIndex = mLastIndex = mTotalMediaSize = 0;
        mLoadedMedias.clear();
    }

    private synchronized void contentDirty() {
        Log.w(TAG, "contentDirty");
        // Posted to the main looper, so onContentDirty runs on that thread and uses whichever
        // listener is set when it runs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mContentListener != null) mContentListener.onContentDirty();
            }
        });
    }

    public synchronized CLMediaData getMediaSync(int index) {
        CLMediaData result = null;
        if (mReloadedSize <= 0) { //start
            Log.i(TAG, "getMediaSync index:" + index + " mReloadedSize:" + mReloadedSize);
            mLoadedMedias.clear();

            // The loader listener must be set before the first call. Example: a 50-item batch from
            // 0 sets mTempLastIndex 0 and mLastIndex 50; calls for 0 to 49 use it, and the 51st
            // call fetches from 50.
            ArrayList<CLMediaData> preload = mContentLoaderListener.onGetDataPreLoadSync(mLastIndex);

            if (preload != null && preload.size() > 0) {
                mLoadedMedias.addAll(preload);
                mReloadedSize = mLoadedMedias.size();
                mTempLastIndex = mLastIndex; //keep start index
                mLastIndex += mReloadedSize;
                mLoadedSize += mReloadedSize;

                Log.i(TAG, "getMediaSync onGetDataPreLoad mReloadedSize:" + mReloadedSize + " mLoadedSize:" + mLoadedSize + " mLastIndex:" + mLastIndex + " mTempLastIndex:" + mTempLastIndex);
            } else {
                // A null or empty batch returns null without using up a slot, so the next call
                // asks the loader again.
                return result;
            }
        }
        mReloadedSize--;

        int reloadedIndex = index - mTempLastIndex;
        if (reloadedIndex >=0 && reloadedIndex < mLoadedMedias.size() && mLoadedMedias.size()>0) {
            // The copy carries the requested index as its bucketId.
            result = new CLMediaData(mLoadedMedias.get(reloadedIndex), index);
            if (CLGLConfig.DEBUG_CHECK_DATA) {
                String oldcaption = result.caption;
                result.caption = "" + (index);
                Log.i(TAG, "getMediaSync reloadedIndex:" + reloadedIndex + " index:" + index + " oldcaption:[" + oldcaption + "]");
            }
        }

        return result;
    }
}
