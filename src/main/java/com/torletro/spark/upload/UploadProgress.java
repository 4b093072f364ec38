package com.torletro.spark.upload;

/**
 * What an upload batch reports to the manager's observers: done of total files, the share done,
 * and at the end the number of failures (resultCode) and the last error.
 */
public class UploadProgress {
    public final UploadMode mode;
    public final boolean finished;
    public final int current;
    public final int total;
    public final int resultCode;
    public final float progress;
    public final Exception error;

    public UploadProgress(UploadMode mode, boolean finished, int current, int total, int resultCode, float progress,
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
