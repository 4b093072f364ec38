/*
 * Queues media and thumbnail downloads on fixed-size thread pools and tracks each pending or
 * running job in a map keyed by ticket. It reports every result to a JavaScript function through
 * the IHufJS bridge as a JSON string. A request first runs a preprocessor (MediaDownloader or
 * ThumbnailDownloader) that checks storage and type and picks the target path, then builds a
 * Downloader. queueDownloader swaps the preprocessor for that Downloader in the map, unless the
 * preprocessor was interrupted, and submits it. Completion, errors and cancellation come back
 * through UpdateListener, which removes the ticket, posts callbacks on a private looper thread,
 * and starts media scans or thumbnail retries. pauseDownload and resumeDownload gate workers at
 * blockDownloadThread through wait and notifyAll on mThumbObj.
 */
package com.torletro.spark.downloader;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.torletro.huf.IHufJS;
import com.torletro.spark.powercinema.kernel.CLRunnable;
import com.torletro.spark.utilities.Logger;
import com.torletro.spark.utilities.MiscUtils;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager implements IDownload {

	private static final String TAG = DownloadManager.class.getSimpleName();

	private static final boolean sDebug = false;

	/**
	 * Sizes both the media download pool and the transfer-info observer pool, so at most two media
	 * transfers and two progress observers run at once.
	 */
	protected static final int MAX_MEDIA_DOWNLOADS = 2;

	/**
	 * Sizes the thumbnail download pool; the thumbnail preprocessor pool is three times this, nine
	 * threads.
	 */
	protected static final int MAX_THUMBNAIL_DOWNLOADS = 3;

	/**
	 * Applies only to thumbnail downloads that fail with ERR_CODE_GPEXCEPTION; such a downloader
	 * is requeued while getRetries() is below this value.
	 */
	protected static final int MAX_RETRIES = 3;
	
	/**
	 * Guards mMediaDownloaderMap; every read, put and remove of that map in this class happens
	 * inside this lock.
	 */
	private final Object mMediaDownloadingLock = new Object();

	private final Object mThumbnailDownloadingLock = new Object();
	
	protected IHufJS mHufJS;
	
	protected Context mContext;
	
	protected Handler mHandler;
	
	/**
	 * Read once without a lock in blockDownloadThread and read again under mThumbObj before
	 * waiting, so a resume between the two reads does not leave a worker waiting.
	 */
	protected boolean mIsPauseDownload = false;
	
	/**
	 * Monitor for pause and resume; media preprocessors and each Downloader's pre-download hook
	 * wait on it as well as thumbnails.
	 */
	protected Object mThumbObj = new Object();
	
	/**
	 * Set by mkDownloadThumbnailDir and ends with a slash; reset to null when the directory cannot
	 * be created.
	 */
	protected String mDownloadThumbnailDir;
	
	protected ExecutorService mMediaDownloadThreadPool;

	protected ExecutorService mTransferInfoObserverThreadPool;
	
	protected ExecutorService mThumbnailDownloadThreadPool;
	
	protected ExecutorService mThumbnailPreprocessorThreadPool;
	
	/**
	 * A ticket first maps to its preprocessor, then queueDownloader replaces it with the
	 * Downloader; the entry is removed on completion, error, cancel or early rejection.
	 */
	protected HashMap<String, IDownloader> mMediaDownloaderMap;

	protected HashMap<String, IDownloader> mThumbnailDownloaderMap;
	
	protected UpdateListener mUpdateListener;
	
	protected MediaScannerConnection mMediaScannerConnection;
	
	/**
	 * Overwritten by each downloadMedia or downloadThumbnail call, and callback() always uses the
	 * current value, so results of earlier requests go to the most recently given function name.
	 */
	protected String mOnJSCallback;

	/**
	 * Preprocessor run on the media pool; it rejects unmounted storage and non-image, video or
	 * audio types, picks the public directory for the type, then hands off to download with its
	 * string arguments parsed.
	 */
	private class MediaDownloader extends CLRunnable implements IDownloader{
		
		private String mFilename, mSrcUrl, mMimetype, mTicket, mActionOnFileExists, mTransferInfoObserveInterval, mTwoPassTranscoded;
		
		public MediaDownloader(String srcUrl, String filename, String mimetype, String ticket, String actionOnFileExists, String transferInfoObserveInterval, String twoPassTranscoded) {
			mFilename = filename;
			mSrcUrl = srcUrl;
			mMimetype = mimetype;
			mTicket = ticket;
			mActionOnFileExists = actionOnFileExists;
			mTransferInfoObserveInterval = transferInfoObserveInterval;
			mTwoPassTranscoded = twoPassTranscoded;
		}
		
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
			Thread.currentThread().setName("MediaDownloader: " + mSrcUrl);
			// Storage failures are reported before the type is known, so the callback carries a
			// null filename and media type 0.
			if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				removeMediaDownloadRequest(mTicket);
				callback(mTicket, ERR_CODE_NO_EXTERNAL_STORAGE, prepareStatusMsg(STATUS_ERROR, "External Storage hasn't been mounted"), null, 0); 
			} else {
				// A null mimetype is rejected before the pause gate, so this error is sent even
				// while downloads are paused.
				if(mMimetype == null) {
					removeMediaDownloadRequest(mTicket);
					callback(mTicket, ERR_CODE_UNSUPPORTED_MEDIA_TYPE, prepareStatusMsg(STATUS_ERROR, "Unsupported media type"), null, 0); 
					return;
				}
				
				// BLOCK restriction
				blockDownloadThread();
				
				// Lowercasing with Locale.US keeps the prefix test independent of the device
				// locale; "Video/MP4" becomes "video/mp4" and matches the video branch.
				mMimetype = mMimetype.toLowerCase(Locale.US);
				int mediaType = 0;
				// Only the prefix decides the type: "audio/mpeg" gives MEDIA_TYPE_MUSIC, while
				// "application/pdf" falls through to the rejection branch.
				if(mMimetype.startsWith("image")) {
					mediaType = MEDIA_TYPE_IMAGE;
				} else if(mMimetype.startsWith("video")) {
					mediaType = MEDIA_TYPE_VIDEO;
				} else if(mMimetype.startsWith("audio")) {
					mediaType = MEDIA_TYPE_MUSIC;
				} else {
					removeMediaDownloadRequest(mTicket);
					callback(mTicket, ERR_CODE_UNSUPPORTED_MEDIA_TYPE, prepareStatusMsg(STATUS_ERROR, "Unsupported media type: " + mMimetype), null, 0); 
					return;
				}
				
				File downloadDir = null;
				// From API level 8 the public Pictures, Movies or Music directory is used; older
				// devices use a "Download" folder under the storage root.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					switch (mediaType) {
					case MEDIA_TYPE_IMAGE:
						downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
						break;
					case MEDIA_TYPE_VIDEO:
						downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
						break;
					case MEDIA_TYPE_MUSIC:
						downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
						break;
					default:
						downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
						break;
					}
				} else {
					downloadDir = new File(Environment.getExternalStorageDirectory(), "Download");
				}
				try {
					// The boolean from mkdirs is not checked, so an existing directory passes;
					// only a SecurityException aborts with an error callback.
					downloadDir.mkdirs();
				} catch (SecurityException se) {
					se.printStackTrace();
					removeMediaDownloadRequest(mTicket);
					callback(mTicket, ERR_CODE_GPEXCEPTION, prepareStatusMsg(STATUS_ERROR, se.getMessage()), mFilename, mediaType); 
					return;
				}
				
				mFilename = MiscUtils.escapeFilename(mFilename);
				// Boolean.valueOf gives true only for "true" in any letter case; the interval is
				// in milliseconds and a value of 0 or less disables progress reports.
				download(mSrcUrl, downloadDir, mFilename, mTicket, Integer.valueOf(mActionOnFileExists), mediaType, mMimetype, Long.valueOf(mTransferInfoObserveInterval), Boolean.valueOf(mTwoPassTranscoded));
			}
		}
	}

	/**
	 * Thumbnail preprocessor run on the preprocessor pool; it names the cached file by the hex MD5
	 * of the URL, reports a cached file at once, and otherwise starts a real download into the
	 * thumbnail directory.
	 */
	private class ThumbnailDownloader extends CLRunnable implements IDownloader{
		
		private String mSrcUrl, mTicket;
		
		public ThumbnailDownloader(String srcUrl, String ticket) {
			mSrcUrl = srcUrl;
			mTicket = ticket;
		}
		
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
			Thread.currentThread().setName("ThumbnailDownloader: " + mSrcUrl);

			// BLOCK restriction
			blockDownloadThread();
			
			// Interruption is checked before and after the 500 ms delay, so a cancel that arrives
			// during the delay drops the request and its map entry without any network work.
			if(isInterrupted()) {
				removeThumbnailDownloadRequest(mTicket);
			} else {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(isInterrupted()) {
					removeThumbnailDownloadRequest(mTicket);
				} else {
					// Check previous download
					File downloadDir = new File(mDownloadThumbnailDir);
					MessageDigest digester;
					try {
						digester = MessageDigest.getInstance("MD5");
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
						return;
					}

					// The same URL always hashes to the same file name, so a later request for it
					// finds the earlier download.
					digester.update(mSrcUrl.getBytes());
					byte[] digest = digester.digest();
					String filename = MiscUtils.toHexDecimal(digest);
					File targetFile = new File(downloadDir, filename);
					if(targetFile.exists()) {
						// A cache hit sends a complete status with the cached path and then
						// removes the ticket; no media scan is done for thumbnails.
						callback(mTicket, ERR_CODE_OK, prepareStatusMsg(STATUS_COMPLETE, "Hit"), targetFile.getAbsolutePath(), MEDIA_TYPE_THUMBNAIL);
						removeThumbnailDownloadRequest(mTicket);
					} else {
						// Thumbnails are downloaded with no mimetype, no progress observer
						// (interval 0) and no two-pass flag.
						download(mSrcUrl, targetFile.getAbsolutePath(), mTicket, MEDIA_TYPE_THUMBNAIL, null, 0, false);
					}
				}
			}
		}
	}
	
	/**
	 * Polls its Downloader every mInterval milliseconds and sends a progress callback until
	 * interrupted; it runs on the observer pool and is reset and resubmitted by queueDownloader.
	 */
	class TransferInfoObserver extends CLRunnable {

		private static final int COMPACT_JSON_STRING_BUILDER_INIT_CAPACITY = 64;

		private Downloader mDownloader;
		
		private long mInterval;
		
		/**
		 * Reused across ticks; setLength(0) clears it each time instead of allocating a new
		 * builder.
		 */
		private StringBuilder mJsonStringBuilder = new StringBuilder(COMPACT_JSON_STRING_BUILDER_INIT_CAPACITY);
		
		public TransferInfoObserver(Downloader downloader, long interval) {
			mDownloader = downloader;
			mInterval = interval;
		}
		
		public long getInterval() {
			return mInterval;
		}

		@Override
		public void run() {
			Thread.currentThread().setName("TransferInfoObserver: " + mDownloader.getSrcUrl());
			// The loop ends only when isInterrupted() reports true; an InterruptedException from
			// sleep is printed and the loop then re-checks that condition.
			while(!isInterrupted()) {
				try {
					Thread.sleep(mInterval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mJsonStringBuilder.setLength(0);
				// Produces for example {"targetSize":"1048576","downloadedSize":"524288"}, with
				// both sizes as quoted strings.
				mJsonStringBuilder.append("{").append("\"targetSize\":\"").append(mDownloader.getTargetSize()).append("\",");
				mJsonStringBuilder.append("\"downloadedSize\":\"").append(mDownloader.getDownloadedSize()).append("\"}");
				callback(mDownloader.getTicket(), ERR_CODE_PROGRESS_UPDATE, mJsonStringBuilder.toString(), mDownloader.getFilepath(), mDownloader.getMediaType());
			}
			// The pool thread is reused, so its name is reset when the observer stops.
			Thread.currentThread().setName("TransferInfoObserver: Idle");
		}
	}
	
	/**
	 * Receives status updates from each Downloader and routes error, complete and canceled
	 * statuses to the steps below; all other status codes are ignored.
	 */
	private class UpdateListener implements IOnUpdateListener {

		/**
		 * A cancel sends no JavaScript callback; it only stops the observer and removes the
		 * ticket.
		 */
		private void onCancel(Downloader downloader) {
			Logger.debug(TAG, "Download Canceled: ticket=" + downloader.getTicket() + " file=" + downloader.getFilepath());
			downloader.stopTransferInfoObserver();
			removeDownloadRequest(downloader.getTicket(), downloader.getMediaType());
		}

		/**
		 * The callback is posted to the looper thread, while observer stop, map removal and the
		 * media scan run at once on the reporting thread; thumbnails are never scanned.
		 */
		private void onComplete(final Downloader downloader, final int statusCode, final String status) {
			Logger.debug(TAG, "Download Complete: ticket=" + downloader.getTicket() + " file=" + downloader.getFilepath());

			Runnable callback = new Runnable() {
				
				@Override
				public void run() {
					callback(downloader.getTicket(), ERR_CODE_STATUS_UPDATE, prepareStatusMsg(statusCode, status), downloader.getFilepath(), downloader.getMediaType());
				}
			};
			mHandler.post(callback);
			
			downloader.stopTransferInfoObserver();
			removeDownloadRequest(downloader.getTicket(), downloader.getMediaType());
			
			switch (downloader.getMediaType()) {
			case MEDIA_TYPE_MUSIC:
			case MEDIA_TYPE_VIDEO:
			case MEDIA_TYPE_IMAGE:
				scanFile(downloader.getFilepath(), downloader.getMimeType());
				break;
			default:
				break;
			}
		}

		/**
		 * A retry keeps the ticket in its map, because queueDownloader later replaces the entry
		 * with the same downloader.
		 */
		private void onError(Downloader downloader, int statusCode, String status) {
			// Error and retry
			if(downloader.getMediaType() == MEDIA_TYPE_THUMBNAIL && downloader.getRetries() < MAX_RETRIES && downloader.getErrorCode() == ERR_CODE_GPEXCEPTION) {
				retry(downloader);
			} else {
				// Error
				downloader.stopTransferInfoObserver();
				removeDownloadRequest(downloader.getTicket(), downloader.getMediaType());
				// The callback uses the downloader's own error code as errCode, and the status
				// code only inside msg.
				sendErrorCallback(downloader, statusCode, status);
			}
		}
		
		private void sendErrorCallback(final Downloader downloader, final int statusCode, final String status) {
			Runnable callback = new Runnable() {
				
				@Override
				public void run() {
					callback(downloader.getTicket(), downloader.getErrorCode(), prepareStatusMsg(statusCode, status), downloader.getFilepath(), downloader.getMediaType());
				}
			};
			mHandler.post(callback);
		}
		
		/**
		 * Requeueing is posted to the looper thread; incRetries runs first, so after three retried
		 * failures getRetries() reaches MAX_RETRIES and the next failure goes to the error path.
		 */
		private void retry(final Downloader downloader) {				
			Runnable retry = new Runnable() {

				@Override
				public void run() {
					downloader.incRetries();
					Log.w(TAG, "Retry: " + downloader.getTicket());
					queueDownloader(downloader, downloader.getTransferInfoObserver());
				}
			};
			mHandler.post(retry);
		}
		
		@Override
    	public void onStatusUpdate(Downloader downloader, int statusCode, String status) {
			Logger.debug(TAG, "onStatusUpdate: " + status + " (" + downloader.getTicket() + ")");
    		switch (statusCode) {
			case STATUS_ERROR:
				Logger.error(TAG, "onStatusUpdate: " + status + " retries=" + downloader.getRetries() + " (" + downloader.getTicket() + ")");
				onError(downloader, statusCode, status);
				break;
			case STATUS_COMPLETE:
				onComplete(downloader, statusCode, status);
				break;
			case STATUS_CANCELED:
				onCancel(downloader);
				break;
			default:
				break;
			}
    	}
	}

	/**
	 * Only logs connection and scan results; the scans themselves are started by scanFile.
	 */
	private class DMMediaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {

		@Override
		public void onMediaScannerConnected() {
			Logger.debug(TAG, "Connected to Media Scanner Service");			
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			Logger.debug(TAG, "Scanned file= " + path);
			Logger.debug(TAG, "Scanned URI= " + uri);			
		}		
	}
	
	/**
	 * Builds the thumbnail directory, pools, maps and listener, connects the media scanner, and
	 * starts the looper thread whose Handler carries status callbacks and retries.
	 */
	public DownloadManager(Context context, IHufJS hufJS) {
		mContext = context;
		mHufJS = hufJS;
		
		mkDownloadThumbnailDir();
		mMediaDownloadThreadPool = Executors.newFixedThreadPool(MAX_MEDIA_DOWNLOADS);
		mTransferInfoObserverThreadPool = Executors.newFixedThreadPool(MAX_MEDIA_DOWNLOADS);
		mThumbnailDownloadThreadPool = Executors.newFixedThreadPool(MAX_THUMBNAIL_DOWNLOADS);
		mThumbnailPreprocessorThreadPool = Executors.newFixedThreadPool(MAX_THUMBNAIL_DOWNLOADS * 3);
		
		synchronized (mMediaDownloadingLock) {
			mMediaDownloaderMap = new HashMap<String, IDownloader>();
		}
		
		synchronized (mThumbnailDownloadingLock) {
			mThumbnailDownloaderMap = new HashMap<String, IDownloader>();
		}

		mMediaScannerConnection = new MediaScannerConnection(mContext, new DMMediaScannerConnectionClient());
		// The connection completes asynchronously; scanFile skips files while isConnected() is
		// false.
		mMediaScannerConnection.connect();
		
		mUpdateListener = new UpdateListener();
		
		// Start a thread AND its looper
		Thread thread = new Thread(TAG + ": Looper") {
			// The Handler is created inside this thread so that posted runnables run on its
			// looper; mHandler is set only once this thread has started.
			public void run() {
				Looper.prepare();
				mHandler = new Handler();
				Looper.loop();
			};
		};
		thread.start();
	}

	/**
	 * The ticket is registered before the task is submitted, so cancel(ticket) can reach it while
	 * it waits in the pool; reusing a ticket replaces the earlier entry.
	 */
	public void downloadMedia(String srcUrl, String filename, String mimetype, String ticket, String actionOnFileExists, String transferInfoObserveInterval, String onJSCallback, String twoPassTranscoded) {
		mOnJSCallback = onJSCallback;
		MediaDownloader downloader = new MediaDownloader(srcUrl, filename, mimetype, ticket, actionOnFileExists, transferInfoObserveInterval, twoPassTranscoded);
		queue(ticket, downloader);
		mMediaDownloadThreadPool.execute(downloader);
	}
	
	public void downloadThumbnail(String srcUrl, String ticket, String onJSCallback) {
		// The directory is re-checked for every request because storage may have been unmounted;
		// on failure only a log line is written and no callback is sent.
		if(mkDownloadThumbnailDir()) {
			mOnJSCallback = onJSCallback;
			ThumbnailDownloader downloader = new ThumbnailDownloader(srcUrl, ticket);
			queueThumbnail(ticket, downloader);
			mThumbnailPreprocessorThreadPool.execute(downloader);
		} else {
			Logger.error(TAG, "Download thumbnail directory wasn't created properly");
		}
	}

	/**
	 * shutdownNow interrupts running media, observer and thumbnail tasks, while shutdown lets
	 * queued preprocessors finish; quitting the looper drops callbacks still waiting in its queue.
	 */
	public void uinit() {
		if(mMediaScannerConnection.isConnected()) {
			mMediaScannerConnection.disconnect();
		}
		mMediaDownloadThreadPool.shutdownNow();
		mTransferInfoObserverThreadPool.shutdownNow();
		mThumbnailDownloadThreadPool.shutdownNow();
		mThumbnailPreprocessorThreadPool.shutdown();
		mHandler.getLooper().quit();
	}

	public synchronized void queue(String ticket, IDownloader downloadRunnable) {
		synchronized (mMediaDownloadingLock) {
			mMediaDownloaderMap.put(ticket, downloadRunnable);	
		}
	}

	public synchronized void queueThumbnail(String ticket, IDownloader downloadRunnable) {
		synchronized (mThumbnailDownloadingLock) {
			mThumbnailDownloaderMap.put(ticket, downloadRunnable);
		}
	}
	
	/**
	 * Only interrupts the registered job; an unknown ticket does nothing, and the entry is removed
	 * later by onCancel, the preprocessor's own checks or queueDownloader.
	 */
	public synchronized void cancel(String ticket) {
		synchronized (mMediaDownloadingLock) {
			cancelInMap(mMediaDownloaderMap, ticket);
		}
	}

	/**
	 * Runs on a new thread so the caller does not wait for the map lock.
	 */
	public synchronized void cancelAll() {
		new Thread() {
			public void run() {
				synchronized (mMediaDownloadingLock) {
					cancelAllInMap(mMediaDownloaderMap);
				}				
			}
		}.start();		
	}

	public synchronized void cancelThumbnail(String ticket) {
		synchronized (mThumbnailDownloadingLock) {
			cancelInMap(mThumbnailDownloaderMap, ticket);	
		}
	}

	public synchronized void cancelAllThumbnailDownload() {
		new Thread("cancelAllThumbnailDownload") {
			public void run() {
				synchronized (mThumbnailDownloadingLock) {
					cancelAllInMap(mThumbnailDownloaderMap);
				}
			}
		}.start();
	}

	/**
	 * Takes effect only for workers that reach blockDownloadThread afterwards; transfers already
	 * past their gate keep running.
	 */
	public void pauseDownload() {
		mIsPauseDownload = true;
	}
	
	public void resumeDownload() {
		mIsPauseDownload = false;
		synchronized (mThumbObj) {
			mThumbObj.notifyAll();
		}
	}
			
	/**
	 * A paused thread waits for a single notifyAll from resumeDownload; an InterruptedException
	 * ends the wait silently and the worker continues.
	 */
	private void blockDownloadThread() {
		if(mIsPauseDownload) {
			try {
				synchronized (mThumbObj) {
					if(mIsPauseDownload)
						mThumbObj.wait();				
				}
			} catch (InterruptedException e) {
			}	
		}
	}
	
	/**
	 * Looks up without removing, so the entry stays until the interrupted job reports back or is
	 * dropped by queueDownloader.
	 */
	private void cancelInMap(HashMap<String, IDownloader> map, String ticket) {
		Logger.debug(TAG, "Cancel " + ticket);
		IDownloader downloader = map.get(ticket);
		if(downloader != null) {
			downloader.interrupt();
			Logger.debug(TAG, "Canceled " + ticket);
		}
	}
	
	/**
	 * A null map is ignored, and any exception during iteration is printed so the remaining work
	 * of the caller's thread is unaffected.
	 */
	private void cancelAllInMap(HashMap<String, IDownloader> map) {
		if(map != null) {
			try {
				Iterator<Map.Entry<String, IDownloader>> iterator = map.entrySet().iterator();
				while(iterator.hasNext()) {
					Map.Entry<String, IDownloader> entry = iterator.next();
					IDownloader downloader = entry.getValue();
					downloader.interrupt();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private IDownloader removeMediaDownloadRequest(String ticket) {
		synchronized (mMediaDownloadingLock) {
			return mMediaDownloaderMap.remove(ticket);
		}
	}
	
	private IDownloader removeThumbnailDownloadRequest(String ticket) {
		synchronized (mThumbnailDownloadingLock) {
			return mThumbnailDownloaderMap.remove(ticket);
		}
	}

	/**
	 * Music, video and image use the media map and thumbnails the thumbnail map; any other type
	 * removes nothing and returns null.
	 */
	private IDownloader removeDownloadRequest(String ticket, int mediaType) {
		IDownloader downloader = null;
		switch (mediaType) {
		case MEDIA_TYPE_MUSIC:
		case MEDIA_TYPE_VIDEO:
		case MEDIA_TYPE_IMAGE:
			downloader = removeMediaDownloadRequest(ticket);
			break;
		case MEDIA_TYPE_THUMBNAIL:
			downloader = removeThumbnailDownloadRequest(ticket);
			break;
		default:
			break;
		}
		
		return downloader;
	}
	
	/**
	 * Resolves name clashes before the transfer: an existing file or .tmp file with
	 * ACT_INTERACTIVE ends with ERR_CODE_FILE_EXISTS, and with ACT_RENAME "clip.mp4" becomes
	 * "clip[2].mp4".
	 */
	private void download(String srcUrl, File downloadDir, String targetFilename, String ticket, int actionOnFileExists, int mediaType, String mimeType, long transferInfoObserveInterval, boolean twoPassTranscoded) {
        File targetFile = null;
        
        try {
	        targetFile = new File(downloadDir, targetFilename);
	        File tmpTargetFile = new File(downloadDir, targetFilename + ".tmp");
	        int action = actionOnFileExists;
	        
	        if(targetFile.exists() || tmpTargetFile.exists()) {
	        	if(action == ACT_INTERACTIVE) {
	        		removeMediaDownloadRequest(ticket);
        			callback(ticket, ERR_CODE_FILE_EXISTS, prepareStatusMsg(99, "File already exists"), targetFile.getAbsolutePath(), mediaType);
        			return;
	        	} else if(action == ACT_RENAME) {
        			targetFile = generateNewFilename(targetFile);
	        	}
	        }
	        
	        // Remove existed files
	        if(action == ACT_OVERRWIRTE) {
	        	targetFile.delete();
	        	tmpTargetFile.delete();
	        	removeFromMediaStore(targetFile.getAbsolutePath(), mediaType);
	        }
	        
    		download(srcUrl, targetFile.getPath(), ticket, mediaType, mimeType, transferInfoObserveInterval, twoPassTranscoded);
        } catch (final Exception e) {
			e.printStackTrace();
			removeMediaDownloadRequest(ticket);
			String filename = "UNKNOWN";
			if(targetFile != null) {
				filename = targetFile.getAbsolutePath();
			}
			callback(ticket, ERR_CODE_GPEXCEPTION, prepareStatusMsg(STATUS_ERROR, e.getMessage()), filename, mediaType); 
		}
	}

	/**
	 * Builds the Downloader, gives its pre-download hook the pause gate, and creates a progress
	 * observer only when the interval is above zero.
	 */
	private void download(String srcUrl, String saveTo, String ticket, int mediaType, String mimeType, long transferInfoObserveInterval, boolean twoPassTranscoded) {
		Downloader downloader = new Downloader(srcUrl, saveTo);
		downloader.setUpdateListener(mUpdateListener);
		downloader.setTicket(ticket);
		downloader.setMediaType(mediaType);
		downloader.setTwoPassTranscoded(twoPassTranscoded);
        downloader.setPreDownload(new Runnable() {
			
			@Override
			public void run() {
				// BLOCK restriction
				blockDownloadThread();
			}
		});
        TransferInfoObserver transferInfoObserver = null;
        if(transferInfoObserveInterval > 0) {
        	transferInfoObserver = new TransferInfoObserver(downloader, transferInfoObserveInterval);
        	downloader.setTransferInfoObserver(transferInfoObserver);
        }
		queueDownloader(downloader, transferInfoObserver);
	}
	
	/**
	 * Serves first submissions and retries. If the map's current entry for the ticket was
	 * interrupted, the job is dropped and the ticket stays out of the map; otherwise the
	 * Downloader takes its place and is submitted, and its observer is reset and started. The
	 * thread that ran this is renamed afterwards.
	 */
	private void queueDownloader(Downloader downloader, TransferInfoObserver transferInfoObserver) {
		// Put to download thread pool
		String ticket = downloader.getTicket();
		IDownloader preprocessor = null;
		switch (downloader.getMediaType()) {
		case MEDIA_TYPE_MUSIC:
		case MEDIA_TYPE_VIDEO:
		case MEDIA_TYPE_IMAGE:
			synchronized (mMediaDownloadingLock) {
				preprocessor = mMediaDownloaderMap.remove(ticket);
				if(preprocessor != null && preprocessor.isInterrupted()) {
					return;
				}
				mMediaDownloaderMap.put(ticket, downloader);				
			}
			mMediaDownloadThreadPool.execute(downloader);
			if(transferInfoObserver != null) {
				transferInfoObserver.reset();
				mTransferInfoObserverThreadPool.execute(transferInfoObserver);
			}
			break;
		case MEDIA_TYPE_THUMBNAIL:
			synchronized (mThumbnailDownloadingLock) {
				preprocessor = mThumbnailDownloaderMap.remove(ticket);
				if(preprocessor != null && preprocessor.isInterrupted()) {
					return;
				}
				mThumbnailDownloaderMap.put(ticket, downloader);				
			}
			Logger.debug(TAG, "Queue download: " + downloader.getTicket());
			mThumbnailDownloadThreadPool.execute(downloader);
			break;
		default:
			break;
		}
        Thread.currentThread().setName("DownloadPreprocessor: Idle");
	}

	/**
	 * The status text is inserted as it is; code 5 with status "Hit" gives
	 * {"statusCode":"5","status":"Hit"}.
	 */
	private String prepareStatusMsg(int StatusCode, String status) {
		final StringBuilder sb = new StringBuilder(64);
        sb.append("{\"statusCode\":\"").append(StatusCode).append("\",");
        sb.append("\"status\":\"").append(status).append("\"}");
        return sb.toString();
	}

	/**
	 * msg is inserted unquoted because it is already a JSON object; the other fields are quoted,
	 * so a null filename becomes "null". It is called from preprocessor, observer and looper
	 * threads.
	 */
	private void callback(String ticket, int errCode, String msg, String filename, int mediaType) {
		final StringBuilder sb = new StringBuilder(512);
        sb.append("{\"ticket\":\"").append(ticket).append("\",");
        sb.append("\"errCode\":\"").append(errCode).append("\",");
        sb.append("\"msg\":").append(msg).append(",");
        sb.append("\"filename\":\"").append(filename).append("\",");
        sb.append("\"mediaType\":\"").append(mediaType).append("\"}");
        
		mHufJS.CallJSFunction(mOnJSCallback, new String[] {sb.toString()});
	}

	/**
	 * Returns true when the directory was created or already exists; if storage is not mounted or
	 * no cache directory is found, it returns false and leaves mDownloadThumbnailDir unchanged.
	 */
	private boolean mkDownloadThumbnailDir() {
		boolean isAvaiable = false;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String externalCacheDir = MiscUtils.getExternalCacheDir(mContext);
			if(externalCacheDir != null) {
	    		mDownloadThumbnailDir = externalCacheDir + "/thumbnails/";
	    		File thumbnailDir = new File(mDownloadThumbnailDir);
	    		if(!thumbnailDir.mkdirs() && !thumbnailDir.exists()) {
					Logger.error(TAG, "Failed to create " + mDownloadThumbnailDir);
	    			mDownloadThumbnailDir = null;
	    		} else {
	    			isAvaiable = true;
	    		}
			}
		}
		
		return isAvaiable;
	}
	
	private void scanFile(String path, String mimeType) {
		if (mMediaScannerConnection.isConnected()) {
			mMediaScannerConnection.scanFile(path, mimeType);
		}
	}
	
	/**
	 * The first pass tests the original name; then "clip.mp4" is tried as "clip[2].mp4",
	 * "clip[3].mp4" and so on until neither the file nor its .tmp exists, and "README" becomes
	 * "README[2]".
	 */
	private File generateNewFilename(File targetFile) {
		File downloadDir = targetFile.getParentFile();
		String targetFilename = targetFile.getName();
		String extension = MiscUtils.getExtension(targetFilename);
		String filename;
		if(extension != null) {
			filename = targetFilename.replace("." + extension, "");
		} else {
			filename = targetFilename;
			extension = "";
		}
		StringBuilder sb = new StringBuilder();
		for(int i = 2; targetFile.exists() || new File(downloadDir, targetFilename + ".tmp").exists(); i++) {
			sb.delete(0, sb.length());
			sb.append(filename).append("[").append(String.valueOf(i)).append("]").append(extension.length() > 0 ? "." + extension : "");
			targetFilename = sb.toString();
			targetFile = new File(downloadDir, targetFilename);
		}
		return targetFile;
	}

	private void removeFromMediaStore(String filepath, int mediaType) {
		Uri uri = null;
		switch (mediaType) {
		case MEDIA_TYPE_MUSIC:
			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			break;
		case MEDIA_TYPE_VIDEO:
			uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			break;
		case MEDIA_TYPE_IMAGE:
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			break;

		default:
			Logger.error(TAG, "Unknown media type: " + mediaType);
			return;
		}
		
		String where = "_data=?";
		String[] selectionArgs = new String[] { filepath };
		mContext.getContentResolver().delete(uri, where, selectionArgs);
		mContext.getContentResolver().notifyChange(Uri.parse("content://media"), null);
	}
}
