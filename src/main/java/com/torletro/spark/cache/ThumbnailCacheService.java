/*
 * Caches thumbnails of external video and image media as JPEG files under the app's external cache
 * dir, named from the media id and a CRC32 of the media path plus modification time, and records
 * ids that have a cached file in per-type memory sets. Callers queue tasks under a ticket, then
 * pull one result per call from getThumbnailItemFromQueue as a CLDLItem whose album art URI is the
 * thumbnail path. Generation asks MediaStore or decodes the file, while a timer on a shared pool
 * cancels a request that outlives the task's timeout. init must succeed first, since it sets the
 * cache dirs, id sets and timer pool.
 */
package com.torletro.spark.cache;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.torletro.spark.directory.CLDLItem;
import com.torletro.spark.directory.CLDLMetadata;
import com.torletro.spark.directory.mediastore.Bucket;
import com.torletro.spark.utilities.Logger;
import com.torletro.spark.utilities.MiscUtils;
import com.torletro.util.BitmapUtil;
import com.torletro.wonton.DeviceProfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

public class ThumbnailCacheService {
	
	private final static String TAG = ThumbnailCacheService.class.getSimpleName();
	
	/**
	 * Subdirectory names appended to the external cache dir by init; each begins and ends with a
	 * slash, so a file name can be appended directly.
	 */
	private static final String VIDEO_THUMBNAIL_CACHE_DIR = "/video_thumbnails/";
	private static final String IMAGE_THUMBNAIL_CACHE_DIR = "/image_thumbnails/";
	
	/**
	 * Thread count of the timer pool; each generateThumbnail call submits one timer and cancels it
	 * when done, so with more concurrent generations than this, later timers wait for a free
	 * thread before their sleep starts.
	 */
	private static final int THUMB_TIMER_POOL_SIZE = 2;
	
	private static final int DEFAULT_INITIAL_CAPACITY = 101;
	private static final int DEFAULT_INIT_CAPACITY = 16;
	/**
	 * Starting timeout of each task; getThumbnailItemFromQueue doubles it on every timeout, e.g.
	 * 2000, then 4000, then 8000 ms.
	 */
	public static final long DEFAULT_THUMBNAIL_TIMEOUT = 2000; // ms 
	
	/**
	 * Created by init, shut down and nulled by uninit; generateThumbnail submits its watchdog
	 * timers here.
	 */
	private static ExecutorService sThumbTimerPool;
	/**
	 * Ids of media whose cache file has been seen or written, guarded by videoThumbnailCacheLock
	 * and imageThumbnailCacheLock; null until init builds them, and every reader and writer checks
	 * for null.
	 */
	private static HashSet<Long> sVideoThumbnailSet = null;
	private static HashSet<Long> sImageThumbnailSet = null;
	
	/**
	 * Maps a caller's ticket to its queue of pending tasks; while getThumbnailItemFromQueue runs,
	 * the head of the queue is the task being generated.
	 */
	private static ConcurrentHashMap<String,ConcurrentLinkedQueue<ThumbnailTask>> sTaskListTable = new ConcurrentHashMap<String,ConcurrentLinkedQueue<ThumbnailTask>>();
	
	private static String sExternalVideoThumbnailCacheDir;
	private static String sExternalImageThumbnailCacheDir;
	
	private static final Object videoThumbnailCacheLock = new Object();
	private static final Object imageThumbnailCacheLock = new Object();
	
	/**
	 * Set by uninit and cleared at the start of init; the mount receiver reads it so a mount event
	 * arriving after uninit does not re-initialize.
	 */
	private static final AtomicBoolean sIsUninitialized = new AtomicBoolean(false);
	
	/**
	 * Non-null only while an init is waiting for external storage to mount; the null check in init
	 * keeps a repeated init from registering a second receiver.
	 */
	private static BroadcastReceiver sMediaMountBroadcastReceiver = null;
	
	/**
	 * Device profiles on which video thumbnails are made from the file with ThumbnailUtils instead
	 * of through MediaStore; matched once by initDeviceIgnoreMediaStoreVideoThumbnails.
	 */
	private static final DeviceProfile[] sDeviceIgnoreMediaStoreThumbnails = {
		DeviceProfile.htcFlyer,
		DeviceProfile.htcFlyer_wifi,
		DeviceProfile.htcSensation,
		DeviceProfile.htcDesireHD,
		DeviceProfile.htcSensationXE
	};
	
	private static boolean sIsDeviceIgnoreMediaStoreVideoThumbnails = false;
	
	/**
	 * Values of ThumbnailResult.errorCode; only ERROR_CODE_TIMEOUT makes getThumbnailItemFromQueue
	 * requeue a task.
	 */
	public static final int ERROR_CODE_OK = 0;
	public static final int ERROR_CODE_TIMEOUT = 1;
	public static final int ERROR_CODE_UNKNOWN = 2;
	public static final int ERROR_CODE_CANCEL = 3;
	
	
	/**
	 * Media type codes carried by tasks and accepted by the public methods; any other value yields
	 * no thumbnail file name.
	 */
	public static final int VIDEO_THUMBNAIL = 2;
	public static final int IMAGE_THUMBNAIL = 3;
	
	
	/**
	 * Outcome of one lookup or generation; a null or empty path means no thumbnail, and errorCode
	 * tells a timeout apart from other failures.
	 */
	private static class ThumbnailResult {
		public String path = null;
		public int errorCode = ERROR_CODE_OK;
	}
	
