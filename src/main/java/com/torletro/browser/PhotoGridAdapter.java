/*
 * Backs a GridView of browser items: it sizes each row from the display width and media type, and
 * feeds thumbnails into the rows. getView shows a cached bitmap at once or submits a
 * CacheLoadTask, which queues a DecodeRequest for the DecodeThread under queueLock; decoded
 * bitmaps come back through updateThumbnail. Scrolling sets scrollActive. When scrolling stops,
 * the decode pools are replaced and preloadThumbnails queues positions before, after and inside
 * the visible range. reset stops the current thread, clears items and selection, then starts a new
 * DecodeThread and decode executor.
 */
package com.torletro.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.torletro.content.BrowserItem;
import com.torletro.huf4android.DisplayUtils;
import com.torletro.huf4android.HufHost;
import com.torletro.cache.ThumbnailCache;
import com.torletro.powerdvd.PDA111031_02.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class PhotoGridAdapter extends BaseAdapter {
	
	static final String TAG = PhotoGridAdapter.class.getSimpleName();
	
	final HufHost host;
	final GridView gridView;
	
	/**
	 * When true, descriptions are never written, and getView sets their visibility to GONE.
	 */
	boolean hideDescription;
	
	// Media items
	ArrayList items = new ArrayList();
	/**
	 * getCount reports this value, and it can run ahead of items.size(). getView binds an empty
	 * row and getItem returns a new BrowserItem for positions not yet in items.
	 */
	int itemCount;
	private boolean reloadThumbs = false;
	private boolean reloadPending = false;
	private final String defaultMediaType = "photo_folder";
	/**
	 * Selects the sizes, insets, default image and border resource in getView. It is compared with
	 * compareTo, with no null check, so it must be set before the grid asks for views.
	 */
	String mediaType;
	// Highest position requested so far.
	private int lastPosition = -1;
	
	// ThumbnailCache
	ThumbnailCache thumbnailCache = null;

	// DecodeThread has a queue of thumbnails to be decoded on demand. 
	DecodeThread decodeThread = null;
	/**
	 * A single-thread pool for the CacheLoadTask submissions from getView and replaceAlbumArt, so
	 * their queue insertions run one at a time. reset shuts it down and builds a new one.
	 */
	ExecutorService decodeExecutor;
	/**
	 * A single-thread pool for ImageUpdateTask, which forwards each bitmap assignment to the UI
	 * thread.
	 */
	ExecutorService thumbExecutor;

	// Item selection.
	Object selectionLock = new Object();
	boolean selectMode = false;
	/**
	 * Holds checked positions as boxed Integers. indexOf(position) autoboxes the int, so the
	 * lookup compares values.
	 */
	ArrayList checkedPositions = new ArrayList();
	/**
	 * Lets check marks show in select mode even when mediaType is photo_folder.
	 */
	boolean showFolderCheck = false;		
	
	// Event callback the folder we are displaying.
	BrowserCallback folder;
	
	// Decode thread lock
	Object localDecodeLock = new Object(); 
	/**
	 * These two locks guard each DecodeThread executor. Swapping or shutting down a pool here or
	 * in DecodeThread.interrupt is kept apart from the isShutdown check and submit in
	 * DecodeThread.run.
	 */
	Object remoteDecodeLock = new Object();
	
	boolean resetting = false;
	
	public PhotoGridAdapter(HufHost host, GridView gridView) {
				
		this.gridView = gridView;
		this.host = host;
		
		decodeThread = new DecodeThread(this);
		// The thread waits on queueLock until the first request is queued.
		decodeThread.start();
		decodeThread.setPriority(Thread.NORM_PRIORITY);
		
		thumbnailCache = ThumbnailCache.getInstance(this.host);

		clickListener = new ItemClickListener(this);
		longClickListener = new ItemLongClickListener(this);

		this.gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any non-idle state, touch scroll or fling, marks scrolling. While it is set,
				// DecodeThread skips remote requests and LocalDecodeTask sleeps 170 ms before
				// decoding.
				if (scrollState != SCROLL_STATE_IDLE) {
					scrollActive = true;
				}else if (scrollState == SCROLL_STATE_IDLE) {
					scrollActive = false;
					DecodeThread thread = decodeThread;
					// On idle both pools are replaced: shutdownNow interrupts running tasks and
					// discards waiting ones, so work queued for rows that scrolled past is
					// dropped. The remote pool comes back with 5 threads rather than the 10 it
					// started with.
					synchronized (thread.owner.remoteDecodeLock) {
						thread.executor.shutdownNow();
						thread.executor = Executors.newFixedThreadPool(5);
					}
					// Discarded remote tasks can no longer remove their URLs, and DecodeThread.run
					// skips any URL still in this set, so it is emptied.
					thread.pendingUrls.clear();
					
					synchronized (thread.owner.localDecodeLock) {
						thread.localExecutor.shutdownNow();
						thread.localExecutor = Executors.newFixedThreadPool(1);
					}
					// Requeues the visible rows with view updates on, now that scrolling has
					// stopped.
					preloadThumbnails(true);
				}
			}

		});

		// init the decode executor
		decodeExecutor = Executors.newFixedThreadPool(1);
		
		thumbExecutor = Executors.newFixedThreadPool(1);
	}
	
	
	public boolean scrollActive = false;
	
	// Show the thumbnail right away, or hand it to the UI thread.
	final void updateThumbnail(View convertView, Bitmap bitmap, String imagePath, int position, boolean showTimage) {
		
		// A null view is ignored, as when getChildAt finds no child because the position is off
		// screen. With showTimage true the bitmap is set directly, so the caller must already be
		// on the UI thread, as getView is. Otherwise an ImageUpdateTask posts the change to the UI
		// thread. That task also caches the bitmap under imagePath and drops the update if the row
		// now shows another position.
		if (convertView != null) {
			if (showTimage){
				GridViewHolder holder = (GridViewHolder) convertView.getTag();
				holder.thumbnail.setImageBitmapNoRequestLayout(bitmap);
				holder.thumbnail.setVisibility(View.VISIBLE);
			} else {
				ImageUpdateTask update = new ImageUpdateTask(this, convertView, bitmap, imagePath, position);
				thumbExecutor.submit(update);
			}
		}
	}
	
	// How many objects the grid view has.
	public int getCount() {
		return this.itemCount;
	}

	// Get the object at the specified position
	public Object getItem(int position) {
		// A position at or past items.size() yields a fresh, empty BrowserItem instead of
		// throwing. Such positions can occur because getCount reports itemCount.
		return items.size() <= position ? new BrowserItem() : items.get(position);
	}

	// Get the row id at the specified position
	public long getItemId(int position) {
		return position;
	}

	// Object queue lock, for lock the decodeThread run.
	Object queueLock = new Object();
	
	private ItemClickListener clickListener = null; 
	private ItemLongClickListener longClickListener = null;
	
	// Create or update a view
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(TAG, "getView()  enter position:"+position);
		GridViewHolder holder;
		BrowserItem item = null;

		// item stays null for a position not yet loaded; that row is bound empty further down.
		if(items.size()>position) {
			item = (BrowserItem) items.get(position);
		}
		
		View rowView = convertView;

		// A new row gets a holder whose position and selection flags are captured once. A recycled
		// row keeps its holder, and its position changes only where a thumbnail load starts below.
		if (rowView == null) {

			LayoutInflater inflater = (LayoutInflater) this.host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.gridview_item, parent, false);
			rowView.setDrawingCacheEnabled(false);

			holder = new GridViewHolder(this);
			holder.defaultImage = rowView.findViewById(R.id.defaultImage);
			holder.thumbnail = rowView.findViewById(R.id.thumbnail);
			holder.unCheckBox = rowView.findViewById(R.id.unCheckBox);
			holder.checkBox = rowView.findViewById(R.id.checkBox);			
			holder.selectedBorder = rowView.findViewById(R.id.selectedBorder);
			holder.description = rowView.findViewById(R.id.description);
			holder.itemView = rowView;
			holder.position = position;
			holder.mediaType = this.mediaType;
			// Update the selection mode and list.
			holder.selectMode = this.selectMode;
			holder.checked = (checkedPositions.indexOf(position) != -1);
			holder.orientation = this.host.getResources().getConfiguration().orientation;
			rowView.setTag(holder);
		} else {
			holder = (GridViewHolder) convertView.getTag();
		}

		holder = (GridViewHolder) rowView.getTag();

		// Set the item margins and sizes.
		ViewGroup.LayoutParams params;

		params = rowView.getLayoutParams();

		// Get the display parameters.
		Display display = this.host.getWindowManager().getDefaultDisplay();
		Point outSize = new Point();
		display.getSize(outSize);

		int displayWidth = outSize.x;
		int orientation = this.host.getResources().getConfiguration().orientation;
		int displayWidthDp = DisplayUtils.dpFromPixal(this.host, displayWidth);
		int viewWidth = displayWidth;
		int colCount = GridLayoutHelper.columnCount(this.host.getResources().getConfiguration().orientation);
		// Example: if dpFromPixal gives 360 dp and columnWidthDp gives 120, defaultCount is 3.
		// With an orientation count of 2 the grid switches to AUTO_FIT at that column width;
		// otherwise it uses the fixed count.
		int defaultCount = (int) ((float) displayWidthDp / (float) GridLayoutHelper.columnWidthDp(this.mediaType));		
		
		if(defaultCount > colCount)
		{
			// Fit as many columns as the width allows.
		    this.gridView.setNumColumns(GridView.AUTO_FIT);
			gridView.setColumnWidth(DisplayUtils.pixalFromDp(this.host, GridLayoutHelper.columnWidthDp(this.mediaType)));
		}else{
			// Use the fixed column count.
			this.gridView.setNumColumns(colCount);
		}

		
		// Example: 1080 px over 3 columns gives a 360 px cell before the size ratio is applied.
		viewWidth = (int) ((float) viewWidth / (float) this.gridView.getNumColumns());

		// Compute the item dimensions.
		float sizeRatio = 0.0f;
		
		if (this.mediaType.compareTo("photo_file") == 0)
			sizeRatio = GridDimens.fileSizeRatio;
		else if (this.mediaType.compareTo("photo_dms_file") == 0)
			sizeRatio = GridDimens.fileSizeRatio;			
		else if (this.mediaType.compareTo("photo_folder") == 0)
			sizeRatio = GridDimens.folderSizeRatio;
		
		// The ratio is the part trimmed off, so 1 - ratio is the part kept, and an unlisted media
		// type keeps the whole cell. Example: a ratio of 0.1 on a 360 px cell gives a 324 px
		// square item.
		sizeRatio = 1.0f - sizeRatio;
		
		params.width = (int) ((float) viewWidth * sizeRatio);
		params.height = (int) ((float) viewWidth * sizeRatio);

		int wItem = params.width;
		int hItem = params.height;

		// Set the default image size.
		params = holder.defaultImage.getLayoutParams();
		params.width = (int) ((float) wItem
				* (1.0f
						- GridLayoutHelper.defaultInsetLeft(this.mediaType)
						- GridLayoutHelper.defaultInsetTop(this.mediaType)));
		params.height = (int) ((float) hItem
				* (1.0f
						- GridLayoutHelper.defaultInsetRight(this.mediaType)
						- GridLayoutHelper.defaultInsetBottom(this.mediaType)));

		// Set the default image margins.
		MarginLayoutParams lparams = new MarginLayoutParams(holder.defaultImage.getLayoutParams());
		// params is the view's own layout object, so the MarginLayoutParams copied from it carries
		// the width and height set just above. The margins are the item size times the same
		// per-type inset fractions.
		lparams.setMargins(
				(int) ((float) wItem	* GridLayoutHelper.defaultInsetLeft(this.mediaType)),
				(int) ((float) hItem * GridLayoutHelper.defaultInsetTop(this.mediaType)),
				(int) ((float) wItem * GridLayoutHelper.defaultInsetRight(this.mediaType)),
				(int) ((float) hItem * GridLayoutHelper.defaultInsetBottom(this.mediaType)));

		RelativeLayout.LayoutParams rlparams;
		// The margins and size carry over into the RelativeLayout params, but rules from the
		// layout XML do not.
		rlparams = new RelativeLayout.LayoutParams(lparams);

		holder.defaultImage.setLayoutParams(rlparams);
		
		// Override the scale type.
		if (this.mediaType.compareTo("photo_file") == 0)
			holder.defaultImage.setScaleType(ScaleType.FIT_XY);
		else
			holder.defaultImage.setScaleType(ScaleType.FIT_CENTER);
		
		// Set the thumbnail image size.		
		params = holder.thumbnail.getLayoutParams();
		params.width = (int) ((float) wItem
				* (1.0f
						- GridLayoutHelper.thumbInsetLeft(this.mediaType)
						- GridLayoutHelper.thumbInsetRight(this.mediaType)));			
		params.height = (int) ((float) hItem
				* (1.0f
						- GridLayoutHelper.thumbInsetTop(this.mediaType)
						- GridLayoutHelper.thumbInsetBottom(this.mediaType)));
		
		// Set the thumbnail image margins.
		lparams = new MarginLayoutParams(holder.thumbnail.getLayoutParams());
		lparams.setMargins(
				(int) ((float) wItem * GridLayoutHelper.thumbInsetLeft(this.mediaType)),
				(int) ((float) hItem * GridLayoutHelper.thumbInsetTop(this.mediaType)),
				(int) ((float) wItem * GridLayoutHelper.thumbInsetRight(this.mediaType)),
				(int) ((float) wItem * GridLayoutHelper.thumbInsetBottom(this.mediaType)));
		
		rlparams = new RelativeLayout.LayoutParams(lparams);
		holder.thumbnail.setLayoutParams(rlparams);

		// In select mode a check box a third of the item's size is laid out. Only the box matching
		// the checked state is sized here; visibility is settled further down.
		if (this.selectMode) {

			boolean checked = checkedPositions.indexOf(position) != -1;
						
			if (checked) {
								
				// Set the check box size.		
				params = holder.checkBox.getLayoutParams();
				params.height = hItem/3;
				params.width = wItem/3;
				
				// Set the check box margins.
				lparams = new MarginLayoutParams(holder.checkBox.getLayoutParams());
				lparams.setMargins(
						(int) ((float) wItem * GridLayoutHelper.checkInsetLeft(this.mediaType)),
						(int) ((float) hItem * GridLayoutHelper.checkInsetTop(this.mediaType)),
						0,0);
				
				rlparams = new RelativeLayout.LayoutParams(lparams);
				holder.checkBox.setLayoutParams(rlparams);
		
				// Set the select border margins.
				params = holder.selectedBorder.getLayoutParams();
				params.width = (int) ((float) wItem
						* (1.0f
								- GridLayoutHelper.borderInsetLeft(this.mediaType)
								- GridLayoutHelper.borderInsetRight(this.mediaType)));			
				params.height = (int) ((float) hItem
						* (1.0f
								- GridLayoutHelper.borderInsetTop(this.mediaType)
								- GridLayoutHelper.borderInsetBottom(this.mediaType)));																
				
				lparams = new MarginLayoutParams(holder.selectedBorder.getLayoutParams());
				lparams.setMargins(
						(int) ((float) wItem * GridLayoutHelper.borderInsetLeft(this.mediaType)),
						(int) ((float) hItem * GridLayoutHelper.borderInsetTop(this.mediaType)),
						(int) GridLayoutHelper.borderInsetRight(this.mediaType),
						(int) GridLayoutHelper.borderInsetBottom(this.mediaType));
		
				rlparams = new RelativeLayout.LayoutParams(lparams);
				holder.selectedBorder.setLayoutParams(rlparams);
										
			} else {
				// Set the check box size.		
				params = holder.unCheckBox.getLayoutParams();				
				params.height = hItem/3;
				params.width = wItem/3;

				// Set the check box margins.
				lparams = new MarginLayoutParams(holder.unCheckBox.getLayoutParams());
				lparams.setMargins(
						(int) ((float) wItem * GridLayoutHelper.checkInsetLeft(this.mediaType)),
						(int) ((float) hItem * GridLayoutHelper.checkInsetTop(this.mediaType)),
						0,0);
				
				rlparams = new RelativeLayout.LayoutParams(lparams);
				holder.unCheckBox.setLayoutParams(rlparams);				
			}
			
		}

		// Set the description margins.
		params = holder.description.getLayoutParams();
						
		lparams = new MarginLayoutParams(holder.description.getLayoutParams());
		// The description gets the same horizontal inset on both sides and a top margin taken from
		// hItem.
		int width = (int) ((float) wItem * GridDimens.horizontalMarginRatio);
		lparams.setMargins(
				width,
				(int) ((float) hItem * GridDimens.topMarginRatio),
				width,
				0);

		rlparams = new RelativeLayout.LayoutParams(lparams);
		holder.description.setLayoutParams(rlparams);
		
		// Show media and folder info.
		if (item != null) {
			
			// Handlers go only on rows that have an item and are cleared on empty rows, so a
			// recycled row never fires for a position with no data.
			rowView.setOnClickListener(clickListener);
			rowView.setOnLongClickListener(longClickListener);
			
			if (!hideDescription) {
				holder.description.setText(item.title);
			}
			
			// The thumbnail is rebound unless reloadThumbs is set and the holder already holds
			// this position.
			if (!reloadThumbs || holder.position != position) {

				holder.position = position;

				Bitmap cacheImage = thumbnailCache.get(item.imagePath);
				// isRecycled is checked because holders recycle their bitmap when rebinding, and
				// ImageUpdateTask also stores that bitmap in the cache.
				if (cacheImage != null && !cacheImage.isRecycled()) {
					holder.thumbnail.setImageDrawable(null);
					updateThumbnail(rowView, cacheImage, holder.imagePath, holder.position, true);
					Log.v(TAG, "Get thumbnail" + position);
				} else {
					// On a cache miss the old image is cleared, the holder's bitmap recycled and a
					// CacheLoadTask queued. The result arrives later through updateThumbnail and
					// is placed only if the holder still shows the same position.
					Log.v(TAG, "decode thumbnail" + position);
					holder.thumbnail.setImageDrawable(null);
					// We will load it on demand.
					if (holder.bitmap != null) {
						holder.bitmap.recycle();
						holder.bitmap = null;
					}
					holder.imagePath = item.imagePath;

					decodeExecutor.submit(new CacheLoadTask(this, holder.imagePath, holder.position));
				}
			}
		} else {
			// Clear the description text, and the row's handlers and thumbnail.
			if (!hideDescription) {
				holder.description.setText("");
			}
			rowView.setOnClickListener(null);
			rowView.setOnLongClickListener(null);
			holder.thumbnail.setImageDrawable(null);
			
		}

		// Set the check mark.
		boolean folder = "photo_folder".equals(this.mediaType);
		// Marks show only in select mode, and for folders only when showFolderCheck is set. A
		// checked row shows the check and border, an unchecked one the empty box.
		if (this.selectMode && (!folder || this.showFolderCheck)) {

			boolean checked = checkedPositions.indexOf(position) != -1;
			
			holder.unCheckBox.setVisibility(checked ? View.GONE : View.VISIBLE);
			holder.checkBox.setVisibility(checked ? View.VISIBLE : View.GONE);
			holder.selectedBorder.setVisibility(checked ? View.VISIBLE : View.GONE);
		} else{
			holder.unCheckBox.setVisibility(View.GONE);
			holder.checkBox.setVisibility(View.GONE);
			holder.selectedBorder.setVisibility(View.GONE);
		}

		holder.description.setVisibility(hideDescription ? View.GONE : View.VISIBLE);
		
		// Set the default image resource.
		holder.defaultImage.setImageResource(GridLayoutHelper.defaultImageRes(this.mediaType));
		// Set the checkbox and uncheckbox resource.
		holder.checkBox.setImageResource(R.drawable.checkbox_check);
		holder.unCheckBox.setImageResource(R.drawable.checkbox_bg);
		// Set the selected border resource.
		int resid = 0;
		// resid stays 0 for any media type not listed.
		if (this.mediaType.compareTo("photo_file") == 0)
			resid = GridDimens.selectedBorderRes;			
		else if (this.mediaType.compareTo("photo_dms_file") == 0)
			resid = GridDimens.selectedBorderRes;
		else if (this.mediaType.compareTo("photo_folder") == 0)
			resid = GridDimens.selectedBorderRes;					
		else if (this.mediaType.compareTo("video_file") == 0)
			resid = MediaDimens.videoBorderRes;

		holder.selectedBorder.setImageResource(resid);
		// The highest position bound so far; reset sets it back to -1.
		if (position > lastPosition) {
			lastPosition = position;
		}
		return rowView;

	}

	// Reset the media items and restart the decoding.
	synchronized void reset() {		
		Log.i(TAG, "reset: true");
		// interrupt clears running, shuts both decode pools and empties the queue before items are
		// cleared, so queued decodes are discarded first. The method holds the adapter lock, then
		// interrupt takes queueLock: the same order preloadThumbnails uses.
		decodeThread.interrupt();
		decodeExecutor.shutdownNow();
		
		// Clear selection list.
		this.selectMode = false;
		items.clear();
		lastPosition = -1;
		synchronized (selectionLock) {
			checkedPositions.clear();
		}
		decodeThread = new DecodeThread(this);
		decodeThread.start();
		this.resetting = true; 
		decodeExecutor = Executors.newFixedThreadPool(1);
	}
		
	// Replace the item at its position.
	synchronized void updateItem(BrowserItem item) {		
		// Positions past the list are ignored. A checked path known to the host adds the position
		// once; Integer.valueOf makes indexOf compare by value.
		if(items.size()>item.position) {
			items.remove(item.position);
			items.add(item.position, item);
			
			GridBrowser.refreshing = GridBrowser.isRefreshNeeded(item.position);

			if (GridBrowser.refreshing && GridBrowser.refreshEnabled) {
				GridBrowser.refresh();
			}
			
			if (host.getIndexOfCheckedFilePath(item.path) != -1 &&
					checkedPositions.indexOf(Integer.valueOf(item.position)) == -1) {
				checkedPositions.add(item.position);
			}
		}
	}

	// Enable loading; preload the thumbnails when enabled.
    synchronized void setLoadEnabled(boolean enabled) {
    	// Enabling queues prefetch around the visible range without the visible pass; disabling
    	// only records the flag.
    	this.reloadPending = enabled; 
    	if(reloadPending) {
    		preloadThumbnails(false);
    	}
    }

	// Queue the thumbnails around and inside the visible range.
	void preloadThumbnails(final boolean visibleOnTop) {
		// Queue the cache load tasks.															
		final boolean prefetch = true;
		new Thread() {
			public void run() {
				// Get the first/last visible positions post init.
				int piv = gridView.getLastVisiblePosition() - gridView.getFirstVisiblePosition() + 5; 
				int fvp = gridView.getFirstVisiblePosition();
				int lvp = gridView.getLastVisiblePosition();

				// The adapter's lock comes first, as in reset(), so items can't be cleared between
				// a size check and its get.
				synchronized (PhotoGridAdapter.this) {
				// enqueue calls queueLock.notify, which throws unless the caller holds queueLock,
				// so every enqueue below runs inside this block.
				synchronized (queueLock) {
				BrowserItem item;
				if (prefetch) {
					int range = piv*2;
					int lead = piv/3;

					// Prefetch the previous ones. as well. 
					for (int i = lead; i > 0; i--) {
						int positionIndex = fvp - i;
						
						if (positionIndex < 0)
							break;
						
						if (items.size() > positionIndex) {							
							item = (BrowserItem) items.get(positionIndex);							
							Bitmap tmp = thumbnailCache.get(item.imagePath);
							if (tmp == null) {
								// Only uncached paths are queued, with view updates off. If the
								// path is already queued, enqueue replaces it and turns the view
								// flag on.
								decodeThread.enqueue(item.imagePath, positionIndex, false);												
							}
						}
					}
					// Positions past items.size() are skipped rather than ending the loop, since
					// it walks downward from the far end.
					for (int i = range; i > 0; i--) {
						int positionIndex = lvp + i;							
						
						if (positionIndex < 0)
							break;

						if (items.size() > positionIndex) {							
							item = (BrowserItem) items.get(positionIndex);
							Bitmap tmp = thumbnailCache.get(item.imagePath); 
							if (tmp == null) {
								decodeThread.enqueue(item.imagePath, positionIndex, false);												
							}						
						}								
					}
				}

				// Prioritize the visible items
				if (visibleOnTop) {

					for (int i = piv; i >= 0; i--) {

						int positionIndex = fvp + i; 

						// Nothing is queued once the decode thread has ended.
						if (decodeThread.isAlive()) {
							if (items.size() > positionIndex && fvp >= 0 && items.size() > positionIndex) {

								item = (BrowserItem) items.get(positionIndex);
								Bitmap tmp = thumbnailCache.get(item.imagePath);

								// Bring the visible item to the head.								
								if (tmp == null) {
									decodeThread.enqueue( item.imagePath, positionIndex, true);
								} else {
									
									// The child index is relative to the first visible position,
									// and updateThumbnail ignores a null child.
									int index = positionIndex - gridView.getFirstVisiblePosition();

									View convertView = gridView.getChildAt(index);
									updateThumbnail(convertView, tmp, item.imagePath, positionIndex, false);
								}
							}
						}
					}
				}
				}
				}
			}
		}.start();			
	}

	// Replace the album art of the item at the position.
	synchronized void replaceAlbumArt(int position, String path) {
		// The new path is stored on the item, and a CacheLoadTask with view updates on queues its
		// decode. The cache entry under the old path is not touched here.
		if (items.size() > position) {
			BrowserItem item = (BrowserItem) items.get(position);
			if (item != null) {
				Log.i(TAG, "replaceAlbumArt: " + path);
				item.imagePath = path;
				decodeExecutor.submit(new CacheLoadTask(this, path, position));
			}
		}
	}
}
