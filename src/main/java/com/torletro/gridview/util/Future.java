package com.torletro.gridview.util;

/**
 * The pending result of a ThreadPool job.
 */
public interface Future<T> {
    public void cancel();
    public boolean isCancelled();
    public boolean isDone();
    /** Waits for the job and returns its result, null when it was cancelled or failed. */
    public T get();
}