	/**
	 * One pending thumbnail request. At most one of bucket and fullCdsId is set by the
	 * constructors, and the one set decides which id the resulting CLDLItem gets. mediaAbsFilepath
	 * may be null and is then filled in from MediaStore; timeout grows each time the task is
	 * requeued.
	 */
	private static class ThumbnailTask {
		long origId = 0;
		int type = 0;
		String mediaAbsFilepath = null;
		Bucket bucket = null;
		long timeout = DEFAULT_THUMBNAIL_TIMEOUT;
		String fullCdsId = null;
		
		/**
		 * Read and written under the task's own monitor, because the timer thread and a cancelling
		 * thread change it while the generating thread reads it.
		 */
		private State mState = State.Prepared;
		private String mToString = null;
		
		/**
		 * Prepared on creation, Generating while generateThumbnail works, then Finished, Failed,
		 * Timeout or Canceled.
		 */
		enum State {
			Prepared,
			Generating,
			Finished,
			Canceled,
			Failed,
			Timeout
		}
		
		ThumbnailTask(long origId, int type, String filepath) {
			this.origId = origId;
			this.type = type;
			this.mediaAbsFilepath = filepath;
		}
		
		ThumbnailTask(long origId, int type, String filepath, Bucket bucket) {
			this(origId, type, filepath);			
			this.bucket = bucket;
		}
		
		ThumbnailTask(long origId, int type, String filepath, String fullCdsId) {
			this(origId, type, filepath);			
			this.fullCdsId = fullCdsId;
		}
		
		synchronized boolean isCanceled() {
			return mState == State.Canceled;
		}

		/**
		 * Passing false leaves the state unchanged; this method never moves a task out of
		 * Canceled.
		 */
		synchronized void setCanceled(boolean newValue) {
			if (newValue == true) {
				updateState(State.Canceled);
			}
		}
		
		/**
		 * Asks MediaStore to cancel its thumbnail request for origId, using the video or image API
		 * by type; mState is left alone, since cancelThumbnailGenerationTask and the timer each
		 * set it themselves.
		 */
		void cancel(ContentResolver cr) {

			Logger.warning(TAG, "Cancel " + this.toString());
			
			// cancel thumbnail request
			if (type == VIDEO_THUMBNAIL) {
				MediaStore.Video.Thumbnails.cancelThumbnailRequest(cr, origId);
			}
			else if (type == IMAGE_THUMBNAIL) {
				MediaStore.Images.Thumbnails.cancelThumbnailRequest(cr, origId);
			}
		}
		
		@Override
		public String toString() {
			if (mToString == null) {
				mToString = origId + ": " + mediaAbsFilepath;
			}
			
			return mToString;
		}
		
		public synchronized void updateState(State state) {
			mState = state;
		}
		
		public synchronized State getState() {
			return mState;
		}
	}
	
	/**
	 * Creates or replaces the ticket's queue with an empty one, dropping any tasks already queued
	 * under it; a null ticket is ignored.
	 */
	public static void addGetThumbnailTaskList(String ticket, int initCapacity) {
		if (ticket != null) {
			ConcurrentLinkedQueue<ThumbnailTask> list = new ConcurrentLinkedQueue<ThumbnailTask>();
			sTaskListTable.put(ticket, list);
		}
	}
	
	public static void removeGetThumbnailTaskList(String ticket) {
		sTaskListTable.remove(ticket);
	}
	
	public static void addGetThumbnailTask(String ticket, long origId, String mediaFilePath, int type) {
		addGetThumbnailTask(ticket, origId, mediaFilePath, null, type);
	}

	/**
	 * Appends a task, creating the ticket's queue on first use; a null ticket is ignored. A
	 * non-null fullCdsId becomes the id of the resulting CLDLItem.
	 */
	public static void addGetThumbnailTask(String ticket, long origId, String mediaFilePath, String fullCdsId, int type) {

		if (ticket != null) {
			
			ConcurrentLinkedQueue<ThumbnailTask> list = sTaskListTable.get(ticket);			
			
			if (list == null) {
				list = new ConcurrentLinkedQueue<ThumbnailTask>();
				sTaskListTable.put(ticket, list);
			}
			
			list.add(
				new ThumbnailTask(origId, type, mediaFilePath, fullCdsId)
			);
		}	
	}
	
