package com.torletro.gridview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.torletro.gridview.gl.AlbumLabelMaker;
import com.torletro.gridview.gl.Texture;
import com.torletro.gridview.gl.UploadedTexture;
import com.torletro.gridview.util.Future;
import com.torletro.gridview.util.FutureListener;
import com.torletro.gridview.util.ThreadPool;
import com.torletro.huf4android.HufApp;

/**
 * The textures of the slots in the active window: for each item its label, and its thumbnail,
 * which a ThreadPool job decodes. Entries are made when a slot is first drawn and freed when they
 * leave the window or their item changes.
 */
class CLMediaDataRenderSlidingWindow {

    public static class CLMediaDataEntry {
        public CLMediaData item;
        public Texture content;
        public Texture labelTexture;
        public int rotation;
        private Future<Bitmap> contentJob;
    }

    public interface Listener {
        public void onContentChanged();
    }

    /** A texture whose bitmap arrives later; it is "uploading" until then. */
    private static class DecodedTexture extends UploadedTexture {
        private volatile Bitmap mBitmap;

        protected Bitmap onGetBitmap() {
            return mBitmap;
        }

        protected void onFreeBitmap(Bitmap bitmap) {
            bitmap.recycle();
        }
    }

    private static class LabelTexture extends UploadedTexture {
        private final Bitmap mBitmap;

        LabelTexture(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        protected Bitmap onGetBitmap() {
            return mBitmap;
        }

        protected void onFreeBitmap(Bitmap bitmap) {
            bitmap.recycle();
        }
    }

    private final Activity mActivity;
    private final CLMediaDataRenderAdapter mSource;
    private final ThreadPool mThreadPool = new ThreadPool();
    private final SparseArray<CLMediaDataEntry> mEntries = new SparseArray<CLMediaDataEntry>();
    private AlbumLabelMaker mLabelMaker;
    private CLGLConfig.SlotSpec mSlotSpec;
    private Listener mListener;
    private int mActiveStart = 0;
    private int mActiveEnd = 0;
    private int mSlotWidth = 0;
    private int mSlotHeight = 0;

    CLMediaDataRenderSlidingWindow(Activity activity, CLMediaDataRenderAdapter source,
            CLGLConfig.LabelSpec labelSpec, CLGLConfig.SlotSpec slotSpec) {
        mActivity = activity;
        mSource = source;
        mLabelMaker = new AlbumLabelMaker(labelSpec);
        mSlotSpec = slotSpec;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /** The entry of a slot in the window, made on first use; null while its item is not loaded. */
    public synchronized CLMediaDataEntry get(int index) {
        CLMediaDataEntry entry = mEntries.get(index);
        if (entry != null || index < mActiveStart || index >= mActiveEnd) return entry;
        CLMediaData item = mSource.getMediaData(index);
        if (item == null) return null;
        entry = new CLMediaDataEntry();
        entry.item = item;
        entry.rotation = item.rotation;
        entry.labelTexture = new LabelTexture(mLabelMaker.requestLabel(item.caption, mSlotWidth, mSlotHeight));
        if (item.thumbnailPath != null && item.thumbnailPath.length() > 0) {
            final DecodedTexture content = new DecodedTexture();
            entry.content = content;
            entry.contentJob = mThreadPool.submit(
                    item.requestImage(mActivity, (HufApp) mActivity.getApplication(), mSlotSpec.coverSampligSize),
                    new FutureListener<Bitmap>() {
                        public void onFutureDone(Future<Bitmap> future) {
                            Bitmap b = future.get();
                            if (future.isCancelled()) {
                                if (b != null) b.recycle();
                                return;
                            }
                            content.mBitmap = b;
                            if (mListener != null) mListener.onContentChanged();
                        }
                    });
        }
        mEntries.put(index, entry);
        return entry;
    }

    /** Frees the entries outside [start, end). */
    public synchronized void setActiveWindow(int start, int end) {
        mActiveStart = start;
        mActiveEnd = end;
        for (int i = mEntries.size() - 1; i >= 0; i--) {
            int index = mEntries.keyAt(i);
            if (index < start || index >= end) freeEntry(index);
        }
    }

    public synchronized void setSlotSize(int width, int height) {
        if (width == mSlotWidth && height == mSlotHeight) return;
        mSlotWidth = width;
        mSlotHeight = height;
        clear();
    }

    public synchronized void setLabelSpec(CLGLConfig.LabelSpec spec) {
        mLabelMaker = new AlbumLabelMaker(spec);
        clear();
    }

    public synchronized void setSlotSpec(CLGLConfig.SlotSpec spec) {
        mSlotSpec = spec;
        clear();
    }

    /** The item changed: its entry is made again on the next frame. */
    public synchronized void onContentChanged(int index) {
        freeEntry(index);
    }

    private void freeEntry(int index) {
        CLMediaDataEntry entry = mEntries.get(index);
        if (entry == null) return;
        mEntries.remove(index);
        if (entry.contentJob != null) entry.contentJob.cancel();
        if (entry.content != null) ((UploadedTexture) entry.content).recycle();
        if (entry.labelTexture != null) ((UploadedTexture) entry.labelTexture).recycle();
    }

    public synchronized void clear() {
        for (int i = mEntries.size() - 1; i >= 0; i--) freeEntry(mEntries.keyAt(i));
    }

    public void release() {
        clear();
        mThreadPool.shutdown();
    }
}
