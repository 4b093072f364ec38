package com.torletro.spark.download;

/**
 * A download batch: how many files of how many are done, and the share of all of them.
 */
public abstract class DownloadTask implements Runnable {
    protected volatile int current = 0;
    protected final int total;

    protected DownloadTask(int total) {
        this.total = total;
    }

    public int currentCount() {
        return current;
    }

    public int totalCount() {
        return total;
    }

    public float progress() {
        return total == 0 ? 1f : (float) current / total;
    }
}
