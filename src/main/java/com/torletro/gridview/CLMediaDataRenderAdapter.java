/*
 * Feeds media items from a controller to a grid view. A background loader thread loads the items
 * one at a time into a sparse map from index to item. resume registers the adapter as the
 * controller's content listener and starts a new loader; pause unregisters it and ends that
 * loader. On each pass the loader re-reads the total size, fetches the next index in sequence,
 * stores it under LOCK and tells the DataListener when the index lies in the active window. The
 * view side sets the active window and reads items back through getMediaData.
 */
package com.torletro.gridview;

import android.util.Log;
import android.util.SparseArray;

import com.torletro.gridview.util.Utils;

public class CLMediaDataRenderAdapter implements CLMediaDataController.ContentListener {

    /**
     * onContentChanged is only called for indices inside the active window, and onSizeChanged
     * receives the new total from the loader thread.
     */
    public interface DataListener {
		public void onContentChanged(int index);
		public void onSizeChanged(int size);
	}
	
	private static final String TAG = "CLMediaDataRenderAdapter";

    private static final int INDEX_NONE = -1;
    /**
     * The computed content start may move by up to this many slots before the loader is asked to
     * reload.
     */
    private static final int MIN_LOAD_COUNT = 4;
    
    private static class UpdateInfo {
        public CLMediaData item;
        public int index;

        UpdateInfo() {
            item = null;
            index = INDEX_NONE;
        }
    }
    
    private final SparseArray<CLMediaData> mData = new SparseArray<CLMediaData>();
    private final CLMediaDataController mSource;

    private ReloadTask mReloadTask;
    private DataListener mDataListener;

    // These are the range we want the MediaData to provide.
    private int mActiveStart = 0;
    private int mActiveEnd = 0;
    // The range of items to actually load (i.e.,
    // mContentStart <= i < mContentEnd should be loaded)
    private int mContentStart = 0;
    private int mContentEnd = 0;
    /**
     * While set, getMediaData returns null, isActive is false and the window setters do nothing.
     */
    private boolean mPause = false;
    
    // whether the first loading is still pending.
    private boolean mInit = true;
	/**
	 * Total count as last read from the controller by the loader; while it is 0, setActiveWindow
	 * ignores every call.
	 */
	private int mSize = 0;
	/**
	 * Guards mData, mSize and the windows between the loader thread and callers. The data
	 * listener is called outside it, because the sliding window calls getMediaData under its
	 * own lock.
	 */
	private Object LOCK = new Object();

	public CLMediaDataRenderAdapter(CLMediaDataController source) {
        mSource = Utils.checkNotNull(source);
    }
    
    public void stop() {
    	pause();
    	clearAll();
    }
    
    /**
     * Stops the loader and unregisters from change callbacks, so nothing writes mData again until
     * resume.
     */
    public void pause() {
        mPause = true;
        if (mReloadTask != null) {
        	Log.d(TAG, "ReloadTask terminate");
        	mReloadTask.terminate();
        	mReloadTask = null;
        }
        
        if (mSource != null) {
        	mSource.setContentListener(null);
        }
    }

    /**
     * The new loader starts by waiting, so it loads nothing until notifyDirty is called by
     * onContentDirty or setContentWindow.
     */
    public void resume() {
    	mPause = false;
    	if (mSource != null) {
    		mSource.setContentListener(this);
    	}
    	
    	Log.d(TAG, "ReloadTask start");
    	mReloadTask = new ReloadTask();
		mReloadTask.start();
    }

    private void assertIsActive(int index) {
        if (index < mActiveStart && index >= mActiveEnd) {
            throw new IllegalArgumentException(String.format(
                    "%s not in (%s, %s)", index, mActiveStart, mActiveEnd));
        }
    }
    
    /**
     * Returns null while paused or when the slot has not been loaded yet.
     */
    public CLMediaData getMediaData(int index) {
    	CLMediaData item = null;
    	if (mPause) return item;
    	
        assertIsActive(index);
        synchronized (LOCK) {
        if (CLGLConfig.DEBUG_CHECK_DATA) {
			if (mData.get(index) != null)
				Log.v(TAG, "ReloadTask getMediaData index:"+index +" caption:"+ mData.get(index).caption);
        }
        item = mData.get(index);
        }
        return item;
    }

    public int getActiveStart() {
        return mActiveStart;
    }

