/*
 * Abstract base for the media browser pages. It owns several view implementations (grid, list,
 * video list, playlist detail and all-items list) and publishes one of them as currentView.
 * switchBrowserView() releases the views that do not fit the requested BrowserType, creates the
 * needed one, wires listeners to it, and toggles the list and grid containers. Methods marked
 * @JavascriptInterface are called by the WebView off the UI thread, so most post a Runnable
 * through HufHost.runOnUiThread before touching views. The media source and the ad banner are
 * static, so all pages share them. activate() builds views and handlers, deactivate() releases
 * them, and release() tears down the cloud and download clients. The upload, cloud-action and
 * download handlers each read getCheckedData() and hand the selection to the matching manager.
 */
package com.torletro.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.content.DataRenderer;
import com.torletro.async.CallbackAdapter;
import com.torletro.core.MediaLocation;
import com.torletro.extension.AdBanner;
import com.torletro.extension.GLBitmap;
import com.torletro.extension.IAPHost;
import com.torletro.huf4android.App;
import com.torletro.huf4android.DisplayUtils;
import com.torletro.huf4android.HufHost;
import com.torletro.huf4android.HufPalCore;
import com.torletro.layout.BottomBarListener;
import com.torletro.layout.ContentBrowserView.CaptionType;
import com.torletro.layout.LayoutManager;
import com.torletro.layout.MusicBrowserPage;
import com.torletro.layout.PageId;
import com.torletro.layout.PageListener;
import com.torletro.layout.PhotoBrowserPage;
import com.torletro.layout.SidePanel;
import com.torletro.layout.VideoBrowserPage;
import com.torletro.mediacloud.CloudClient;
import com.torletro.mediacloud.CloudError;
import com.torletro.mediacloud.CloudException;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.spark.dlna.common.SourceType;
import com.torletro.spark.download.DmsDownloadTask;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadMode;
import com.torletro.spark.download.DownloadType;
import com.torletro.spark.upload.UploadManager;
import com.torletro.spark.upload.UploadMode;
import com.torletro.spark.upload.UploadTask;
import com.torletro.widget.BottomBar;
import com.torletro.widget.DownloadHandler;
import com.torletro.widget.MusicControlBar;
import com.torletro.widget.TabInfo;
import com.torletro.widget.TopBar;
import com.torletro.widget.TutorialOverlay;
import com.torletro.widget.UploadHandler;
import com.torletro.widget.WebDialogBridge;
import com.torletro.wonton.AdConfigManager;
import com.torletro.wonton.MediaServerSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * Implements BottomBarListener so the bottom bar can ask the page to adjust its content margins
 * and switch media sources.
 */
public abstract class ContentBrowser extends BrowserPage implements BottomBarListener {

    static final String TAG = ContentBrowser.class.getSimpleName();
    /**
     * Static, so changing the source on one page changes it for every browser page; release()
     * resets it to Local.
     */
    private static MediaLocation mediaSource = MediaLocation.Local;
    /**
     * Ad banner shared across all pages; shown or hidden according to page type and the bottom bar
     * context.
     */
    private static final AdBanner bottomBarHelper = new AdBanner();
    private GLBitmap watermark = null;
    private IAPHost iapHost = null;
    /**
     * The last type applied by switchBrowserView; that method compares the incoming type against
     * it before overwriting it.
     */
    public BrowserType mBrowserType = BrowserType.Grid;
    private GLBitmap background = null;
    public String mCurrContentType = "";
    /**
     * While true, ShowContentBrowserRunnable leaves the content view hidden so the text message
     * stays on screen.
     */
    boolean textViewShown = false;
    /**
     * Set from the JavaScript thread in toggleAddMode. Read during configuration changes to decide
     * whether edit mode is dropped and whether the done layout comes back.
     */
    private boolean addMode = false;
    /**
     * Points at one of the view fields below, or is null. It is written under lock in
     * switchBrowserView and deactivate.
     */
    BrowserContentView currentView = null;
    /**
     * Monitor guarding writes to currentView; each write is followed by notify() to wake one
     * thread waiting on it.
     */
    Object lock = new Object();
    
    /**
     * Taken from DownloadManager.getInstance() in the constructor; deactivate cancels its
     * thumbnail downloads and release() releases it.
     */
    protected DownloadManager downloadManager;
    protected CloudClient cloudManager;
    GlListBrowser glListView = null;
    GridBrowser gridView = null;
    ListBrowser listView = null;
    VideoListBrowser videoListView = null;
    PlaylistBrowser playlistView = null;
    AllListBrowser allListView = null;
    TextView textView = null;

    private TutorialOverlay tutorialHelper = null;
    private BroadcastReceiver volumeReceiver = null;
    
    // Section indexer support: characters and index maps
    public HashMap mMapIndex = new LinkedHashMap();
    /**
     * Section data copied into the AllListAdapter when an all-items view is created, but only when
     * mSectionList is non-null.
     */
    public HashMap mMapPosToCharIndex = new LinkedHashMap();
    public ArrayList mSectionList = null;

    // whether the current browsing root is a playlist
    public boolean mIsPlaylistRoot = false;

    /**
     * IAPHost is created only when DTS purchase is enabled or the bundle configuration flag is
     * set; otherwise getIAPHost() returns null.
     */
    public ContentBrowser(HufHost host, PageId pageId) {
        super(host, pageId);

        cloudManager = CloudClient.getInstance(host);
        downloadManager = DownloadManager.getInstance();
        
        final HufPalCore hufpalcore = host.getHufPalCore();
        if ( hufpalcore.isEnabledDTSPurchase() || App.isConfigEnabled(R.integer.CONFIG_IS_BUNDLE_VER) ) {
            this.iapHost = new IAPHost(host);
        }
    }
    
    public IAPHost getIAPHost() {
        return this.iapHost;
    }

    public void setSectionIndexer(@SuppressWarnings("rawtypes") HashMap mapIndex, @SuppressWarnings("rawtypes") HashMap mapPosToCharIndex, ArrayList sectionlist) {

    }

    /**
     * The ad banner is considered only when the page becomes visible with a Local source; every
     * other case hides it. A visible local page with an empty context throws
     * IllegalArgumentException. A context containing "ContextMenu" hides the banner.
     */
    @Override
    protected final void onVisibilityChanged(boolean visible, String context) {
        if (visible && mediaSource == MediaLocation.Local) {
            if (TextUtils.isEmpty(context))
            {
                throw new IllegalArgumentException();
            }
            else if (context.contains("ContextMenu"))
            {
                bottomBarHelper.hide(true);
            }
            else if (    "BottomBarPhotoGroup".equals(context)
                      || "BottomBarMusic".equals(context) && mBrowserType != BrowserType.Grid
                    ) {
                bottomBarHelper.show(true);
            }
            else
            {
                bottomBarHelper.hide(true);
            }
        } else {
            bottomBarHelper.hide(true);
        }
    }

    public PlaylistBrowser getPlayListView() {
        return playlistView;
    }

    public VideoListBrowser getListViewVideo() {
        return videoListView;
    }

    public GridBrowser getNativeGridView() {
        return gridView;
    }

