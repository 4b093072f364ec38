/*
 * Presents media items as an OpenGL-rendered grid for the ContentBrowserView contract, wiring a
 * GLRootView, a CLMediaDataController and a CLMediaDataRenderer together. The constructor picks
 * default slot and label specs and then calls onCreate, which attaches the GL view, builds the
 * controller and then builds the renderer with its content pane. Items arrive from the host
 * through addData and are buffered in mReloadedDatas under mLockDataLoader. The controller's
 * loader callback asks the host for a window of items and blocks until addData marks the end or
 * clearAll resets the loader. Renderer pause, resume and clear calls are bracketed by the GL
 * render-thread lock.
 */
package com.torletro.gridview;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torletro.gridview.gl.GLRootView;
import com.torletro.gridview.gl.GLView;
import com.torletro.huf4android.HufApp;
import com.torletro.layout.ContentBrowserView;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.util.BitmapEx;

import java.util.ArrayList;

/**
 * Grid view rendered with OpenGL.
 */
public class CLGLGridView implements ContentBrowserView {

    private static final String TAG = "CLGLGridView";
    /**
     * Static and shared by every instance; it holds a placeholder GL view until an instance's
     * addGLView calls removeGLTemp.
     */
    private static GLRootView mGLTemp = null;
    private final Activity mActivity;
    private final HufApp mApplication;
    private final OnGridViewListener mListener;
    private CLGLConfig.SlotSpec mCurrSlotSpec = null;
    private CLGLConfig.LabelSpec mCurrLabelSpec = null;
    private CLMediaDataRenderer mDataRenderer = null;
    private CLMediaDataController mDataController = null;
    /**
     * Receives taps forwarded from the renderer listener; while null, taps are dropped.
     */
    private onClickListener mClickListener = null;
    /**
     * Chooses which addData argument becomes the caption; Unknown and any unmatched value fall
     * back to title and artist on two lines.
     */
    private CaptionType mCaptionType = CaptionType.Unknown;
    private Mode mCurrMode = Mode.Normal;
    private ViewGroup mParentView = null;
    private GLRootView mGLRootView = null;
    private GLView mRootPane = null;
    /**
     * Cleared by start() and set only when the renderer reports an item count change, so isReady()
     * tells whether the grid has shown data since the last start.
     */
    private boolean mIsReady = false;
    /**
     * mReloadedDatas, mLastDataIdx and mDataLoadDone are guarded by mLockDataLoader, which is also
     * the monitor used for loader wait and notify.
     */
    private ArrayList<CLMediaData> mReloadedDatas = new ArrayList<CLMediaData>();
    /**
     * Next index addData assigns; it counts items added since the last clearAll and is compared
     * with the requested start to decide whether the host must be asked for more.
     */
    private int mLastDataIdx = 0;
    /**
     * Wait condition for the loader: false while a host fetch is pending, true after addData marks
     * the end or clearAll resets.
     */
    private boolean mDataLoadDone = false;
    private Object mLockDataLoader = new Object();

    public CLGLGridView(
            Activity activity,
            HufApp application,
            View parentView,
            OnGridViewListener listener) {
        mActivity = activity;
        mApplication = application;
        mParentView = (ViewGroup) parentView;
        mListener = listener;

        // Until setType is called, the grid uses the photo folder slot spec and the default label
        // spec.
        CLGLConfig.AlbumSetPage config = CLGLConfig.AlbumSetPage.get(mActivity);
        mCurrLabelSpec = config.labelSpec;
        mCurrSlotSpec = config.photoFolderSlotViewSpec;

        // Runs after mParentView is assigned because addGLView looks up its layout inside the
        // parent.
        onCreate();
    }

    /**
     * Add a temporary GLRootView.
     *
     * @param parent The parent ViewGroup reference.
     */
    public static void addGLTemp(Activity activity, ViewGroup parent) {
        if (parent != null) {
            // The same placeholder instance is reused across calls, so it must be detached before
            // it is added to another parent.
            if (mGLTemp == null) {
                mGLTemp = new GLRootView(activity);
            }
            parent.addView(mGLTemp);
        }
    }

    /**
     * Remove the temporary GLRootView from parent.
     */
    public static void removeGLTemp() {
        // The reference is dropped only when the placeholder is attached; an unattached
        // placeholder is kept for reuse.
        if (mGLTemp != null && mGLTemp.getParent() != null) {
            ((ViewGroup) mGLTemp.getParent()).removeView(mGLTemp);
            mGLTemp = null;
        }
    }

