package com.torletro.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Display;

import com.torletro.spark.utilities.MiscUtils;

import java.io.File;
import java.security.MessageDigest;

public class MediaUtils {

    /** ms as "m:ss", or "h:mm:ss" from an hour on: 65000 gives "1:05", 3725000 "1:02:05". */
    public static String formatTime(int ms) {
        int seconds = ms / 1000;
        int minutes = seconds / 60;
        int hours = minutes / 60;
        if (hours == 0) {
            return String.format("%d:%02d", minutes, seconds % 60);
        }
        return String.format("%d:%02d:%02d", hours, minutes % 60, seconds % 60);
    }

    /** The display's whole size, the system bars included. */
    public static Point getRealDisplaySize(Display display) {
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    /** The size of the file at path (a path or a file: URI); 0 when there is none. */
    public static long getFileSize(String path) {
        return new File(path.startsWith("file://") ? Uri.parse(path).getPath() : path).length();
    }

    /** A key for the values saved for a media item: the MD5 of its parts, in hex. */
    public static String buildResumeKey(String[] parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            joined.append(part).append('\n');
        }
        try {
            return MiscUtils.toHexDecimal(MessageDigest.getInstance("MD5").digest(joined.toString().getBytes("UTF-8")));
        } catch (Exception e) {
            return String.valueOf(joined.toString().hashCode());
        }
    }

    /** The local path of uri: its path for a file or plain path, the media store's for content. */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            return null;
        }
        return uri.getPath();
    }

    /** The name of the file at path, without its folders. */
    public static String getFileName(String path) {
        return path == null ? "" : new File(path).getName();
    }
}
