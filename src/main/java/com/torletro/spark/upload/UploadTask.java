package com.torletro.spark.upload;

import com.torletro.async.CallbackAdapter;
import com.torletro.content.BrowserItem;
import com.torletro.mediacloud.CloudClient;

import java.util.ArrayList;

/**
 * Uploads the items' files to the cloud through its client, one after the other, reporting each
 * step to the manager's observers; the callback gets the number of files or the last error.
 */
public class UploadTask implements Runnable {
    private final UploadManager manager;
    private final ArrayList items;
    private final UploadMode mode;
    private final CallbackAdapter callback;
    private volatile int current = 0;
    private volatile int failed = 0;
    private volatile Exception error = null;

    public UploadTask(UploadManager manager, ArrayList items, UploadMode mode, CallbackAdapter callback) {
        this.manager = manager;
        this.items = new ArrayList(items);
        this.mode = mode;
        this.callback = callback;
    }

    public int currentCount() {
        return current;
    }

    public int totalCount() {
        return items.size();
    }

    public float progress() {
        return items.isEmpty() ? 1f : (float) current / items.size();
    }

    @Override
    public void run() {
        manager.taskQueue.put(mode, this);
        CloudClient client = CloudClient.getInstance(manager.context);
        for (Object o : items) {
            if (Thread.currentThread().isInterrupted()) {
                error = new InterruptedException();
                break;
            }
            manager.report(new UploadProgress(mode, false, current, items.size(), 0, progress(), null));
            client.uploadFile(((BrowserItem) o).path, new CallbackAdapter() {
                @Override
                public void onError(Object obj) {
                    failed++;
                    error = (Exception) obj;
                }
            });
            current++;
        }
        manager.report(new UploadProgress(mode, true, current, items.size(), failed, progress(), error));
        if (failed == 0 && error == null)
            callback.onSuccess(Integer.valueOf(current));
        else
            callback.onError(error);
    }
}
