package com.torletro.spark.upload;

/** Why files are uploaded: the user's own choice, or the camera's automatic upload. */
public enum UploadMode {
    MANUAL, AUTO
}