	/**
	 * Queues the album-art request of a bucket from its album art media id, type and path; the
	 * bucket is kept so getThumbnailItemFromQueue can write the thumbnail path back into its
	 * albumArtURI.
	 */
	public static void addGetThumbnailTask(String ticket, Bucket bucket) {

		if (ticket != null) {
			ConcurrentLinkedQueue<ThumbnailTask> list = sTaskListTable.get(ticket);			
			
			if (list == null) {
				list = new ConcurrentLinkedQueue<ThumbnailTask>();
				sTaskListTable.put(ticket, list);
			}
			
			list.add(
				new ThumbnailTask(bucket.albumArtMediaId, bucket.mediaType, bucket.mediaAbsFilepath, bucket)
			);
		}	
	}
	
	/**
	 * An unknown ticket counts as an empty queue and gives 0.
	 */
	public static int getThumbnailTaskListSize(String ticket) {

		ConcurrentLinkedQueue<ThumbnailTask> list = sTaskListTable.get(ticket);
		
		if (list != null) {
			return list.size();
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Returns how many calls of thumbnailCountPerCall items drain the ticket's queue, rounding up:
	 * 25 queued tasks at 10 per call give 2, plus 1 for the remainder of 5, so 3. A count of zero
	 * or less, or an empty or missing queue, gives 0.
	 */
	public static int calculateRemainingCalls(String ticket, int thumbnailCountPerCall) {
		
		int ret = 0;
		
		if (thumbnailCountPerCall > 0) {
			
			int total = ThumbnailCacheService.getThumbnailTaskListSize(ticket);
			
			if (total > 0) {
				ret = total / thumbnailCountPerCall;			
				if (total % thumbnailCountPerCall > 0) {
					ret += 1;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Drops every queued task of the ticket and cancels only the head, the one
	 * getThumbnailItemFromQueue may be generating. Flagging it canceled keeps a timed-out head
	 * from being requeued, and the MediaStore cancel asks for its pending request to stop.
	 */
	public static void cancelThumbnailGenerationTask(ContentResolver cr, String ticket) {

		Logger.debug(TAG, "cancelThumbnailGenerationTask: " + ticket);
		
		ConcurrentLinkedQueue<ThumbnailTask> list = sTaskListTable.get(ticket);
		
		if (list == null || list.size() == 0) {
			return;
		}
		
		ThumbnailTask task = null;
		// Peek and clear happen under the queue's monitor, the same one getThumbnailItemFromQueue
		// holds while peeking, so the task taken here is the head that loop sees.
		synchronized (list) {
			task = list.peek();
			list.clear();
		}		
		
		if (task != null) {
			task.setCanceled(true);
			task.cancel(cr);
		}
		
		Logger.debug(TAG, "cancelThumbnailGenerationTask: " + ticket + " (done)");
	}
	
	/**
	 * Returns the next thumbnail of the ticket as a CLDLItem, or null when the queue is missing or
	 * empty, or drains while retrying timeouts. Each call returns at most one item; a failed task
	 * still produces an item, with an empty album art URI.
	 */
	public static CLDLItem getThumbnailItemFromQueue(ContentResolver cr, String ticket) {
		
		CLDLItem item = null;
		
		ConcurrentLinkedQueue<ThumbnailTask> list = sTaskListTable.get(ticket);
		
		if (list == null || list.size() == 0) {
			return null;
		}
		
		ThumbnailResult thumbnail = null;
		ThumbnailTask  task = null;
		
	    while (!list.isEmpty()) {
	    	
	    	// The task is only peeked here and stays at the head while it is generated, so a
	    	// concurrent cancel, which peeks the head, reaches the task that is actually running.
	    	// It is removed only after generation returns, and only that task: a cancel may have
	    	// cleared the queue and new tasks been queued meanwhile.
	    	synchronized(list) {
	    		task = list.peek();
			}
			
			
			if (task == null) {
				break;
			}
			
			thumbnail = getThumbnailPath(cr, task);
			
			list.remove(task);
			
			if (thumbnail.path == null || thumbnail.path.length() == 0) {
				
				// Only a timeout is retried: the task goes to the tail with its timeout doubled,
				// e.g. 2000 to 4000 ms, unless it was canceled meanwhile. Any other failure falls
				// through with an empty path.
				if (thumbnail.errorCode == ThumbnailCacheService.ERROR_CODE_TIMEOUT) {				
					// Generation timeout,  double the timeout value and push back the task into the queue
					task.timeout *= 2;
					if (!task.isCanceled()) {
						list.add(task);
					}
					continue;
				}
				else {
					thumbnail.path = "";
				}	
			}
			
			
			// Determine the cdsid of the thumbnail
			String cdsId = null;
			
			// The item's id comes from fullCdsId if set, else the bucket's id, else the media id;
			// for a bucket the path, empty on failure, is also stored as its album art URI.
			if (task.fullCdsId != null) {
				cdsId = task.fullCdsId;
			}
			else if (task.bucket != null) {
				cdsId = String.valueOf(task.bucket.id);
				task.bucket.albumArtURI = thumbnail.path;
			}
			else {
				cdsId = String.valueOf(task.origId);
			}
			
			
			CLDLMetadata metadata = new CLDLMetadata();
			metadata.setAlbumArtURI(thumbnail.path);
			
			item = new CLDLItem(cdsId, "", metadata);
			break;
	    }
	    
	    
		return item;
	}
	
	/**
	 * Builds the cache path as the type's cache dir plus origId, an underscore and the hex CRC32
	 * of the media's absolute path followed by its hex modification time; id 42 of a video gives
	 * video_thumbnails/42_ followed by that hex. Touching the media changes the name, so a file
	 * made before the change no longer matches. Returns null for a null path or unsupported type,
	 * and throws when the media file does not exist.
	 */
	private static String computeThumbnailFilename(
			long origId, String mediaFilePath, int type)  throws FileNotFoundException {
		
		String result = null;
		String filename = null;
		
		if (mediaFilePath == null) {
			return result;
		}
		
		if (type != VIDEO_THUMBNAIL && type != IMAGE_THUMBNAIL) {
			Logger.error(TAG, "Requested type is not supported");			
		}
		else {
			
			File origMedia = new File(mediaFilePath);
			
			if (origMedia == null || !origMedia.exists()) {
				throw new FileNotFoundException();
			}
				
			String lastModified = Long.toHexString(origMedia.lastModified());
			String fullpath = origMedia.getAbsolutePath();
			String hashedFilename;
			String key;
			
			// compute hashed filename
			{
				CRC32 crc32 = new CRC32();
				crc32.reset();
				
				try {
					
					key = fullpath + lastModified;
			        // getBytes throws UnsupportedEncodingException for an unknown charset name, in
			        // which case no name is returned.
			        byte[] inputByte  = key.getBytes("UTF8");
					crc32.update(inputByte);
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return result;
				}
				
				hashedFilename = Long.toHexString(crc32.getValue());
			}
			
			// generate the potential thumbnail path
			{
				if (type == VIDEO_THUMBNAIL) {
					filename =  sExternalVideoThumbnailCacheDir + String.valueOf(origId) + "_" + hashedFilename;
				}
				else if (type == IMAGE_THUMBNAIL) {
					filename =  sExternalImageThumbnailCacheDir + String.valueOf(origId) + "_" + hashedFilename;
				}
			}

			result = filename;
		}
		
		return result;
	}
	
	/**
	 * Reports whether the id is in the type's memory set; the callers here consult it only after
	 * the disk check, so it never decides by itself whether a thumbnail exists.
	 */
	private static boolean isThumbnailHitInMemCache(long origId, int type) {
		
		boolean hit = false;
		
		if (type == VIDEO_THUMBNAIL) {
			synchronized (videoThumbnailCacheLock) {
				if (sVideoThumbnailSet != null && sVideoThumbnailSet.contains(origId)) {
					hit = true;
				}
			}
		}
		else if (type == IMAGE_THUMBNAIL) {
			synchronized (imageThumbnailCacheLock) {
				if (sImageThumbnailSet != null && sImageThumbnailSet.contains(origId)) {
					hit = true;
				}
			}
		}
		
		return hit;
	}
	
	private static boolean isThumbnailHitInDiskCache(String catchedThumbnailFilename) {		
		return MiscUtils.isFileExist(catchedThumbnailFilename);		
	}
	
	/**
	 * Records the id in the type's set; nothing happens before init or for an unsupported type.
	 */
	private static void addToMemCahce(long origId, int type) {
		
		if (type == VIDEO_THUMBNAIL) {
			synchronized (videoThumbnailCacheLock) {
				if (sVideoThumbnailSet != null) {
					sVideoThumbnailSet.add(origId);
				}			
			}
		}
		else if (type == IMAGE_THUMBNAIL) {
			synchronized (imageThumbnailCacheLock) {
				if (sImageThumbnailSet != null) {
					sImageThumbnailSet.add(origId);
				}
			}
		}
	}

	/**
	 * Returns the cache file name only if the file exists on disk, since the name changes when the
	 * media file is touched while the memory cache is keyed by id. A disk hit is promoted to the
	 * memory cache. Otherwise it returns null.
	 */
	public static String getThumbnailPathIfHit(
			long origId, String mediaFilePath, int type) throws FileNotFoundException {
		
		String filename = computeThumbnailFilename(origId, mediaFilePath, type);
		
		if (filename == null) {
			filename = null;
		}
		else {
			if (isThumbnailHitInDiskCache(filename)) {
				if (!isThumbnailHitInMemCache(origId, type)) {
					addToMemCahce(origId, type);
				}
			}
			else {
				filename = null;
			}
		}
		
		return filename;
	}
	
	// if mediaAbsFilepath is not specified, retrieve the path from media store
	public static String getThumbnailPath(ContentResolver cr, long origId, String mediaFilePath, int type) {

		// Synchronous lookup or generation outside any ticket queue; a timeout is not retried here
		// and, like any failure, yields an empty string. init must have run, since generation
		// submits its timer to the pool init creates.
		ThumbnailTask task = new ThumbnailTask(origId, type, mediaFilePath);
		ThumbnailResult thumbnail = getThumbnailPath(cr, task);

		if (thumbnail.path == null) {
			thumbnail.path = "";
		}
		return thumbnail.path;
	}
	
	// if mediaAbsFilepath is not specified, retrieve the path from media store
	private static ThumbnailResult getThumbnailPath(ContentResolver cr, ThumbnailTask task) {

		// Starts from an empty path and OK code, so a missing name or media file returns empty
		// with ERROR_CODE_OK, which getThumbnailItemFromQueue treats as a plain failure rather
		// than a retry.
		ThumbnailResult thumbnail = new ThumbnailResult();
		thumbnail.path = "";
		thumbnail.errorCode = ERROR_CODE_OK;

		String filename;
		try {
			// Storing the looked-up path on the task lets a requeued retry of the same task skip
			// this MediaStore query.
			if (task.mediaAbsFilepath == null) {
				task.mediaAbsFilepath = getOrigMediaPath(cr, task.origId, task.type);
			}

			filename = computeThumbnailFilename(task.origId, task.mediaAbsFilepath, task.type);
		} catch (FileNotFoundException e) {
			Logger.error(TAG, e);
			thumbnail.path = "";
			return thumbnail;
		}

		if (filename == null) {
			thumbnail.path = "";
		}
		else {
			// If the thumbnail file exists, return it. Else, create it.
			if (isThumbnailHitInDiskCache(filename)) {
				// A disk hit returns the cached file without generating, and the id is recorded in
				// memory as well.
				if (!isThumbnailHitInMemCache(task.origId, task.type)) {
					addToMemCahce(task.origId, task.type);
				}
				thumbnail.path = filename;
			}
			else {
				thumbnail = generateThumbnail(cr, task, filename);
			}
		}

		return thumbnail;
	}
	
	/**
	 * Returns true only when storage is mounted and all three cache dirs exist. When storage is
	 * not mounted it registers a receiver for ACTION_MEDIA_MOUNTED, which unregisters itself and
	 * calls init again unless uninit ran since, and returns false.
	 */
	public static boolean init(final Context context) {

		sIsUninitialized.set(false);
		
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Logger.error(TAG, "External media is not mounted");
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			intentFilter.addDataScheme("file");
			if (sMediaMountBroadcastReceiver == null) {
				sMediaMountBroadcastReceiver = new BroadcastReceiver() {
	
					@Override
					public void onReceive(Context context, Intent intent) {
						// Posted media mounted event, unregister media mounted broadcast receiver.
						try {
							context.unregisterReceiver(this);
							sMediaMountBroadcastReceiver = null;
						}
						catch (Exception e) {
							Logger.error(TAG, e.getMessage());
						}
						
						// check process has been uninitialized before
						if (sIsUninitialized.get()) {
							// Reached when uninit ran while the receiver waited; running init then
							// would rebuild state that uninit tore down.
							Logger.error(TAG, "init(): has already been uninitialized");
							return;	
						}
						
						init(context);
					}
					
				};
				context.registerReceiver(sMediaMountBroadcastReceiver, intentFilter);
			}
			return false;
		}

		// prepare external cache dirs
		String externalCacheDirPath = MiscUtils.getExternalCacheDir(context);
		
		if (externalCacheDirPath == null) {
			Logger.error(TAG, "Cannot obtain external cache dir");
			return false;
		}

		// Both dirs end with a slash, so computeThumbnailFilename appends the file name directly.
		sExternalVideoThumbnailCacheDir = externalCacheDirPath + VIDEO_THUMBNAIL_CACHE_DIR;
		sExternalImageThumbnailCacheDir = externalCacheDirPath + IMAGE_THUMBNAIL_CACHE_DIR;

		// Create the cache directories if necessary
		{
			// mkdirs returns false when the dir already exists, so failure is reported only when
			// the dir is still missing afterwards.
			File dir = new File(externalCacheDirPath);
			if (dir.mkdirs() == false && dir.exists() == false) {
				Logger.error(TAG, "Failed to create " + externalCacheDirPath);
				return false;
			}
		}

		{
			File dir = new File(sExternalVideoThumbnailCacheDir);
			if (dir.mkdirs() == false && dir.exists() == false) {
				Logger.error(TAG, "Failed to create " + sExternalVideoThumbnailCacheDir);
				return false;
			}
		}

		{
			File dir = new File(sExternalImageThumbnailCacheDir);
			if (dir.mkdirs() == false && dir.exists() == false) {
				Logger.error(TAG, "Failed to create " + sExternalImageThumbnailCacheDir);
				return false;
			}
		}

		// The id sets are rebuilt empty, sized by MediaStore row counts; ids are added later as
		// cache files are found or written.
		initVideoThumbnailSet(context.getContentResolver());
		initImageThumbnailSet(context.getContentResolver());
		sThumbTimerPool = Executors.newFixedThreadPool(THUMB_TIMER_POOL_SIZE);
		
		// initialize device special profile table
		initDeviceIgnoreMediaStoreVideoThumbnails();
		
		return true;
	}
	
	public static void uninit(Context context) {
		sExternalVideoThumbnailCacheDir = null;
		sExternalImageThumbnailCacheDir = null;

		// The receiver exists only while an init waits for storage; unregistering is skipped if
		// uninit already ran, and a failure is only logged.
		if (sIsUninitialized.get() == false && sMediaMountBroadcastReceiver != null) {
			try {
				context.unregisterReceiver(sMediaMountBroadcastReceiver);
			}
			catch (Exception e) {
				Logger.error(TAG, e.getMessage());
			}
			sMediaMountBroadcastReceiver = null;
		}
		
		if (sThumbTimerPool != null) {
			sThumbTimerPool.shutdown();
			sThumbTimerPool = null;
		}
		
		// Empties the id sets but keeps them allocated, so memory-cache calls after uninit find
		// empty sets rather than null.
		free();
		
		sIsUninitialized.set(true);
	}
	
	/**
	 * Clears both id sets, each under its own lock; files on disk are kept, and later disk hits
	 * add their ids back.
	 */
	public static void free() {
		
		synchronized (videoThumbnailCacheLock) {
			if (sVideoThumbnailSet != null) {
				sVideoThumbnailSet.clear();
			}
		}
		
		synchronized (imageThumbnailCacheLock) {
			if (sImageThumbnailSet != null) {
				sImageThumbnailSet.clear();
			}
		}
	}
	
	/**
	 * Replaces the video id set with an empty one sized by a COUNT(*) over MediaStore's external
	 * video table: 350 videos give capacity 350, while a null cursor, no row or a count of zero or
	 * less falls back to 101.
	 */
	private static void initVideoThumbnailSet(ContentResolver cr) {
		synchronized (videoThumbnailCacheLock) {
			String[] projection = { "COUNT(*)" };
			int capacity = DEFAULT_INITIAL_CAPACITY;
			
			
			Cursor c = cr.query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				projection, null, null, null
			);

			if (c != null && c.moveToFirst()) {
				capacity = c.getInt(0);
			}
			
			if (c != null) {
				c.close();
			}
			
			// avoid the tricky value
			if (capacity <= 0) {
				capacity = DEFAULT_INITIAL_CAPACITY;
			}
			
			sVideoThumbnailSet = new HashSet<Long>(capacity);
		}
	}
	
	/**
	 * Same as the video variant, for MediaStore's external image table under the image lock.
	 */
	private static void initImageThumbnailSet(ContentResolver cr) {
		synchronized (imageThumbnailCacheLock) {
			String[] projection = { "COUNT(*)" };
			int capacity = DEFAULT_INITIAL_CAPACITY;
			
			
			Cursor c = cr.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, null, null, null
			);

			if (c != null && c.moveToFirst()) {
				capacity = c.getInt(0);
			}
			
			if (c != null) {
				c.close();
			}
			
			// avoid the tricky value
			if (capacity <= 0) {
				capacity = DEFAULT_INITIAL_CAPACITY;
			}
			
			sImageThumbnailSet = new HashSet<Long>(capacity);
		}
	}
	
	/**
	 * Looks up the _data path of the media row whose _id is origId, in the image table for
	 * IMAGE_THUMBNAIL and the video table for any other type; returns null when the query throws
	 * IllegalStateException or finds no row.
	 */
	private static String getOrigMediaPath(ContentResolver cr, long origId, int type) {
	
		String mediaPath = null;
		
		String[] projection = { "_data" };
		String selection = "_id=?";
		String[] selectionArgs = { String.valueOf(origId) };
		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		
		if (type == IMAGE_THUMBNAIL) {
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		
		Cursor c = null;
		
		try {
			c = cr.query(uri, projection, selection, selectionArgs, null);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		
		if (c != null && c.moveToFirst()) {
			mediaPath = c.getString(0);				
		}
		
		if (c != null) {
			c.close();
		}
		
		return mediaPath;
	}
	
	/**
	 * Makes one thumbnail for the task and saves it under filename unless MediaStore already holds
	 * one. A watchdog on the timer pool sleeps task.timeout ms and, if the task is still
	 * Generating, marks the result timed out and cancels the MediaStore request. The finally block
	 * interrupts the watchdog, closes the stream and recycles the bitmap.
	 */
	private static ThumbnailResult generateThumbnail(final ContentResolver cr, final ThumbnailTask task, String filename) {
		FileOutputStream fos = null;
		Bitmap bitmap = null;
		Future<?> timerFuture = null;
		
		final ThumbnailResult result = new ThumbnailResult();
		
		task.updateState(ThumbnailTask.State.Generating);
		
		try {
			
			if (task.isCanceled()) {
				result.errorCode = ERROR_CODE_CANCEL;
			}
			else {
				
				// Thread.sleep throws InterruptedException at once if this thread is already
				// interrupted; that lands in the catch below and yields ERROR_CODE_UNKNOWN.
				Thread.sleep(1);
				
				// generate a timer
				Runnable timer = new Runnable() {
					
					@Override
					public void run() {
						// Runs on a pool thread, so the name is reset to idle before the thread
						// goes back to the pool.
						Thread.currentThread().setName("Thumbnail Generating Timer: " + task.mediaAbsFilepath);

						try {
							// Interrupted by timerFuture.cancel(true) in the finally block when
							// generation ends first, and the timer then returns without touching
							// the task.
							Thread.sleep(task.timeout);
						} catch (InterruptedException e) {
							Logger.debug(TAG, "Timer is interrupted");
							return;
						}
						
						try {
							// Only a task still Generating is timed out; once the generating
							// thread has set Finished or Failed, a late timer leaves it alone.
							if (task.getState() == ThumbnailTask.State.Generating) {
								result.errorCode = ERROR_CODE_TIMEOUT;
								Logger.error(TAG, "Timeout: " + task.toString() + " (" + task.timeout + " ms)");
								task.cancel(cr);
								task.updateState(ThumbnailTask.State.Timeout);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						Thread.currentThread().setName("Thumbnail Generating Timer: idle");
					}
				};
				
				// start the timer
				timerFuture = sThumbTimerPool.submit(timer);

				
				Logger.debug(TAG, "Generating thumbnail for " + task.toString());
				
				if (task.type == VIDEO_THUMBNAIL) {
					// On the listed devices the video frame is taken from the file itself;
					// elsewhere MediaStore makes or returns its own mini thumbnail for origId.
					if (isDeviceIgnoreMediaStoreVideoThumbnails()) {
						bitmap = ThumbnailUtils.createVideoThumbnail(task.mediaAbsFilepath, MediaStore.Video.Thumbnails.MINI_KIND);
					}
					else {
						bitmap = MediaStore.Video.Thumbnails.getThumbnail(
							cr, task.origId, MediaStore.Video.Thumbnails.MINI_KIND, null);
					}
				}
				else if (task.type == IMAGE_THUMBNAIL) {
					bitmap = MediaStore.Images.Thumbnails.getThumbnail(
							cr, task.origId, MediaStore.Images.Thumbnails.MINI_KIND, null);
					
					// With no MediaStore thumbnail, the image is decoded from the file in two
					// passes: a bounds-only pass reads its size, then a full decode uses the
					// sample factor BitmapUtil computes from those bounds and the 512 by 384
					// request.
					if (bitmap == null) {
						// decode image size
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(task.mediaAbsFilepath, opts);
						
						int sampleSize = BitmapUtil.calculateInSampleSize(opts, 512, 384);
						
						opts.inJustDecodeBounds = false;
						opts.inSampleSize = sampleSize;
						
						bitmap = BitmapFactory.decodeFile(task.mediaAbsFilepath, opts);
					}
				}
			}
			
			// Failed to generate thumbnail
			if (bitmap == null) {
				
				// A cancel during generation often shows only as a null bitmap, so the task state
				// decides the code; a timeout code already set by the timer is kept.
				if (result.errorCode == ERROR_CODE_OK && task.isCanceled()) {
					result.errorCode = ERROR_CODE_CANCEL;
				}
				
				// Only the unexplained failure marks the task Failed; cancel and timeout keep the
				// state set by whoever caused them.
				switch (result.errorCode) {
				case ERROR_CODE_CANCEL:
					Logger.error(TAG, "Cancel generating thumbnail for " + task.toString());
					break;
				case ERROR_CODE_TIMEOUT:
					Logger.error(TAG, "Timeout to generate thumbnail for " + task.toString() + " (" + task.timeout + " ms)");
					break;
				default:
					Logger.error(TAG, "Error to generate thumbnail for " + task.toString());
					result.errorCode = ERROR_CODE_UNKNOWN;
					task.updateState(ThumbnailTask.State.Failed);
					break;
				}
				
				result.path = null;
			}
			// Generate thumbnail successfully
			else {
				
				Logger.debug(TAG, "Finished generating thumbnail for " + task.toString());
				
				task.updateState(ThumbnailTask.State.Finished);

				
				// check if thumbnail should be queried from media store
				if (!isDeviceIgnoreMediaStoreVideoThumbnails()) { 
					// Outside the listed devices, MediaStore's own thumbnail file is returned when
					// it exists on disk and nothing is written to the cache; only when it is
					// missing, or on those devices, is the bitmap saved.
					result.path = queryThumbnailFromMediaStore(cr, task.origId, task.type);
				}
				
				// if not exist or the device ignore media store thumbnail
				if (result.path == null && filename != null && filename.length() > 0) {
						
					// Saved as JPEG at quality 80 under the computed cache name, then the id is
					// recorded so later lookups count it as cached.
					fos = new FileOutputStream(filename);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
		
					addToMemCahce(task.origId, task.type);
					result.path = filename;
					result.errorCode = ERROR_CODE_OK;
				}
				
			}
			
		} catch (InterruptedException e) {
			e.printStackTrace();
			result.path = null;
			result.errorCode = ERROR_CODE_UNKNOWN;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result.path = null;
			result.errorCode = ERROR_CODE_UNKNOWN;
		} catch (Exception e) {
			e.printStackTrace();
			result.path = null;
			result.errorCode = ERROR_CODE_UNKNOWN;
		} finally {
			// Stops the watchdog early; its sleep is interrupted and it returns without changing
			// the result.
			if (timerFuture != null) {
				timerFuture.cancel(true);
			}
			MiscUtils.closeIOStream(fos);		
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the data path of MediaStore's thumbnail row for origId, or null for an unsupported
	 * type, a query throwing IllegalStateException, no row, no data column, or a file that no
	 * longer exists. The Images.Thumbnails column names are used for both types.
	 */
	public static String queryThumbnailFromMediaStore(ContentResolver cr, long origId, int type) {
		
		String thumbPath = null;		
		String mediaId = null;
		String[] projection = {};
		Uri uri = null;
		
		if (type == VIDEO_THUMBNAIL) {
			mediaId = MediaStore.Video.Thumbnails.VIDEO_ID;
			uri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;			
		}
		else if (type == IMAGE_THUMBNAIL) {
			mediaId = MediaStore.Images.Thumbnails.IMAGE_ID;
			uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;			
		}
		else {
			return null;
		}
		
		projection = new String[] {
			MediaStore.Images.Thumbnails._ID, mediaId, MediaStore.Images.Thumbnails.DATA
		};
			
		String selection = mediaId + "=?";
		String selectionArgs[] = {
			String.valueOf(origId),
		};
		
		Cursor cursor = null;
		
		try {
			cursor = cr.query(uri, projection, selection, selectionArgs, null);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		
		if (cursor == null) {
			Logger.error(TAG, "Unexpected null cursor for id=" + origId);
			thumbPath = null;
		} else if (!cursor.moveToFirst()) {
			Logger.error(TAG, "queryThumbnailFromMediaStore: No thumbnail for id=" + origId);
			cursor.close();
			thumbPath = null;
		} else {
			int colData = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
			if (colData < 0) {
				// column is not found
				cursor.close();
				thumbPath = null;
			} else {
				thumbPath = cursor.getString(colData);
				cursor.close();
				if (MiscUtils.isFileExist(thumbPath) == false) {
					Logger.error(TAG, "queryThumbnailFromMediaStore: thumbnail does not exist, id=" + origId + " file=" + thumbPath);
					thumbPath = null;
				}
			}
		}
	
		return thumbPath;
	}
	
	/**
	 * Deletes both the cached file and MediaStore's thumbnail file for the media, then forgets the
	 * id. If the media file itself no longer exists, the cache name cannot be computed and none of
	 * the three steps runs.
	 */
	public static void deleteThumbnail(ContentResolver cr, long origId, int type) {
		
		// find media path
		String mediaFilePath = getOrigMediaPath(cr, origId, type);
		
		try {
			// delete from the thumbnail cache
			deleteThumbnailFromStorage(getThumbnailPathIfHit(origId, mediaFilePath, type));
			
			// get path from media store for this id
			// delete the system generated thumbnail file
			deleteThumbnailFromStorage(queryThumbnailFromMediaStore(cr, origId, type));
			
			// remove from memory cache
			unsetMemCache(origId, type);
		} catch (FileNotFoundException e) {
			Logger.error(TAG, "Path to media is not accessible: " + mediaFilePath);
		}
	}
	
	/**
	 * Forgets the id so isThumbnailHitInMemCache stops reporting it; nothing happens if the set is
	 * not built.
	 */
	private static void unsetMemCache(long origId, int type) {
		
		if (type == VIDEO_THUMBNAIL) {
			synchronized (videoThumbnailCacheLock) {
				if (sVideoThumbnailSet != null) {
					sVideoThumbnailSet.remove(origId);
				}			
			}
		}
		else if (type == IMAGE_THUMBNAIL) {
			synchronized (imageThumbnailCacheLock) {
				if (sImageThumbnailSet != null) {
					sImageThumbnailSet.remove(origId);
				}			
			}
		}
		
	}

	/**
	 * Deletes the file if present; a null path, as returned when no cache or MediaStore thumbnail
	 * exists, is ignored, and the result of delete is not checked.
	 */
	private static void deleteThumbnailFromStorage(String path) {
		if (path != null) {
			File file = new File(path);
			
			if (file != null && file.exists()) {
				Logger.debug(TAG, "Remove thumbnail: " + path);
				file.delete();
			}
		}
	}
	
	/**
	 * Sets the flag when this device's profile is one of sDeviceIgnoreMediaStoreThumbnails,
	 * compared by identity; a null profile clears it.
	 */
	private static void initDeviceIgnoreMediaStoreVideoThumbnails() {
		DeviceProfile thisDevice = DeviceProfile.getThisDeviceProfile();
		
		if (thisDevice != null) {
			for (DeviceProfile device : sDeviceIgnoreMediaStoreThumbnails) {
				if (thisDevice == device) {
					sIsDeviceIgnoreMediaStoreVideoThumbnails = true;
					break;
				}
			}
		}
		else {
			sIsDeviceIgnoreMediaStoreVideoThumbnails = false;
		}
	}
	
	/**
	 * Read by generateThumbnail both to pick the video source and to decide whether to look up
	 * MediaStore's thumbnail file for either type.
	 */
	public static boolean isDeviceIgnoreMediaStoreVideoThumbnails() {
		return sIsDeviceIgnoreMediaStoreVideoThumbnails;
	}
	
}
