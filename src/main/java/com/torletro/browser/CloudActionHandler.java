package com.torletro.browser;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.torletro.content.BrowserItem;
import com.torletro.core.ProgressCallbackAdapter;
import com.torletro.huf4android.DisplayUtils;
import com.torletro.layout.LayoutManager;
import com.torletro.mediacloud.CloudClient;
import com.torletro.mediacloud.DeleteFilesTask;
import com.torletro.mediacloud.playlist.SyncStatus;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.upload.UploadManager;
import com.torletro.widget.CloudMenuListener;
import com.torletro.widget.WebDialogBridge;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Installed by ContentBrowser.activate() as the bottom bar's cloud menu listener, so every
 * callback here runs for whichever browser page is active.
 */
final class CloudActionHandler implements CloudMenuListener {
    
    /**
     * Owning page that supplies the selection, the host used for dialogs, the layout manager for
     * progress dialogs, and the cloud client.
     */
    final ContentBrowser browser;
    
    CloudActionHandler(ContentBrowser browser)
    {
        this.browser = browser;
    }

    @Override
    public void onDownloadPlaylists() {
        {
            // Without a host no dialog can be shown, so the action ends before the selection is
            // even read.
            if (this.browser.mHufHost == null)
                return;

            ArrayList checkedData = browser.getCheckedData();
            if (checkedData != null && checkedData.size() > 0) {
                Log.v(ContentBrowser.TAG, "Number of cloud playlists selected to download: " + checkedData.size());
                // Unchecked cast: the selection list is assumed to hold only BrowserItem entries.
                ArrayList<BrowserItem> bitems = (ArrayList<BrowserItem>) checkedData;
                LayoutManager layoutManager = this.browser.getLayoutManager();
                if (layoutManager != null)
                    layoutManager.popDownloadProgressDialog(0, 0);
                for (BrowserItem bitem : bitems)
                    this.browser.cloudManager.downloadPlaylist(stripCloudPrefix(bitem.path));
                // Refreshes the bottom bar as soon as the requests are issued, without waiting for
                // them to finish.
                browser.refreshBottomBarMenu();
            } else {
                // An empty or null selection only shows the select-a-playlist dialog; nothing is
                // downloaded.
                if (null != this.browser.mHufHost) {
                    WebDialogBridge webDialogBridge = (WebDialogBridge) this.browser.mHufHost
                            .getJavaScriptInterface("HUFPALWIDGET");
                    if (null != webDialogBridge)
                        webDialogBridge.showBlockDialog(R.string.Please_select_a_playlist);
                }
            }
        }        
    }

    @Override
    public void onSyncPlaylists() {
        final ArrayList checkedData = browser.getCheckedData();
        if (checkedData != null && checkedData.size() > 0) {
            Log.v(ContentBrowser.TAG, "Number of cloud playlists selected to sync: " + checkedData.size());
            ArrayList<BrowserItem> bitems = (ArrayList<BrowserItem>) checkedData;
            for (BrowserItem bitem : bitems)
                this.browser.cloudManager.setPlaylistStatus(stripCloudPrefix(bitem.path), SyncStatus.SYNCING);
            browser.refreshBottomBarMenu();
        } else {
            if (null != this.browser.mHufHost) {
                WebDialogBridge webDialogBridge = (WebDialogBridge) this.browser.mHufHost
                        .getJavaScriptInterface("HUFPALWIDGET");
                if (null != webDialogBridge)
                    webDialogBridge.showBlockDialog(R.string.Please_select_a_playlist);
            }
        }        
    }

    @Override
    public void onDelete() {

        final ArrayList checkedData = browser.getCheckedData();
            if (checkedData != null && checkedData.size() > 0) {
                
                // Connectivity is checked before the confirmation dialog, so when offline the user
                // sees the cannot-connect message and nothing is deleted.
                if( !DisplayUtils.isNetworkAvailable(this.browser.mHufHost) )
                {
                    if(null != this.browser.mHufHost)
                    {
                        WebDialogBridge webDialogBridge = (WebDialogBridge) this.browser.mHufHost.getJavaScriptInterface("HUFPALWIDGET");
                        if(null != webDialogBridge)
                            webDialogBridge.showBlockDialog( R.string.Cannot_connect_to_CL_Drive);
                    }
                }
                else{
                    // The wording depends on the count: exactly one item uses the singular
                    // message, two or more use the plural message.
                    int id = 
                            checkedData.size() == 1? R.string.Are_you_sure_you_want_to_delete_this_file_: 
                            R.string.Are_you_sure_you_want_to_delete_these_files_;
                    delete(id, checkedData);

                }   
            } else {
                // With nothing selected, the select-a-media dialog is shown instead of a
                // confirmation.
                if(null != this.browser.mHufHost)
                {
                    WebDialogBridge webDialogBridge = (WebDialogBridge) this.browser.mHufHost.getJavaScriptInterface("HUFPALWIDGET");
                    if(null != webDialogBridge)
                        webDialogBridge.showBlockDialog( R.string.Please_select_a_media);
                }
            }
    }
    