    public void onCreate() {
        // The order is required: addGLView creates mGLRootView, initializeData creates the
        // controller, and initializeViews passes both to the renderer and sets the content pane.
        addGLView();
        initializeData();
        initializeViews();
    }

    public void onPause() {
        if (mGLRootView == null) {
            Log.e(TAG, "onPause mGLRootView is null!");
            return;
        }

        if (mDataRenderer == null) {
            Log.e(TAG, "onPause mDataRenderer is null!");
            return;
        }

        Log.i(TAG, "onPause");

        // The GL view pauses first; the renderer is then paused under the render-thread lock so
        // that the pause cannot interleave with a frame being drawn.
        mGLRootView.onPause();
        mGLRootView.lockRenderThread();
        try {
            mDataRenderer.pause();
        } finally {
            mGLRootView.unlockRenderThread();
        }
        Log.i(TAG, "onPause End");
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Teardown clears the controller, detaches the content pane before removing the view, and
        // destroys the renderer last; each field is nulled so later calls hit the null guards and
        // only log.
        if (mDataController != null) {
            mDataController.clearAll();
            mDataController = null;
        }

        if (mRootPane != null) {
            mRootPane = null;
        }

        if (mGLRootView != null) {
            mGLRootView.setContentPane(null);
            removeGLView();
            mGLRootView = null;
        }

        if (mDataRenderer != null) {
            mDataRenderer.onDestroy();
            mDataRenderer = null;
        }
        Log.i(TAG, "onDestroy End");
    }

    public void onResume() {
        if (mGLRootView == null) {
            Log.e(TAG, "onResume mGLRootView is null!");
            return;
        }

        if (mDataRenderer == null) {
            Log.e(TAG, "onResume mDataRenderer is null!");
            return;
        }

        Log.i(TAG, "onResume");
        // Mirrors onPause in reverse: the renderer resumes under the lock before the GL view
        // resumes, then postInvalidate requests a fresh frame.
        mGLRootView.lockRenderThread();
        try {
            mDataRenderer.resume();
        } finally {
            mGLRootView.unlockRenderThread();
        }
        mGLRootView.onResume();

        mGLRootView.postInvalidate();
        Log.i(TAG, "onResume End");
    }

    private void initializeData() {
        mDataController = new CLMediaDataController(mApplication);
        // The listener lets the controller pull items through onGetDataPreLoadSync.
        mDataController.setContentLoaderListener(new CLMediaDataControllerListener());
    }

    private void initializeViews() {
        Log.i(TAG, "initializeViews");
        mRootPane = new GLView() {

            @Override
            protected void onLayout(boolean changed, int left, int top,
                    int right, int bottom) {
                // The renderer gets the whole pane in local coordinates; for left 0, top 100,
                // right 720, bottom 1280 it is laid out at (0, 0, 720, 1180).
                int slotViewTop = 0;
                int slotViewBottom = bottom - top;
                int slotViewRight = right - left;
                mDataRenderer.layout(0, slotViewTop, slotViewRight, slotViewBottom);
            }

        };

        // Needs mGLRootView and mDataController already created; the renderer's slot view becomes
        // the root pane's only component.
        mDataRenderer = new CLMediaDataRenderer(mActivity, mDataController,
                mGLRootView, mCurrSlotSpec, mCurrLabelSpec);
        mDataRenderer.setListener(new CLMediaDataRendererListener());
        mRootPane.addComponent(mDataRenderer.getSlotView());
        mGLRootView.setContentPane(mRootPane);
        Log.i(TAG, "initializeViews End");
    }

    private void setLabelSpec(CLGLConfig.LabelSpec spec) {
        if (mDataRenderer == null) {
            Log.e(TAG, "setLabelSpec mDataRenderer is null!");
            return;
        }
        Log.v(TAG, "setLabelSpec " + spec);
        mDataRenderer.setLabelSpec(spec);
    }

    /**
     * Notify the top/bottom height of GridView.
     * 
     * @param top The top height of GridView.
     * @param bottom The bottom height of GridView.
     */
    public void setTopBottomHeight(int top, int bottom) {
        if (mGLRootView == null) {
            Log.e(TAG, "setTopBottomHeight mGLRootView is null!");
            return;
        }
        Log.v(TAG, "setTopBottomHeight: top:" + top + " bottom:" + bottom);
        mGLRootView.setTopBottomHeight(top, bottom);
    }

