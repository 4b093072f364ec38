/*
 * Holds string result codes for browse replies; BrowseLocal passes BROWSE_OK for successful
 * results and BROWSE_INTERRUPTED when a browse was interrupted.
 */
package com.torletro.spark.powercinema.kernel;

public class BrowseErrCode
{
    public static final String BROWSE_INTERRUPTED = "BROWSE_INTERRUPTED";
    public static final String BROWSE_OK = "BROWSE_OK";
    public static final String INTERNAL_ERROR = "INTERNAL_ERROR";
    public static final String INVALID_ARGUMENT = "INVALID_ARGUMENT";
    public static final String NO_SUCH_OBJECT = "NO_SUCH_OBJECT";
}
