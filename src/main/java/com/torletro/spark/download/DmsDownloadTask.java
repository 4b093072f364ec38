package com.torletro.spark.download;

import android.os.Environment;
import android.util.Log;

import com.torletro.async.CallbackAdapter;
import com.torletro.content.BrowserItem;
import com.torletro.spark.downloader.Downloader;

import java.io.File;
import java.util.ArrayList;

/**
 * Downloads items of a media server (their paths are the server's URLs) into the device's folder
 * for their type, one after the other, reporting each step to the manager's observers. The
 * callback gets the folder, or the number of failed files.
 */
public class DmsDownloadTask extends DownloadTask {
    private static final String TAG = "DmsDownloadTask";
    private final DownloadManager manager;
    private final DownloadType type;
    private final ArrayList items;
    private final DownloadMode mode;
    private final CallbackAdapter callback;

    public DmsDownloadTask(DownloadManager manager, DownloadType type, ArrayList items, DownloadMode mode,
            CallbackAdapter callback) {
        super(items.size());
        this.manager = manager;
        this.type = type;
        this.items = new ArrayList(items);
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public void run() {
        manager.taskQueue.put(mode, this);
        File dir = Environment.getExternalStoragePublicDirectory(type.directory);
        dir.mkdirs();
        int failed = 0;
        Exception error = null;
        for (Object o : items) {
            if (Thread.currentThread().isInterrupted()) {
                error = new InterruptedException();
                break;
            }
            manager.report(new DownloadProgress(mode, false, current, total, 0, progress(), null));
            String url = ((BrowserItem) o).path;
            String name = new File(String.valueOf(android.net.Uri.parse(url).getLastPathSegment())).getName();
            boolean unusable = name.isEmpty() || ".".equals(name) || "..".equals(name);
            Downloader downloader = new Downloader(url, new File(dir, name).getPath());
            if (!unusable)
                downloader.run();
            if (unusable || downloader.getErrorCode() != 0) {
                failed++;
                error = new Exception("download failed: " + url + " (" + downloader.getErrorCode() + ")");
                Log.w(TAG, error.getMessage());
            }
            current++;
        }
        manager.report(new DownloadProgress(mode, true, current, total, failed, progress(), error));
        if (failed == 0 && error == null)
            callback.onSuccess(dir);
        else
            callback.onError(error);
    }
}