    /**
     * Set the background of GLRootView.
     * 
     * @param bitmap The bitmap of background.
     */
    public void setBackground(BitmapEx bitmap) {
        // A null bitmap is ignored without logging, unlike a missing GL view.
        if (bitmap != null) {
            if (mGLRootView == null) {
                Log.e(TAG, "setBackground mGLRootView is null!");
                return;
            }
            Log.v(TAG, "setBackground " + bitmap);
            mGLRootView.setBackground(bitmap);
        }
    }

    /**
     * Disable label of GridView.
     * 
     * @param disable Disable label.
     */
    public void setDisableLabel(boolean disable) {
        if (mDataRenderer == null) {
            Log.e(TAG, "setDisableLabel mDataRenderer is null!");
            return;
        }
        Log.v(TAG, "setDisableLabel: " + disable);
        mDataRenderer.setDisableLabel(disable);
    }

    private void setSlotSpec(CLGLConfig.SlotSpec spec) {
        if (mDataRenderer == null) {
            Log.e(TAG, "setSlotSpec mDataRenderer is null!");
            return;
        }
        Log.v(TAG, "setSlotSpec: " + spec);

        mDataRenderer.setSlotSpec(spec);
    }

    /**
     * Clear all data in GridView.
     */
    public void clearAll() {
        if (mGLRootView == null) {
            Log.e(TAG, "clearAll mGLRootView is null!");
            return;
        }
        if (mDataRenderer == null) {
            Log.e(TAG, "clearAll mDataRenderer is null!");
            return;
        }
        if (mDataController == null) {
            Log.e(TAG, "clearAll mDataController is null!");
            return;
        }
        Log.i(TAG, "clearAll");

        // Everything runs under the render-thread lock so drawing sees either the old data or the
        // emptied grid, never a partial clear.
        mGLRootView.lockRenderThread();
        try {
            mDataRenderer.pause();
            mDataRenderer.clearAll();

            synchronized (mLockDataLoader) {
                // Resetting the index restarts addData numbering at 0; setting mDataLoadDone and
                // notifying releases any loader blocked in onGetDataPreLoadSync, which then
                // returns an empty copy.
                mLastDataIdx = 0;
                mReloadedDatas.clear();
                mDataLoadDone = true;
                mLockDataLoader.notifyAll();
            }

            mDataController.clearAll();
            // Resumes the renderer paused above, so clearAll leaves the renderer running even if
            // it was paused before the call.
            mDataRenderer.resume();
        } finally {
            mGLRootView.unlockRenderThread();
        }
        Log.i(TAG, "clearAll End");
    }

    @Override
    public void setParentView(ViewGroup parent) {
        Log.v(TAG, "setParentView " + parent);
        mParentView = parent;
    }

    @Override
    public boolean isReady() {
        return mIsReady;
    }

