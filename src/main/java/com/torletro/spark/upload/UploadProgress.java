package com.torletro.spark.upload;

import com.torletro.spark.TransferProgress;

/** An upload batch's progress. */
public class UploadProgress extends TransferProgress<UploadMode> {
    public UploadProgress(UploadMode mode, boolean finished, int current, int total, int resultCode, float progress,
            Exception error) {
        super(mode, finished, current, total, resultCode, progress, error);
    }
}