    private static String stripCloudPrefix(final String encodedPathName) {
        if (TextUtils.isEmpty(encodedPathName) || !encodedPathName.startsWith("http-cld://"))
            return encodedPathName;
        return encodedPathName.substring("http-cld://".length());
    }

    /**
     * Only shows a confirmation dialog with message id; all deletion work is deferred to the OK
     * click listener. If the host or bridge is missing, nothing happens at all.
     */
    void delete(int id ,final ArrayList checkedData )
    {
        if(null != this.browser.mHufHost)
        {
            WebDialogBridge webDialogBridge = (WebDialogBridge) this.browser.mHufHost.getJavaScriptInterface("HUFPALWIDGET");
            if(null != webDialogBridge)
            {
                webDialogBridge.showConfirmDialog(id,
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                Log.v(ContentBrowser.TAG, "Number of cloud files selected to delete: " + checkedData.size());
                                // The count is captured once so every progress update divides by
                                // the same total.
                                final int total = checkedData.size();
                                final LayoutManager layoutManager = browser.getLayoutManager();
                                if (layoutManager != null)
                                    layoutManager.popDeleteProgressDialog(total, 0);
                                // A HashSet collapses duplicate paths, and null items or empty
                                // paths are skipped, so the task may receive fewer paths than
                                // total.
                                final HashSet<String> cloudStoragePathNameMap = new HashSet<String>();
                                for (final BrowserItem item : (ArrayList<BrowserItem>) checkedData) {
                                    if (item != null && !TextUtils.isEmpty(item.path))
                                    {
                                        String path = item.path;
                                        // The same prefix removal as stripCloudPrefix, applied to
                                        // each path before it is added.
                                        if (path.startsWith("http-cld://"))
                                            path = path.substring("http-cld://".length());
                                        cloudStoragePathNameMap.add(path);
                                    }
                                }
                                final CloudClient cloudClient = browser.cloudManager;
                                // Success and failure both close the progress dialog, refresh the
                                // top bar, and then show a result dialog.
                                final ProgressCallbackAdapter callback = new ProgressCallbackAdapter() {
                                    @Override
                                    public void onError(Object obj) {
                                        dismissProgress();
                                        showBlockDialog(R.string.Delete_Failed_);
                                    }

                                    @Override
                                    public void onSuccess(Object obj) {
                                        dismissProgress();
                                        showBlockDialog(R.string.Delete_Success_);
                                    }

                                    @Override
                                    public void onProgress(Object obj) {
                                        // Progress arrives as an Integer count of finished items.
                                        // For example, 3 of 4 gives 100.0 * 0.75 = 75.0 percent.
                                        final Integer done = (Integer) obj;
                                        if (layoutManager != null) {
                                            double percent = 100.0 * (1.0F * done.intValue() / total);
                                            layoutManager.popDeleteProgressDialog(total, done.intValue(), percent);
                                        }
                                    }

                                    // Shared by onError and onSuccess so the dialog is always
                                    // closed before the result message appears.
                                    private void dismissProgress() {
                                        if (layoutManager != null)
                                            layoutManager.dismissDeleteProgressDialog();
                                        browser.mTopBar.refresh();
                                    }

                                    private void showBlockDialog(int messageId) {
                                        if (null != browser.mHufHost) {
                                            WebDialogBridge bridge = (WebDialogBridge) browser.mHufHost
                                                    .getJavaScriptInterface("HUFPALWIDGET");
                                            if (null != bridge)
                                                bridge.showBlockDialog(messageId);
                                        }
                                    }
                                };
                                Log.v(CloudClient.TAG, "deleteFiles");
                                // The download and upload managers are handed to the task together
                                // with the path set and callback.
                                final DownloadManager downloadManager = DownloadManager.getInstance();
                                final UploadManager uploadManager = UploadManager.getInstance(cloudClient.mContext);
                                // Queued on the cloud client's executor, so this click handler
                                // returns at once and results arrive only through callback.
                                cloudClient.executor.execute(new DeleteFilesTask(cloudClient, callback,
                                        downloadManager, uploadManager, cloudStoragePathNameMap));
                                // Refreshes the bottom bar immediately after queueing, before the
                                // delete has finished.
                                browser.refreshBottomBarMenu();
                            }
                        }, null
                );
            }
        }
    }
}
