package com.torletro.spark.upload;

import android.content.Context;

import com.torletro.spark.download.TaskQueue;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The uploads to the cloud, run one batch after the other. Each mode keeps its queued batches
 * (getTaskList) and its running one (taskQueue); observers get every batch's UploadProgress.
 */
public class UploadManager extends Observable {
    private static UploadManager sInstance = null;
    final Context context;
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    public final TaskQueue<UploadMode, UploadTask> taskQueue = new TaskQueue<UploadMode, UploadTask>();
    private final EnumMap<UploadMode, ArrayList<Future>> taskLists = new EnumMap<UploadMode, ArrayList<Future>>(UploadMode.class);

    private UploadManager(Context context) {
        this.context = context.getApplicationContext();
        for (UploadMode mode : UploadMode.values())
            taskLists.put(mode, new ArrayList<Future>());
    }

    public static synchronized UploadManager getInstance(Context context) {
        if (sInstance == null || sInstance.context != context.getApplicationContext())
            sInstance = new UploadManager(context);
        return sInstance;
    }

    public ArrayList getTaskList(UploadMode mode) {
        return taskLists.get(mode);
    }

    /** Stops the mode's batches, the running one too. */
    public void cancel(UploadMode mode) {
        for (Future f : taskLists.get(mode))
            f.cancel(true);
        taskLists.get(mode).clear();
    }

    /** Tells the observers again where each running batch is. */
    public void refresh() {
        for (UploadMode mode : UploadMode.values()) {
            UploadTask task = taskQueue.getTask(mode);
            if (task != null)
                report(new UploadProgress(mode, task.currentCount() == task.totalCount(), task.currentCount(),
                        task.totalCount(), 0, task.progress(), null));
        }
    }

    void report(UploadProgress progress) {
        setChanged();
        notifyObservers(progress);
    }
}
