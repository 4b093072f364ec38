package com.torletro.spark.download;

import com.torletro.spark.TransferProgress;

/** A download batch's progress; progress is the current file's share. */
public class DownloadProgress extends TransferProgress<DownloadMode> {
    public DownloadProgress(DownloadMode mode, boolean finished, int current, int total, int resultCode,
            float progress, Exception error) {
        super(mode, finished, current, total, resultCode, progress, error);
    }
}