    /**
     * Show the GLRootView.
     */
    public void addGLView() {
        Log.i(TAG, "addGLView");
        // Any placeholder GL view is removed before the real one is attached.
        CLGLGridView.removeGLTemp();

        // An existing root view is reused, so after a configuration change the same view and its
        // renderer are reattached.
        if (mGLRootView == null) {
            mGLRootView = new GLRootView(mActivity);
        }
        // The parent must contain a RelativeLayout with id gl_root_view_layout; without it the GL
        // view is created but stays detached.
        RelativeLayout glLayout = (RelativeLayout) mParentView.findViewById(R.id.gl_root_view_layout);
        if (glLayout != null) {
            // Clears whatever the layout held before the root view is added to fill it.
            glLayout.removeAllViews();
            glLayout.addView(mGLRootView, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Hide the GLRootView.
     */
    public void removeGLView() {
        if (mGLRootView == null) {
            Log.e(TAG, "removeGLView mGLRootView is null!");
            return;
        }
        Log.i(TAG, "removeGLView");
        // Only detaches the view; mGLRootView stays set so addGLView can reattach it.
        if (mGLRootView.getParent() != null) {
            ((ViewGroup) mGLRootView.getParent()).removeView(mGLRootView);
        }
    }

    @Override
    public void setOnClickListener(onClickListener listener) {
        Log.v(TAG, "setOnClickListener " + listener);
        mClickListener = listener;
    }

    @Override
    public void setMode(Mode mode) {
        if (mDataRenderer == null) {
            Log.e(TAG, "setMode mDataRenderer is null!");
            return;
        }
        Log.v(TAG, "setMode " + mode);
        mCurrMode = mode;
        // Check mode is on only for Edit; any other mode turns it off.
        mDataRenderer.toggleCheckMode(mCurrMode == Mode.Edit);
    }

    public Mode getMode() {
        return mCurrMode;
    }

    public int getTotalMediaSize() {
        if (mDataController == null) {
            Log.e(TAG, "getTotalMediaSize mDataController is null!");
            return 0;
        }
        return mDataController.getTotalMediaSize();
    }

    public void setTotalMediaSize(int size) {
        if (mDataController == null) {
            Log.e(TAG, "setTotalMediaSize mDataController is null!");
            return;
        }
        Log.v(TAG, "setTotalMediaSize: " + size);
        mDataController.setTotalMediaSize(size);
    }

    @Override
    public boolean isCheckedData(int index) {
        if (mDataRenderer == null) {
            Log.e(TAG, "isCheckedData mDataRenderer is null!");
            return false;
        }
        return mDataRenderer.isCheckedData(index);
    }

    @Override
    public void setCheckedData(int index, boolean ischecked) {
        if (mDataRenderer == null) {
            Log.e(TAG, "setCheckedData mDataRenderer is null!");
            return;
        }
        Log.v(TAG, "setCheckedData index:" + index + " ischecked:" + ischecked);
        // True adds the index to the renderer's checked set and false removes it.
        if (ischecked) {
            mDataRenderer.addCheckedData(index);
        } else {
            mDataRenderer.removeCheckedData(index);
        }
    }

    public void setOnConfigChangedState(boolean isconfigchanged) {
        if (mGLRootView == null) {
            Log.e(TAG, "setOnConfigChangedState mGLRootView is null!");
            return;
        }
        Log.v(TAG, "setOnConfigChangedState " + isconfigchanged);
        mGLRootView.setOnConfigChangedState(isconfigchanged);
    }

    @Override
    public void toggleView(boolean show) {
        Log.v(TAG, "toggleView:" + show);
        if (show) {
            if (mGLRootView == null) {
                Log.e(TAG, "toggleView mGLRootView is null!");
                return;
            }
            mGLRootView.postInvalidate();
        }
    }

    @Override
    public void replaceData(int index, String thumbnailPath, String album, String caption) {
        if (mDataRenderer == null) {
            Log.e(TAG, "replaceData mDataRenderer is null!");
            return;
        }
        // The renderer's own media item is edited in place and then handed back; an index without
        // an item does nothing.
        CLMediaData mediaData = mDataRenderer.getMediaData(index);
        if (mediaData != null) {
            Log.d(TAG, "replaceData: " + mediaData);
            // A null or empty thumbnail path or caption keeps the existing value.
            if (thumbnailPath != null && thumbnailPath.length() > 0) {
                mediaData.thumbnailPath = thumbnailPath;
            }
            if (caption != null && caption.length() > 0) {
                mediaData.caption = caption;
            }
            mDataRenderer.replaceData(index, mediaData);
        }
    }

    @Override
    public GLRootView getView() {
        return mGLRootView;
    }

    @Override
    public void addData(boolean bEndofData, String title, String album,
            String artist, String image) {
        // Holds the loader lock so numbering, buffering and the end signal stay consistent with a
        // loader waiting in onGetDataPreLoadSync.
        synchronized (mLockDataLoader) {
            // After clearAll, three calls produce ids 0, 1 and 2, and the next call continues at
            // 3.
            final int idx = mLastDataIdx++;
            final CLMediaData mediaData = new CLMediaData(idx);
            mediaData.id = idx;
            mediaData.thumbnailPath = image;
            mediaData.caption = "";
            if (mCaptionType == CaptionType.Artist) {
                mediaData.caption = artist;
            } else if (mCaptionType == CaptionType.Album) {
                mediaData.caption = album;
            } else if (mCaptionType == CaptionType.Title) {
                mediaData.caption = title;
            } else {
                // For unset caption types, a title and artist of Song and Band give the caption
                // "Song\nBand".
                mediaData.caption = title + "\n" + artist;
            }

            mReloadedDatas.add(mediaData);

            // Only the call flagged as end of data wakes the loader; earlier items are only
            // buffered.
            if (bEndofData) {
                Log.i(TAG, "addData: notifyAll");
                mDataLoadDone = true;
                mLockDataLoader.notifyAll();
            }
        }
    }

    @Override
    public void start() {
        Log.i(TAG, "start");
        // Readiness is set again only by onItemCountChanged from the renderer.
        mIsReady = false;
    }

    @Override
    public void leave() {
        Log.i(TAG, "leave");
        // clearAll must run before onDestroy because it needs the GL view, renderer and controller
        // that onDestroy nulls; toggleView(false) only logs.
        onPause();
        toggleView(false);
        clearAll();
        onDestroy();
    }

    @Override
    public void preConfigChanged() {
        Log.i(TAG, "preConfigChanged");
        // The GL view is flagged as changing configuration before it is paused and detached; the
        // root view and renderer are kept.
        setOnConfigChangedState(true);
        onPause();
        removeGLView();
    }

    @Override
    public void postConfigChanged() {
        Log.i(TAG, "postConfigChanged");
        setOnConfigChangedState(false);
        // Reattaches into the current mParentView, which setParentView may have replaced during
        // the change, then resumes rendering.
        addGLView();
        onResume();
    }

    @Override
    public void reload(int totalSize, boolean withReset) {
        Log.i(TAG, "reload: totalSize:" + totalSize + " withReset:" + withReset);
        // Always clears the grid and loader state, then gives the controller the new total.
        clearAll();
        setTotalMediaSize(totalSize);
    }

    @Override
    public void setType(String type) {
        Log.v(TAG, "setType: " + type);

        CLGLConfig.AlbumSetPage config = CLGLConfig.AlbumSetPage.get(mActivity);
        mCurrLabelSpec = config.labelSpec;
        // compareTo returning 0 means exact string equality; an unmatched type keeps the previous
        // slot spec, but the label spec is still reset to the default.
        if (type.compareTo("photo_file") == 0) {
            mCurrSlotSpec = config.photoFileSlotViewSpec;
        } else if (type.compareTo("photo_folder") == 0) {
            mCurrSlotSpec = config.photoFolderSlotViewSpec;
        } else if (type.compareTo("photo_dms_file") == 0) {
            mCurrSlotSpec = config.photoDmsFileSlotViewSpec;
        } else if (type.compareTo("video_file") == 0) {
            mCurrSlotSpec = config.videoFileSlotViewSpec;
        } else if (type.compareTo("video_folder") == 0) {
            mCurrSlotSpec = config.videoFolderSlotViewSpec;
        } else if (type.compareTo("video_dms_file") == 0) {
            mCurrSlotSpec = config.videoDmsFileSlotViewSpec;
        } else if (type.compareTo("music_file") == 0) {
            mCurrSlotSpec = config.musicFileSlotViewSpec;
            // Only music_file and music_folder switch to the music label spec; music_dms_file
            // keeps the default label spec.
            mCurrLabelSpec = config.musicLabelSpec;
        } else if (type.compareTo("music_folder") == 0) {
            mCurrSlotSpec = config.musicFolderSlotViewSpec;
            mCurrLabelSpec = config.musicLabelSpec;
        } else if (type.compareTo("music_dms_file") == 0) {
            mCurrSlotSpec = config.musicDmsFileSlotViewSpec;
        } else if (type.compareTo("dms_folder") == 0) {
            mCurrSlotSpec = config.dmsFolderSlotViewSpec;
        } else if (type.compareTo("dms") == 0) {
            mCurrSlotSpec = config.dmsSlotViewSpec;
        }

        setSlotSpec(mCurrSlotSpec);
        setLabelSpec(mCurrLabelSpec);
        // The new specs are applied to the renderer with animation enabled.
        toggleGridNeedsAnimation(true);
    }

    @Override
    public void setTotalDataLength(int totalLength) {

    }

    @Override
    public void setCaptionType(CaptionType type) {
        Log.v(TAG, "setCaptionType " + type);
        mCaptionType = type;
    }

    /**
     * Toggle animation of GridView.
     * 
     * @param toggleAnimate Toggle the animation of GridView.
     */
    public void toggleGridNeedsAnimation(boolean toggleAnimate) {
        if (mDataRenderer != null) {
            mDataRenderer.toggleAnimation(toggleAnimate);
        }
    }

    private class CLMediaDataControllerListener implements CLMediaDataController.ContentLoaderListener {

        /**
         * Size of the window requested from the host; a start of 100 asks for 100 to 150.
         */
        private int GET_SIZE = 50;
        /**
         * Set while a host fetch is pending, so a second request during the wait returns null
         * instead of starting another fetch.
         */
        private boolean isGetting = false;

        @Override
        public ArrayList<CLMediaData> onGetDataPreLoadSync(int start) {
            if (mListener != null) {
                final int end = start + GET_SIZE;
                // Checked once without the lock and again inside it, since the flag can change
                // between the two.
                if (!isGetting) {
                    Log.i(TAG, "onGetDataPreLoadSync start " + start + " end " + end);

                    synchronized (mLockDataLoader) {
                        if (isGetting) {
                            return null;
                        }
                        // The host is asked only when start reaches the index addData will assign
                        // next; with mLastDataIdx at 50, start 50 fetches, while start 0 returns a
                        // copy of the current buffer.
                        if (start >= mLastDataIdx) {
                            Log.i(TAG, "onGetDataPreLoadSync start getting by endOfDataHandler... waiting...");

                            // Only the buffer is emptied; mLastDataIdx is kept, so new items
                            // number on from the earlier batches.
                            mReloadedDatas.clear();

                            isGetting = true;
                            mDataLoadDone = false;
                            // Called while the lock is held; since Java monitors are reentrant,
                            // the host may call addData inside this call, and if it marks the end
                            // there the wait loop below is skipped.
                            mListener.OnGetPreload(start, end);

                            // Blocks until addData() reports the end of data or clearAll() resets
                            try {
                                while (!mDataLoadDone) {
                                    // wait releases the lock so addData and clearAll on other
                                    // threads can enter; the loop re-checks the flag after every
                                    // wakeup.
                                    mLockDataLoader.wait();
                                }
                            } catch (InterruptedException e) {
                                // On interruption the wait stops and whatever has been buffered so
                                // far is returned.
                                Log.e(TAG, "onGetDataPreLoadSync::Cannot wait ", e);
                            }
                            isGetting = false;
                        }

                        if (mReloadedDatas.size() > 0 && mReloadedDatas.get(0) != null) {
                            Log.i(TAG, "onGetDataPreLoadSync END size:" + mReloadedDatas.size() + " 0:" + mReloadedDatas.get(0).caption);
                        }

                        // Returns a copy of mReloadedDatas taken under the loader lock, because
                        // clearAll() and the next fetch both clear this list.
                        return new ArrayList<CLMediaData>(mReloadedDatas);
                    }
                }
            }

            return null;
        }

    }

    ;

    private class CLMediaDataRendererListener
            implements CLMediaDataRenderer.OnRendererListener {

        @Override
        public void onSingleTapUp(int index) {
            if (mClickListener != null) {
                mClickListener.onSingleTapUp(index);
            }
        }

        @Override
        public void onLongTap(int index) {
            if (mClickListener != null) {
                mClickListener.onLongTap(index);
            }
        }

        @Override
        public void onItemCountChanged() {
            Log.i(TAG, "onItemCountChanged");
            // Marks the grid ready before the host is told about the new count.
            mIsReady = true;
            if (mListener != null) {
                mListener.OnItemCountChanged();
            }

        }

        @Override
        public void onLayout() {
            if (mListener != null) {
                // Relays the renderer's layout event to the host listener when one is set.
                mListener.OnLayout();
            }

        }

    }

    ;

    /**
     * Interface for the listener in GridView.
     */
    public interface OnGridViewListener {
        /**
         * On preload of data.
         * 
         * @param start
         *            start index of data.
         * @param end
         *            end index of data.
         */
        public void OnGetPreload(int start, int end);

        /**
         * On item count changed in GridView.
         */
        public void OnItemCountChanged();

        /**
         * On layout data in GridView.
         */
        public void OnLayout();
    }

    ;

    /**
     * The modes of grid view.
     */
    public enum Mode {
        /**
         * Normal mode.
         */
        Normal,
        /**
         * Edit mode.
         */
        Edit
    }

    ;

}
