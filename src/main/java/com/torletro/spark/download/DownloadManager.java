package com.torletro.spark.download;

import com.torletro.async.CallbackAdapter;
import com.torletro.content.BrowserItem;
import com.torletro.huf4android.App;
import com.torletro.mediacloud.CloudClient;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.Observable;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The browser pages' downloads (from the media servers at home and from the cloud), run one batch
 * after the other. Each mode keeps its queued batches (getTaskMap) and its running one
 * (taskQueue); observers get every batch's DownloadProgress.
 */
public class DownloadManager extends Observable {
    private static DownloadManager sInstance = null;
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Random random = new Random();
    public final TaskQueue<DownloadMode, DownloadTask> taskQueue = new TaskQueue<DownloadMode, DownloadTask>();
    private final EnumMap<DownloadMode, ConcurrentHashMap<String, Future>> taskMaps =
            new EnumMap<DownloadMode, ConcurrentHashMap<String, Future>>(DownloadMode.class);

    /** Batches queued for start(), by mode. */
    private final ArrayList<Map.Entry<DownloadMode, Runnable>> pending = new ArrayList<Map.Entry<DownloadMode, Runnable>>();

    private DownloadManager() {
        for (DownloadMode mode : DownloadMode.values())
            taskMaps.put(mode, new ConcurrentHashMap<String, Future>());
    }

    public static synchronized DownloadManager getInstance() {
        if (sInstance == null)
            sInstance = new DownloadManager();
        return sInstance;
    }

    public ConcurrentHashMap getTaskMap(DownloadMode mode) {
        return taskMaps.get(mode);
    }

    /** Stops the mode's batches, the running one too. */
    public void cancel(DownloadMode mode) {
        for (Future f : taskMaps.get(mode).values())
            f.cancel(true);
        taskMaps.get(mode).clear();
    }

    public void cancelAll(DownloadMode mode) {
        cancel(mode);
    }

    /** Tells the observers again where each running batch is. */
    public void refresh() {
        for (DownloadMode mode : DownloadMode.values()) {
            DownloadTask task = taskQueue.getTask(mode);
            if (task != null)
                report(new DownloadProgress(mode, task.currentCount() == task.totalCount(), task.currentCount(),
                        task.totalCount(), 0, task.progress(), null));
        }
    }

    void report(DownloadProgress progress) {
        setChanged();
        notifyObservers(progress);
    }

    /** The cloud's files come through its client; once all have answered, failures are reported as one finished batch. */
    public void downloadCloudFiles(final ArrayList items, final DownloadMode mode, final CallbackAdapter callback) {
        final CloudClient client = CloudClient.getInstance(App.getContext());
        final AtomicInteger done = new AtomicInteger();
        final AtomicInteger failed = new AtomicInteger();
        final AtomicReference<Object> error = new AtomicReference<Object>();
        for (Object o : items) {
            client.downloadFile(((BrowserItem) o).path, new CallbackAdapter() {
                @Override
                public void onError(Object obj) {
                    error.compareAndSet(null, obj);
                    failed.incrementAndGet();
                    finishOne();
                }

                @Override
                public void onSuccess(Object obj) {
                    callback.onSuccess(obj);
                    finishOne();
                }

                private void finishOne() {
                    if (done.incrementAndGet() == items.size() && failed.get() > 0) {
                        report(new DownloadProgress(mode, true, 0, items.size(), failed.get(), 0f, (Exception) error.get()));
                        callback.onError(error.get());
                    }
                }
            });
        }
    }

    /** Queues a batch of the cloud's files (their paths, http-cld://) until start(); the callback may be null. */
    public synchronized void enqueue(final ArrayList items, final DownloadMode mode, CallbackAdapter callback) {
        final CallbackAdapter answer = callback != null ? callback : new CallbackAdapter();
        pending.add(new AbstractMap.SimpleEntry<DownloadMode, Runnable>(mode, new Runnable() {
            @Override
            public void run() {
                downloadCloudFiles(items, mode, answer);
            }
        }));
    }

    /** Runs the queued batches one after the other, each kept in its mode's task map. */
    public synchronized void start() {
        for (Map.Entry<DownloadMode, Runnable> batch : pending)
            taskMaps.get(batch.getKey()).put("CL_Cloud" + random.nextInt(), executor.submit(batch.getValue()));
        pending.clear();
    }

    /** Stops every batch; the next getInstance starts a new manager. */
    public void release() {
        for (DownloadMode mode : DownloadMode.values())
            cancel(mode);
        deleteObservers();
        executor.shutdownNow();
        synchronized (DownloadManager.class) {
            if (sInstance == this)
                sInstance = null;
        }
    }
}
