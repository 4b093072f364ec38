/*
 * Callbacks a Downloader makes from its worker thread on progress and status changes.
 */
package com.torletro.dms.spark.downloader;

public interface OnUpdateListener {

	public void onProgressUpdate(Downloader obj);
	public void onStatusUpdate(Downloader obj);
}
