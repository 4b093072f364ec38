/*
 * Wraps a native reindexing object that is reached through a long handle. The constructor gets the
 * handle from Create, and each public method passes it as the first argument of the native method
 * with the same name. When the handle is 0, each wrapper logs and returns a failure value without
 * calling native code: false from Init, Seek and Release, -1 from GetFileSize and 0 from Read.
 */
package com.torletro.MP4Reindex;

import com.torletro.dms.spark.utilities.Logger;

public class MP4ReindexAPI {

    private final static String TAG = "CLMP4Reindex";

    public native long Create();
    public native boolean Init(long ptr, String szHttpUrl);
    public native long GetFileSize(long ptr);
    public native boolean Seek(long ptr, long lBytePosition);
    public native int Read(long ptr, byte[] pData, int dwSize);
    public native boolean Release(long ptr);

    /**
     * Holds the handle returned by Create, and every wrapper treats 0 as no native object. Release
     * leaves this value unchanged.
     */
    protected long ptr;

    static
    {
        try
        {
            // Both libraries load inside one try, so if the first fails the second is never
            // attempted. The error is only logged, and a later native call would then throw
            // UnsatisfiedLinkError.
            System.loadLibrary(TAG);
            System.loadLibrary("com_torletro_MP4Reindex_MP4ReindexAPI");
        }
        catch (UnsatisfiedLinkError e)
        {
            Logger.debug(TAG, "[MP4ReindexAPI] loadLibrary fail: " + e);
        }
    }

    public MP4ReindexAPI() {
        this.ptr = Create();
        Logger.debug(TAG, "[MP4ReindexAPI] Get ICLMP4Reindex ptr = " + this.ptr);
    }

    public boolean Init(String szHttpUrl) {
        if(this.ptr == 0) {
            Logger.debug(TAG, "[MP4ReindexAPI][Init] this.ptr is NULL!!!");
            return false;
        }
        return Init(this.ptr, szHttpUrl);
    }

    public long GetFileSize() {
        if(this.ptr == 0) {
            Logger.debug(TAG, "[MP4ReindexAPI][GetFileSize] this.ptr is NULL!!!");
            return -1;
        }
        return GetFileSize(this.ptr);
    }

    public boolean Seek(long lBytePosition) {
        if(this.ptr == 0) {
            Logger.debug(TAG, "[MP4ReindexAPI][Seek] this.ptr is NULL!!!");
            return false;
        }
        return Seek(this.ptr, lBytePosition);
    }

    public int Read(byte[] pData, int dwSize) {
        if(this.ptr == 0) {
            Logger.debug(TAG, "[MP4ReindexAPI][Read] this.ptr is NULL!!!");
            return 0;
        }
        return Read(this.ptr, pData, dwSize);
    }

    public boolean Release() {
        if(this.ptr == 0) {
            Logger.debug(TAG, "[MP4ReindexAPI][Release] this.ptr is NULL!!!");
            return false;
        }
        return Release(this.ptr);
    }
}
