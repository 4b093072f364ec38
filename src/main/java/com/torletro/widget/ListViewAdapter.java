/*
 * Backs a ListView that shows one row per album, with one detail view per track inside each row.
 * The ArrayAdapter list holds one item per album, and mData holds every track, grouped by album
 * id. Album art is decoded on a background DecodeThread that reads a bounded queue. Each result is
 * posted to the UI thread and applied only if its row is still on screen, and the thread waits for
 * that update before decoding the next one. The list is refreshed only through forceNotify, and
 * init must run before rows are bound so the detail-view cache is filled.
 */
package com.torletro.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.layout.ContentBrowserView;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.util.BitmapUtil;

import java.util.ArrayList;

/**
 * Adapter positions equal album ids, because super.add runs once for each new album, in the same
 * order that albums enter mAlbumList.
 */
class ListViewAdapter extends ArrayAdapter<ListViewData> {
    private static final String TAG = "ListViewAdapter";

    private static final int LAYOUT_ROW = R.layout.music_listview_row;
    private static final int LAYOUT_ROW_DETAILS = R.layout.music_listview_row_details;
    private static final int LAYOUT_FOOTER = R.layout.music_listview_footer;

    private static final int ID_LAYOUT_ROW_LISTS = R.id.musicListViewRowLists;
    private static final int ID_VIEW_CHECKBOX = R.id.musicListViewCheckBox;
    private static final int ID_VIEW_ARTWORK_ALBUM = R.id.musicListViewArtworkAlbums;
    private static final int ID_VIEW_ARTWORK_ARTIST = R.id.musicListViewArtworkArtists;
    private static final int ID_VIEW_ARTWORK = R.id.musicListViewArtwork;
    private static final int ID_VIEW_ARTWORKDEFAULT = R.id.musicListViewArtworkDefault;

    /**
     * Fade-in length in milliseconds for newly decoded artwork.
     */
    private static final int FADEIN_DURATION = 500;

    private final Activity mActivity;

    private final ListView mView;

    private ContentBrowserView.onClickListener mListener = null;

    /**
     * When true, getView keeps a row's current artwork instead of clearing it and queueing a
     * decode, and scrapped rows keep their bitmap instead of passing it to the cache. Touch
     * release or any scroll movement sets it back to false.
     */
    private boolean mNoUpdateAlbumArt = false;

    private boolean mShowCheckbox = false;

    /**
     * Next track id: addData assigns it and then increments it, so ids run 0, 1, 2 in the order
     * tracks are added.
     */
    private int mDataSize = 0;

    /**
     * Track id that shows the playing marker, or -1 for none.
     */
    private int mOnPlayingIndex = -1;

    /**
     * Album id and detail view of the last detail row built, which addRowDetails uses to show a
     * separator line between tracks of the same album.
     */
    private int mLastAddedAlbumId = -1;
    private View mLastAddedRow = null;
    private View mFooter = null;

    private boolean mShowArtworkTitle = false;

    /**
     * Set by resetData(true) and consumed by the next toggleCheckbox, so the first toggle after a
     * reset does not suppress artwork loading.
     */
    private boolean isReset = false;
    /**
     * Gates whether getView queues artwork decodes; it is changed only through setAddDone.
     */
    private boolean addDone = false;
    /**
     * Guards mCheckedArr and the checkbox state, which are read while rows are built and changed
     * by the checkbox methods.
     */
    private Object LOCK_CHECK = new Object();

    /**
     * Album names, where the index in this list is the album id, the index into mData and the
     * adapter position.
     */
    private ArrayList<String> mAlbumList = new ArrayList<String>();

    /**
     * Tracks grouped by album id; element 0 of each group supplies the row's artwork, album and
     * artist text.
     */
    private ArrayList<ArrayList<ListViewData>> mData = new ArrayList<ArrayList<ListViewData>>();