    /**
     * Resizes the content area around the bottom bar. The top margin is the dp value below, or
     * zero when the header is hidden. The bottom margin is 55 dp when the bar is shown and zero
     * otherwise. The grid view takes precedence, and other view types are left unchanged.
     */
    @Override
    public void invokeViewBottomBarShowHide(boolean showBottomBar) {
        // Default top margin in dp; each branch resets it to 0 when that view's header is hidden.
        int nHeight = 51;

        if (gridView != null) {
            // The margin params copy the view's current params, then get wrapped as RelativeLayout
            // params before being set back.
            final ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(gridView.contentView.getLayoutParams());

            if (!gridView.headerVisible)
            {
                nHeight = 0;
            }
            if (showBottomBar)
            {
                lp.setMargins(0,  DisplayUtils.pixalFromDp(GridBrowser.sContext, nHeight),  0, 
                        DisplayUtils.pixalFromDp(GridBrowser.sContext, 55.0F));
                final RelativeLayout.LayoutParams  rlp = new RelativeLayout.LayoutParams(lp);
                gridView.contentView.setLayoutParams(rlp);
            }
            else
            {
                lp.setMargins(0,  DisplayUtils.pixalFromDp(GridBrowser.sContext, nHeight),  0, 0);
                final RelativeLayout.LayoutParams rlp= new RelativeLayout.LayoutParams(lp);
                gridView.contentView.setLayoutParams(rlp);
            }
           
        } else if (videoListView != null) {

            final ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(videoListView.contentView.getLayoutParams());
            
            if (!videoListView.headerVisible)
            {
                nHeight = 0;
            }
            if (showBottomBar)
            {
                lp.setMargins(0, DisplayUtils.pixalFromDp(VideoListBrowser.sContext, nHeight), 0,
                        DisplayUtils.pixalFromDp(VideoListBrowser.sContext, 55.0F));
                final RelativeLayout.LayoutParams  rlp = new RelativeLayout.LayoutParams(lp);
                videoListView.contentView.setLayoutParams(rlp);
            }
            else
            {
                lp.setMargins(0, DisplayUtils.pixalFromDp(VideoListBrowser.sContext, nHeight), 0,0);
                final RelativeLayout.LayoutParams rlp= new RelativeLayout.LayoutParams(lp);
                videoListView.contentView.setLayoutParams(rlp);
            }
        }
    }

    //--------------------------------------------------------------------------
    // Layout management
    //--------------------------------------------------------------------------
    final void switchBrowserView(BrowserType mBrowserType_in) {
        // Each case first releases and nulls the views that cannot coexist with the requested
        // type, then creates its own view only if none is already there. The grid case keeps any
        // GL list or grid view it finds.
        switch (mBrowserType_in) {
            case Grid:
                if (this.listView != null) {
                    this.listView.release();
                    this.listView = null;
                }
                if (this.playlistView != null) {
                    this.playlistView.release();
                    this.playlistView = null;
                }
                if (videoListView != null) {
                    videoListView.release();
                    videoListView = null;
                }
                if (this.allListView != null) {
                    this.allListView.release();
                    this.allListView = null;
                }
                if (glListView != null || gridView != null) break; // already inited.
                Log.i(TAG, "initGridView ");
                final LayoutManager layoutManager = getLayoutManager();
                // The new grid is seeded with the last photo playback index; getLayoutManager() is
                // expected to be non-null here.
                gridView = new GridBrowser(mHufHost, (ViewGroup) getRootView().findViewById(R.id.browserGridView),
                        new GridItemListener(this));
                gridView.lastPlaybackIndex = layoutManager.getLastPhotoPlaybackIndex();
                break;
            case List:
            case ListPlaylist:
            case Group:
                // The three list types share one branch: GL, grid, playlist and all-items views
                // are always released here.
                if (glListView != null) {
                    glListView.release();
                    glListView = null;
                }
                if (gridView != null) {
                    gridView.release();
                    gridView = null;
                }
                // The list view is rebuilt only when the type changes, for example from List to
                // ListPlaylist, because ListPlaylist builds its ListBrowser with the
                // "PlaylistView" argument and List does not.
                if (mBrowserType_in != mBrowserType && listView != null) {
                    listView.release();
                    listView = null;
                }
                if (this.playlistView != null) {
                    this.playlistView.release();
                    this.playlistView = null;
                }
                if (this.allListView != null) {
                    this.allListView.release();
                    this.allListView = null;
                }
                // ListPlaylist and the other list types build the same widgets, except for the
                // ListBrowser constructor argument and the scroll setup.
                if (mBrowserType_in == BrowserType.ListPlaylist) {
                    if (listView != null || videoListView != null) break; // already inited.
                    Log.i(TAG, "initListPlaylistView");
                    final ViewGroup BL = getRootView().findViewById(R.id.browserListView);
                    if (BL == null)
                        break;
                    // On the video page the list container gets a VideoListBrowser instead of a
                    // ListBrowser.
                    if (mControllerName == PageId.fromName("VideoBrowser") && videoListView == null)
                    {
                        videoListView = new VideoListBrowser(mHufHost, BL);
                        break;
                    }
                    if (listView == null)
                        listView = new ListBrowser(mHufHost, BL, "PlaylistView");
                    break;
                } else {
                    if (listView != null || videoListView != null) break; // already inited.
                    Log.i(TAG, "initListView");
                    final ViewGroup BL = getRootView().findViewById(R.id.browserListView);
                    if (BL == null)
                        break;
                    if (mControllerName == PageId.fromName("VideoBrowser") && videoListView == null)
                    {
                        videoListView = new VideoListBrowser(mHufHost, BL);
                        break;
                    }
                    if (listView != null) 
                        break;
                    listView = new ListBrowser(mHufHost, BL);
                    if (listView != null) {
                        Log.i(TAG, "song index by album or index: "
                                + (getLayoutManager().getLastSongPlayedIndexByAlbumOrArtist()));
                        final LayoutManager lm = getLayoutManager();
                        final int lastSongPlaybackIndex = lm.getLastSongPlayedIndexByAlbumOrArtist();
                        Log.d("ListView", "last song playback index by album or artist: " + lastSongPlaybackIndex);
                        // The plain list restores its scroll position to the last song played
                        // within the album or artist listing. The adapter's flag mirrors the
                        // view's flag.
                        listView.scrollToLastPlayed = true;
                        listView.adapter.scrollToSavedEnabled = listView.scrollToLastPlayed;
                        listView.lastPlayedIndex = lastSongPlaybackIndex;
                    }
                    break;
                }
            // Detail releases every other view and shows a PlaylistBrowser built with the current
            // static media source.
            case Detail:
                if (glListView != null) {
                    glListView.release();
                    glListView = null;
                }
                if (gridView != null) {
                    gridView.release();
                    gridView = null;
                }
                if (this.listView != null) {
                    this.listView.release();
                    this.listView = null;
                }
                if (videoListView != null) {
                    videoListView.release();
                    videoListView = null;
                }
                if (this.allListView != null) {
                    this.allListView.release();
                    this.allListView = null;
                }
                Log.v(TAG, "initDetailView");
                final ViewGroup BL = getRootView().findViewById(R.id.browserListView);
                if (BL == null || this.playlistView != null) break; // already inited.
                this.playlistView = new PlaylistBrowser(mHufHost, BL, mediaSource);
                if (this.playlistView == null) break;
                {
                    final LayoutManager lm = getLayoutManager();
                    // Detail and all-items views both restore the overall last song playback
                    // index, not the album or artist one.
                    final int lastSongPlaybackIndex = lm.getLastSongPlaybackIndex();
                    Log.d(PlaylistBrowser.TAG, "last song playback index: " + lastSongPlaybackIndex);
                    playlistView.scrollToLastPlayed = true;
                    playlistView.lastPlayedIndex = lastSongPlaybackIndex;
                }
                break;
            // ListAll mirrors Detail but builds an AllListBrowser and seeds its section index.
            case ListAll:
                if (glListView != null) {
                    glListView.release();
                    glListView = null;
                }
                if (gridView != null) {
                    gridView.release();
                    gridView = null;
                }
                if (listView != null) {
                    listView.release();
                    listView = null;
                }
                if (videoListView != null) {
                    videoListView.release();
                    videoListView = null;
                }
                if (this.playlistView != null) {
                    this.playlistView.release();
                    this.playlistView = null;
                }
                Log.v(TAG, "initListAllView");
                final ViewGroup BLAll = getRootView().findViewById(R.id.browserListView);
                if (BLAll == null || this.allListView != null) break; // already inited.
                this.allListView = new AllListBrowser(mHufHost, BLAll, mediaSource);
                if (mSectionList != null) {
                    final AllListAdapter adapter = this.allListView.adapter;
                    adapter.mapIndex = mMapIndex;
                    adapter.mapPosToCharIndex = mMapPosToCharIndex;
                    adapter.sectionList = mSectionList;
                    // The sections array is sized to the list and filled in order; for example
                    // three letters give an array of length 3.
                    adapter.sections = new String[mSectionList.size()];
                    adapter.sectionList.toArray(adapter.sections);
                }
                // Reset playback song index
                if (allListView != null) {
                    final LayoutManager lm = getLayoutManager();
                    final int lastSongPlaybackIndex = lm.getLastSongPlaybackIndex();
                    Log.d(AllListBrowser.TAG, "last song playback index: " + lastSongPlaybackIndex);
                    allListView.scrollToLastPlayed = true;
                    allListView.lastPlayedIndex = lastSongPlaybackIndex;
                }
                break;
            default:
                break;
        }
        
        // Assigned only after the switch, so the release check for list types above compares
        // against the previous type.
        mBrowserType = mBrowserType_in;
        // Mapping of type to view: Grid gives gridView, List on the video page gives
        // videoListView, Detail gives playlistView, ListAll gives allListView, and any other type
        // gives listView, which may be null.
        synchronized (lock) {
            if (mBrowserType == BrowserType.Grid) {
                currentView = gridView;
            } else if (mControllerName == PageId.fromName("VideoBrowser")
                    && mBrowserType == BrowserType.List) {
                currentView = videoListView;
            } else if (mBrowserType == BrowserType.Detail) {
                currentView = this.playlistView;
            } else if (mBrowserType == BrowserType.ListAll) {
                currentView = this.allListView;
            } else {
                currentView = listView;
            }
            lock.notify();
        }

        if (currentView != null) currentView.setNeedsHighlight(mHufHost.getHufPalCore().needsBrowseHighlight());
        // Browser callbacks are cleared on every existing view; fresh click, check and long-press
        // listeners go only to the current view.
        if (listView != null) listView.setBrowserCallback((BrowserCallback) null);
        if (videoListView != null) videoListView.setBrowserCallback((BrowserCallback) null);
        if (glListView != null) glListView.setBrowserCallback((BrowserCallback) null);
        if (gridView != null) gridView.setBrowserCallback((BrowserCallback) null);
        // The playlist view's callback is cleared through the static sAdapter rather than an
        // instance method.
        if (playlistView != null) PlaylistBrowser.sAdapter.browserCallback = null;
        if (allListView != null) allListView.setBrowserCallback((BrowserCallback) null);
        if (currentView != null) {
            currentView.setOnItemClickListener(new ContentItemClickListener(this));
            currentView.setOnItemCheckListener(new ItemCheckListener(this));
            currentView.setOnItemLongPressListener(new ItemLongPressListener(this));
        }

        View l = getRootView().findViewById(R.id.browserListView);
        View g = getRootView().findViewById(R.id.browserGridView);
        // The list container is visible for every type except Grid, and the grid container is the
        // reverse.
        final boolean showList = mBrowserType != BrowserType.Grid;

        Log.i(TAG, "switchBrowserView: showList: " + showList);

        if (l != null) {
            l.setVisibility(showList ? View.VISIBLE : View.GONE);
        }

        if (g != null) {
            g.setVisibility(showList ? View.GONE : View.VISIBLE);
        }

        // A view is loaded once; repeated switches to the same view skip this step.
        if (currentView != null && !currentView.isLoaded()) {
            currentView.load();
        }

        // In any non-grid local view the banner is forced on. Otherwise it is recomputed from the
        // bottom bar's visibility and style, and a missing bottom bar counts as hidden.
        if (this.mBrowserType != BrowserType.Grid && mediaSource == MediaLocation.Local) {
            bottomBarHelper.show(true);
        }
        else
        {
            this.onVisibilityChanged((mBottomBar == null || !this.mBottomBar.visible) ? false : true,
                    this.getBottomBarStyle());
        }
    }