    public boolean isActive(int i) {
        return (mPause == false) && (i >= mActiveStart && i < mActiveEnd);
    }

	public int size() {
		return mSize;
	}
	
	private void clearSlot(int slotIndex) {
		synchronized (LOCK) {
			mData.put(slotIndex, null);
		}
	}
	
	private void setContentWindow(int contentStart, int contentEnd) {
		if (mPause) return;
		if (contentStart == mContentStart && contentEnd == mContentEnd)
			return;
		
		mContentStart = contentStart;
		mContentEnd = contentEnd;
		
		Log.d(TAG, "ReloadTask setContentWindow notifyDirty " + contentStart + " " + contentEnd);
		mReloadTask.notifyDirty();
	}
		
    // Sets the range (i.e., visible view and its cache) we want the data to
	// provide at.
    public void setActiveWindow(int start, int end) {
    	if (mPause) return;
    	synchronized (LOCK) {
    	if (mSize == 0) return;
    	if (start == mActiveStart && end == mActiveEnd) return;
    	
        Log.d(TAG, "setActiveWindow "+start+" "+end+" "+mData.size()+" "+mSize);
        // For example, with mSize 50 the window (40, 60) fails because end exceeds the size, so
        // the active window stays as it was.
        boolean isSizeSane = (start <= end) && (end - start <= mSize)  && (end <= mSize);
        if (!isSizeSane) 
        	return;

        mActiveStart = start;
        mActiveEnd = end;

        // If we already have the content we want, do nothing.
        // Otherwise, reset mContentStart and reposition the ReloadTask.

        // We need to load content if either mContentStart > start : we don't
        // have the data that should be loaded yet, or mContentEnd < end : the
        // data to be loaded is not their yet.
        int length = mSize;
        if (start == end)
        	return;
        
        // The length is always mSize, so the clamp range is [0, 0]. For example, start 10, end 20
        // and mSize 100 give 15 - 50 = -35, which clamps to 0, and contentEnd becomes 100. The
        // content window therefore always spans the whole data set.
        int contentStart = Utils.clamp((start + end) / 2 - length / 2, 0, Math.max(0, mSize - length));
        int contentEnd = Math.min(contentStart + length, mSize);
        // A reload is requested only when the active window extends past the loaded content range
        // or when the centred start has moved by more than MIN_LOAD_COUNT.
        if (mContentStart > start || mContentEnd < end ||
        		Math.abs(contentStart - mContentStart) > MIN_LOAD_COUNT) {
        	setContentWindow(contentStart, contentEnd);
        } 
    	}
    }

    @Override
    public void onContentDirty() {
    	if (mReloadTask != null) {
    		mReloadTask.notifyDirty();
    	}
    }
    
    public void setModelListener(DataListener listener) {
    	mDataListener = listener;
    }
    
    /**
     * Setting mInit restarts loading at index 0. Setting mSize to 0 makes window calls no-ops
     * until the loader re-reads the size.
     */
    public void clearAll() {
    	synchronized (LOCK) {
    		Log.i(TAG, "clearAll");
    		for (int i = 0; i < mData.size(); i++) {
    			clearSlot(i);
    		}
    		mData.clear();
    		
    		mInit = true;
    		mSize = 0;
    	}
    }

	/**
	 * Overwrites one slot from the caller's thread. The listener hears about it only if the index
	 * is active.
	 */
	public void replaceData(int index, CLMediaData item) {
		synchronized (LOCK) {
			mData.put(index, item);
		}
		callDataChanged(index);
	}

	protected void callDataChanged(int index) {
		if (mDataListener == null || index < mActiveStart || index >= mActiveEnd)
			return;
        
        mDataListener.onContentChanged(index);
	}
	
	private class ReloadTask extends Thread {
        private volatile boolean mActive = true;
        private volatile boolean mDirty = false;
        private volatile boolean mIsLoading = false;

