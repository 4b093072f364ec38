/*
 * Drives a media browser controlled from JavaScript, showing items either in a grid or in a list,
 * with a text panel that covers the browser while it loads or while a message is shown. Public
 * methods take string arguments, parse them and post the work to the UI thread, where it goes to
 * whichever view is current. Taps and preload requests go back by calling functions on the JS
 * controller named by the top bar spec. On page entry the browser is covered, then built and
 * started. A worker thread then waits for the view to become ready before revealing it. Background
 * bitmaps from LayoutManager are cached and released when they are replaced or when the page
 * leaves.
 */
package com.torletro.layout;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.gridview.CLGLGridView;
import com.torletro.huf4android.HufApp;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.util.BitmapEx;

/**
 * Uses the inherited getRootView, getTopBarSpec, getBGDrawable and getHeadBGDrawable for its
 * views, for the JS controller name and for the background resource ids.
 */
public abstract class ContentBrowserController extends BaseBrowserController {
    /**
     * Ids of the grid and list containers and of the text panel's root, label layout, label and
     * background views.
     */
    private static final int ID_BROWSER_GRIDVIEW = R.id.browserGridView;
    private static final int ID_BROWSER_LISTVIEW = R.id.browserListView;
    private static final int ID_BROWSER_TEXTVIEWROOT = R.id.browserTextViewRoot;
    private static final int ID_BROWSER_TEXTVIEWLAYOUT = R.id.browserTextViewLayout;
    private static final int ID_BROWSER_TEXTVIEW = R.id.browserTextView;
    private static final int ID_BROWSER_TEXTVIEWHEAD = R.id.browserTextViewHeadBG;
    private static final int ID_BROWSER_TEXTVIEWBODY = R.id.browserTextViewBodyBG;

    protected enum BrowserType {
        Grid,
        List
    }

    /**
     * Kept across page entries: onAnimStartBegin rebuilds the browser with the last type set,
     * which is Grid until setBrowserType says otherwise.
     */
    protected BrowserType mBrowserType = BrowserType.Grid;
    /**
     * Values that setBrowserType compares against; only an exact "list" selects the list, so any
     * other string gives the grid.
     */
    protected static final String JS_BROWSERTYPE_GRID = "grid";
    protected static final String JS_BROWSERTYPE_LIST = "list";

    // cache current BG
    protected BitmapEx mBG = null;
    /**
     * Each field holds the last BitmapEx taken from LayoutManager, so that it can be released when
     * it is replaced or when the page leaves.
     */
    protected BitmapEx mHeadBG = null;

    // cache current content type
    protected String mCurrContentType = "";

    // always show text view flag
    private boolean mAlwaysShowText = false;

    public ContentBrowserController(HufHost activity) {
        super(activity);
    }

    /**
     * Forwards taps on the current view to the JS controller. A single tap also reports the item's
     * checked state; for example, a tap on checked index 3 sends {"3", "true"}.
     */
    private class ContentBrowserViewClickListener implements ContentBrowserView.onClickListener {

        @Override
        public void onSingleTapUp(int index) {
            if (mCurrBrowserView != null) {
                String[] params = {String.valueOf(index), String.valueOf(mCurrBrowserView.isCheckedData(index))};
                mActivity.CallJSFunction(getTopBarSpec().jsController + ".onClickedItemByIndex", params);
            }
        }

        @Override
        public void onLongTap(int index) {
            String[] params = {String.valueOf(index)};
            mActivity.CallJSFunction(getTopBarSpec().jsController + ".onLongClickedItemByIndex", params);
        }

    };

    /**
     * Receives callbacks from the grid. Layout and item-count changes are posted to the UI thread
     * before they touch any views.
     */
    private class OnGridViewListener implements CLGLGridView.OnGridViewListener {
        @Override
        public void OnGetPreload(int start, int end) {
            Log.i(TAG, "OnGetPreload");
            String[] params = {String.valueOf(start), String.valueOf(end)};
            mActivity.CallJSFunction(getTopBarSpec().jsController + ".endOfDataHandler", params);
        }