    /**
     * Shows the content on a new background thread running ShowContentBrowserTask; does nothing
     * while there is no current view.
     */
    final void showContentBrowser() {
        if (this.currentView != null) {
            new Thread(new ShowContentBrowserTask(this)).start();
        }
    }

    /**
     * Head and body backgrounds are applied only when getBGDrawable() is positive, and the head
     * stays hidden if its own drawable id is not positive. The shared text view is then moved into
     * browserTextViewLayout.
     */
    private void updateBackground() {
        final View v = getRootView();
        if (v != null) {
            if (getBGDrawable() > 0) {
                View browserTextViewHeadBG = v.findViewById(R.id.browserTextViewHeadBG);
                View browserTextViewBodyBG = v.findViewById(R.id.browserTextViewBodyBG);
                int resid = getHeadBGDrawable();
                setViewBackgroundResource(browserTextViewHeadBG, resid);
                if (resid > 0)
                {
                    browserTextViewHeadBG.setVisibility(View.VISIBLE);
                }
                else
                {
                    browserTextViewHeadBG.setVisibility(View.GONE);
                }
                setViewBackgroundResource(browserTextViewBodyBG, getBGDrawable());
            }

            if (this.textView == null) {
                this.textView = v.findViewById(R.id.browserTextView);
                // Without a text view in the layout, the re-parenting below is skipped.
                if (this.textView == null) return;
            }

            // An Android view can have only one parent, so it is detached from any earlier parent
            // before being added again.
            if (this.textView.getParent() != null) 
            {
                final ViewGroup parentView = (ViewGroup) this.textView.getParent();
                parentView.removeView(this.textView);
            }

            ((ViewGroup) v.findViewById(R.id.browserTextViewLayout)).removeAllViews();
            ((ViewGroup) v.findViewById(R.id.browserTextViewLayout)).addView(this.textView);
        }
    }