    /**
     * Bitmaps handed over by scrapped rows, capped at MAX_CACHEBITMAP, with the oldest recycled
     * first.
     */
    private ArrayList<Bitmap> mCacheBitmap = new ArrayList<Bitmap>();

    /**
     * Checked track ids, matched with Integer.equals through indexOf.
     */
    private ArrayList<Integer> mCheckedArr = new ArrayList<Integer>();

    public ListViewAdapter(Activity activity, ListView view) {
        super(activity, LAYOUT_ROW);
        Log.i(TAG, "ListViewAdapter");
        mActivity = activity;
        mView = view;

        // to cancel view cache
        mView.setScrollingCacheEnabled(false);

        // When the list scraps a row, its bitmap moves into the bounded cache, where it is
        // recycled after ten newer bitmaps arrive.
        mView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                if (!mNoUpdateAlbumArt) {
                    ViewHolder vh = (ViewHolder) view.getTag();
                    addToCache(vh.bitmap);
                }
            }
        });
        mView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll movement turns artwork loading back on, so rows that come into view
                // decode their art.
                if (scrollState != SCROLL_STATE_IDLE) {
                    mNoUpdateAlbumArt = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        mNoUpdateAlbumArt = false;
                        break;
                }
                // Returning false leaves the touch for the ListView's own scrolling and click
                // handling.
                return false;
            }
        });

        // The decoder runs from construction; resetData(true) replaces it, while reset leaves it
        // stopped.
        mDecodeThread.start();
    }

    /**
     * Attached as the tag of each album row view, so the decoder and getView can reach its image
     * views and its current bitmap.
     */
    class ViewHolder {
        public String lastAlbumArt = null;
        public String albumArt = null;
        public Bitmap bitmap = null;
        public ImageView imgViewArtwork = null;
        public ImageView imgViewArtworkDefault = null;
        public int index = -1;
        public View rowView = null;
    }

    private static final int MAX_CACHEBITMAP = 10;

    /**
     * Number of track detail views that init inflates up front; getRowDetailsView hands them out
     * in turn.
     */
    private static final int MAX_ROW_VIEW_CACHE = 200;
    private ArrayList<View> mRowDetailsViewCache = new ArrayList<View>();
    /**
     * Starts at -1 so that the first view handed out is at index 0.
     */
    private int mCurrRowDetailsCacheIndex = -1;

    /**
     * Converts an adapter position to a child index among the on-screen views, or -1 if it is off
     * screen. Example: first visible position 5, no headers, position 7 gives child 2, but only if
     * at least three children exist.
     */
    private int getVisibleIndex(int position) {
        final int firstPosition = mView.getFirstVisiblePosition() - mView.getHeaderViewsCount();
        int result = position - firstPosition;
        if (result < 0 || result >= mView.getChildCount()) {
            result = -1;
        }
        return result;
    }

    private void initRowCache() {
        View currView;
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < MAX_ROW_VIEW_CACHE; i++) {
            currView = inflater.inflate(LAYOUT_ROW_DETAILS, null, false);
            mRowDetailsViewCache.add(currView);
        }
    }

    /**
     * Single worker that decodes artwork from a FIFO queue capped at MAX_COMMAND. When the queue
     * is full the oldest command is dropped, so twelve quick requests leave only the last ten.
     */
    private class DecodeThread extends Thread {
        private String TAG = "DecodeThread";

        private int MAX_COMMAND = 10;

        private boolean mRunning = true;

        private Object LOCK = new Object();

        private boolean mUIBlock = false;

        class Command {
            public String albumArt;
            public int position;
        }

        private ArrayList<Command> mCmdList = new ArrayList<Command>();

        /**
         * Sleeps on LOCK while the queue is empty, and add's notify wakes it. After waking,
         * mRunning is checked again because interrupt clears the queue and stops the loop.
         */
        public void run() {
            while (mRunning) {
                synchronized (LOCK) {
                    if (mCmdList.size() <= 0) {
                        try {
                            Log.d(TAG, "waiting...");
                            LOCK.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                if (mRunning) {
                    final Command cmd = getCmd();
                    // The queue can be empty here after a wake-up with nothing to take, for
                    // example once interrupt has cleared it.
                    if (cmd == null) {
                        continue;
                    }
                    Log.d(TAG, "command: " + cmd.albumArt + " " + cmd.position);
                    // The same resource value bounds both the decode width and the decode height.
                    int decodesize = mActivity.getResources().getInteger(R.integer.browser_music_list_decode_size);
                    Bitmap bmp = BitmapUtil.decodeSampledBitmapFromUri(mActivity, cmd.albumArt, decodesize, decodesize);
                    if (bmp != null) {
                        // mRunning is checked after each slow step, so a thread stopped by
                        // resetData recycles its bitmaps instead of posting them.
                        if (!mRunning) {
                            bmp.recycle();
                            continue;
                        }
                        // The four ints are read in Rect's left, top, right, bottom order.
                        int[] rectArr = mActivity.getResources().getIntArray(R.array.browser_music_list_bordercontentpos);
                        Rect rect = new Rect(rectArr[0], rectArr[1], rectArr[2], rectArr[3]);
                        final Bitmap newBmp = BitmapUtil.createBitmapWithBackground(mActivity, bmp, true, rect, R.drawable.browser_music_list, true, false, 1);
                        if (newBmp != null) {
                            if (!mRunning) {
                                newBmp.recycle();
                                continue;
                            }
                            // Set before posting; the loop below polls every 100 ms until the UI
                            // runnable clears it, so only one decoded bitmap is in flight at a
                            // time.
                            mUIBlock = true;
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // The row may have scrolled away since the command was queued;
                                    // in that case the bitmap is recycled instead of shown.
                                    int child = getVisibleIndex(cmd.position);
                                    if (child < 0) {
                                        mUIBlock = false;
                                        newBmp.recycle();
                                    } else {
                                        Log.d(TAG, "update ui: wantedChild: " + child);
                                        View v = mView.getChildAt(child);
                                        ViewHolder myvh = (ViewHolder) v.getTag();

                                        // The row now owns the bitmap: getView recycles it on
                                        // rebinding, or the recycler listener moves it to the
                                        // cache.
                                        myvh.bitmap = newBmp;
                                        myvh.imgViewArtwork.setImageDrawable(new BitmapDrawable(myvh.bitmap));
                                        myvh.imgViewArtworkDefault.setVisibility(View.GONE);
                                        myvh.imgViewArtwork.setVisibility(View.VISIBLE);
                                        // Fades from 20% to full opacity.
                                        Animation animFadeIn = new AlphaAnimation(0.2f, 1.0f);
                                        animFadeIn.setDuration(FADEIN_DURATION);
                                        myvh.imgViewArtwork.startAnimation(animFadeIn);
                                        mUIBlock = false;
                                    }
                                }
                            });
                            if (mRunning) {
                                // The wait also ends when mRunning turns false, so interrupt does
                                // not leave the thread stuck waiting on the UI.
                                while (mUIBlock && mRunning) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        private synchronized Command getCmd() {
            synchronized (LOCK) {
                // FIFO: the oldest remaining command is taken first.
                return mCmdList.size() > 0 ? mCmdList.remove(0) : null;
            }
        }

        public synchronized void add(String albumArt, int position) {
            // Null or empty artwork paths queue nothing.
            if (albumArt != null && albumArt.length() > 0) {
                Command newcmd = new Command();
                newcmd.albumArt = albumArt;
                newcmd.position = position;
                synchronized (LOCK) {
                    if (mCmdList.size() >= MAX_COMMAND) {
                        mCmdList.remove(0);
                    }
                    Log.w(TAG, "add: " + newcmd.albumArt + " " + newcmd.position);
                    mCmdList.add(newcmd);
                    LOCK.notify();
                }
            }
        }

        /**
         * Clears the flag and the queue before Thread.interrupt breaks any wait or sleep. A
         * stopped thread cannot be started again, which is why resetData(true) builds a new one.
         */
        public void interrupt() {
            mRunning = false;
            synchronized (LOCK) {
                mCmdList.clear();
            }
            super.interrupt();
        }
    };

    private DecodeThread mDecodeThread = new DecodeThread();

    public synchronized void setAddDone(boolean set) {
        addDone = set;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ListViewData currData = mData.get(position).get(0);
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(LAYOUT_ROW, parent, false);
            rowView.setDrawingCacheEnabled(false);
            rowView.setOnClickListener(null);
            rowView.setOnLongClickListener(null);
            ViewHolder vh = new ViewHolder();
            vh.imgViewArtwork = rowView.findViewById(ID_VIEW_ARTWORK);
            vh.imgViewArtworkDefault = rowView.findViewById(ID_VIEW_ARTWORKDEFAULT);
            vh.index = position;
            vh.rowView = rowView;
            rowView.setTag(vh);
        }
        if (!mNoUpdateAlbumArt) {
            ViewHolder vh = (ViewHolder) rowView.getTag();
            vh.imgViewArtworkDefault.setVisibility(View.VISIBLE);
            vh.imgViewArtwork.setVisibility(View.GONE);
            // The old drawable's callback is detached before its bitmap is recycled below.
            if (vh.imgViewArtwork.getDrawable() != null)
                vh.imgViewArtwork.getDrawable().setCallback(null);
            vh.imgViewArtwork.setImageDrawable(null);
            if (vh.bitmap != null) {
                vh.bitmap.recycle();
                vh.bitmap = null;
            }
            if (addDone) {
                mDecodeThread.add(currData.albumArt, position);
            }
        }
        setTextView(rowView, ID_VIEW_ARTWORK_ALBUM, currData.album);
        setTextView(rowView, ID_VIEW_ARTWORK_ARTIST, currData.artist);
        addRowDetails(rowView, position);
        // The album and artist headings show only when mShowArtworkTitle is set, and the detail
        // rows show those fields in the opposite case.
        int vis = mShowArtworkTitle ? View.VISIBLE : View.INVISIBLE;
        rowView.findViewById(ID_VIEW_ARTWORK_ALBUM).setVisibility(vis);
        rowView.findViewById(ID_VIEW_ARTWORK_ARTIST).setVisibility(vis);
        return rowView;
    }

    public void setOnClickListener(ContentBrowserView.onClickListener listener) {
        mListener = listener;
    }

    public synchronized void reset() {
        // Stops the decoder without replacing it, so no artwork decodes until resetData(true).
        resetData(false);
    }

    /**
     * The decoder is interrupted first so it stops posting bitmaps to rows that are being cleared.
     * ArrayAdapter.clear's own refresh goes through the empty notifyDataSetChanged, so the final
     * forceNotify is what redraws the empty list.
     */
    public synchronized void resetData(boolean doCreateDecodeThread) {
        Log.i(TAG, "reset: " + doCreateDecodeThread);

        mDecodeThread.interrupt();

        clear();
        clearCache();

        mShowCheckbox = false;

        mDataSize = 0;
        mOnPlayingIndex = -1;
        mLastAddedAlbumId = -1;
        mLastAddedRow = null;

        mAlbumList.clear();
        synchronized (LOCK_CHECK) {
            mCheckedArr.clear();
        }
        for (int i = 0; i < mData.size(); i++)
            mData.get(i).clear();
        mData.clear();

        if (doCreateDecodeThread) {
            mDecodeThread = new DecodeThread();
            mDecodeThread.start();

            // Lets the next toggleCheckbox keep artwork loading on.
            isReset = true;
        }

        forceNotify();
    }

    public synchronized void init() {
        Log.i(TAG, "init");
        // Fills the detail-view cache that addRowDetails draws from, so it must run before rows
        // are bound.
        initRowCache();
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFooter = inflater.inflate(LAYOUT_FOOTER, mView, false);
        // The footer is added before setAdapter, which older ListView versions require, and it
        // cannot be selected.
        mView.addFooterView(mFooter, null, false);
        mView.setAdapter(this);
        mView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the list and empties both caches, so rows bound afterwards get no detail views until
     * init runs again.
     */
    public synchronized void uninit() {
        Log.i(TAG, "uninit");
        mView.setVisibility(View.INVISIBLE);
        mView.removeFooterView(mFooter);
        clearCache();
        mRowDetailsViewCache.clear();
    }

    /**
     * Recycles every cached bitmap and empties the cache.
     */
    public synchronized void clearCache() {
        Log.i(TAG, "clearCache");
        Bitmap each = null;
        for (int i = 0; i < mCacheBitmap.size(); i++) {
            each = mCacheBitmap.get(i);
            if (each != null) {
                each.recycle();
            }
        }
        mCacheBitmap.clear();
    }

    /**
     * Hands out cached detail views in turn, detaching each one from its previous row first.
     * Trace: the index goes -1 → 0, … 198 → 199, then 199 % 199 = 0 → 1, so later cycles run 1 to
     * 199. It returns null when the cache is empty.
     */
    private View getRowDetailsView() {
        View result = null;
        if (mRowDetailsViewCache.size() > 0) {
            mCurrRowDetailsCacheIndex %= (MAX_ROW_VIEW_CACHE-1);
            mCurrRowDetailsCacheIndex++;
            result = mRowDetailsViewCache.get(mCurrRowDetailsCacheIndex);
            if (result.getParent() != null) {
                ((ViewGroup) result.getParent()).removeView(result);
            }
        }
        return result;
    }

    /**
     * albumid is the adapter position. Old detail views are removed, and one cached view is filled
     * for each track in that album.
     */
    private void addRowDetails(View rowAlbum, int albumid) {
        ViewGroup rowLists = rowAlbum.findViewById(ID_LAYOUT_ROW_LISTS);
        rowLists.removeAllViews();
        ListViewData curr = null;
        View rowDetails = null;
        int vis;
        for (int i = 0; i < mData.get(albumid).size(); i++) {
            curr = mData.get(albumid).get(i);
            rowDetails = getRowDetailsView();

            setTextView(rowDetails, R.id.musicListViewTitle, curr.title);
            setTextView(rowDetails, R.id.musicListViewAlbum, curr.album);
            setTextView(rowDetails, R.id.musicListViewArtist, curr.artist);
            // The track id written here is parsed back by the click listeners.
            setTextView(rowDetails, R.id.musicListViewIndex, String.valueOf(curr.id));
            vis = !mShowArtworkTitle ? View.VISIBLE : View.GONE;
            rowDetails.findViewById(R.id.musicListViewAlbum).setVisibility(vis);
            rowDetails.findViewById(R.id.musicListViewArtist).setVisibility(vis);
            rowLists.addView(rowDetails, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Each new detail view hides its line, and if the previous one belongs to the same
            // album, that one shows its line. With three tracks in an album, the first two show a
            // line.
            rowDetails.findViewById(R.id.view_line).setVisibility(View.GONE);
            if (mLastAddedAlbumId == albumid) {
                mLastAddedRow.findViewById(R.id.view_line).setVisibility(View.VISIBLE);
            }

            rowDetails.findViewById(R.id.musicListViewPlaying).setVisibility(View.INVISIBLE);
            // The playing marker shows where the track id equals mOnPlayingIndex.
            if (mOnPlayingIndex == curr.id)
                rowDetails.findViewById(R.id.musicListViewPlaying).setVisibility(View.VISIBLE);

            vis = mShowCheckbox ? View.VISIBLE : View.GONE;
            rowDetails.findViewById(ID_VIEW_CHECKBOX).setVisibility(vis);
            if (mShowCheckbox) {
                synchronized (LOCK_CHECK) {
                    CheckBox cbview = rowDetails.findViewById(ID_VIEW_CHECKBOX);
                    boolean ischeck = mCheckedArr.indexOf(curr.id) != -1;
                    cbview.setChecked(ischeck);
                }
            }
            rowDetails.setOnClickListener(mRowClickListener);
            rowDetails.setOnLongClickListener(mRowLongClickListener);
            rowDetails.findViewById(ID_VIEW_CHECKBOX).setOnClickListener(mRowCheckBoxClickListener);

            mLastAddedAlbumId = albumid;
            mLastAddedRow = rowDetails;
        }
    }

    /**
     * Groups tracks by album name, and equal names share one album. Example: adding tracks of
     * albums A, B, A gives ids 0, 1, 2, album ids 0, 1, and mData[0] holds ids 0 and 2. super.add
     * does not refresh the list, because notifyDataSetChanged is a no-op, so a new album is
     * followed by forceNotify on the UI thread.
     */
    public synchronized void addData(ListViewData data) {
        int albumid = mAlbumList.indexOf(data.album);
        boolean isnew = albumid == -1;
        if (isnew) {
            mAlbumList.add(data.album);
            // A new name is unique, so this returns the last index, which equals mData.size(); the
            // add below therefore appends.
            albumid = mAlbumList.indexOf(data.album);
            mData.add(albumid, new ArrayList<ListViewData>());
        }
        data.id = mDataSize;
        mDataSize++;
        mData.get(albumid).add(data);
        if (isnew) {
            super.add(data);
            // runOnUiThread runs the refresh at once on the UI thread and otherwise posts it
            // there.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    forceNotify();
                }
            });
        }
    }

    public synchronized void notifyByAlbumId(final int albumid) {
        // Refreshes only when the album's position is at or before the last visible one. With last
        // visible 8, album 5 refreshes and album 12 does not. Negative ids and an empty list are
        // skipped.
        mView.post(new Runnable() {
            @Override
            public void run() {
                if (albumid >= 0) {
                    if (mView.getLastVisiblePosition() >= 0) {
                        if (albumid <= mView.getLastVisiblePosition()) {
                            forceNotify();
                        }
                    }
                }
            }
        });
    }

    private void setTextView(View parent, int id, String text) {
        // A null parent is ignored.
        if (parent != null) {
            TextView tvtitle = parent.findViewById(id);
            tvtitle.setText(text);
        }
    }

    /**
     * Reads the track id from the detail view's index text and passes it to the listener's
     * onSingleTapUp.
     */
    private View.OnClickListener mRowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                TextView tvIndex = v.findViewById(R.id.musicListViewIndex);
                String sIndex = (String) tvIndex.getText();
                mListener.onSingleTapUp(Integer.parseInt(sIndex));
            }
        }
    };

    private View.OnClickListener mRowCheckBoxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // The index text is looked up from the checkbox's grandparent, because the
                // checkbox sits below the detail view's root.
                View parent = (View) v.getParent();
                if (parent != null) {
                    View topparent = (View) parent.getParent();
                    if (topparent != null) {
                        TextView tvIndex = topparent.findViewById(R.id.musicListViewIndex);
                        String sIndex = (String) tvIndex.getText();
                        mListener.onSingleTapUp(Integer.parseInt(sIndex));
                    }
                }
            }
        }
    };

    private View.OnLongClickListener mRowLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            boolean handled = false;
            if (mListener != null) {
                handled = true;
                TextView tvIndex = v.findViewById(R.id.musicListViewIndex);
                String sIndex = (String) tvIndex.getText();
                mListener.onLongTap(Integer.parseInt(sIndex));
            }
            // Reports the long press as handled only when a listener received it.
            return handled;
        }
    };

    /**
     * Compares raw ListView positions, headers included, unlike getVisibleIndex.
     */
    protected boolean isRowVisible(int position) {
        int firstpos = mView.getFirstVisiblePosition();
        int lastpos = mView.getLastVisiblePosition();
        return position >= firstpos && position <= lastpos;
    }

    /**
     * Null is ignored; when ten bitmaps are held, the oldest is recycled before the new one is
     * added.
     */
    private void addToCache(Bitmap bitmap) {
        if (bitmap != null) {
            if (mCacheBitmap.size() >= MAX_CACHEBITMAP) {
                Log.d(TAG, "addToCache: recycling...");
                Bitmap bmp = mCacheBitmap.remove(0);
                bmp.recycle();
            }
            mCacheBitmap.add(bitmap);
        }
    }

    public boolean isCheckedData(int index) {
        synchronized (LOCK_CHECK) {
            return mCheckedArr.indexOf(index) != -1;
        }
    }

    /**
     * Hiding the checkboxes clears every selection. Right after a reset, artwork keeps loading;
     * otherwise, on Ice Cream Sandwich and later, this refresh keeps the current artwork, and on
     * older versions it reloads.
     */
    public void toggleCheckbox(boolean show) {
        synchronized (LOCK_CHECK) {
            Log.i(TAG, "toggleCheckbox");

            mShowCheckbox = show;
            if (!mShowCheckbox) {
                mCheckedArr.clear();
            }

            if (isReset) {
                mNoUpdateAlbumArt = false;
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    mNoUpdateAlbumArt = false;
                } else {
                    mNoUpdateAlbumArt = true;
                }
            }
            isReset = false;

            forceNotify();
        }
    }

    // Refreshes happen only through forceNotify().
    @Override
    public void notifyDataSetChanged() {
    }

    /**
     * The only path that reaches ArrayAdapter's refresh.
     */
    public void forceNotify() {
        super.notifyDataSetChanged();
    }

    /**
     * Passing updateAlbumArt false keeps artwork on the next refresh; this method does not refresh
     * itself.
     */
    public synchronized void setOnPlaying(int index, boolean updateAlbumArt) {
        Log.i(TAG, "setOnPlaying: " + index);
        mOnPlayingIndex = index;
        mNoUpdateAlbumArt = !updateAlbumArt;
    }

    /**
     * Adding an id that is already present, or removing one that is absent, changes nothing.
     * remove(idx) takes an int and so removes by position.
     */
    public void setCheckedData(int index, boolean ischecked) {
        synchronized (LOCK_CHECK) {
            Log.d(TAG, "setCheckedData " + index);
            int idx = -1;
            if (ischecked) {
                idx = mCheckedArr.indexOf(index);
                if (idx == -1) {
                    mCheckedArr.add(index);
                }
            } else {
                idx = mCheckedArr.indexOf(index);
                if (idx != -1) {
                    mCheckedArr.remove(idx);
                }
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mNoUpdateAlbumArt = false;
            } else {
                mNoUpdateAlbumArt = true;
            }
            forceNotify();
        }
    }

    /**
     * Replaces the album's art only when forced or when none is set. The album id is queued as the
     * position, which matches its adapter row.
     */
    public synchronized void replaceAlbumArt(String albumArt, String album, boolean forceUpdate) {
        int albumid = mAlbumList.indexOf(album);
        if (albumid != -1) {
            ListViewData data = mData.get(albumid).get(0);
            if (forceUpdate || data.albumArt == null || data.albumArt.length() <= 0) {
                Log.i(TAG, "replaceAlbumArt: " + albumArt);
                data.albumArt = albumArt;
                mDecodeThread.add(albumArt, albumid);
            }
        }
    }

    /**
     * Switches the artwork headings and the detail rows' album and artist text between shown and
     * hidden, then refreshes.
     */
    public synchronized void toggleArtworkTitle(boolean show) {
        mShowArtworkTitle = show;
        forceNotify();
    }
}
