/*
 * Shared download constants that implementing classes inherit: a temporary-file suffix, result
 * codes, status values, media types and action values. Results split by sign: 0 and 1 for OK and
 * cancel, negative for failures, and 100 to 103 for other reports.
 */
package com.torletro.spark.downloader;

public interface IDownload
{
    public static final String TMP_FILE_SUFFIX = ".tmp";
    
    // error code
    public static int ERR_CODE_OK = 0;
    public static int ERR_CODE_CANCEL = 1;
    
    public static int ERR_CODE_UNKNOWN = -100;
    public static int ERR_CODE_GPEXCEPTION = -101;
    public static int ERR_CODE_NO_EXTERNAL_STORAGE = -102;
    public static int ERR_CODE_INSUFFICIENT_SPACE = -103;
    public static int ERR_CODE_MISMATCHED_FILE_SIZE = -104;
    public static int ERR_CODE_UNSUPPORTED_MEDIA_TYPE = -105;
    
    public static int ERR_CODE_DUPLICATED_DOWNLOADING = 100;
    public static int ERR_CODE_FILE_EXISTS = 101;
    public static int ERR_CODE_PROGRESS_UPDATE = 102;
    public static int ERR_CODE_STATUS_UPDATE = 103;
    
    // status
    public static int STATUS_CANCELED = ERR_CODE_UNKNOWN;
    public static int STATUS_ERROR = ERR_CODE_GPEXCEPTION;
    public static int STATUS_STOPPED = 99;
    /**
     * STATUS_PREPARING to STATUS_COMPLETE (100 to 102) share values with
     * ERR_CODE_DUPLICATED_DOWNLOADING to ERR_CODE_PROGRESS_UPDATE, so a receiver must know which
     * kind of code it holds.
     */
    public static int STATUS_PREPARING = 100;
    public static int STATUS_DOWNLOADING = 101;
    public static int STATUS_COMPLETE = 102;
    
    // media type
    public static final int MEDIA_TYPE_IMAGE = 3;
    public static final int MEDIA_TYPE_MUSIC = 1;
    public static final int MEDIA_TYPE_THUMBNAIL = 4;
    public static final int MEDIA_TYPE_VIDEO = 2;
    
    // action
    public static final int ACT_APPEND = 0;
    public static final int ACT_OVERRWIRTE = 1;
    public static final int ACT_RENAME = 2;
    public static final int ACT_INTERACTIVE = 3;
    public static final int ACT_IGNOE = 4;
}