    //--------------------------------------------------------------------------
    // JavaScript hook
    //--------------------------------------------------------------------------
    @JavascriptInterface
    public void replaceData(final String index, final String id, final String caption, final String ownerId) {
        // index is parsed with Integer.parseInt on the UI thread; a non-numeric string throws
        // NumberFormatException there.
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            public void run() {
                if (currentView != null) {
                    Log.i(TAG, "replaceData: " + index + " " + id + " " + ownerId);
                    currentView.replaceData(Integer.parseInt(index), id, caption, ownerId);
                }
            }
        });
    }

    @JavascriptInterface
    public void setType(final String type) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            public void run() {
                if (currentView != null) {
                    Log.i(TAG, "setType: " + type);
                    // The content type is recorded only when a current view exists to receive it.
                    mCurrContentType = type;
                    currentView.setType(type);
                }
            }
        });
    }

    @JavascriptInterface
    public void setHeaderButton(final String header) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            public void run() {
                if (currentView != null) {
                    Log.i(TAG, "setHeaderButton: " + header);
                    currentView.setHeaderButton(header);
                    // mIsPlaylistRoot is true only when a bottom bar exists and the header is
                    // "VideoPlaylist" or "PhotoPlaylist"; any other header resets it.
                    if (mBottomBar != null && ("VideoPlaylist".equals(header) || "PhotoPlaylist".equals(header))) {
                        mIsPlaylistRoot = true;
                    }
                    else
                    {
                        mIsPlaylistRoot = false;
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void setCaptionType(final String captionType) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            public void run() {
                if (currentView != null) {
                    Log.i(TAG, "setCaptionType: " + captionType);
                    CaptionType ct = CaptionType.Unknown;
                    // Matching uppercases with an English locale, so "artist" or "Artist" both map
                    // to Artist regardless of device locale; unmatched strings stay Unknown.
                    if (captionType.toUpperCase(Locale.ENGLISH).compareTo("ARTIST") == 0) {
                        ct = CaptionType.Artist;
                    } else if (captionType.toUpperCase(Locale.ENGLISH).compareTo("ALBUM") == 0) {
                        ct = CaptionType.Album;
                    } else if (captionType.toUpperCase(Locale.ENGLISH).compareTo("TITLE") == 0) {
                        ct = CaptionType.Title;
                    } else if (captionType.toUpperCase(Locale.ENGLISH).compareTo("ADDSONG") == 0) {
                        ct = CaptionType.AddSong;
                    }
                    currentView.setCaptionType(ct);
                }
            }
        });
    }

    @JavascriptInterface
    public void showTextView(final String type, final String tailText) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            public void run() {
                Log.i(TAG, "showTextView: type:" + type + " tailText:" + tailText);
                // A null type leaves message mode. Non-grid views are shown again via
                // showContentBrowser, while the grid is not re-shown here.
                if (type == null) {
                    textViewShown = false;
                    if (mBrowserType != BrowserType.Grid) {
                        showContentBrowser();
                    }
                    return;
                }

                // The detail view never switches to the text message, and textViewShown is left
                // unchanged.
                if (mBrowserType == BrowserType.Detail) return;

                textViewShown = true;

                // An unrecognized type still reveals the text root below, keeping whatever text
                // was set before.
                if (type.compareTo("there_are_no_media_items") == 0) {
                    textView.setText(R.string.There_are_no_media_items);
                } else if (type.compareTo("Preparing_media_files") == 0) {
                    if (tailText != null) {
                        // tailText is appended directly to the localized message with no
                        // separator.
                        textView.setText(getRootView().getResources().getString(R.string.Preparing_media_files) + tailText);
                    } else {
                        textView.setText(R.string.Preparing_media_files);
                    }
                } else if (type.compareTo("Discovering_DMS") == 0) {
                    textView.setText(R.string.Discovering_DMS);
                } else if (type.compareTo("There_are_no_playlists") == 0) {
                    textView.setText(R.string.There_are_no_playlists);
                }

                View v = getRootView();
                if (v != null) {
                    v.findViewById(R.id.browserTextViewRoot).setVisibility(View.VISIBLE);
                }

                if (currentView != null) {
                    // Hides the content view so the message is not drawn over the list or grid.
                    currentView.setVisible(false);
                }
            }
        });
    }

    @JavascriptInterface
    public void toggleEditMode(final String showEditMode) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            public void run() {
                if (currentView != null) {
                    // Boolean.parseBoolean treats anything other than a case-insensitive "true" as
                    // false, which yields Normal mode.
                    currentView.setMode(Boolean.parseBoolean(showEditMode) ? ListMode.Edit : ListMode.Normal);
                }
            }
        });
    }

    @JavascriptInterface
    public void toggleAddMode(final String showAddMode) {
        // Stored immediately on the calling thread, before the view mode change runs on the UI
        // thread.
        addMode = Boolean.parseBoolean(showAddMode);
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            public void run() {
                if (currentView != null) {
                    currentView.setMode(Boolean.parseBoolean(showAddMode) ? ListMode.Add : ListMode.Normal);
                }
            }
        });
    }

    @JavascriptInterface
    public void reloadBrowser(final String size, final String clearList) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            public void run() {
                if (currentView != null) {
                    Log.i(TAG, "reloadBrowser " + size);
                    // size is parsed with Integer.valueOf, then each existing view gets its saved
                    // scroll indices refreshed from the layout manager.
                    currentView.reload(Integer.valueOf(size).intValue(), Boolean.parseBoolean(clearList));

                    if (gridView != null) {
                        final LayoutManager lm = getLayoutManager();
                        final int lastPhotoFolderIndex = lm.getLastPhotoFolderIndex();
                        gridView.lastFolderIndex = lastPhotoFolderIndex;
                    }
                    if (videoListView != null) {
                        final LayoutManager lm = getLayoutManager();
                        final int lastVideoPlaybackIndex = lm.getLastVideoPlaybackIndex();
                        final int lastVideoFolderIndex = lm.getLastVideoFolderIndex();
                        Log.i("ListViewVideo", "last video playback index: " + lastVideoPlaybackIndex);
                        Log.i("ListViewVideo", "last video folder index: " + lastVideoFolderIndex);
                        videoListView.setScrollToLast(false);
                        // File listings restore the last video playback index and folder listings
                        // restore the last folder index. Other content types keep the existing
                        // lastPlaybackIndex, with scroll-to-last turned off first.
                        if (videoListView.contentType != null
                                && (videoListView.contentType.contentEquals("video_file") || videoListView.contentType
                                        .contentEquals("video_dms_file"))) {
                            videoListView.lastPlaybackIndex = lastVideoPlaybackIndex;
                        } else if (videoListView.contentType != null
                                && videoListView.contentType.contentEquals("video_folder")) {
                            videoListView.lastPlaybackIndex = lastVideoFolderIndex;
                        }
                    }
                    if (listView != null) {
                        final LayoutManager lm = getLayoutManager();
                        final int lastMusicFolderIndex = lm.getLastMusicFolderIndex();
                        // Scroll-to-folder is enabled only for "music_folder" content, but
                        // lastFolderIndex is updated either way.
                        if (listView.contentType != null && listView.contentType.contentEquals("music_folder")) {
                            listView.scrollToLastFolder = true;
                        } else {
                            listView.scrollToLastFolder = false;
                        }
                        listView.lastFolderIndex = lastMusicFolderIndex;
                    }

                }
            }
        });
    }

    /**
     * The following JavaScript entry points delegate to task classes posted to the UI thread,
     * passing this page and the raw arguments.
     */
    @JavascriptInterface
    public void toggleGridNeedsAnimation(final String show) {
        HufHost.runOnUiThread(mHufHost, new ToggleGridAnimationTask(this, show));
    }

    @JavascriptInterface
    public void setBrowserType(final String browserType) {
        HufHost.runOnUiThread(mHufHost, new SetBrowserTypeTask(this, browserType));
    }

    @JavascriptInterface
    public void addData(final boolean showEditable, final int index, final String data) {
        HufHost.runOnUiThread(mHufHost, new AddDataTask(this, showEditable, index, data));
    }

    @JavascriptInterface
    public void setTotalDataLength(final int length) {
        HufHost.runOnUiThread(mHufHost, new SetTotalDataLengthTask(this, length));
    }

    @JavascriptInterface
    public void setCheckedData(final String index, final String data) {
        HufHost.runOnUiThread(mHufHost, new SetCheckedDataTask(this, index, data));
    }

    /**
     * Returns the current view's checked items; every caller in this document treats null or an
     * empty list as no selection.
     */
    public ArrayList getCheckedData() {
        return currentView.getCheckedItems();
    }

    @JavascriptInterface
    public void setDisableLabel(final String isDisable) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            public void run() {
                if (currentView != null) {
                    Log.i(TAG, "setDisableLabel: " + isDisable);
                    // Labels are toggled only in grid mode. The GL list's renderer label is set
                    // directly, and the grid's is set through a static call.
                    if (mBrowserType == BrowserType.Grid && (glListView != null || gridView != null)) {
                        if (glListView != null) {
                            final GlListBrowser glList = glListView;
                            final boolean disable = Boolean.parseBoolean(isDisable);
                            if (glList.mDataRenderer == null) {
                                Log.e(GlListBrowser.TAG, "setDisableLabel mDataRenderer is null!");
                            } else {
                                Log.v(GlListBrowser.TAG, "setDisableLabel: " + disable);
                                final DataRenderer renderer = glList.mDataRenderer;
                                if (renderer.label != null) {
                                    renderer.label.disabled = disable;
                                }
                            }
                        }
                        if (gridView != null) {
                            GridBrowser.setDisableLabel(Boolean.parseBoolean(isDisable));
                        }
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void setOnPlaying(final String index, final String numberInPlaylist) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            public void run() {
                if (currentView != null) {
                    Log.i(TAG, "setOnPlaying: " + index);
                    // Grid mode ignores playing-state updates. The list view stores the index and
                    // number even before its data loads, and applies them to the adapter once
                    // dataLoaded is true.
                    if (mBrowserType != BrowserType.Grid) {
                        if (listView != null) {
                            int pos = Integer.parseInt(index);
                            listView.playingIndex = pos;
                            listView.playingNumber = numberInPlaylist;
                            if (listView.dataLoaded) {
                                listView.adapter.setPlayingState(pos, numberInPlaylist, false);
                                listView.adapter.notifyDataSetChanged();
                            }
                        }
                        if (playlistView != null) {
                            PlaylistBrowser.setOnPlaying(Integer.parseInt(index));
                        }
                        if (allListView != null) {
                            int pos = Integer.parseInt(index);
                            allListView.adapter.setPlayingIndex(pos);
                        }
                    }
                }
            }
        });
    }

    /**
     * Same as setOnPlaying except that it passes true to setPlayingState, uses
     * PlaylistBrowser.setOnPlayingWithoutNotify, and also refreshes the all-items adapter.
     */
    @JavascriptInterface
    public void setOnPlayingWithoutNotify(final String index, final String numberInPlaylist) {
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            public void run() {
                if (currentView != null) {
                    Log.i(TAG, "setOnPlaying: " + index);
                    if (mBrowserType != BrowserType.Grid) {
                        if (listView != null) {
                            int pos = Integer.parseInt(index);
                            Log.d("ListView", "setOnPlayingWithoutNotify");
                            listView.playingIndex = pos;
                            listView.playingNumber = numberInPlaylist;
                            if (listView.dataLoaded) {
                                listView.adapter.setPlayingState(pos, numberInPlaylist, true);
                                listView.adapter.notifyDataSetChanged();
                            }
                        }
                        if (playlistView != null) {
                            PlaylistBrowser.setOnPlayingWithoutNotify(Integer.parseInt(index));
                        }
                        if (allListView != null) {
                            int pos = Integer.parseInt(index);
                            allListView.adapter.setPlayingIndex(pos);
                            allListView.adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void resetData() {
        // Clears data in the list, video list, playlist and all-items views; the grid and GL list
        // are not reset here.
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            public void run() {
                if (listView != null) {
                    listView.resetData();
                }
                if (videoListView != null) {
                    videoListView.resetData();
                }
                if (playlistView != null) {
                    playlistView.resetData();
                }
                if (allListView != null) {
                    allListView.resetData();
                }
            }
        });
    }

    //--------------------------------------------------------------------------
    // Publics
    //--------------------------------------------------------------------------
    @Override
    public void preConfigChanged() {
        super.preConfigChanged();
        // Runs only with a current view: the view saves its state, edit mode is dropped unless add
        // mode is on, and the banner is detached from the old root view.
        if (this.currentView != null) {
            Log.v(TAG, "preConfigChanged");
            this.currentView.onPreConfigChanged();
            if (!this.addMode) {
                // toggleEditMode posts to the UI thread, so the mode change happens after this
                // method returns.
                toggleEditMode("false");
            }
            bottomBarHelper.detach(getRootView());
        }
    }

    @Override
    public void activate() {
        super.activate();
        
        // Without a host or its core, activation stops after super.activate() and no views are
        // built.
        final HufHost host = this.mHufHost;
        if (host == null) return;
        final HufPalCore hufpalcore = host.getHufPalCore();
        if (hufpalcore == null) return;
        
        // Watermark and background are prepared first, then the view for the current mBrowserType
        // is built or reused.
        resetWatermark();
        updateBackground();
        switchBrowserView(this.mBrowserType);

        // Bottom bar actions are routed to this page's CloudActionHandler and download handler
        // each time the page activates.
        if (mBottomBar != null) mBottomBar.cloudMenuListener = deleteHandler;
        if (mBottomBar != null) mBottomBar.downloadHandler = this.downloadHandler;

        final MusicControlBar musicBar = MusicControlBar.getInstance(this.mHufHost);
        if (musicBar != null) musicBar.restore(this.getRootView());

        // The ringer-mode receiver is registered once per activation; deactivate() clears the
        // field and unregisters it, so the next activation registers again.
        if (volumeReceiver == null) {
            volumeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A ringer mode change asks the JavaScript music player controller to update
                    // its volume display.
                    HufHost.callJSFunction(mHufHost, "huf.MusicPlayerController.updateMusicPlayerVolume", null);
                }
            };
            this.mHufHost.regRingerModeChangedReceiver(volumeReceiver);
        }
        // The browse tutorial appears only when cloud or DMC support is enabled. It is created on
        // first use and shown again on later activations.
        if (hufpalcore.isEnableCLCloud() || hufpalcore.isEnabledDMC())
        {
            if (tutorialHelper == null)
                tutorialHelper = TutorialOverlay.create("Browse_Tutorial",
                        this.mHufHost, (RelativeLayout) this.getRootView());
            else
                tutorialHelper.show("Browse_Tutorial",
                        (RelativeLayout) this.getRootView());
        }
    }

    @Override
    public void postConfigChanged() {
        super.postConfigChanged();
        if (this.currentView != null) {
            Log.v(TAG, "postConfigChanged");
            // The current view is reattached to the container that matches its type, since the
            // root view may have been rebuilt by the configuration change.
            ViewGroup mainBrowser = null;
            if (mBrowserType == BrowserType.Grid) {
                mainBrowser = getRootView().findViewById(R.id.browserGridView);
            } else {
                mainBrowser = getRootView().findViewById(R.id.browserListView);
            }
            this.currentView.setParentView(mainBrowser);
            this.currentView.onPostConfigChanged();
            // In add mode the top bar's done layout is restored only if the bottom bar menu
            // includes "AddNewContent".
            if (this.addMode && mBottomBar != null && BottomBar.getMenuItems().contains("AddNewContent"))
                mTopBar.showDoneLayout();
            showContentBrowser();
            bottomBarHelper.show(false);
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();
        // Pending thumbnail downloads are cancelled before the views are torn down.
        downloadManager.cancelAll(DownloadMode.THUMBNAIL);
        // Only currentView receives release(); the other view references are then cleared without
        // it.
        synchronized (lock) {
            if (this.currentView != null) {
                this.currentView.release();
                this.currentView = null;
                lock.notify();
            }
        }
        glListView = null;
        gridView = null;
        videoListView = null;
        listView = null;
        playlistView = null;
        allListView = null;
        if (background != null) {
            background.recycle();
            background = null;
        }
        if (watermark != null) {
            watermark.recycle();
            watermark = null;
        }
        View v = getRootView();
        if (v != null) {
            // The message text is emptied and its root made visible, leaving the page in message
            // mode until a view is shown again.
            TextView tv = v.findViewById(R.id.browserTextView);
            tv.setText("");
            v.findViewById(R.id.browserTextViewRoot).setVisibility(View.VISIBLE);
        }
        bottomBarHelper.hide(true);
        if (tutorialHelper != null) {
            tutorialHelper.dismiss();
            tutorialHelper = null;
        }
        // The music control bar is hidden and the ringer receiver unregistered on every
        // deactivation.
        this.setMusicControlBarVisible("false");
        this.volumeReceiver = null;
        this.mHufHost.unregRingerModeChangedReceiver();
        
        // reset playlist browsing root
        mIsPlaylistRoot = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.glListView != null)
            this.glListView.onPause();
        // The grid's pause and resume are static calls, applied whenever a grid view exists.
        if (this.gridView != null)
            GridBrowser.onPause();

        bottomBarHelper.hide(false);
        bottomBarHelper.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.glListView != null)
            this.glListView.onResume();
        if (this.gridView != null)
            GridBrowser.onResume();

        bottomBarHelper.resume();

        // An ad is requested on resume only when the ad configuration reports AdMob is not already
        // shown.
        if (!AdConfigManager
                .getInstance(mHufHost
                        .getApplicationContext())
                .isAdMobIsShown()) {
            bottomBarHelper.loadAd();
        }
    }

    @Override
    public void loadBackground(boolean isRotating) {
        Log.v(TAG, "loadBackground: isRotating = " + isRotating);
        super.loadBackground(isRotating);
        // During rotation the text-view backgrounds are left alone; the GL and grid backgrounds
        // below are still rebuilt.
        if (!isRotating)
            updateBackground();
        if (this.glListView == null && this.gridView == null)
            return;
        Log.v(TAG, "resetGridBackground");
        // The previous background bitmap is recycled before the new one is decoded from
        // getBGDrawable().
        if (this.background != null) {
            this.background.recycle();
        }
        this.background = new GLBitmap(BitmapFactory.decodeResource(mHufHost.getResources(), getBGDrawable()));
        if (this.glListView != null) {
            final GlListBrowser glList = this.glListView;
            final GLBitmap bg = this.background;
            if (bg != null) {
                if (glList.mGLRootView == null) {
                    Log.e(GlListBrowser.TAG, "setBackground mGLRootView is null!");
                } else {
                    Log.v(GlListBrowser.TAG, "setBackground " + bg);
                    glList.mGLRootView.setBackground(bg);
                }
            }
        }
        if (this.gridView != null) {
            GridBrowser.refreshBackground();
        }
        applyWatermark();
        if (this.glListView == null && this.gridView == null)
            return;
        final View v = getRootView();
        if (v == null)
            return;
        Log.v(TAG, "resetGridHeight");
        // Top and bottom bar heights fall back to 0 when their views are absent, and are passed to
        // the GL root view.
        final int h1 = v.findViewById(R.id.gl_topbar_view) == null ? 0 : v
                .findViewById(R.id.gl_topbar_view).getHeight();
        final int h2 = v.findViewById(R.id.gl_bottombar_view) == null ? 0
                : v.findViewById(R.id.gl_bottombar_view).getHeight();
        if (this.glListView != null) {
            final GlListBrowser glList = this.glListView;
            if (glList.mGLRootView == null) {
                Log.e(GlListBrowser.TAG, "setTopBottomHeight mGLRootView is null!");
            } else {
                Log.v(GlListBrowser.TAG, "setTopBottomHeight: top:" + h1 + " bottom:" + h2);
                glList.mGLRootView.setTopBottomHeight(h1, h2);
            }
        }
    }

    /**
     * Tells the side panel which media source to highlight, using the static mediaSource.
     */
    private void updateSidePanelHighlight() {
        final LayoutManager layoutManager = getLayoutManager();
        SidePanel sidePanel = null;
        if (layoutManager != null) {
            sidePanel = (SidePanel) layoutManager.getController(PageId.SidePanel);
            if (sidePanel != null) {
                sidePanel.setHighlightMediaLocation(mediaSource);
            }
        }
    }

    @Override
    public void gotoLocalDevice() {
        // Switching sources updates the shared static value, so every page now browses the local
        // device.
        mediaSource = MediaLocation.Local;
        BottomBar.resetMenu();
        resetWatermark();

        TabInfo mTab = new TabInfo("local", this.mTopBar.tabIcons.local);
        this.mTopBar.selectTab(mTab);
        this.updateSidePanelHighlight();
        // The video and music pages always go to the list view for local media.
        if (mControllerName == PageId.fromName("VideoBrowser") || mControllerName == PageId.fromName("MusicBrowser")) {
            switchBrowserView(BrowserType.List);
        }
    }

    @Override
    public void gotoCLCloud() {
        // Unlike local and home media, no top bar tab is selected here.
        mediaSource = MediaLocation.CL_Cloud;
        resetWatermark();
        BottomBar.resetMenu();
        this.updateSidePanelHighlight();
        if (mControllerName == PageId.fromName("VideoBrowser") || mControllerName == PageId.fromName("MusicBrowser")) {
            switchBrowserView(BrowserType.List);
        }
    }

    @Override
    public void gotoHomeMedia() {
        mediaSource = MediaLocation.DLNA_DMS;
        BottomBar.resetMenu();
        resetWatermark();

        TabInfo mTab = new TabInfo("home", this.mTopBar.tabIcons.home);
        this.mTopBar.selectTab(mTab);
        updateSidePanelHighlight();

        // Video and music pages use the list view only when a visited DMS is cached; otherwise,
        // and always on other pages, the grid is shown.
        if (MediaServerSettings.getInstance(mHufHost).getIsCachedVisitedDMS() 
                && (    mControllerName == PageId.fromName("VideoBrowser") 
                     || mControllerName == PageId.fromName("MusicBrowser") )) {
            switchBrowserView(BrowserType.List);
        } else {
            switchBrowserView(BrowserType.Grid);
        }
    }

    @Override
    public void doRefresh() {
        // The cloud client refreshes only when the source is the cloud; the top bar refreshes
        // every time.
        if (mediaSource == MediaLocation.CL_Cloud) {
            cloudManager.refresh();
        }
        mTopBar.refresh();
    }

    @Override
    public void changeArrow(boolean mIsLeft) {
        if (mTopBar != null) {
            final TopBar topBar = this.mTopBar;
            // The arrow image and the top bar's arrowLeft flag are updated together so they stay
            // in step.
            ImageButton button = topBar.rootView.findViewById(R.id.TopButtonArrow);
            if (button != null) {
                if (mIsLeft) {
                    button.setImageResource(R.drawable.state_top_btn_arrow_left);
                } else {
                    button.setImageResource(R.drawable.state_top_btn_arrow_right);
                }
            }
            topBar.arrowLeft = mIsLeft;
        }
    }

    @Override
    public void release() {
        super.release();
        if (this.cloudManager != null) {
            // The cloud and download clients are nulled after release, so later handler calls here
            // must not rely on them.
            this.cloudManager.release();
            this.cloudManager = null;
        }
        if (this.downloadManager != null) {
            this.downloadManager.release();
            this.downloadManager = null;
        }
        // Resets the shared source so the next page starts on the local device.
        mediaSource = MediaLocation.Local;
        bottomBarHelper.detach(getRootView());
        if (this.iapHost != null) {
            this.iapHost.release();
            this.iapHost = null;
        }
    }

    public final void setUploadHandler(UploadHandler uploadHandler_in) {
        if (mBottomBar != null)
            mBottomBar.uploadHandler = uploadHandler_in;
    }

    public final MediaLocation getMediaSource() {
        return mediaSource;
    }

    // For javascirpt interface
    @JavascriptInterface
    public final String getMediaSourceName() {
        // Returns "" when the source is null, otherwise the source's sourceName.
        return mediaSource == null ? "" : mediaSource.sourceName;
    }

    private void applyWatermark() {
        // Pushes the current watermark to the GL list root view and the grid; a null watermark is
        // passed as is.
        if (this.glListView != null) {
            this.glListView.mGLRootView.setWaterMark(this.watermark);
        }
        if (this.gridView != null) {
            GridBrowser.setWaterMark(this.watermark);
        }
    }

    private void resetWatermark() {
        int watermarkResId = -1;
        // The source chooses both the top bar title image and the watermark drawable;
        // watermarkResId stays -1 if no case matches.
        switch (mediaSource) {
            case Local:
                this.mTopBar.setTitleImage(R.drawable.mydevice_title);
                watermarkResId = R.drawable.watermark_device;
                break;
            case CL_Cloud:
                this.mTopBar.setTitleImage(R.drawable.cloud_title);
                watermarkResId = R.drawable.watermark_cloud;
                break;
            case DLNA_DMS:
                this.mTopBar.setTitleImage(R.drawable.homemedia_title);
                watermarkResId = R.drawable.watermark_media;
                break;
        }
        // The old watermark bitmap is recycled before a new one is decoded, so at most one is
        // held.
        if (watermark != null) {
            watermark.recycle();
            watermark = null;
        }
        if (watermarkResId > 0) {
            this.watermark = new GLBitmap(BitmapFactory.decodeResource(mHufHost.getResources(), watermarkResId));
        }

        ImageView iv = getRootView().findViewById(R.id.imageViewWatermark);
        if (iv != null && watermark != null) {
            // Compute our new size relative to the display size.
            Display display = mHufHost.getWindowManager().getDefaultDisplay();
            @SuppressWarnings("deprecation")
            int width = display.getWidth();
            @SuppressWarnings("deprecation")
            int height = display.getHeight();
            // The target size is half the shorter display side; for example a 1080x1920 display
            // gives 540.
            int sizeWaterMrak = (width <= height) ? width / 2 : height / 2;
            Log.d(TAG, "resetWatermarkForTextView: sizeWaterMrak = " + sizeWaterMrak);

            // Calculate an okay scale to render a scaled version.
            Bitmap bitmapOrg = watermark.getBitmap();
            int bmpWidth = bitmapOrg.getWidth();
            int bmpHeight = bitmapOrg.getHeight();
            Log.d(TAG, "bmpWidth = " + bmpWidth + ", bmpHeight = " + bmpHeight);

            // Create a matrix in which we will operate on the tile.
            Matrix m = new Matrix();
            // Both axes use size divided by bitmap height, which keeps the aspect ratio and makes
            // the height equal the target. For example a 200x100 bitmap with size 540 scales by
            // 5.4 to 1080x540.
            m.postScale((float) sizeWaterMrak / (float) bmpHeight, (float) sizeWaterMrak / (float) bmpHeight);
            Bitmap bitmapScaled = Bitmap.createBitmap(bitmapOrg, 0, 0, bmpWidth, bmpHeight, m, true);
            iv.setImageBitmap(bitmapScaled);
        }

        // Render the glView
        this.applyWatermark();
    }

    // For javascript interface
    @JavascriptInterface
    public void setMusicControlBarVisible(String isVisible) {
        final MusicControlBar musicBar = MusicControlBar.getInstance(mHufHost);
        if (musicBar != null) {
            // Boolean.parseBoolean means any value other than "true" hides the bar.
            musicBar.setVisible(Boolean.parseBoolean(isVisible));
        }
    }

    public void notifyDtsPurchase() {
        if (this.iapHost != null) {
            // Refreshes purchase state only when an IAPHost was created in the constructor.
            iapHost.refreshPurchase(true);
        }
    }

    //--------------------------------------------------------------------------
    // Call backs from resources
    //--------------------------------------------------------------------------
    private PageListener sidePanelActivator = new PageListener() {
        @Override
        public void onAction() {
            final LayoutManager layoutManager = getLayoutManager();
            if (layoutManager != null) {
                final SidePanel sidePanel = (SidePanel) layoutManager.getController(PageId.SidePanel);
                if (sidePanel != null) {
                    sidePanel.activate();
                }
            }
        }
    };

    /**
     * The upload flow checks the selection, then the network, then the cloud API version. On
     * success the upload is queued directly. An unsupported API shows a warning. Any other error
     * registers a post-sign-in worker that repeats the upload, then starts sign-in.
     */
    public UploadHandler mUploadHandler = new UploadHandler() { // UPLOAD
                @Override
                public void onUpload() {
                    {
                        // Kept in a field so the deferred sign-in worker and callbacks read the
                        // same selection; a later onUpload call replaces it.
                        selectedItems = getCheckedData();

                        if (isSelectionEmpty(selectedItems))
                            return;

                        if ( !DisplayUtils.isNetworkAvailable(mHufHost) )
                        {
                            if(null != mHufHost)
                            {
                                WebDialogBridge webDialogBridge = (WebDialogBridge) mHufHost.getJavaScriptInterface("HUFPALWIDGET");
                                if(null != webDialogBridge)
                                    webDialogBridge.showBlockDialog( R.string.Cannot_connect_to_CL_Drive);
                            }
                            return;
                        }
                        
                        //Check if cloud api is deprecated.
                        cloudManager.checkApiVersion(false, new CallbackAdapter()
                        {
                            @Override  
                            public void onError(Object obj) {
                                final CloudException exception = (CloudException) obj;
                                // Only API_UNSUPPORTED stops the flow. A null exception or any
                                // other error falls through to the sign-in path.
                                if ( exception!=null && exception.error==CloudError.API_UNSUPPORTED)
                                {
                                    if(null != mHufHost)
                                    {
                                        WebDialogBridge webDialogBridge = (WebDialogBridge) mHufHost.getJavaScriptInterface("HUFPALWIDGET");
                                        if (null != webDialogBridge) 
                                        webDialogBridge.showBlockDialog(R.string.Warning_cloud_api_deprecated);
                                    }
                                     return;
                                    
                                }
                                //USER SIGN IN FIRST
                                LayoutManager layoutManager = getLayoutManager();
                                
                                if (layoutManager != null) {
                                    // The worker is registered before signIn is called so it is in
                                    // place when sign-in completes, and it checks the selection
                                    // again at that point.
                                    layoutManager.setPostSignInWorker(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isSelectionEmpty(selectedItems))
                                                return;

                                            LayoutManager layoutManager = getLayoutManager();
                                            if (layoutManager != null)
                                                layoutManager.popUploadProgressDialog(selectedItems.size(), 0);
                                            final UploadManager uploadManager = UploadManager.getInstance(mHufHost);
                                            final UploadMode mode = UploadMode.MANUAL;
                                            final CallbackAdapter callback = new CallbackAdapter() {
                                                @Override
                                                public void onError(Object obj) {
                                                }

                                                @Override
                                                public void onSuccess(Object obj) {
                                                }
                                            };
                                            // The submitted Future is added to the manager's
                                            // MANUAL task list only when both the list and the
                                            // future are non-null.
                                            final ArrayList tasks = uploadManager.getTaskList(mode);
                                            final Future future = uploadManager.executor.submit(
                                                    new UploadTask(uploadManager, selectedItems, mode, callback));
                                            if (tasks != null && future != null)
                                                tasks.add(future);

                                            refreshBottomBarMenu();
                                        }
                                    });
                                }
                                
                                //START SIGN IN
                                cloudManager.signIn(mHufHost);
                            }

                            @Override  
                            public void onSuccess(Object obj) {
                                if (isSelectionEmpty(selectedItems))
                                    return;

                                LayoutManager layoutManager = getLayoutManager();
                                if (layoutManager != null)
                                    layoutManager.popUploadProgressDialog(selectedItems.size(), 0);
                                final UploadManager uploadManager = UploadManager.getInstance(mHufHost);
                                final UploadMode mode = UploadMode.MANUAL;
                                final CallbackAdapter callback = new CallbackAdapter() {
                                    @Override
                                    public void onError(Object obj) {
                                    }

                                    @Override
                                    public void onSuccess(Object obj) {
                                    }
                                };
                                final ArrayList tasks = uploadManager.getTaskList(mode);
                                // Same queueing as the post-sign-in worker, but run immediately
                                // because the API check passed.
                                final Future future = uploadManager.executor.submit(
                                        new UploadTask(uploadManager, selectedItems, mode, callback));
                                if (tasks != null && future != null)
                                    tasks.add(future);

                                refreshBottomBarMenu();
                            }
                        });
                    }                    
                }

                // Returns true for a null or empty list and, as a side effect, shows the
                // select-a-media dialog.
                private boolean isSelectionEmpty(ArrayList checkedData) {
                    if (checkedData == null || checkedData.size() <= 0) {
                        if(null != mHufHost)
                        {
                            WebDialogBridge webDialogBridge = (WebDialogBridge) mHufHost.getJavaScriptInterface("HUFPALWIDGET");
                            if(null != webDialogBridge)
                                webDialogBridge.showBlockDialog( R.string.Please_select_a_media);
                        }
                        return true;
                    }
                    return false;
                }
                // Selection captured by the latest onUpload call.
                ArrayList selectedItems;
    }; // UPLOAD

    /**
     * A single CloudActionHandler per page, handed to the bottom bar in activate().
     */
    private CloudActionHandler deleteHandler = new CloudActionHandler(this);

    private DownloadHandler downloadHandler = new DownloadHandler() {
        @Override
        public void onDownload() {
            final ArrayList checkedData = getCheckedData();
            // The progress dialog opens with the selection size before any work starts. The
            // download type comes from the page's runtime subclass, with UNKNOWN if no type
            // matches.
            if (checkedData != null && checkedData.size() > 0) {
                LayoutManager layoutManager = getLayoutManager();
                if (null != layoutManager)
                    layoutManager.popDownloadProgressDialog(checkedData.size(), 0);
                DownloadType ct = DownloadType.UNKNOWN;
                if (ContentBrowser.this instanceof MusicBrowserPage) {
                    ct = DownloadType.MUSIC;
                } else if (ContentBrowser.this instanceof VideoBrowserPage) {
                    ct = DownloadType.VIDEO;
                } else if (ContentBrowser.this instanceof PhotoBrowserPage) {
                    ct = DownloadType.IMAGE;
                }

                // Only DMS and cloud sources start downloads; for a local source the dialog is
                // shown and the bottom bar refreshed, with nothing queued.
                switch (getMediaSource()) {

                    case DLNA_DMS:
                    {
                        final DownloadManager manager = downloadManager;
                        final DownloadMode mode = DownloadMode.MANUAL;
                        final CallbackAdapter callback = new CallbackAdapter() {
                            @Override
                            public void onError(Object obj) {
                            }

                            @Override
                            public void onSuccess(Object obj) {
                            }
                        };
                        // Without an executor no DMS task is submitted.
                        if (manager.executor != null) {
                            final ConcurrentHashMap tasks = manager.getTaskMap(mode);
                            // Each task is keyed by the source type's string form followed by a
                            // random int, so several manual DMS downloads can share the task map.
                            final String key = SourceType.DLNA_DMS + String.valueOf(manager.random.nextInt());
                            final Future future = manager.executor.submit(
                                    new DmsDownloadTask(manager, ct, checkedData, mode, callback));
                            if (tasks != null && future != null) {
                                tasks.put(key, future);
                            }
                        }
                        break;
                    }
                    case CL_Cloud:
                        // Cloud downloads go through downloadCloudFiles in MANUAL mode with a
                        // callback that does nothing.
                        downloadManager.downloadCloudFiles(checkedData, DownloadMode.MANUAL, new CallbackAdapter() {
                            @Override
                            public void onError(Object obj) {
                            }

                            @Override
                            public void onSuccess(Object obj) {
                            }
                        });
                        break;
                    default:
                        break;
                } // End switch
                refreshBottomBarMenu();
            } else {
                // An empty selection shows the select-a-media dialog and starts nothing.
                if(null != mHufHost)
                {
                    WebDialogBridge webDialogBridge = (WebDialogBridge) mHufHost.getJavaScriptInterface("HUFPALWIDGET");
                    if(null != webDialogBridge)
                        webDialogBridge.showBlockDialog( R.string.Please_select_a_media);
                }
            }
        }
    };

}
