/*
 * A Runnable downloader with the download constants, plus stop and interrupt controls.
 */
package com.torletro.spark.downloader;

public interface IDownloader extends IDownload, Runnable{

	public abstract void stop();
	
	public boolean isInterrupted();
	
	public void interrupt();

}
