package com.torletro.spark;

/**
 * What a download or upload batch reports to its manager's observers: done of total files, the
 * share done, and at the end the number of failures (resultCode) and the last error.
 */
public class TransferProgress<M> {
    public final M mode;
    public final boolean finished;
    public final int current;
    public final int total;
    public final int resultCode;
    public final float progress;
    public final Exception error;

    protected TransferProgress(M mode, boolean finished, int current, int total, int resultCode, float progress,
            Exception error) {
        this.mode = mode;
        this.finished = finished;
        this.current = current;
        this.total = total;
        this.resultCode = resultCode;
        this.progress = progress;
        this.error = error;
    }
}
