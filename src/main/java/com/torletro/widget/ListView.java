/*
 * Adapts an Android list view and its ListViewAdapter to the ContentBrowserView calls of the
 * content browser. Items arrive one by one through addData; the ready flag on an item closes a
 * batch, at which point the adapter learns whether all totalDataLength items are in, gets the
 * stored playing index and is told to refresh. setOnPlaying only stores the index until a batch is
 * ready. start and leave bracket use of the adapter, and preConfigChanged must run before
 * postConfigChanged, which reattaches the list under the scroll parent.
 */
package com.torletro.widget;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.gridview.CLGLGridView;
import com.torletro.layout.ContentBrowserView;
import com.torletro.powerdvd.PDA111031_02.R;

/**
 * ListView.
 */
public class ListView implements ContentBrowserView{
	
	private static final String TAG = "ListView";
	
	private static final int ID_LAYOUT_ROOT = R.id.musicListViewRoot;
	private static final int ID_LAYOUT_SCROLL_PARENT = R.id.musicListViewScrollViewParent;
	private static final int ID_VIEW_HEADER_ALBUM = R.id.musicListViewHeaderAlbum;
	
	/** The list adapter. */
	private ListViewAdapter mAdapter = null;	

	/** The parent layout. */
	private ViewGroup mParentView = null;	
	/**
	 * Ready flag passed with the last addData call; until it is true, setOnPlaying only stores the
	 * index. Volatile: ContentBrowserController's waiting thread polls it.
	 */
	private volatile boolean mIsReady = false;
	/**
	 * Row marked as playing, -1 for none; kept across batches so addData can reapply it.
	 */
	private int mPlayingIndex = -1;
	
	/**
	 * Items added since the last resetData, compared with totalDataLength when a batch is ready;
	 * e.g. with 50 in total and batches ready at 20, 40 and 50, setAddDone gets false, false,
	 * true.
	 */
	private int addedCount = 0;
	private int totalDataLength = 0;
	
	private CLGLGridView.Mode mCurrMode = CLGLGridView.Mode.Normal;
	
	private android.widget.ListView mListView = null;
	
	private final Activity mActivity;
	private final ViewGroup mRootView;
	
	public ListView(Activity activity, ViewGroup parentView){
		
		mActivity = activity;
		
		mParentView = parentView;
		// Looked up once in the first parent; setParentView later replaces mParentView but not
		// this root.
		mRootView = mParentView.findViewById(ID_LAYOUT_ROOT);
		
		mListView = mParentView.findViewById(R.id.music_listView);
		
		mAdapter = new ListViewAdapter(mActivity, mListView);
	}
	
	/**
	 * Sets the on playing.
	 * 
	 * @param index
	 *            the new on playing
	 */
	public void setOnPlaying(int index, String albumArtPath) {
		mPlayingIndex = index;
		if (mIsReady) {
			mAdapter.setOnPlaying(index, false);
			mAdapter.forceNotify();
		}
	}
	
	private void checkArtworkTitle(){
		
		int newVis = mParentView.findViewById(ID_VIEW_HEADER_ALBUM).getVisibility();
		// Passes true when the album header is not visible.
		mAdapter.toggleArtworkTitle((newVis != View.VISIBLE));
	}
	
	@Override
	public void setParentView(ViewGroup parent){
		
		mParentView = parent;
	}
		
	@Override
	public View getView(){
		
		return mRootView;
	}
	
	@Override
	public void toggleView(boolean isShow){
		
		if (mRootView != null) {
			Log.i(TAG, "toggleView: " + isShow);
			
			mRootView.setVisibility(isShow ? View.VISIBLE : View.GONE);
			mParentView.setVisibility(isShow ? View.VISIBLE : View.GONE);
			// Only hiding resets the adapter; showing leaves its state as is.
			if (!isShow) {
				mAdapter.reset();
			}
		}
	}
	
	@Override
	public void setMode(CLGLGridView.Mode edit){
		
		Log.i(TAG, "setMode " + edit);
		mCurrMode = edit;
		// Checkboxes show only in Edit mode.
		mAdapter.toggleCheckbox(mCurrMode == CLGLGridView.Mode.Edit);
	}
	
	@Override
	public void setCheckedData(int index, boolean ischecked){
		
		mAdapter.setCheckedData(index, ischecked);
	}
	
	@Override
	public void reload(int count, boolean empty){
		
	}
	
	public void resetData(){
		
		Log.i(TAG, "resetData");
		// Only the count restarts; totalDataLength and the ready flag keep their last values.
		addedCount = 0;
		mAdapter.resetData(true);
	}
	
	@Override
	public void setOnClickListener(onClickListener listener){
		
		Log.i(TAG, "setOnClickListener");
		mAdapter.setOnClickListener(listener);
	}
	
	@Override
	public void setTotalDataLength(int totalLength){
		
		totalDataLength = totalLength;
	}

	/**
	 * Adds the data.
	 * 
	 * @param ready
	 *            whether this item ends the current batch
	 */
	@Override
	public void addData(final boolean ready, String title, String album, String artist, String albumArt) {
		
		Log.i(TAG, "addData " + ready + " " + title + " " + album + " " + artist + " " + albumArt);
		
		mAdapter.addData(new ListViewData(title, album, artist, albumArt));
		// The ready flag is overwritten by every item, so isReady reflects the last one added.
		mIsReady = ready;
		addedCount ++;
		if (mIsReady) {
			
			if (addedCount == totalDataLength) {
				mAdapter.setAddDone(true);
			} else {
				mAdapter.setAddDone(false);
			}
			Log.d(TAG, "setNoUpdateAlbumArt addedCount=" + addedCount + " totalDataLength=" + totalDataLength);
			if (mPlayingIndex != -1) {
				mAdapter.setOnPlaying(mPlayingIndex, true);
			} 
			mAdapter.forceNotify();
		}
	}
	
	@Override
	public void replaceData(int index, String thumbnailPath, String album, String title) {
		
		// Only a non-empty path changes anything; index and title are not used.
		if (thumbnailPath != null && thumbnailPath.length() > 0) {
			mAdapter.replaceAlbumArt(thumbnailPath, album, false);
		}
	}
	
	@Override
	public void setType(String type){
		
	}
	
	/**
	 * Start.
	 */
	@Override
	public void start() {
		Log.i(TAG, "start");
		mAdapter.init();
		// Runs after init so the adapter's artwork title follows the header's current visibility.
		checkArtworkTitle();
	}
	
	@Override
	public void preConfigChanged(){
		
		Log.i(TAG, "preConfigChanged");
		((ViewGroup) mListView.getParent()).removeView(mListView);
	}
	
	@Override
	public void postConfigChanged(){
		
		Log.i(TAG, "postConfigChanged");
		ViewGroup scrollParent = mParentView.findViewById(ID_LAYOUT_SCROLL_PARENT);
		// Emptied first so the list is the scroll parent's only child.
		scrollParent.removeAllViews();
		scrollParent.addView(mListView);
		
		checkArtworkTitle();
	}
	
	@Override
	public void setCaptionType(CaptionType type){
		
	}
	
	/**
	 * Leave.
	 */
	@Override
	public void leave() {
		Log.i(TAG, "leave");
		// Forgets the playing row so a later batch does not reapply it.
		mPlayingIndex = -1;
		mAdapter.uninit();
	}
	
	/**
	 * Checks if is ready.
	 * 
	 * @return true, if is ready
	 */
	@Override
	public boolean isReady() {
		return mIsReady;
	}

	@Override
	public boolean isCheckedData(int index) {
		return mAdapter.isCheckedData(index);
	}
}
