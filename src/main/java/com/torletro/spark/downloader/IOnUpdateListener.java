package com.torletro.spark.downloader;

/**
 * Listener that is triggered when a downloader reports an update
 * together with an error or status code and a message.
 * */
public interface IOnUpdateListener 
{
	/**
	 * The listener receives the concrete Downloader, not the IDownloader interface.
	 */
	public void onStatusUpdate(Downloader downloader, int errcode, String message);
}
