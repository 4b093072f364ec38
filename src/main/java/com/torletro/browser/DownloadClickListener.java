/*
 * Queues a download of every track in one group when its download button is tapped.
 * MusicListAdapter attaches it in getView only to cloud rows outside folder modes. Each RowItem in
 * the group becomes a BrowserItem, with its album as the name and its file path as the path. A
 * progress dialog sized to that count is then shown, and the list is queued in manual mode on the
 * shared DownloadManager and started.
 */
package com.torletro.browser;

import android.view.View;

import com.torletro.content.BrowserItem;
import com.torletro.layout.LayoutManager;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadMode;

import java.util.ArrayList;

final class DownloadClickListener implements View.OnClickListener {
	
	final MusicListAdapter owner;
	
	final int position;
	
	DownloadClickListener(MusicListAdapter owner, int position) {
		this.owner = owner;
		this.position = position;
	}
	
	@Override
	public void onClick(View v) {
		// position was captured when the row was bound and indexes rowGroups directly, so it must
		// still name a valid group when the tap happens.
		ArrayList itemList = (ArrayList) owner.rowGroups.get(position);
        ArrayList<BrowserItem> downloadList = new ArrayList<BrowserItem>();
        if (itemList != null) {
        	for (int i = 0; i < itemList.size(); ++i) {
        		RowItem rowItem = (RowItem) itemList.get(i);
        		BrowserItem browserItem = new BrowserItem();
        		browserItem.name = rowItem.album;
        		browserItem.path = rowItem.filePath;
        		downloadList.add(browserItem);
        	}
        }
        
        // If this lookup yields null, only the dialog is skipped; the download is still queued and
        // started.
        final LayoutManager layoutManager = (LayoutManager) owner.host.getJavaScriptInterface("HUFLAYOUTMANAGER");
        if (layoutManager != null) {
        	layoutManager.popDownloadProgressDialog(downloadList.size(), 0);
        }
        
        final DownloadManager downloadManager = DownloadManager.getInstance();
        downloadManager.enqueue(downloadList, DownloadMode.MANUAL, null);
        downloadManager.start();
	}
}
