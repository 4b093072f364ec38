/*
 * Backs a ListView where each adapter entry is a group of RowItem tracks: one group per album, or
 * one per item in folder modes. addItem files items into rowGroups and the parallel lists. getView
 * binds a group's header from its first item, and addRowDetails fills the nested track list from a
 * pool of reused views plus an optional native ad. The touch, scroll, click and ad listener
 * classes read and write shared fields such as isScrolling, checkedIds and the ad objects.
 * resetAndRestart clears all of it and can start a new art loader.
 */
package com.torletro.browser;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.cache.ThumbnailCache;
import com.torletro.huf4android.HufHost;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class MusicListAdapter extends ArrayAdapter
{
	static final String TAG = MusicListAdapter.class.getSimpleName();
	
	/**
	 * These browseMode values switch on folder mode, where every item opens its own group, the
	 * whole header row is clickable and no detail list is drawn.
	 */
	private final String musicFolderType = "music_folder";
	private final String dmsFolderType = "dms_folder";
	/**
	 * A group whose first item has one of these typeId values shows a song count in its header
	 * instead of the stored artist text.
	 */
	private final String localArtistIdKey                     = "id_medialibrary_music_localmedia_artist";
	private final String localPlaylistIdKey                   = "id_medialibrary_music_playlist";
	private final String cloudArtistIdKey                     = "id_cloud_music_media_artist";
	private final String cloudPlaylistIdKey                   = "id_cloud_playlists_music";
	
	ThumbnailCache imageCache = null;
	    
	BrowserCallback itemListener = null;
    ListEventListener eventListener = null;
        
    final HufHost host;
    final ListView listView;
    
    /**
     * When true, getView skips rebinding art for a holder that already shows the same position.
     * setPlayingState sets it, and the touch and scroll listeners clear it.
     */
    boolean isScrolling = false;
    boolean checkMode = false;
    int itemCount = 0;
    /**
     * playingIndex holds the item id and playingPath holds the album string of the playing track.
     * A detail row shows the playing marker only when both match, and -1 and "" mean nothing is
     * playing.
     */
    int playingIndex = -1;
    private String playingPath = "";
    /**
     * Group whose detail rows were bound last; art prefetch starts from here when scrolling stops.
     */
    int expandedPosition = -1;
    
    private View footerView = null;
    
    /**
     * Set only when resetAndRestart(true) starts a fresh loader thread.
     */
    boolean needsRestart = false;
    private boolean autoScroll = false;
    
    String browseMode;
    boolean selectionMode = false;
    
    /**
     * Guards checkedIds, which row binding, the isChecked check and reset all touch.
     */
    Object checkedLock = new Object();
    
    /**
     * filePaths, artists and albumNames are parallel to rowGroups: entry i holds the album key,
     * the display artist and the album name of group i.
     */
    ArrayList filePaths = new ArrayList();
    private ArrayList artists = new ArrayList();
    private ArrayList albumNames = new ArrayList();
    /**
     * Each element is an ArrayList of RowItem. Element 0 supplies all header fields in getView and
     * is the art source in prefetchArt and replaceAlbumArt.
     */
    ArrayList rowGroups = new ArrayList(); // Rows are organized by groups
    ArrayList checkedIds = new ArrayList();

    /**
     * Maps each item's running id to its RowItem, so the scroll runnables can find the playing
     * item's album.
     */
    SparseArray itemsById = new SparseArray();
    
    /**
     * Pool of inflated detail-row views reused round robin by addRowDetails. rowViewCursor marks
     * the last slot handed out and starts at -1, so the first slot used is 0.
     */
    private ArrayList rowViewCache = new ArrayList();
    private int rowViewCursor = -1;
    /**
     * Started in the constructor and interrupted by reset and uninit; only resetAndRestart(true)
     * replaces it with a new thread.
     */
    private ArtLoaderThread loaderThread = new ArtLoaderThread(this);
	private com.facebook.a.b fbAdView;
    com.facebook.a.k      facebookAd;
    
    NativeContentAd contentAd;
    NativeAppInstallAd installAd;
    
    private com.torletro.ads.FacebookAdManager helper = null;
    /**
     * One-based slot of the ad inside a group's detail list; 0 or less turns ads off through
     * canShowNativeAd.
     */
    private int nativeAdPosition = 0;
    
    boolean adLoading = false;
    
    /**
     * RowClickListener sets this when a tapped folder's title equals the unknown-artist string;
     * while it is true, addRowDetails shows no ad.
     */
    boolean unknownArtist = false;
    
    /**
     * These listeners store loaded ads into facebookAd, contentAd or installAd on the UI thread,
     * and addRowDetails reads those fields.
     */
    com.torletro.ads.FacebookAdListener adLoadListener = new MusicNativeAdListener(this);
    
    com.torletro.ads.AdMobAdListener contentAdListener = new NativeAdLoadListener(this);

	/**
	 * One instance of each listener serves every header and detail view; each finds its row
	 * through the row's RowHolder tag or a hidden index text view.
	 */
	private View.OnClickListener rowClickListener = new RowClickListener(this);
	private View.OnClickListener checkBoxClickListener = new RowCheckBoxClickListener(this);
	private View.OnLongClickListener rowLongClickListener = new RowLongClickListener(this);
	boolean scrollToSavedEnabled = false;

    /**
     * Turns off the scrolling cache, attaches the recycler, scroll and touch listeners, and starts
     * the art loader at once. setPriority runs after start, so the thread begins at its default
     * priority.
     */
    MusicListAdapter(HufHost host, ListView lv) {   
        super(host, com.torletro.powerdvd.PDA111031_02.R.layout.music_listview_row);
        Log.i(TAG, "ListViewAdapter");
        
        this.host = host;
        
        imageCache = ThumbnailCache.getInstance(this.host);

        listView = lv;
        
        // A value of 0 or less from the config disables the native ad slot.
        nativeAdPosition = com.torletro.wonton.AdConfigManager.getInstance(this.host.getApplicationContext()).getNativeAdMusicPos();
        
        listView.setScrollingCacheEnabled(false);
        
        listView.setRecyclerListener(new RowRecycleListener(this));
        listView.setOnScrollListener(new RowScrollStateListener(this)); 
        listView.setOnTouchListener(new RowTouchListener(this));
        
        loaderThread.start();
        loaderThread.setPriority(Thread.MAX_PRIORITY);
    }

    /**
     * Requires a reachable network and a positive slot; addRowDetails adds further conditions of
     * its own.
     */
    public final boolean canShowNativeAd()
    {
        return com.torletro.huf4android.DisplayUtils.isNetworkAvailable(host) &&
                nativeAdPosition > 0;
    }
    
    // Maps an adapter position to the index of its visible child view, or -1 if it is not on screen
    final int getChildIndex(int position) {
        // Example: with first visible position 10 and one header view, the offset is 9, so
        // position 12 maps to child 3. Any result outside 0..childCount-1 becomes -1.
        int index = position - (listView.getFirstVisiblePosition() - listView.getHeaderViewsCount());
        return (index < 0 || index >= listView.getChildCount()) ? -1 : index;
    }
    
    /**
     * Turning auto scroll on prefetches art for the first 20 groups. If a saved position is
     * pending, it also posts a scroll to the playing item's group.
     */
    final synchronized void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
        
        if (autoScroll) {
            prefetchArt(0);
            if (scrollToSavedEnabled){
            	listView.clearFocus();
                listView.post(new ScrollToSavedIndexOnLayout(this));
            }
            	
        }
        // This check runs whatever autoScroll is, for every browse mode except the two DMS modes.
        // Both runnables set the selection when they run, so both may scroll.
        if (scrollToSavedEnabled && browseMode != null && (!browseMode.equals("music_dms_file")) && (!browseMode.equals("music_dms_folder")) ){
            listView.clearFocus();
            listView.post(new ScrollToSavedIndexOnPost(this));
        }
    }
    
    /**
     * Rebuilds one group's nested list: it removes old children, then adds one view per track,
     * plus an ad at slot nativeAdPosition-1 when showAd holds. Example: with nativeAdPosition 3
     * and 4 tracks, rowCount becomes 5; i=2 is the ad, and i=3 and 4 show childRows 2 and 3.
     */
    private void addRowDetails(View rowView, int groupNum) { // View is a template row with album art
        Log.d(TAG, "addRowDetails() albumid = " + groupNum);
        ArrayList childRows = (rowGroups == null) ? null : (ArrayList) rowGroups.get(groupNum);
        ViewGroup listLayout = rowView.findViewById(com.torletro.powerdvd.PDA111031_02.R.id.musicListViewRowLists);
        listLayout.removeAllViews();
        // childRows is used without a null check, so groupNum must index an existing group.
        int rowCount = childRows.size();
        // The >= test lets the ad follow the last track. With slot 3, a 2-track group still passes
        // (2 >= 2), and the ad becomes its third row.
        boolean showAd = canShowNativeAd() &&
                       rowCount >= nativeAdPosition-1 &&
                       !unknownArtist &&  //If this album has artist - unknown , don't show ad.
                       (facebookAd != null || contentAd != null || installAd != null);
        if (showAd) {
            ++rowCount;
        }
        
        for (int i = 0; i < rowCount; ++i)
        {
            View detailView = null;
            
            if (showAd && (i == nativeAdPosition-1)) {
                
                // Only one ad is shown per group, taken from the first non-null field in the order
                // facebookAd, contentAd, installAd.
                if (facebookAd != null) {
                    LayoutInflater inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    detailView = inflater.inflate(com.torletro.powerdvd.PDA111031_02.R.layout.view_native_ad_music_browser, null, false);
                    detailView.setDrawingCacheEnabled(false);
                    detailView.setOnClickListener(null);
                    detailView.setOnLongClickListener(null);
                    ImageView    coverImage  = detailView.findViewById(com.torletro.powerdvd.PDA111031_02.R.id.nativeAdMusicListViewIcon);
                    TextView     title       = detailView.findViewById(com.torletro.powerdvd.PDA111031_02.R.id.nativeAdMusicListViewTitle);
                    Button       callAction  = detailView.findViewById(com.torletro.powerdvd.PDA111031_02.R.id.nativeAdMusicListButton);
                    View         adchoicesContainer   = detailView.findViewById(com.torletro.powerdvd.PDA111031_02.R.id.nativeAdMusicListView);
        
                    callAction.setText(facebookAd.h());
                    callAction.setVisibility(View.VISIBLE);
                    title.setText(facebookAd.g());
                    com.facebook.a.k.a(facebookAd.e(), coverImage);
                    // fbAdView is kept in a field and rebuilt from facebookAd whenever it is not a
                    // child of this container. It is then inserted at index 0, aligned to the top
                    // right, with small margins.
                    if ( (fbAdView == null) || (((RelativeLayout)adchoicesContainer).indexOfChild(fbAdView) == -1)) {
                        fbAdView = new com.facebook.a.b(detailView.getContext(), facebookAd);
                        RelativeLayout.LayoutParams layoutParams =
                                (RelativeLayout.LayoutParams) fbAdView.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        layoutParams.setMargins(0, 5, 10, 0);
                        fbAdView.setLayoutParams(layoutParams);
                        
                        ((RelativeLayout)adchoicesContainer).addView(fbAdView, 0);
                    }
                    
                    // Register the CTA button to listen for clicks.
                    List<View> clickableViews = Arrays.asList(
                            callAction
                    );
                    facebookAd.a(detailView, clickableViews);
                    
                    detailView.setTag(detailView.getTag());
                    
                    listLayout.addView(detailView);
                }
                else if (contentAd != null) {
                    LayoutInflater inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    detailView = inflater.inflate(com.torletro.powerdvd.PDA111031_02.R.layout.view_google_native_content_ad_music_browser, null, false);
                    detailView.setDrawingCacheEnabled(false);
                    detailView.setOnClickListener(null);
                    detailView.setOnLongClickListener(null);
                    
                    NativeContentAdView adView = (NativeContentAdView) detailView;
                    // Set the asset views.
                    adView.setHeadlineView(adView.findViewById(com.torletro.powerdvd.PDA111031_02.R.id.nativeAdMusicListViewTitle));
                    adView.setImageView(adView.findViewById(com.torletro.powerdvd.PDA111031_02.R.id.nativeAdMusicListViewIcon));
                    adView.setCallToActionView(adView.findViewById(com.torletro.powerdvd.PDA111031_02.R.id.nativeAdMusicListButton));
        
                    // Populate the native ad view with the native ad assets.
                    ((TextView) adView.getHeadlineView()).setText(contentAd.getHeadline());
                    
                    ((TextView) adView.getCallToActionView()).setText(contentAd.getCallToAction());
                    adView.getCallToActionView().setVisibility(View.VISIBLE);
                    
                    // A content ad may carry no images; then the image view is left without a
                    // drawable.
                    if (contentAd.getImages().size() > 0)
                    {
                        ((ImageView)adView.getImageView()).setImageDrawable(contentAd.getImages().get(0).getDrawable());
                    }
                    
                    // Assign native ad object to the native view.
                    adView.setNativeAd(contentAd);
                    
                    detailView.setTag(detailView.getTag());
                    
                    listLayout.addView(detailView);
                }
                else if (installAd != null) {
                    LayoutInflater inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    detailView = inflater.inflate(com.torletro.powerdvd.PDA111031_02.R.layout.view_google_native_app_install_ad_music_browser, null, false);
                    detailView.setDrawingCacheEnabled(false);
                    detailView.setOnClickListener(null);
                    detailView.setOnLongClickListener(null);
                    NativeAppInstallAdView adInstallView = (NativeAppInstallAdView) detailView;
                    
                    adInstallView.setHeadlineView(adInstallView.findViewById(com.torletro.powerdvd.PDA111031_02.R.id.nativeAdMusicListViewTitle));
                    adInstallView.setImageView(adInstallView.findViewById(com.torletro.powerdvd.PDA111031_02.R.id.nativeAdMusicListViewIcon));
                    adInstallView.setCallToActionView(adInstallView.findViewById(com.torletro.powerdvd.PDA111031_02.R.id.nativeAdMusicListButton));
                    
                    ((TextView) adInstallView.getHeadlineView()).setText(installAd.getHeadline());
                    
                    ((TextView) adInstallView.getCallToActionView()).setText(installAd.getCallToAction());
                    adInstallView.getCallToActionView().setVisibility(View.VISIBLE);
                    
                    ((ImageView)adInstallView.getImageView()).setImageDrawable(installAd.getIcon().getDrawable());
                    
                    // Assign native ad object to the native view.
                    adInstallView.setNativeAd(installAd);
                    
                    detailView.setTag(detailView.getTag());
                    
                    listLayout.addView(detailView);
                    
                }
            }
            else{
                
                // Shifts slots after the ad back by one, so the ad slot never consumes a track.
                int dataIndex = i;
                if (showAd && (i > nativeAdPosition-1)) {
                    dataIndex = i-1;
                }
                
                RowItem data = (RowItem) childRows.get(dataIndex);
                
                // Cycles through the cached detail views
                rowViewCursor %= 199;
                // Trace: -1 % 199 is -1, so the first call uses 0. Later calls run 1..199, and 199
                // % 199 = 0 wraps back to 1. The pool therefore holds at most 200 views, and slot
                // 0 is reused only on the first call.
                rowViewCursor++;
                // The pool grows by one inflation per new cursor value. If inflation fails,
                // nothing is added and this track gets no view.
                if (rowViewCache.size()-1 < rowViewCursor) { // First time only
                    LayoutInflater inflater = ((host==null) ? null : (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                    if (inflater != null) {
                        detailView = inflater.inflate(com.torletro.powerdvd.PDA111031_02.R.layout.music_listview_row_details, null, false);
                    }
                    if (detailView == null) {
                        Log.w(TAG, "Cannot inflate new cache view");
                    } else {
                        rowViewCache.add(detailView);
                    }
                } else {
                    detailView = (View) rowViewCache.get(rowViewCursor);
                }
                // A pooled view may still sit in another group's list, so it is detached first;
                // addView would refuse a view that already has a parent.
                if (detailView != null && detailView.getParent() != null) {
                    ((ViewGroup) detailView.getParent()).removeView(detailView);
                }
                
                
                if (detailView == null)
                    Log.e(TAG, "addRowDetails() rowDetails == null, i = " + i);
                else {
                    // A track the host already marks as checked by file path is added to
                    // checkedIds once, so the check survives a rebind.
                    final int index = host.getIndexOfCheckedFilePath(data.filePath);
                    if (index != -1) {
                        synchronized (checkedLock) {
                            if (checkedIds.indexOf(data.id) == -1)
                                checkedIds.add(data.id);
                        }
                    }
                    
                    // Values above 1000 keep only the last three digits: 2005 becomes 5 and shows
                    // as "5.". Zero or a negative value shows nothing.
                    int trackNum = data.track;
                    if (trackNum > 1000)
                        trackNum = trackNum % 1000;
                    
                    String trackText = (trackNum > 0) ? (trackNum + ".") : "";
                    setRowText(detailView, com.torletro.powerdvd.PDA111031_02.R.id.musicListViewTrack, trackText);
                    setRowText(detailView, com.torletro.powerdvd.PDA111031_02.R.id.musicListViewTitle, data.title);
                    setRowText(detailView, com.torletro.powerdvd.PDA111031_02.R.id.musicListViewAlbum, data.album);
                    setRowText(detailView, com.torletro.powerdvd.PDA111031_02.R.id.musicListViewArtist, data.artist);
                    setRowText(detailView, com.torletro.powerdvd.PDA111031_02.R.id.musicListViewIndex, "" + data.id);
                    
                    // duration must have three colon-separated parts, or the indexing throws. An
                    // hour of 0 drops the hour field and trims the minutes: "00:04:07" shows as
                    // "4:07", while "01:04:07" shows as "1:04:07".
                    String[] durationSplit = data.duration.split(":");
                    String hour = durationSplit[0];
                    String minute = durationSplit[1];
                    String second = durationSplit[2];
                    int hourResult = Integer.parseInt(hour);
                    int minuteResult = Integer.parseInt(minute);
                    
                    String durationText;
                    if (hourResult == 0) {
                        durationText = Integer.toString(minuteResult) + ":" + second;
                    }
                    else {
                        durationText = Integer.toString(hourResult) + ":" + minute + ":" + second;
                    }

                    setRowText(detailView, com.torletro.powerdvd.PDA111031_02.R.id.musicListViewDuration, durationText);
                    
                    // Album and artist lines share one visibility, taken from an integer resource
                    // through ViewUtils.toVisibility.
                    final int visibility = com.torletro.ads.ViewUtils.toVisibility(host.getResources().getInteger(com.torletro.powerdvd.PDA111031_02.R.string.MusicListView_rowDetailVisibility));
                    detailView.findViewById(com.torletro.powerdvd.PDA111031_02.R.id.musicListViewAlbum).setVisibility(visibility);
                    detailView.findViewById(com.torletro.powerdvd.PDA111031_02.R.id.musicListViewArtist).setVisibility(visibility);
                    
                    listLayout.addView(detailView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    
                    // rowCount counts the ad slot, so the divider is hidden only when a track is
                    // the group's last slot; if the ad is last, every track keeps its divider.
                    detailView.findViewById(com.torletro.powerdvd.PDA111031_02.R.id.view_line).setVisibility((rowCount-1 == i) ? View.GONE : View.VISIBLE);
                    // Both the id and the album string must match before the playing marker shows.
                    detailView.findViewById(com.torletro.powerdvd.PDA111031_02.R.id.musicListViewPlaying).setVisibility((playingIndex == data.id) && (playingPath.compareTo(data.album) == 0) ? View.VISIBLE : View.INVISIBLE);
                    detailView.findViewById(com.torletro.powerdvd.PDA111031_02.R.id.musicListViewCheckBox).setVisibility(checkMode ? View.VISIBLE : View.INVISIBLE);
                    
                    // Box state comes from checkedIds under the same lock that reset uses to clear
                    // it.
                    if (checkMode) {
                        synchronized (checkedLock) {
                            CheckBox box = detailView.findViewById(com.torletro.powerdvd.PDA111031_02.R.id.musicListViewCheckBox);
                            box.setTag("chkbox_" + data.id);
                            box.setChecked(isChecked(data.id));
                        }
                    }
                    
                    detailView.setOnClickListener(rowClickListener);
                    detailView.setOnLongClickListener(rowLongClickListener);
                    detailView.findViewById(com.torletro.powerdvd.PDA111031_02.R.id.musicListViewCheckBox).setOnClickListener(checkBoxClickListener);
        
                    // This runs for every bound track, so after the loop it names this group.
                    expandedPosition = groupNum;
                }
            }
        }
    }

    /**
     * Binds the header of group position from the group's first RowItem. A fresh row inflates the
     * layout and stores its child views in a RowHolder tag. Folder modes make the whole row
     * clickable and empty the detail list; other modes fill it through addRowDetails.
     */
    @Override 
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "getView() position=" + position);
        
        final boolean isDmsFolder = dmsFolderType.equals(browseMode);
        boolean considered_folder_mode = false;
        if (browseMode != null){
            if (browseMode.compareTo(musicFolderType) == 0 || browseMode.compareTo(dmsFolderType) == 0){
                considered_folder_mode = true;
            }
        }
        
        // An empty group would throw here, because element 0 supplies every header field.
        RowItem data = (RowItem) ((ArrayList) rowGroups.get(position)).get(0);
        RowHolder holder;
        View rowView = convertView;
        if (rowView == null) {
            Log.d(TAG, "getView() new rowView");
            LayoutInflater inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(com.torletro.powerdvd.PDA111031_02.R.layout.music_listview_row, parent, false);
            rowView.setDrawingCacheEnabled(false);

            holder = new RowHolder(this);
            holder.artwork = rowView.findViewById(com.torletro.powerdvd.PDA111031_02.R.id.musicListViewArtwork);
            holder.artworkDefault = rowView.findViewById(com.torletro.powerdvd.PDA111031_02.R.id.musicListViewArtworkDefault);
            holder.albumsText = rowView.findViewById(com.torletro.powerdvd.PDA111031_02.R.id.musicListViewArtworkAlbums);
            holder.artistsText = rowView.findViewById(com.torletro.powerdvd.PDA111031_02.R.id.musicListViewArtworkArtists);
            holder.checkBox = rowView.findViewById(com.torletro.powerdvd.PDA111031_02.R.id.musicListViewPlaylistCheckBox);
            holder.rowView = rowView;

            rowView.setTag(holder);
        }
        
        if (considered_folder_mode){
            rowView.setOnClickListener(rowClickListener);
        }
        else{
            rowView.setOnClickListener(null);
        }
        
        holder = (RowHolder) rowView.getTag();
        
        // In selection mode the header's hidden playlist index text holds the item id.
        // RowLongClickListener, and RowCheckBoxClickListener in folder modes, parse it back.
        if (selectionMode){
        	rowView.setOnLongClickListener(rowLongClickListener);
        	setRowText(holder.rowView, com.torletro.powerdvd.PDA111031_02.R.id.musicListViewPlaylistIndex, "" + data.id);
        }
        // The header checkbox shows only when selectionMode and checkMode are both on. It is
        // checked when this group's first item id is in checkedIds.
        if (selectionMode && checkMode) {
        	holder.checkBox.setOnClickListener(checkBoxClickListener);
        	holder.checkBox.setTag("chkbox_" + data.id);
        	holder.checkBox.setVisibility(View.VISIBLE);
        	synchronized (checkedLock) {
        		boolean check = checkedIds.indexOf(data.id) != -1;
        		Log.d(TAG, "[ListView] getView() data.id = " + data.id + ", check = " + check);
        		holder.checkBox.setChecked(check);
        	}
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        
        // Art is rebound unless the list is flagged as scrolling and this holder already shows the
        // same position.
        if (!isScrolling || holder.position != position) {
            holder.position = position;
            Bitmap bitmap = imageCache.getBitmap(data.artPath);
            // On a cache miss or a recycled bitmap, the default icon is shown and the old
            // drawable's callback is cleared. The holder's previous bitmap is recycled, and a load
            // is queued only while autoScroll is on and the item has an art path.
            if (bitmap == null || bitmap.isRecycled()) {
                if (isDmsFolder) {
                    holder.artworkDefault.setImageResource(com.torletro.powerdvd.PDA111031_02.R.drawable.browser_folder);
                } else {
                    holder.artworkDefault.setImageResource(com.torletro.powerdvd.PDA111031_02.R.drawable.browser_music_list);
                }
                holder.artworkDefault.setVisibility(View.VISIBLE);
                holder.artwork.setVisibility(View.INVISIBLE); 
                
                if (holder.artwork.getDrawable() != null)
                {
                    holder.artwork.getDrawable().setCallback(null);
                }
                holder.artwork.setImageDrawable(null);

                if (holder.bitmap != null)
                {
                    holder.bitmap.recycle();
                    holder.bitmap = null;
                }
                if (autoScroll) {
                    if (!TextUtils.isEmpty(data.artPath)) {
                        loaderThread.queueArt(data.artPath, position, true);
                    }
                }
            } else {
                holder.artwork.setImageBitmap(bitmap);
                holder.artworkDefault.setVisibility(View.INVISIBLE);
                holder.artwork.setVisibility(View.VISIBLE);
                holder.bitmap = bitmap;
                
                // Fades cached art in from 20% to full opacity over 400 ms.
                AlphaAnimation anim = new AlphaAnimation(0.2f, 1.0f);
                anim.setDuration(400);
                holder.artwork.startAnimation(anim);
            }
        }
        
        if (considered_folder_mode)
            holder.albumsText.setText(data.title);
        else
            holder.albumsText.setText(data.album);
        
        // The DMS folder mode shows no second line, and the empty text keeps a recycled row from
        // showing stale artist text.
        if (dmsFolderType.equals(browseMode)){
            holder.artistsText.setVisibility(View.INVISIBLE);
            holder.artistsText.setText("");
        }
        else{
            holder.artistsText.setVisibility(View.VISIBLE);
            // Artist and playlist groups show a count: a songCount of exactly 1 uses the Song
            // string, and any other value, 0 included, uses Songs. Other groups show the artist
            // stored for this group.
            if (data.typeId.compareTo(localArtistIdKey) == 0 || data.typeId.compareTo(localPlaylistIdKey) == 0 ||
                data.typeId.compareTo(cloudPlaylistIdKey) == 0 || data.typeId.compareTo(cloudArtistIdKey) == 0) {
                if (data.songCount == 1)
                    holder.artistsText.setText(data.songCount + " " + host.getResources().getString(com.torletro.powerdvd.PDA111031_02.R.string.Song));
                else
                    holder.artistsText.setText(data.songCount + " " + host.getResources().getString(com.torletro.powerdvd.PDA111031_02.R.string.Songs));
            }
            else{
                holder.artistsText.setText((String) artists.get(position));
            }
        }
        
        if (rowView != null) {            
            String yearOrGenre = "";
            
            // Non-local items show their supplied yearGenre, and cloud items also get the download
            // button outside folder modes. Local items hide the button and read year and genre
            // from the file itself outside folder modes.
            if (data.location != com.torletro.core.MediaLocation.Local) {
                if (!TextUtils.isEmpty(data.yearGenre))
                	yearOrGenre = data.yearGenre;
                if (data.location == com.torletro.core.MediaLocation.CL_Cloud) {
                    if (considered_folder_mode) {
                    	Button download = rowView.findViewById(com.torletro.powerdvd.PDA111031_02.R.id.musicListViewDownload);
                    	download.setVisibility(View.INVISIBLE);
                    }
                    else {
                    	Button download = rowView.findViewById(com.torletro.powerdvd.PDA111031_02.R.id.musicListViewDownload);
                    	download.setVisibility(View.VISIBLE);
                    	// A new listener is made on each bind, so it captures the position this
                    	// row now shows.
                    	download.setOnClickListener(new DownloadClickListener(this, position));
                    }
                }
            }
            else {
            	Button download = rowView.findViewById(com.torletro.powerdvd.PDA111031_02.R.id.musicListViewDownload);
                download.setVisibility(View.GONE);
                
            	// The version check matches the @TargetApi level on retrieveGenreAndYear. The
            	// file's metadata is read again on each bind of a local row.
            	if (!considered_folder_mode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                	yearOrGenre = retrieveGenreAndYear(data.filePath);
                }
            }
            
            setRowText(rowView, com.torletro.powerdvd.PDA111031_02.R.id.musicListViewYearGenre, yearOrGenre);
        }
        
        if (!considered_folder_mode)
            addRowDetails(rowView, position);
        else{
            ViewGroup listLayout = rowView.findViewById(com.torletro.powerdvd.PDA111031_02.R.id.musicListViewRowLists);
            listLayout.removeAllViews();
        }
        
        return rowView;
    }

    /**
     * Returns "year, genre", either part alone, or "". Example: year Y and genre G give "Y, G", a
     * year of "0" with genre G gives "G", and any exception during setDataSource or extraction
     * leaves "".
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	private static String retrieveGenreAndYear(String filePath) {
    	String yearOrGenre = "";
    	MediaMetadataRetriever mMetadataRetriever = null;
    	
    	try {
    		mMetadataRetriever = new MediaMetadataRetriever();
    		mMetadataRetriever.setDataSource(filePath);
    		String music_genre = mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    		String music_year = mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    		if (!TextUtils.isEmpty(music_year)) {
    			if ("0".equals(music_year)) {
    				music_year = "";
    			}
    			yearOrGenre = music_year;
    		}
    		if (!TextUtils.isEmpty(music_genre)) {
    			if (!TextUtils.isEmpty(music_year)) {
    	            yearOrGenre = yearOrGenre + ", ";
    	        }
    			yearOrGenre = yearOrGenre + music_genre;
    		}
    	}
    	catch (Exception ex) {
    		Log.e(TAG, "retrieve genre and year failed");
    	}
    	finally {
    		// The retriever is released even when extraction threw, and a failure during release
    		// is only logged.
    		if (mMetadataRetriever != null) {
    			try {
    				mMetadataRetriever.release();
    			} catch (Exception e) {
    				Log.e(TAG, "release retriever failed");
    			}
    		}
    	}
    	
    	return yearOrGenre;
    }
    
    final synchronized void reset() {
    	resetAndRestart(false);
    }
    /**
     * Stops the art loader, empties the adapter, the parallel lists, every group list and the
     * checked ids, and resets the flags. With resume true, a fresh ArtLoaderThread starts and
     * needsRestart is set; notifyDataSetChanged then redraws the empty list.
     */
    final synchronized void resetAndRestart(boolean resume) {
        Log.i(TAG, "reset: " + resume);
        
        // The interrupted thread is never restarted. While it is not alive, prefetchArt queues
        // nothing.
        loaderThread.interrupt();
        
        clear();
        
        checkMode = false;
        itemCount = 0;
        playingIndex = -1;
        playingPath = "";
        expandedPosition = -1;
        isScrolling = false;
        
        filePaths.clear();
        artists.clear();
        albumNames.clear();
        synchronized (checkedLock) {
        	checkedIds.clear();
        }
        
        for (int i = 0; i < rowGroups.size(); ++i) {
            ((ArrayList) rowGroups.get(i)).clear();
        }
        rowGroups.clear();
        
        itemsById.clear();
        
        if (resume) {
            loaderThread = new ArtLoaderThread(this);
            loaderThread.start();
            needsRestart = true;
        }
        
        notifyDataSetChanged();
    }
    
    /**
     * Adds a non-selectable footer and then sets this adapter. The footer goes first because older
     * ListView versions accept footers only before setAdapter.
     */
    final synchronized void init() {
        Log.i(TAG, "init");
            
        footerView = ((LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(com.torletro.powerdvd.PDA111031_02.R.layout.music_listview_footer, listView, false);
        listView.addFooterView(footerView, null, false);
        
        listView.setAdapter(this);
        listView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Hides the list, removes the footer and the recycler listener, and stops the loader; reset
     * must follow before art loads again.
     */
    final synchronized void uninit() {
        Log.i(TAG, "uninit");
        
        listView.setVisibility(View.INVISIBLE);
        listView.removeFooterView(footerView);
        listView.setRecyclerListener(null);
        
        loaderThread.interrupt(); // Will be restarted when reset
        
        // rowViewCursor keeps its value, so new detail views are inflated and appended until the
        // cursor wraps and starts reading them back.
        rowViewCache.clear();
    }

    /**
     * Groups items by album string: an album not seen before adds entries to the parallel lists
     * and opens a new group, and in folder modes every item opens its own group. Each item gets
     * the next running id, goes into itemsById and its group, and only group-opening items reach
     * the ArrayAdapter, so the adapter holds one entry per group.
     */
    final synchronized void addItem(RowItem data) {
        String albumPath = data.album;
        boolean showFiles = (browseMode != null && ((browseMode.compareTo(musicFolderType) == 0) || browseMode.compareTo(dmsFolderType)==0));
        boolean isNewFolder = false;
        int groupIndex = -1;
        
        boolean considered_file_mode = false;
        if (browseMode != null){
            if (browseMode.compareTo("music_file") == 0 ){
                considered_file_mode = true;
            }
        }
        
        groupIndex = filePaths.indexOf(albumPath);
        isNewFolder = (groupIndex == -1);
        if (isNewFolder || showFiles) {
            // In folder mode every item gets a group of its own
            filePaths.add(albumPath);
            artists.add(data.artist);
            albumNames.add(data.album);
            
            // In folder mode the group index is itemCount, which equals rowGroups.size() only
            // while every item since reset was added in folder mode. A larger index makes
            // rowGroups.add throw.
            if (showFiles)
                groupIndex = itemCount;
            else
                groupIndex = filePaths.indexOf(albumPath);

            rowGroups.add(groupIndex, new ArrayList());
        }
        else if (considered_file_mode && (data.artist.compareTo((String) artists.get(groupIndex)) != 0)) {
            // In music_file mode, a second artist in the same album replaces the group's artist
            // with the VariousArtists string.
            artists.set(groupIndex, host.getResources().getString(com.torletro.powerdvd.PDA111031_02.R.string.VariousArtists));
        }
        
        // Ids are 0-based and count every item since the last reset. The index text views carry
        // them, and the click listeners parse them back.
        data.id = itemCount;

        itemsById.put(data.id, data);
        ((ArrayList) rowGroups.get(groupIndex)).add(data);
        itemCount++;
        if (isNewFolder || showFiles)
            super.add(data); // Each group is added to the adapter only once
    }
    
    /**
     * Queues art for up to 20 groups from groupIndex on, skipping groups whose bitmap is cached
     * and usable. Nothing is queued if the loader has stopped or groupIndex is negative, such as
     * expandedPosition -1 after a reset.
     */
    final synchronized void prefetchArt(int groupIndex) {
        for (int i = 0; i < 20; ++i) {
            final int index = groupIndex + i;
            if (loaderThread.isAlive() && ((rowGroups.size()) > index) && groupIndex >= 0) {
                RowItem data = (RowItem) ((ArrayList) rowGroups.get(index)).get(0);
                Bitmap bitmap = imageCache.getBitmap(data.artPath);
                if ((bitmap == null) || bitmap.isRecycled()) {
                    loaderThread.queueArt(data.artPath, index, false);
                }
            }
        }
    }
    
    final synchronized int getCheckedCount() {
        return (checkedIds == null ? 0 : checkedIds.size());
    }
    
    /**
     * Does nothing for a null view; id must name a TextView inside that view.
     */
    private static void setRowText(final View view, final int id, final String text) {
        if (view != null)
            ((TextView) view.findViewById(id)).setText(text);
    }
    
    /**
     * index is an item id, found by linear search in checkedIds.
     */
    final boolean isChecked(int index) {
    	synchronized (checkedLock) {
    		return checkedIds.indexOf(index) != -1;
    	}
    }
    
    @Override
    public void notifyDataSetChanged() {
    	Log.d(TAG, "notifyDataSetChanged");
    	super.notifyDataSetChanged();
    }
    
    /**
     * Records the playing item for the marker and the scroll runnables. isScrolling becomes true
     * unless isWolfDms is set, and that stops getView from rebinding art for rows that keep their
     * position.
     */
    final synchronized void setPlayingState(int index, String filePath, boolean isWolfDms) {
        Log.i(TAG, "setOnPlaying: " + index);
        playingIndex = index;
        playingPath = filePath;
        isScrolling = !isWolfDms;
    }
    
    /**
     * Only the first group whose album name matches is considered. Its first item takes artPath
     * only if it has none yet, and then a load is queued with the same flag getView uses.
     */
    final synchronized void replaceAlbumArt(String artPath, String album) {
        int groupIndex = albumNames.indexOf(album);
        if (groupIndex != -1) {
            RowItem data = (RowItem) ((ArrayList) rowGroups.get(groupIndex)).get(0);
            if (data.artPath == null || data.artPath.length() <= 0) {
            Log.i(TAG, "replaceAlbumArt: " + artPath);
            data.artPath = artPath;
            loaderThread.queueArt(artPath, groupIndex, true);
            }
        }
    }
}
