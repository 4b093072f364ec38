/*
 * Starts file downloads, each on its own Downloader, and reports their state to a host as script
 * callbacks. Each download gets a ticket, its position in a shared list, which cancelDownload
 * takes back. The manager listens to every Downloader it creates and turns both progress and
 * status events into one JSON-like string passed to the host. The list is guarded by its own
 * monitor because callbacks arrive on download threads.
 */
package com.torletro.dms.spark.downloader;

import com.torletro.dms.spark.utilities.Logger;
import com.torletro.huf4android.HufHost;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DownloadManager implements OnUpdateListener {

	public static final String DEBUG_TAG = DownloadManager.class.getSimpleName();

	/**
	 * Held weakly, so the manager does not keep the host alive; once it is collected, callbacks
	 * are dropped with a warning.
	 */
	protected WeakReference<HufHost> mActivityReference;
	protected ArrayList<Downloader> mDownloaderList = new ArrayList<Downloader>();

	public DownloadManager(HufHost activity) {
		mActivityReference = new WeakReference<HufHost>(activity);
	}

	public int download(String target, String targetDir, String targetFilename) {
		File dir = new File(targetDir);
		File targetFullFilePath = new File(dir, targetFilename);
		return download(target, targetFullFilePath.getPath());
	}

	public int download(String target, String targetFullFilePath) {
		Downloader downloader = new Downloader(target, targetFullFilePath);
		downloader.setOnUpdateListener(this);
		int index;
		synchronized (mDownloaderList) {
			mDownloaderList.add(downloader);
			// The list is only appended to here, so this index stays the downloader's ticket.
			index = mDownloaderList.indexOf(downloader);
		}
		downloader.start();
		return index;
	}

	public boolean cancelDownload(int index) {
		Downloader downloader;
		synchronized (mDownloaderList) {
			downloader = mDownloaderList.get(index);
		}
		// Called outside the lock because stop() joins the download thread, whose callbacks take
		// the same lock, so holding it here would deadlock. A ticket out of range throws from get.
		downloader.stop();
		return true;
	}

	@Override
	public void onProgressUpdate(Downloader downloader) {
		int index;
		synchronized (mDownloaderList) {
			index = mDownloaderList.indexOf(downloader);
		}

		String jsonStr = String.format("{ticket:%d,amountReceived:%d,amountTotal:%d,url:'%s',target:'%s',completed:%s,completionStatusCode:%d}", index, 
														   downloader.getDownloadedSize(), 
														   downloader.getTotalSize(),
														   escapeJs(downloader.getUrl()),
														   escapeJs(downloader.getFilePath()),
														   ( (downloader.getStatus() == Downloader.STATUS_COMPLETE) 
							                                || (downloader.getStatus() == Downloader.STATUS_CANCELED) 
							                                || (downloader.getStatus() == Downloader.STATUS_ERROR) ? "true" : "false"),
		                                                   downloader.getStatus());
		String[] params = {jsonStr};
		HufHost activity = mActivityReference.get();
		if (activity != null) {
			activity.AddJSFunction("_onDownloadManagerCallback", params);
		} else {
			Logger.warning(DEBUG_TAG, "Activity reference has been cleaned!");
		}

	}

	@Override
	public void onStatusUpdate(Downloader downloader) {
		onProgressUpdate(downloader);
	}

	private static String escapeJs(String s) {
		if (s == null) {
			return null;
		}
		// Backslashes are doubled first so the ones added before quotes are not doubled again; for
		// example a'b\ becomes a\'b\\. Null is returned as is and String.format prints it as null.
		return s.replace("\\", "\\\\").replace("'", "\\'");
	}
}