        @Override
        public void OnLayout() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "OnLayout/OnOrientation");
                    resetGridHeight();
                }
            });
        }

        @Override
        public void OnItemCountChanged() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "OnItemCountChanged");
                    showContentBrowserView();
                }
            });
        }
    }

    /**
     * Points at mGridView or mListView, whichever initBrowserView chose last, and is null before
     * the first initBrowserView.
     */
    private ContentBrowserView mCurrBrowserView = null;
    private CLGLGridView mGridView = null;
    private com.torletro.widget.ListView mListView = null;

    /**
     * Tells the grid how much of the screen the bars cover by summing the heights of the bars that
     * exist. For example, a top bar of 48, a second top bar of 40 and a bottom bar of 56 give
     * setTopBottomHeight(88, 56), and a bar missing from the layout adds 0. Heights read before
     * layout are 0, so OnLayout calls this again.
     */
    protected void resetGridHeight() {
        if (mGridView != null) {
            Log.i(TAG, "resetGridHeight");

            int topHeight = 0;
            topHeight += getRootView().findViewById(R.id.gl_topbar_view) != null ? getRootView().findViewById(R.id.gl_topbar_view).getHeight() : 0;
            topHeight += getRootView().findViewById(R.id.gl_topbar2_view) != null ? getRootView().findViewById(R.id.gl_topbar2_view).getHeight() : 0;

            int bottomHeight = 0;
            bottomHeight += getRootView().findViewById(R.id.gl_bottombar_view) != null ? getRootView().findViewById(R.id.gl_bottombar_view).getHeight() : 0;
            mGridView.setTopBottomHeight(topHeight, bottomHeight);
        }
    }

    /**
     * The message label. onAnimStartBegin fetches it again on each page entry, and resetTextView
     * moves it into the text layout.
     */
    private TextView mTextView = null;

    /**
     * Creates the list only once, and only when the list container exists in the current layout;
     * otherwise mListView is left as it was.
     */
    private void initListView() {
        Log.i(TAG, "initListView");

        ViewGroup layoutlistview = (ViewGroup) getRootView().findViewById(ID_BROWSER_LISTVIEW);

        if (layoutlistview != null) {
            if (mListView == null) {
                mListView = new com.torletro.widget.ListView(mActivity, layoutlistview);
            }
        }
    }

    /**
     * Creates the grid once. It lasts until initBrowserView switches to the list or onAnimLeaveEnd
     * clears mGridView.
     */
    private void initGridView() {
        if (mGridView == null) {
            Log.i(TAG, "initGridView ");

            mGridView = new CLGLGridView(mActivity, (HufApp) mActivity.getApplication(), getRootView().findViewById(ID_BROWSER_GRIDVIEW), new OnGridViewListener());
        }
    }

    /**
     * When getBGDrawable returns an id other than -1, the page body gets that background, and the
     * head gets its own background only when getHeadBGDrawable also returns an id. The grid always
     * receives LayoutManager's current background, and its bar heights are recomputed.
     */
    protected void resetGridBackground() {
        if (mGridView != null) {
        	Log.i(TAG, "resetGridBackground");

        	if (getBGDrawable() != -1) {
                LinearLayout Headlout = (LinearLayout) getRootView().findViewById(R.id.PageHeadBG);
                LinearLayout Bodylout = (LinearLayout) getRootView().findViewById(R.id.PageBodyBG);
                // Hidden first, so that a head shown by an earlier call does not stay when no head
                // id is given now.
                Headlout.setVisibility(View.GONE);

                if (getHeadBGDrawable() != -1) {
                    Headlout.setBackgroundDrawable(mActivity.getResources().getDrawable(getHeadBGDrawable()));
                    Headlout.setVisibility(View.VISIBLE);
                }

                Bodylout.setBackgroundDrawable(mActivity.getResources().getDrawable(getBGDrawable()));
            }

            mGridView.setBackground(LayoutManager.getCurrBG());
            resetGridHeight();
        }
    }

    /**
     * Switching type calls leave() on the other view and drops it, so only one of the grid and the
     * list exists at a time. The current view must be assigned before setListener and start, and
     * its container is made visible and given a background before start runs.
     */
    private void initBrowserView(BrowserType type) {
        mBrowserType = type;

        if (type == BrowserType.List) {
            if (mGridView != null) {
                mGridView.leave();
                mGridView = null;
            }

            initListView();
        } else {
            if (mListView != null) {
                mListView.leave();
                mListView = null;
            }

            initGridView();
        }

        // Assigned after the init calls so that it refers to the view just created or kept.
        mCurrBrowserView = (type == BrowserType.Grid) ? mGridView : mListView;

        setListener();
        switchBrowserView();
        resetGridBackground();
        mCurrBrowserView.start();
    }

    /**
     * Clears the listener on both views before attaching a new one to the current view, so a view
     * that is no longer current sends no taps to JS.
     */
    private void setListener() {
        if (mListView != null)
            mListView.setOnClickListener(null);
        if (mGridView != null)
            mGridView.setOnClickListener(null);

        if (mCurrBrowserView != null)
            mCurrBrowserView.setOnClickListener(new ContentBrowserViewClickListener());
    }

    /**
     * Covers the browser with an empty text panel while the page enters or leaves.
     */
    private void blockBrowserView() {
        Log.i(TAG, "blockBrowserView");

        ((TextView) getRootView().findViewById(ID_BROWSER_TEXTVIEW)).setText("");
        getRootView().findViewById(ID_BROWSER_TEXTVIEWROOT).setVisibility(View.VISIBLE);
    }

    private void unblockBrowserView() {
        Log.i(TAG, "unblockBrowserView");
        getRootView().findViewById(ID_BROWSER_TEXTVIEWROOT).setVisibility(View.GONE);
    }

    /**
     * A worker thread loops until isReady returns true and then posts the reveal to the UI thread.
     * The reveal shows the view and hides the text panel.
     */
    private void showContentBrowserView() {
        if (mCurrBrowserView != null) {
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    while (!mCurrBrowserView.isReady()) {
                    }

                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Read on the UI thread at reveal time, not when the thread started,
                            // so a message pinned in the meantime still stays on top.
                            if (!mAlwaysShowText) {
                                Log.i(TAG, "showContentBrowserView");
                                mCurrBrowserView.toggleView(true);
                                unblockBrowserView();
                            }
                        }
                    });
                }
            });

            t.start();
        }
    }

    /**
     * Shows exactly one of the two containers according to mBrowserType; a container missing from
     * the layout is skipped.
     */
    private void switchBrowserView() {
        final View listlayout = getRootView().findViewById(ID_BROWSER_LISTVIEW);
        final View gridlayout = getRootView().findViewById(ID_BROWSER_GRIDVIEW);
        final boolean showList = mBrowserType == BrowserType.List;

        Log.i(TAG, "switchBrowserView: showList: " + showList);

        if (listlayout != null) {
            listlayout.setVisibility(showList ? android.view.View.VISIBLE : android.view.View.GONE);
        }

        if (gridlayout != null) {
            gridlayout.setVisibility(showList ? android.view.View.GONE : android.view.View.VISIBLE);
        }
    }

    /**
     * Maps the JS message key to a string resource. Only the preparing message uses tailText,
     * which is appended to the localized text. An unknown key leaves the label unchanged.
     */
    private void setTextView(String type, String tailText) {
        if (type.compareTo("there_are_no_media_items") == 0) {
            mTextView.setText(R.string.There_are_no_media_items);
        } else if (type.compareTo("Preparing_media_files") == 0) {
            if (tailText != null) {
                mTextView.setText(getRootView().getResources().getString(R.string.Preparing_media_files) + tailText);
            } else {
                mTextView.setText(R.string.Preparing_media_files);
            }
        } else if (type.compareTo("Discovering_DMS") == 0) {
            mTextView.setText(R.string.Discovering_DMS);
        } else if (type.compareTo("There_are_no_playlists") == 0) {
            mTextView.setText(R.string.There_are_no_playlists);
        }
    }

    /**
     * Releases the previously cached background, caches LayoutManager's current one and returns
     * its bitmap. When LayoutManager has no background, it returns null and leaves the cache as it
     * is.
     */
    private Bitmap getBGFromLayoutManager() {
        Bitmap bitmap = null;

        if (LayoutManager.getCurrBG() == null)
            return null;

        if (mBG != null)
            mBG.release();

        mBG = LayoutManager.getCurrBG();
        bitmap = mBG.get();

        return bitmap;
    }

    /**
     * Does the same as getBGFromLayoutManager, but for the head background cached in mHeadBG.
     */
    private Bitmap getHeadBGFromLayoutManager() {
        Bitmap bitmap = null;

        if (LayoutManager.getCurrHeadBG() == null)
            return null;

        if (mHeadBG != null)
            mHeadBG.release();

        mHeadBG = LayoutManager.getCurrHeadBG();
        bitmap = mHeadBG.get();

        return bitmap;
    }

    /**
     * Gives the text panel the current body and head backgrounds; the head is shown only when a
     * head bitmap exists. If LayoutManager has no body background, the panel keeps its old
     * backgrounds. Unless bgonly is set, mTextView becomes the only child of the text layout,
     * which re-parents it after the layout is rebuilt.
     */
    private void resetTextView(boolean bgonly) {
        Bitmap bg = getBGFromLayoutManager();

        if (bg != null) {
            Drawable bgdrawable = new BitmapDrawable(mActivity.getResources(), bg);
            getRootView().findViewById(ID_BROWSER_TEXTVIEWBODY).setBackgroundDrawable(bgdrawable);
            getRootView().findViewById(ID_BROWSER_TEXTVIEWHEAD).setVisibility(View.GONE);

            Bitmap head = getHeadBGFromLayoutManager();
            if (head != null) {
                Drawable headdrawable = new BitmapDrawable(mActivity.getResources(), head);
                getRootView().findViewById(ID_BROWSER_TEXTVIEWHEAD).setBackgroundDrawable(headdrawable);
                getRootView().findViewById(ID_BROWSER_TEXTVIEWHEAD).setVisibility(View.VISIBLE);
            } else {
                getRootView().findViewById(ID_BROWSER_TEXTVIEWHEAD).setBackgroundDrawable(null);
            }
        }

        if (!bgonly) {
            if (mTextView != null) {
                // A view can have only one parent, and addView throws if the view is still
                // attached elsewhere.
                if (mTextView.getParent() != null)
                    ((ViewGroup) mTextView.getParent()).removeView(mTextView);

                ((ViewGroup) getRootView().findViewById(ID_BROWSER_TEXTVIEWLAYOUT)).removeAllViews();
                ((ViewGroup) getRootView().findViewById(ID_BROWSER_TEXTVIEWLAYOUT)).addView(mTextView);
            }
        }
    }

    /**
     * The index arrives as a decimal string; for example, "5" updates item 5. A non-numeric index
     * throws NumberFormatException inside the posted runnable.
     */
    public void replaceData(final String index, final String thumbnailPath, final String album, final String title) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCurrBrowserView != null) {
                    Log.i(TAG, "replaceData: " + index + " " + thumbnailPath + " " + title);
                    mCurrBrowserView.replaceData(Integer.parseInt(index), thumbnailPath, album, title);
                }
            }
        });
    }

    /**
     * mCurrContentType is recorded only when a view exists, so a call made before initBrowserView
     * is dropped entirely.
     */
    public void setType(final String type) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCurrBrowserView != null) {
                    Log.i(TAG, "setType: " + type);
                    mCurrContentType = type;
                    mCurrBrowserView.setType(type);
                }
            }
        });
    }

    /**
     * Matches case-insensitively, so "artist" gives Artist. Any other value, including "addsong",
     * maps to Unknown.
     */
    public void setCaptionType(final String type) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCurrBrowserView != null) {
                    Log.i(TAG, "setCaptionType: " + type);
                    ContentBrowserView.CaptionType t = ContentBrowserView.CaptionType.Unknown;
                    if (type.toUpperCase().compareTo("ARTIST") == 0)
                        t = ContentBrowserView.CaptionType.Artist;
                    else if (type.toUpperCase().compareTo("ALBUM") == 0)
                        t = ContentBrowserView.CaptionType.Album;
                    else if (type.toUpperCase().compareTo("TITLE") == 0)
                        t = ContentBrowserView.CaptionType.Title;
                    mCurrBrowserView.setCaptionType(t);
                }
            }
        });
    }

    /**
     * A non-null type pins the message: the panel is shown, the browser is hidden, and
     * mAlwaysShowText blocks later reveals. A null type unpins it. Only the list is revealed right
     * away; the grid is revealed later by OnItemCountChanged or postConfigChanged.
     */
    public void showTextView(final String type, final String tailText) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "showTextView: type:" + type + " tailText:" + tailText);

                if (type == null) {
                    mAlwaysShowText = false;
                    if (mBrowserType == BrowserType.List) {
                        showContentBrowserView();
                    }
                } else {
                    mAlwaysShowText = true;
                    setTextView(type, tailText);
                    getRootView().findViewById(ID_BROWSER_TEXTVIEWROOT).setVisibility(View.VISIBLE);

                    if (mCurrBrowserView != null) {
                        mCurrBrowserView.toggleView(false);
                    }
                }
            }
        });
    }

    /**
     * Edit is chosen only when Boolean.parseBoolean accepts the string, that is "true" in any
     * case; null or anything else gives Normal.
     */
    public void toggleEditMode(final String isedit) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCurrBrowserView != null) {
                    Log.i(TAG, "toggleEditMode: " + isedit);

                    mCurrBrowserView.setMode((Boolean.parseBoolean(isedit) ? CLGLGridView.Mode.Edit : CLGLGridView.Mode.Normal));
                }
            }
        });
    }

    /**
     * totalSize must be a decimal integer string. bNoReload is true only for "true" in any case.
     */
    public void reloadBrowser(final String totalSize, final String bNoReload) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCurrBrowserView != null) {
                    Log.i(TAG, "reloadBrowser " + totalSize);
                    mCurrBrowserView.reload(Integer.valueOf(totalSize), Boolean.parseBoolean(bNoReload));
                }
            }
        });
    }

    /**
     * Applies only when a grid exists; in list mode the call is ignored.
     */
    public void toggleGridNeedsAnimation(final String bNeedsAnimation) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGridView != null) {
                    Log.i(TAG, "toggleGridNeedsAnimation " + bNeedsAnimation);
                    mGridView.toggleGridNeedsAnimation(Boolean.parseBoolean(bNeedsAnimation));
                }
            }
        });
    }

    /**
     * Runs initBrowserView even when the type is unchanged, which calls start on the current view
     * again.
     */
    public void setBrowserType(final String type) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "setBrowserType: " + type);
                initBrowserView(((type.compareTo(JS_BROWSERTYPE_LIST) == 0) ? BrowserType.List : BrowserType.Grid));
            }
        });
    }

    /**
     * An empty title is replaced by the localized Unknown string. The arguments are reordered for
     * ContentBrowserView.addData, which takes the title, album, artist and then thumbnailPath;
     * isEnd becomes its bNeedsReArrange.
     */
    public void addData(final boolean isEnd, final String thumbnailPath, final String title, final String album, final String artist) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                 if (mCurrBrowserView != null) {
                    Log.i(TAG, "addData: isEnd:[" + isEnd + "] " + "thumbnailPath:[" + thumbnailPath + "] " + "title:[" + title + "] " + "artist:[" + artist + "]");
                    String stitle = title;

                    if (stitle.length() <= 0)
                        stitle = mActivity.getResources().getString(R.string.Unknown);

                    mCurrBrowserView.addData(isEnd, stitle, album, artist, thumbnailPath);
                }
            }
        });
    }

    public void setTotalDataLength(final int total) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCurrBrowserView != null) {
                    Log.i(TAG, "setTotalDataLength: " + "total:[" + total + "]");
                    mCurrBrowserView.setTotalDataLength(total);
                }
            }
        });
    }

    /**
     * Boolean.valueOf gives true only for "true" in any case.
     */
    public void setCheckedData(final String index, final String isChecked) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCurrBrowserView != null) {
                    Log.i(TAG, "setCheckedData: " + index + " " + isChecked);
                    mCurrBrowserView.setCheckedData(Integer.parseInt(index), Boolean.valueOf(isChecked));
                }
            }
        });
    }

    /**
     * Only the grid takes this flag; in list mode the call is ignored.
     */
    public void setDisableLabel(final String set) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCurrBrowserView != null) {
                    Log.i(TAG, "setDisableLabel: " + set);

                    if (mBrowserType == BrowserType.Grid) {
                        if (mGridView != null) {

                            mGridView.setDisableLabel(Boolean.parseBoolean(set));
                        }
                    }
               }
            }
        });
    }

    /**
     * Only the list marks a playing item; in grid mode the call is ignored.
     */
    public void setOnPlaying(final String index, final String album) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCurrBrowserView != null) {
                    Log.i(TAG, "setOnPlaying: " + index);

                    if (mBrowserType == BrowserType.List) {
                        if (mListView != null)
                            mListView.setOnPlaying(Integer.parseInt(index), album);
                    }
                }
            }
        });
    }

    /**
     * Clears only the list's data and does not check which view is current.
     */
    public void resetData() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mListView != null) {
                    mListView.resetData();
                }
            }
        });
    }

    @Override
    public void onAnimStartBegin() {
        super.onAnimStartBegin();
        Log.i(TAG, "onAnimStartBegin");

        mTextView = (TextView) getRootView().findViewById(ID_BROWSER_TEXTVIEW);
        resetTextView(false);
        blockBrowserView();
        initBrowserView(mBrowserType);
    }

    @Override
    public void onAnimStartEnd() {
        super.onAnimStartEnd();
        Log.i(TAG, "onAnimStartEnd");
    }

    @Override
    public void onAnimLeaveBegin() {
        // Covers the browser as soon as the leave animation begins.
        super.onAnimLeaveBegin();
        Log.i(TAG, "onAnimLeaveBegin");
        blockBrowserView();
    }

    @Override
    public void onAnimLeaveEnd() {
        super.onAnimLeaveEnd();
        if (mCurrBrowserView != null) {
            Log.i(TAG, "onAnimLeaveEnd");
            mCurrBrowserView.leave();
            mGridView = null;

            if (mBG != null) {
                mBG.release();
                mBG = null;
            }

            if (mHeadBG != null) {
                mHeadBG.release();
                mHeadBG = null;
            }

            blockBrowserView();
        }
    }

    @Override
    public void preConfigChanged() {
        super.preConfigChanged();

        if (mCurrBrowserView != null) {
            Log.i(TAG, "preConfigChanged");
            mCurrBrowserView.preConfigChanged();

            if (mTextView.getParent() != null)
                ((ViewGroup) mTextView.getParent()).removeView(mTextView);
        }
    }

    @Override
    public void postConfigChanged() {
        super.postConfigChanged();

        if (mCurrBrowserView != null) {
            Log.i(TAG, "postConfigChanged");

            resetTextView(false);
            resetGridBackground();

            if (mGridView != null) {
                ViewGroup layoutGridParent = (ViewGroup) getRootView().findViewById(ID_BROWSER_GRIDVIEW);
                mGridView.setParentView(layoutGridParent);
            }

            if (mListView != null) {
                ViewGroup layoutListParent = (ViewGroup) getRootView().findViewById(ID_BROWSER_LISTVIEW);

                mListView.setParentView(layoutListParent);
            }

            mCurrBrowserView.postConfigChanged();
            showContentBrowserView();
        }
    }

    /**
     * Only the grid is notified of pause and resume.
     */
    @Override
    public void onPause() {
        if (mGridView != null) {
            mGridView.onPause();
        }
    }

    @Override
    public void onResume() {
        if (mGridView != null) {
            mGridView.onResume();
        }
    }

    /**
     * On an orientation change the text panel is left alone; for any other change its backgrounds
     * and label are redone. The grid background is reset in both cases.
     */
    @Override
    public void onChangedBackground(boolean isOrientation) {
        Log.i(TAG, "onChangedBackground");
        if (!isOrientation)
            resetTextView(false);
        resetGridBackground();
    }
}
