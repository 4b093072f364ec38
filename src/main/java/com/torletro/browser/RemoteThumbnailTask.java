/*
 * Looks up an http thumbnail URL in the local download cache. If the file exists, it hands the
 * file path to the local decode pool and removes the URL from pendingUrls.
 */
package com.torletro.browser;

import android.text.TextUtils;

import com.torletro.ads.HttpClientFactory;
import com.torletro.spark.download.DownloadType;

import java.io.File;

final class RemoteThumbnailTask implements Runnable {	
	final DecodeThread owner;
	private String url;
	private int position;
	private boolean first_req;

	public RemoteThumbnailTask(DecodeThread owner, String path, int position) {
		this.owner = owner;
		this.url = path;
		this.position = position;
		this.first_req = true;
	}
	
	@Override
	public final void run() {
		if (!TextUtils.isEmpty(url)) {
			File asset;
			// first access from local cache folder?
			asset = HttpClientFactory.getCacheFile(owner.owner.host, url, DownloadType.THUMBNAIL, null);
			
			if(asset!=null && asset.exists()){
				String original_path = this.url;
				url = asset.getPath();
				// The URL goes in as original_path, so the bitmap is cached under the same key the
				// request used.
				owner.localExecutor.submit(new LocalDecodeTask(owner, url, position, first_req, original_path));
				owner.pendingUrls.remove(original_path);
			}			
		}
	}	
}
