package com.torletro.spark.download;

/**
 * What a download batch reports to the manager's observers: done of total files, the current
 * file's share, and at the end the number of failures (resultCode) and the last error.
 */
public class DownloadProgress {
    public final DownloadMode mode;
    public final boolean finished;
    public final int current;
    public final int total;
    public final int resultCode;
    public final float progress;
    public final Exception error;

    public DownloadProgress(DownloadMode mode, boolean finished, int current, int total, int resultCode,
            float progress, Exception error) {
        this.mode = mode;
        this.finished = finished;
        this.current = current;
        this.total = total;
        this.resultCode = resultCode;
        this.progress = progress;
        this.error = error;
    }
}
