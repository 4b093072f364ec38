/*
 * Drives a music player page made of a cover-flow gallery of album art, track text, a seek bar and
 * a control bar. Most setters take strings and post their view work to the UI thread with
 * runOnUiThread, while user actions go out through mActivity.CallJSFunction with handler names.
 * Gallery covers come from CacheGalleryBaseAdapter, which reads LRUCache and, on a miss, starts a
 * BitmapWorkerTask that decodes, decorates and caches the cover off the UI thread.
 * onAnimStartBegin builds the cache, adapter and views, and onAnimLeaveEnd tears them down and
 * recycles bitmaps. preConfigChanged and postConfigChanged detach the gallery and then reattach
 * it.
 */
package com.torletro.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.util.BitmapUtil;
import com.torletro.widget.DecorFlow;
import com.torletro.widget.MusicControlBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MusicPlayerController implements PageController {
    /**
     * Decodes one cover on a background thread and hands it to a single ImageView. Only params[0],
     * the album art URI, is read, although getView also passes the position.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage
            // collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            try {
                Bitmap oriBitmap = BitmapUtil.decodeSampledBitmapFromUri(mActivity, params[0], ALBUM_ART_SIZE, ALBUM_ART_SIZE, mActivity.getResources().getInteger(R.integer.BitmapSampleSize));
                // The source is decoded at ALBUM_ART_SIZE and turned into the decorated cover, and
                // the undecorated bitmap is recycled once the copy exists. Any Throwable here is
                // caught, logged and leaves null to be returned. Caching under the URI lets a
                // later getView for the same key skip the task.
                bitmap = createDecorFlowAlbumArtBitmap(oriBitmap);
                oriBitmap.recycle();

                // add to cache
                addBitmapToMemoryCache(String.valueOf(params[0]), bitmap);
            }
            catch (Throwable t) {
                Log.e(TAG, "BitmapWorkerTask: Error: " + t.getLocalizedMessage());
            }

            return bitmap;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The view may be gone or the decode may have failed. In either case nothing is set
            // and the view keeps the placeholder from getView.
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Holds one album art URI per gallery item and sizes every item from the screen once, at
     * construction. The list is filled by initAdapter and edited by setAlbumArtURIByIndex.
     */
    public class CacheGalleryBaseAdapter extends BaseAdapter {
        int AlbumHeight;
        int AlbumWidth;
        Context context;
        ArrayList<String> GalleryFileList;

        CacheGalleryBaseAdapter(Context cont) {
            this.context = cont;
            this.GalleryFileList = new ArrayList<String>();
            this.calculateBorderSize();
        }

        /**
         * A fresh ImageView is built on each call. An empty key or the UNKNOWN_ALBUMART_URI marker
         * goes straight to the shared placeholder. Otherwise a cached cover is used, and on a miss
         * a BitmapWorkerTask starts and the placeholder shows until onPostExecute replaces it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;

            imageView = new ImageView(context);
            imageView.setLayoutParams(new Gallery.LayoutParams(this.AlbumWidth, this.AlbumHeight));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            Bitmap bm = null;

            String imageKey = GalleryFileList.get(position);
            if (imageKey.length() > 0 && imageKey.compareTo(UNKNOWN_ALBUMART_URI) != 0) {
                bm = getBitmapFromMemCache(imageKey);

                if (bm == null) {
				    BitmapWorkerTask task = new BitmapWorkerTask(imageView);
                    task.execute(imageKey, Integer.toString(position));
			    }
            }

            if (bm == null) {
                imageView.setImageBitmap(mItemBackgroundBitmap);
            }
            else {
                imageView.setImageBitmap(bm);
            }

            return imageView;
        }

        @Override
        public int getCount() {
            return GalleryFileList.size();
        }

        @Override
        public Object getItem(int position) {
            return GalleryFileList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void add(String newitem) {
            GalleryFileList.add(newitem);
        }

        public void setDataByIndex(int index, String newitem) {
            GalleryFileList.set(index, newitem);
        }

        public void clear() {
            GalleryFileList.clear();
        }

        /**
         * Items are 49% of the shorter screen side, widened by a tenth and heightened by a
         * quarter. On a 480x800 screen iconSize is 235, giving items 258 wide and 293 high.
         */
        public void calculateBorderSize() {
            int screenwidth = mActivity.getWindowManager().getDefaultDisplay().getWidth();
            int screenHeight = mActivity.getWindowManager().getDefaultDisplay().getHeight();
            int iconSize = (int)(Math.min(screenwidth, screenHeight) * 0.49);
            this.AlbumWidth = iconSize + iconSize / 10;
            this.AlbumHeight = iconSize + iconSize / 4;
        }

        public int getAlbumWidth() {
            return AlbumWidth;
        }
    }

    // Album art
    protected static final int ALBUM_ART_SIZE = 200;
    /**
     * Marker for a track with no art. getView and updateAlbumArt compare it as text and never
     * decode it.
     */
    protected static final String UNKNOWN_ALBUMART_URI = "Unknown albumArtURI";
    protected static final String STATUS_STOPPED = "Stopped";
    protected static final String STATUS_PAUSED = "Paused";
    protected static final String STATUS_PLAYLING = "Playing";
    protected static final String TAG = "MusicPlayerController";

    // Bitmap cache entry
    public class Node {
        // Node type with doubly link
        public Node next; public Node prev;

        // Node data
        public String key; public Bitmap data = null;

        // Constructors
        public Node() {}
        public Node(String key, Bitmap data) {
            this.key = key;
            this.data = data;
        }
    }

    /**
     * Bitmap cache with a fixed entry limit; destroyed entries have their bitmaps recycled.
     */
    public class LRUCache {
        /**
         * Gives direct access to a key's node; the linked list only keeps the insertion order used
         * for eviction.
         */
        private HashMap<String, Node> nodeMap = new HashMap<String, Node>(); // Mapping for key-node
        /**
         * head and tail are sentinels with null key and data, so insertion and unlinking never
         * meet a null neighbour.
         */
        private Node head = null; // Pointer to head node
        private Node tail = null; // Pointer to tail node
        private int maxSize; // Max limited size

        // Constructors
        public LRUCache(int maxSize) {
            this.maxSize = maxSize;
            head = new Node(null, null); tail = new Node(null, null);
            head.next = tail; tail.prev = head;
        }

        // Private method
        private void addElementToListAtHead(Node node) {
            // Splices the node in right after the head sentinel. head.next.prev is set while
            // head.next still points at the old first node, so that node stays linked.
            node.next = head.next;
            node.prev = head;
            head.next.prev = node;
            head.next = node;
        }

        synchronized
        private void removeElementFromList(Node node) {
            // Unlinking also recycles any bitmap still held, so a destroyed entry must no longer
            // be shown by any view.
            if (node.data != null) {
                node.data.recycle();
                node.data = null;
            }

            node.prev.next = node.next;
            node.next.prev = node.prev;
        }

        // Public method
        synchronized
        public Bitmap get(String key) {
            // Returns null for an unknown key or for a node whose bitmap was cleared. The node
            // stays where it is in the list, so reads do not change which entry is evicted next.
            Node node = nodeMap.get(key);
            if (node == null) {
                return null;
            }

            if (nodeMap.size() == 1) {
                // We don't need to make any changes, since it's already at the front.
                return node.data;
            }
            else {
                return node.data;
            }
        }

        synchronized
        public void put(String key, Bitmap data) {
            // A known key has its old bitmap recycled and replaced in place and keeps its list
            // position. A new key goes to the head of the list.
            Node node = nodeMap.get(key);
            if (node != null) {
                // if the key is already in the dictionary, just update the data
                if (node.data != null) {
                    node.data.recycle();
                }

                node.data = data;
            }
            else {
                // Because we haven't seen it, it will be added.
                // STEP 1: Create a new node
                // STEP 2: Add node to doubly link at the head
                // STEP 3: Put the node in the dictionary under the key "key".
                node = new Node(key, data);
                nodeMap.put(key, node); addElementToListAtHead(node);

                // if the size is greater than the max size, then remove the least recently used item from the list.
                if (nodeMap.size() > maxSize) {
                    // The node just before the tail sentinel is the oldest insertion still
                    // present, since get never moves nodes. With maxSize 15, the 16th distinct key
                    // evicts the first one added.
                    Node last = tail.prev;
                    // An evicted bitmap may still be shown by a view, so it is left to the garbage
                    // collector instead of being recycled.
                    last.data = null;
                    // The map entry is removed after unlinking, using the node's own key.
                    removeElementFromList(last); nodeMap.remove(last.key);
                }
            }
        }

        /**
         * Unlinks every node and recycles each bitmap still held. onAnimLeaveEnd calls it just
         * before dropping its reference to the cache.
         */
        public void destroy() {
            Iterator iter = nodeMap.values().iterator();
            while (iter.hasNext()) {
                removeElementFromList((Node)(iter.next()));
            }
        }
    }

    // For seekbar
    private boolean mIsSeeking;

    /**
     * Created by the first initMusicControlBar and kept across page visits; later calls only
     * rebind it to the root view with restore.
     */
    private MusicControlBar mMusicControlBar;
    private HufHost mActivity = null;
    /**
     * Created once and kept. initDecorFlow and uninitDecorFlow attach it to and detach it from the
     * decorFlowWrap container.
     */
    private DecorFlow mDecorFlow = null;
    /**
     * Exists only between onAnimStartBegin and onAnimLeaveEnd. getView, BitmapWorkerTask and the
     * cache helpers all reach the cache through this field.
     */
    LRUCache mMemoryCache = null;

    // Items data
    private ArrayList<String> mAlbumArtList = new ArrayList<String>();
    /**
     * Holds the visibility set through showHideAlbum and showHideArtist, keyed by view id, so
     * restoreAllVisibilityConfig can reapply it after a configuration change.
     */
    private SparseArray<Integer> mVisibilityConfigMap = new SparseArray<Integer>();// ID, Visibility

    // Keep status
    private boolean mRepeatMode;
    private boolean mShuffleMode;
    /**
     * Index of the playing item as this controller knows it. The selection listener compares
     * gallery positions with it to decide how many next or previous steps to send.
     */
    private int mCurrentIndex = 0;
    private String mTitle = "", mAlbumName = "", mArtistName = "", mCurrentPosText = "", mDurationText = "", mAlbumArtURI = "";
    /**
     * Track length from setDuration, used to turn seek bar progress into a position.
     */
    private int mPlayingDuration;
    private Double mVolumeRate;

    /**
     * Makes the first onItemSelected callback pass without sending any step; later callbacks are
     * treated as moves.
     */
    private boolean isDecorFlowInited = false;

    private CacheGalleryBaseAdapter myCacheGalleryBaseAdapter;
    /**
     * 64-pixel square art for the album art button. Each updateAlbumArt replaces it, and
     * postConfigChanged reapplies it.
     */
    private Bitmap mAlbumArtBitmap = null;
    /**
     * Decorated default cover shown by any gallery item with no bitmap yet. It is built once per
     * visit and recycled in onAnimLeaveEnd.
     */
    private Bitmap mItemBackgroundBitmap;

    public MusicPlayerController(HufHost activity) {
        mActivity = activity;
        mMusicControlBar = null;
    }

    @Override
    public int getRootID() {
        return R.id.viewMusicPlayer;
    }

    /**
     * The placeholder must exist before initDecorFlow sets the adapter. initMusicControlBar must
     * run before initListener, which calls mMusicControlBar.initListener and uses mDecorFlow. A
     * new 15-entry cache is made on each visit because onAnimLeaveEnd destroys the previous one.
     */
    @Override
    public void onAnimStartBegin() {
        // Init cache mechanism
        mMemoryCache = new LRUCache(15);

        if (mAlbumArtList.size() > 0) {
            initAdapter();
        }

        loadItemBackgroundBitmap();

        initDecorFlow();
        mDecorFlow.setVisibility(View.VISIBLE);

        initMusicControlBar();
        initListener();
    }

    @Override
    public void onAnimStartEnd() {
    }

    @Override
    public void onAnimLeaveBegin() {
    }

    /**
     * Cached covers are recycled first, then the adapter list is emptied and the gallery notified.
     * Next the gallery is detached and hidden, and the placeholder is recycled last. The next
     * onAnimStartBegin rebuilds the cache and the placeholder.
     */
    @Override
    public void onAnimLeaveEnd() {
        if(mMemoryCache != null) {
            mMemoryCache.destroy();
            mMemoryCache = null;
        }

        if (myCacheGalleryBaseAdapter != null) {
            myCacheGalleryBaseAdapter.clear();
            myCacheGalleryBaseAdapter.notifyDataSetChanged();
        }

        uninitDecorFlow();
        if (mDecorFlow != null) {
            mDecorFlow.setVisibility(View.GONE);
        }
        recycleBitmap();
    }

    /**
     * Pairs with postConfigChanged, which reattaches under the same visibility check. A view can
     * have only one parent, so it must be removed before initDecorFlow adds it again.
     */
    @Override
    public void preConfigChanged() {
        if (getRootView().getVisibility() != View.GONE) {
            uninitDecorFlow();
        }
    }

    /**
     * The album art button gets its bitmap back even when the page is hidden. When it shows, the
     * views are rebuilt from the saved text, index, duration and visibility fields.
     */
    @Override
    public void postConfigChanged() {
        setPlaybackAlbumArt(mAlbumArtBitmap);

        if (getRootView().getVisibility() != View.GONE) {
            initDecorFlow();
            initMusicControlBar();
            initListener();
            updatePlayitemInfo();
            updateCurrentPositionText();
            updateDurationText();
            restoreAllVisibilityConfig();
        }
    }

    @Override
    public View getRootView() {
        return mActivity.findViewById(R.id.viewMusicPlayer);
    }

    @Override
    public int getBGDrawable() {
        return R.drawable.music_player_bg;
    }

    @Override
    public int getHeadBGDrawable() {
        return -1;
    }

    @Override
    public int getBGSamplingSize() {
        return 2;
    }

    @Override
    public void setDomVisibility(String dom, boolean visibility) {
    }

    private void saveVisibilityConfig(int viewid, int visibility) {
        mVisibilityConfigMap.put(viewid, visibility);
    }

    /**
     * Each saved id is looked up again on the activity, so the saved state lands on the views
     * inflated after the change.
     */
    private void restoreAllVisibilityConfig() {
        View view;
        int viewid, visibility;
        for (int i = 0; i < mVisibilityConfigMap.size(); i++) {
           viewid = mVisibilityConfigMap.keyAt(i);
           view = mActivity.findViewById(viewid);
           visibility = mVisibilityConfigMap.get(viewid);
           view.setVisibility(visibility);
        }
    }

    /**
     * Listeners are attached to the views found at this moment, which is why postConfigChanged
     * runs this again.
     */
    protected void initListener() {
        View root = getRootView();

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.CallJSFunction("huf.MusicPlayerController.onBackButtonClick", null);
            }
        };
        Button btnBack = (Button) root.findViewById(R.id.TopBackButton);
        btnBack.setOnClickListener(listener);

        mMusicControlBar.initListener();

        SeekBar seekBar = (SeekBar)root.findViewById(R.id.seekBar);
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress is scaled to the track. With max 100, progress 50 and
                    // mPlayingDuration 240000, the handler receives "120000". Only user drags are
                    // forwarded, so setProgress calls from setPlayingProgress are not sent back.
                    String[] params = { Integer.toString((int)(((float)progress / seekBar.getMax()) * mPlayingDuration)) };
                    mActivity.CallJSFunction("huf.MusicPlayerController.onSeekBarChange", params);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While the thumb is held, setPlayingProgress and setCurrentPositionText leave the
                // bar and text alone, so playback updates do not fight the drag.
                mIsSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mIsSeeking = false;
            }
        });

        mDecorFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (isDecorFlowInited == false) {
                    isDecorFlowInited = true;
                }
                else {
                    // One handler call is sent per index step, and mCurrentIndex follows each one;
                    // moving from 2 to 5 sends three next calls and leaves mCurrentIndex at 5. If
                    // mCurrentIndex was already moved to the reported position, no call is sent.
                    if (position > mCurrentIndex) {
                        // Switch to Next
                        while (position != mCurrentIndex) {
                            mActivity.CallJSFunction("huf.MusicPlayerController.onNextButtonClick", null);
                            mCurrentIndex++;
                        }
                    }
                    else if (position < mCurrentIndex) {
                        // Switch to Prev
                        while (position != mCurrentIndex) {
                            mActivity.CallJSFunction("huf.MusicPlayerController.onPreviousButtonClick", null);
                            mCurrentIndex--;
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onChangedBackground(boolean isOrientation) {
    }

    /**
     * Built only when absent, so it lasts until recycleBitmap clears it. The plain decoded
     * resource is recycled once the decorated copy exists.
     */
    private void loadItemBackgroundBitmap() {
        if (mItemBackgroundBitmap == null) {
            Bitmap defaultBackground = BitmapUtil.decodeSampledBitmapFromResource(mActivity, R.drawable.musicplayer_img_default_albumart, ALBUM_ART_SIZE, ALBUM_ART_SIZE, -1);
            mItemBackgroundBitmap = createDecorFlowAlbumArtBitmap(defaultBackground);
            defaultBackground.recycle();
        }
    }

    /**
     * Squares the image at ALBUM_ART_SIZE, adds a reflection and then a shadow, recycling each
     * intermediate once the next exists. The input is left to the caller, and a null input gives
     * null.
     */
    private Bitmap createDecorFlowAlbumArtBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap squareBmp = BitmapUtil.createSquareBitmap(bitmap, ALBUM_ART_SIZE);
        Bitmap bmpReflect = BitmapUtil.createBitmapWithReflect(squareBmp, true, 0.25f);
        squareBmp.recycle();

        Bitmap result = BitmapUtil.createBitmapWithVerticalShadow(bmpReflect, 20, 176, 12.0f);
        bmpReflect.recycle();

        return result;
    }

    private void recycleBitmap() {
        if (mItemBackgroundBitmap != null) {
            mItemBackgroundBitmap.recycle();
            mItemBackgroundBitmap = null;
        }
    }

    /**
     * The gallery is created once, but every call reattaches it, resets its adapter and restores
     * the selection from mCurrentIndex.
     */
    protected void initDecorFlow() {
        // Set DecorFlow
        if (mDecorFlow == null) {
            mDecorFlow = new DecorFlow(mActivity);
            mDecorFlow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Negative spacing makes neighbouring covers overlap by a fifth of an item; for width
            // 258 the spacing is -51. The adapter gives the item width, so a page opened with an
            // empty album art list gets its (empty) adapter here.
            if (myCacheGalleryBaseAdapter == null) {
                initAdapter();
            }
            mDecorFlow.setSpacing((int)(myCacheGalleryBaseAdapter.getAlbumWidth() * -0.2));
        }

        ViewGroup wrap = (ViewGroup)getRootView().findViewById(R.id.decorFlowWrap);
        wrap.addView(mDecorFlow);

        mDecorFlow.setAdapter(myCacheGalleryBaseAdapter);
        setSelectionIndex(mCurrentIndex);
    }

    protected void uninitDecorFlow() {
        if (mDecorFlow != null) {
            ViewGroup wrap = (ViewGroup)getRootView().findViewById(R.id.decorFlowWrap);
            wrap.removeView(mDecorFlow);
        }
    }

    /**
     * Only the previous and next callbacks act here; the other callbacks are empty. On first
     * build, mVolumeRate from setVolume seeds the volume bar.
     */
    private void initMusicControlBar() {
        if (mMusicControlBar == null) {
            mMusicControlBar = new MusicControlBar(mActivity, getRootView());

            mMusicControlBar.setOnClickListener(new MusicControlBar.OnClickListener() {
                @Override
                public void onShuffleButtonClick() {
                }

                @Override
                public void onRepeatButtonClick() {
                }

                @Override
                public void onPreviousButtonClick() {
                    switchToPreviousItem();
                }

                @Override
                public void onPlayPauseButtonClick() {
                }

                @Override
                public void onNextButtonClick() {
                    switchToNextItem();
                }
            });

            // The page's own volume bar, with the player's thumbs for sound and mute.
            mMusicControlBar.initVolumeBar(getRootView());
            mMusicControlBar.setThumb(R.drawable.player_seekbar_volume_thumb, R.drawable.player_seekbar_volume_thumb_mute);
            mMusicControlBar.setVolumeBar(mVolumeRate);
        }
        else {
            mMusicControlBar.restore(getRootView());
        }
    }

    /**
     * Locking the cache object, which LRUCache's synchronized methods also lock, makes the lookup
     * and the insert one step against other worker tasks. A key that already holds a bitmap is not
     * replaced.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        synchronized (mMemoryCache) {
            if (getBitmapFromMemCache(key) == null) {
                mMemoryCache.put(key, bitmap);
            }
        }
    }

    /**
     * Throws if called while mMemoryCache is null, outside a page visit.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * Replaces any previous adapter with a new one that copies mAlbumArtList in order. Callers set
     * it on the gallery themselves.
     */
    private void initAdapter() {
        myCacheGalleryBaseAdapter = new CacheGalleryBaseAdapter(mActivity);

        for (int i = 0; i < mAlbumArtList.size(); i++) {
            if (myCacheGalleryBaseAdapter != null) {
                myCacheGalleryBaseAdapter.add(mAlbumArtList.get(i));
            }
        }
    }

    protected void updateCurrentPositionText() {
        TextView textView = (TextView) getRootView().findViewById(R.id.textViewCurrent);
        textView.setText("" + mCurrentPosText);
    }

    protected void updateDurationText() {
        TextView textView = (TextView) getRootView().findViewById(R.id.textViewDuration);
        textView.setText("" + mDurationText);
    }

    /**
     * Swaps the volume thumb between the muted and unmuted drawables on the UI thread.
     */
    private void setVolumeBtnState(final boolean isMuted) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SeekBar seekBarVolume = (SeekBar)getRootView().findViewById(R.id.seekBarVolume);
                int thumbId = isMuted ? R.drawable.player_seekbar_volume_thumb_mute : R.drawable.player_seekbar_volume_thumb;
                seekBarVolume.setThumb(mActivity.getResources().getDrawable(thumbId));
            }
        });
    }

    /**
     * mCurrentIndex is set before the gallery moves, so a selection callback for this position
     * finds no gap and sends no step calls.
     */
    private void setSelectionIndex(int CurrentIndex) {
        mCurrentIndex = CurrentIndex;

        if (mDecorFlow != null) {
            mDecorFlow.setSelection(mCurrentIndex);
        }
    }

    public void clearAlbumArtList() {
        mAlbumArtList.clear();
    }

    /**
     * Appends one URI. The gallery sees the list only when initAdapter copies it, as in
     * onAnimStartBegin or refreshDecorFlow.
     */
    public void setAlbumArtURI(String albumArtURI) {
        mAlbumArtList.add(albumArtURI);
    }

    /**
     * The index arrives as text and must parse to an int within both lists, and the adapter must
     * already exist. The lists change on the calling thread, while the redraw is posted to the UI
     * thread.
     */
    public void setAlbumArtURIByIndex(String index, String albumArtURI) {
        Log.i(TAG, "setAlbumArtURIByIndex " + index + " " + albumArtURI);
        mAlbumArtList.set(Integer.parseInt(index), albumArtURI);
        myCacheGalleryBaseAdapter.setDataByIndex(Integer.parseInt(index), albumArtURI);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                myCacheGalleryBaseAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Fields are written inside the runnable, on the UI thread, just before the views are
     * refreshed from them.
     */
    public void setPlayitemInfo(final String title, final String albumName, final String artistName, final String albumArtURI, final String duration) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTitle = title;
                mAlbumName = albumName;
                mArtistName = artistName;
                mAlbumArtURI = albumArtURI;

                updatePlayitemInfo();
                updateAlbumArt();
            }
        });
    }

    protected void updatePlayitemInfo() {
        View root = getRootView();
        TextView textViewTitle = (TextView) root.findViewById(R.id.textViewTitle);
        TextView textViewAlbum = (TextView) root.findViewById(R.id.textViewAlbum);
        TextView textViewArtist = (TextView) root.findViewById(R.id.textViewArtist);

        textViewTitle.setText("" + mTitle);
        textViewAlbum.setText("" + mAlbumName);
        textViewArtist.setText("" + mArtistName);
    }

    /**
     * The previous art is recycled first. A blank or UNKNOWN_ALBUMART_URI value, or a failed
     * decode, leaves mAlbumArtBitmap null, and setPlaybackAlbumArt then shows the list icon.
     * Decoding runs on the calling thread, which is the UI thread when setPlayitemInfo calls this.
     */
    protected void updateAlbumArt() {
        Log.i(TAG, "updateAlbumArt");

        if (mAlbumArtBitmap != null) {
            mAlbumArtBitmap.recycle();
            mAlbumArtBitmap = null;
        }

        ImageButton btnAlbumArt = (ImageButton)mActivity.findViewById(R.id.btnAlbumArt);
        if (btnAlbumArt != null) {
            if (mAlbumArtURI.length() > 0 && mAlbumArtURI.compareTo(UNKNOWN_ALBUMART_URI) != 0) {
                // Store album art in mAlbumArtBitmap
                final int sampleSize = mActivity.getResources().getInteger(R.integer.BitmapSampleSize);
                Bitmap bitmap = BitmapUtil.decodeSampledBitmapFromUri(mActivity, mAlbumArtURI, 64, 64, sampleSize);
                if (bitmap != null) {
                    mAlbumArtBitmap = BitmapUtil.createSquareBitmap(bitmap, 64);
                    bitmap.recycle();
                }
            }

            setPlaybackAlbumArt(mAlbumArtBitmap);
        }
    }

    protected void setPlaybackAlbumArt(Bitmap bitmap) {
        ImageButton btnAlbumArt = (ImageButton)mActivity.findViewById(R.id.btnAlbumArt);
        if (bitmap != null) {
            Drawable drawable = new BitmapDrawable(bitmap);
            btnAlbumArt.setImageDrawable(drawable);
        }
        else {
            btnAlbumArt.setImageResource(R.drawable.browser_music_list);
        }
    }

    /**
     * strProgress is a fraction of the track: 0.25 gives progress 25 on the 0..100 bar set in
     * initListener.
     */
    public void setPlayingProgress(final String strProgress) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mIsSeeking == false) {
                    View root = getRootView();
                    float pos = Float.valueOf(strProgress);

                    SeekBar seekbar = (SeekBar)root.findViewById(R.id.seekBar);

                    seekbar.setProgress((int)(seekbar.getMax() * pos));
                }
            }
        });
    }

    public void setCurrentPositionText(final String currentPosText) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIsSeeking == false) {
                    mCurrentPosText = currentPosText;
                    updateCurrentPositionText();
                }
            }
        });
    }

    /**
     * Parsed on the calling thread with no UI work; a non-numeric string throws
     * NumberFormatException.
     */
    public void setDuration(String strDuration) {
        mPlayingDuration = Integer.parseInt(strDuration);
    }

    public void setDurationText(final String durationText) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDurationText = durationText;
                updateDurationText();
            }
        });
    }

    /**
     * Parsing happens on the calling thread, so a bad value throws there rather than in the UI
     * post.
     */
    public void setCurrentIndex(String strCurrentIndex) {
        final int currentIndex = Integer.parseInt(strCurrentIndex);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setSelectionIndex(currentIndex);
            }
        });
    }

    public void setPlaybackStatus(final String curState) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMusicControlBar != null) {
                    mMusicControlBar.setPlaybackStatus(curState);
                }
            }
        });
    }

    /**
     * mRepeatMode is stored before the UI post; switchToNextItem and switchToPreviousItem read it
     * for wrap-around.
     */
    public void setRepeatState(String isRepeat) {
        mRepeatMode = Boolean.parseBoolean(isRepeat);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMusicControlBar != null) {
                    mMusicControlBar.setRepeatState(mRepeatMode);
                }
            }
        });
    }

    public void setShuffleState(String isShuffle) {
        mShuffleMode = Boolean.parseBoolean(isShuffle);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMusicControlBar != null) {
                    mMusicControlBar.setShuffleState(mShuffleMode);
                }
            }
        });
    }

    /**
     * The rate is also kept in mVolumeRate, so a control bar built later by initMusicControlBar
     * starts from it.
     */
    public void setVolume(final String position) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mVolumeRate = Double.parseDouble(position);

                if (mMusicControlBar != null) {
                    mMusicControlBar.setVolumeBar(Double.parseDouble(position));
                }
            }
        });
    }

    /**
     * Steps back one cover unless already at the first item. There, repeat mode wraps to the last
     * item, and otherwise nothing happens. mCurrentIndex moves before the scroll, so a selection
     * callback for that position sends no extra previous call.
     */
    public void switchToPreviousItem() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDecorFlow != null) {
                    if (mCurrentIndex > 0) {
                        mCurrentIndex--;
                        mDecorFlow.scroll(1);
                    }
                    else if (mRepeatMode) {
                        setSelectionIndex(mDecorFlow.getCount() - 1);
                    }
                }
            }
        });
    }

    /**
     * With 10 items at index 9, repeat on selects item 0 and repeat off does nothing.
     */
    public void switchToNextItem() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDecorFlow != null) {
                    if (mCurrentIndex < mDecorFlow.getCount() - 1) {
                        mCurrentIndex++;
                        mDecorFlow.scroll(0);
                    }
                    else if (mRepeatMode) {
                        setSelectionIndex(0);
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the adapter from mAlbumArtList and swaps it into the gallery; mDecorFlow must
     * already exist.
     */
    public void refreshDecorFlow() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initAdapter();
                mDecorFlow.setAdapter(myCacheGalleryBaseAdapter);
            }
        });
    }

    /**
     * INVISIBLE keeps the text's layout space. The choice is saved so postConfigChanged can
     * reapply it.
     */
    public void showHideAlbum(boolean show) {
        final boolean isShow = show;
        mActivity.runOnUiThread(new Runnable() {
           @Override
           public void run() {
               TextView textViewAlbum = (TextView)getRootView().findViewById(R.id.textViewAlbum);
               int visibility = isShow ? View.VISIBLE : View.INVISIBLE;
               textViewAlbum.setVisibility(visibility);
               saveVisibilityConfig(R.id.textViewAlbum, visibility);
            }
        });
    }

    /**
     * Same as showHideAlbum, for the artist text.
     */
    public void showHideArtist(boolean show) {
        final boolean isShow = show;
        mActivity.runOnUiThread(new Runnable() {
           @Override
           public void run() {
               TextView textViewArtist = (TextView)getRootView().findViewById(R.id.textViewArtist);
               int visibility = isShow ? View.VISIBLE : View.INVISIBLE;
               textViewArtist.setVisibility(visibility);
               saveVisibilityConfig(R.id.textViewArtist, visibility);
            }
        });
    }
}
