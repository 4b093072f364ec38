/*
 * Downloads one URL into one file on a background thread, resuming from the file's current length
 * with an HTTP Range request. start() spawns the thread running download(), which moves the status
 * through preparing and downloading to one of complete, canceled or error, reporting to the
 * listener along the way. stop() aborts the request and waits for that thread. mControlLock guards
 * the status and thread fields shared by caller and worker, and mUserStopped lets an abort-caused
 * exception be told apart from a real failure.
 */
package com.torletro.dms.spark.downloader;

import com.torletro.dms.spark.utilities.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Downloader {

	public static final String DEBUG_TAG = Downloader.class.getSimpleName();

	/**
	 * Non-negative codes are normal stages and negative ones are failures; DownloadManager sends
	 * the raw code to the host as completionStatusCode.
	 */
	public static final int STATUS_STOPPED     =    0;
	public static final int STATUS_PREPARING   =  100;
	public static final int STATUS_DOWNLOADING =  200;
	public static final int STATUS_COMPLETE    =  300;
	public static final int STATUS_CANCELED    = -100;
	public static final int STATUS_ERROR       = -200;

	protected class HttpErrorException extends Exception {
		private static final long serialVersionUID = 2416062884011287282L;
		public HttpErrorException(String message) {
			super(message);
		}
	}

	protected int  mBufferSize = 256 * 1024; // default buffer size is 256KB
	protected long mDownloadedSize = 0;
	protected long mTotalSize = 0;
	protected String mUrl, mFilePath;
	protected int mStatus = STATUS_STOPPED;

	protected OnUpdateListener mListener = null;
	protected final Object mControlLock = new Object();
	protected Thread mThread = null;

	protected final HttpGet mHttpGet;
	protected final HttpClient mHttpClient = new DefaultHttpClient();
	protected boolean mUserStopped = false;

	public Downloader(String url, String filePath) {
		mUrl = url;
		mFilePath = filePath;
		mHttpGet = new HttpGet(mUrl);
		Logger.debug(DEBUG_TAG, "Url = " + mUrl + ", FilePath = "  + mFilePath);
	}

	public void start() {
		synchronized (mControlLock) {
			// A run leaves the status at complete, canceled or error, never back at stopped, so
			// each instance starts only once; later calls only log.
			if (mStatus == STATUS_STOPPED && mThread == null) {
				mThread = new Thread(new Runnable() {
					@Override
					public void run() {
						download();
					}});
				mThread.start();
			} else {
				Logger.debug(DEBUG_TAG, "Status = " + mStatus);
				Logger.warning(DEBUG_TAG, "start() Status != STATUS_STOPPED");
			}
		}
	}

	public void stop() {
		Logger.debug(DEBUG_TAG, "stop() IN");
		// Set before aborting so the exception the abort causes in the worker is recorded as
		// canceled rather than error.
		mUserStopped = true;
		Thread thread;
		synchronized (mControlLock)
		{
			mHttpGet.abort();
			thread = mThread;
		}
		if (thread != null)
		{
			try {
				// Waits for the whole run, including its final status callback.
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Logger.debug(DEBUG_TAG, "stop() OUT");
	}

	public int getStatus() { return mStatus; }
	public long getTotalSize() { return mTotalSize; }
	public long getDownloadedSize() { return mDownloadedSize; }

	public String getUrl() { return mUrl; }
	public String getFilePath() { return mFilePath; }

	public void setOnUpdateListener(OnUpdateListener listener) {
		mListener = listener;
	}

	// Runs in thread
	protected void download() {
		
		synchronized (mControlLock) {
			mStatus = STATUS_PREPARING;
		}
		triggerStatusUpdateCallback();
		
		OutputStream output = null;
		InputStream input = null;
		byte[] buffer = new byte[mBufferSize];
		int byteCount;
		File file = new File(mFilePath);
		// Bytes already on disk are the resume point; a missing file has length 0, which means a
		// fresh download.
		mDownloadedSize = file.length();
		try {
			// Append mode, so resumed bytes follow the ones already written.
			output = new FileOutputStream(file, true);
			if (mDownloadedSize > 0) {
				Logger.debug(DEBUG_TAG, "bytes=" + mDownloadedSize + "-");
				// For example, 1000 bytes on disk sends the header bytes=1000-.
				mHttpGet.addHeader("Range", "bytes=" + mDownloadedSize + "-");
			}

			HttpResponse response = mHttpClient.execute(mHttpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			// Due to partial get enabled, status code will return 200 or 206
			if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT) throw new HttpErrorException("StatusCode != 200 or 206");
			// Server sent the whole file, so restart it from the beginning
			if (statusCode == HttpStatus.SC_OK && mDownloadedSize > 0) {
				output.close();
				output = new FileOutputStream(file, false);
				mDownloadedSize = 0;
			}

			// Get content length header
			Header[] headers = response.getHeaders("Content-Length");
			if (headers.length > 0) {
				Logger.debug(DEBUG_TAG, headers[0].getName() + " = " + headers[0].getValue());
				// Content-Length counts only the bytes still to come, so the existing part is
				// added back: 1000 bytes on disk and a 206 with Content-Length 4000 give a total
				// of 5000. Without the header the total stays 0.
				mTotalSize = (Long.valueOf(headers[0].getValue()) + mDownloadedSize);
			} else {
				Logger.error(DEBUG_TAG, "There's no Content-Length header!");
			}

			input = response.getEntity().getContent();
			synchronized (mControlLock) {
				mStatus = STATUS_DOWNLOADING;
			}
			triggerStatusUpdateCallback();
			triggerProgressUpdateCallback();
			//Download loop
			while ( (byteCount = input.read(buffer) ) != -1) {
				output.write(buffer, 0, byteCount);
				mDownloadedSize += byteCount;
				// Progress is reported after every read, and each read returns at most one buffer,
				// 256KB by default.
				triggerProgressUpdateCallback();
			}

			synchronized (mControlLock) {
				mStatus = STATUS_COMPLETE;
				mThread = null;
			}

		} catch (FileNotFoundException e) {
			// Caught ahead of the general IOException, so a file that cannot be opened is reported
			// as an error even after stop().
			Logger.warning(DEBUG_TAG, "FileNotFoundException");
			synchronized (mControlLock) {
				mStatus = STATUS_ERROR;
				mThread = null;
			}
		} catch (IOException e) {
			synchronized (mControlLock) {
				// An IOException after stop() is taken as the abort's doing and reported as
				// canceled.
				if (mUserStopped) {
					mStatus = STATUS_CANCELED;
					Logger.debug(DEBUG_TAG, "IOException: " + e.getMessage());
				} else {
					mStatus = STATUS_ERROR;
					Logger.warning(DEBUG_TAG, "IOException: " + e.getMessage());
				}
				mThread = null;
			}
		} catch (HttpErrorException e) {
			synchronized (mControlLock) {
				if (mUserStopped) {
					mStatus = STATUS_CANCELED;
					Logger.debug(DEBUG_TAG, "HttpErrorException: " + e.getMessage());
				} else {
					mStatus = STATUS_ERROR;
					Logger.warning(DEBUG_TAG, "HttpErrorException: " + e.getMessage());
				}
				mThread = null;
			}
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
					Logger.warning(DEBUG_TAG, "Cannot close output stream properly!");
				}
			}
			// Shut down first, so closing a body left half read does not download the rest of it.
			mHttpClient.getConnectionManager().shutdown();
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					Logger.warning(DEBUG_TAG, "Cannot close input stream properly!");
				}
			}
			// Runs on every path, so listeners always see the final status; on success this is the
			// only event that reports complete.
			triggerStatusUpdateCallback();
		}
	}

	protected void triggerStatusUpdateCallback() {
		// Listener callbacks run on the download thread.
		if (mListener != null) {
			mListener.onStatusUpdate(this);
		}
	}

	protected void triggerProgressUpdateCallback() {
		if (mListener != null) {
			mListener.onProgressUpdate(this);
		}
	}
}