        private void updateLoading(boolean loading) {
            if (mIsLoading == loading) return;
            mIsLoading = loading;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
            Log.i(TAG, "ReloadTask::looping start");
            // Starts true, so the first pass waits for a dirty signal before it loads anything.
            boolean updateInfoIsNull = true;
            while (mActive) {
                synchronized (this) {
                    if (mActive && !mDirty
                    		&& updateInfoIsNull) {
                    	Log.d(TAG, "ReloadTask waitWithoutInterrupt");
                        Utils.waitWithoutInterrupt(this);
                        continue;
                    }
                    
                    // Once every slot up to mSize is filled, the loader sleeps until it is
                    // notified again.
                    if (mSize > 0 && mSize == mData.size()) {
                    	Log.d(TAG, "ReloadTask waitWithoutInterrupt");
                        Utils.waitWithoutInterrupt(this);
                        continue;
                    }
                }
                
                if (!mActive) break;
                // The flag is cleared before loading, so a notifyDirty that arrives during the
                // fetch causes one more pass.
                mDirty = false;
                
                updateLoading(true);
                
                checkSize();
                if (!mActive) break;
                
                // Load data if potentially the content has more data
                UpdateInfo info = getNewInfo();
        		// A null result makes the next pass wait for a dirty signal.
        		updateInfoIsNull = (info == null);

        		info = getMediaSync(info, 1L);
        		updateContent(info);
            	// From now on, getNewIndex takes the next index from the count of loaded items
            	// instead of 0.
            	mInit = false;
            }
            updateLoading(false);
            Log.i(TAG, "ReloadTask::looping finish");
        }

		private void checkSize() {
			// check total count
			if (mSize != mSource.getTotalMediaSize()) {
				Log.i(TAG, "ReloadTask checkSize old:"+mSize+" new:"+mSource.getTotalMediaSize());
				synchronized (LOCK) {
				mSize = mSource.getTotalMediaSize();
    			// A new size widens both windows to the full count, so newly added indices are
    			// accepted by updateContent and callDataChanged.
    			mContentEnd = mSize;
            	mActiveEnd = mSize;
				}
        		if (mDataListener != null)
        			mDataListener.onSizeChanged(mSize);
			}
		}
		
		private void updateContent(UpdateInfo info) {
			// Discards results that fall outside the content window, and results that arrive after
			// pause has cleared mReloadTask.
			synchronized (LOCK) {
			// check position
			if (info == null || mReloadTask == null
					|| info.index < mContentStart || info.index >= mContentEnd)
				return;
			
    			// replace existing data if possible.
            	if (mData.get(info.index) == null) {
            		// SparseArray.append is the quick path when the key is above every existing
            		// key, which holds for sequential loading.
            		mData.append(info.index, info.item);
                } else {
                	mData.put(info.index, info.item);
                }
            	Log.d(TAG, "ReloadTask mSetVersion info.index:" + info.index + " caption:"+ info.item.caption);
            	
            	if (CLGLConfig.DEBUG_CHECK_DATA) {
					if (info.item != null) {
						// Debug-only check that an item's caption parses as the index it was
						// loaded for.
						int pos = Integer.parseInt(info.item.caption);
						if (info.index != pos) {
							Log.e(TAG, "ReloadTask ERROR pos != caption "+info.index+" "+info.item.caption);
						}
					}
				}
			}
			callDataChanged(info.index);
		}

        /**
         * Blocks on the controller. Returns null when the index is at or past the current total or
         * when no media is returned.
         */
        private UpdateInfo getMediaSync(UpdateInfo info, long version) {
        	if (info == null || info.index >= mSource.getTotalMediaSize()) 
        		return null;
        	Log.i(TAG, "ReloadTask getMediaSync "+info.index);
        	
			info.item = mSource.getMediaSync(info.index);
			if (info.item == null) {
				Log.w(TAG, "ReloadTask No Media at #" + info.index);
				return null;
			}
			
			return info;
        }

        private UpdateInfo getNewInfo() {
        	int index = getNewIndex();
        	Log.d(TAG, "ReloadTask getNewInfo index:"+index+" mContentStart:"+mContentStart+" mContentEnd:"+mContentEnd+" mSize:"+mSize);
            if (index == INDEX_NONE) return null;
            UpdateInfo info = new UpdateInfo();
            info.index = index;
            return info;
        }

        private int getNewIndex() {
        	// Loading proceeds in sequence: after slots 0, 1 and 2 are filled, mData.size() is 3,
        	// so index 3 is fetched next.
        	return mSize == 0 ? INDEX_NONE : mInit ? 0 : mData.size();
		}

        /**
         * Wakes the loader and makes it run at least one more load pass.
         */
        public synchronized void notifyDirty() {
        	mDirty = true;
        	notifyAll();
        }
        
        /**
         * The loop checks mActive after every wait and after checkSize, so it exits at the next of
         * those points.
         */
        public synchronized void terminate() {
        	mActive = false;
            notifyAll();
        }
    }
}
