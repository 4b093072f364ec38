package com.torletro.mediacloud;

import com.torletro.async.CallbackAdapter;
import com.torletro.core.ProgressCallbackAdapter;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.upload.UploadManager;

import java.util.Collection;

/**
 * Deletes files from the cloud through its client, one after the other; the callback hears the
 * number done after each, then success, or the last error. The transfer managers are told again
 * where they stand, since the files may have been among their batches.
 */
public class DeleteFilesTask implements Runnable {
    private final CloudClient client;
    private final ProgressCallbackAdapter callback;
    private final DownloadManager downloadManager;
    private final UploadManager uploadManager;
    private final Collection<String> paths;
    private Object error = null;

    public DeleteFilesTask(CloudClient client, ProgressCallbackAdapter callback, DownloadManager downloadManager,
            UploadManager uploadManager, Collection<String> paths) {
        this.client = client;
        this.callback = callback;
        this.downloadManager = downloadManager;
        this.uploadManager = uploadManager;
        this.paths = paths;
    }

    @Override
    public void run() {
        int done = 0;
        for (String path : paths) {
            client.deleteFile(path, new CallbackAdapter() {
                @Override
                public void onError(Object obj) {
                    error = obj;
                }
            });
            callback.onProgress(Integer.valueOf(++done));
        }
        downloadManager.refresh();
        uploadManager.refresh();
        if (error == null)
            callback.onSuccess(Integer.valueOf(done));
        else
            callback.onError(error);
    }
}
