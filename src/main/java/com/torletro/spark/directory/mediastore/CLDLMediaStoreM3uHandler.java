/*
 * Serves M3U playlist files from a fixed folder on external storage as item streams.
 * getItemInputStream removes a fixed prefix from the requested id to get a file name, builds a
 * file URI under that folder, and rejects any path whose canonical form falls outside it. It then
 * opens the file through the ContentResolver, first reading its size and then opening its content
 * stream. When the path is rejected or the file cannot be found, the stream stays null and the
 * size stays -1 unless it was already read.
 */
package com.torletro.spark.directory.mediastore;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.torletro.spark.directory.CLDLAbsBrowseHandler;
import com.torletro.spark.directory.CLDLBrowseArgument;
import com.torletro.spark.directory.UPnPItemInputStream;
import com.torletro.spark.utilities.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CLDLMediaStoreM3uHandler extends CLDLAbsBrowseHandler {
    private static final String TAG = "CLDLMediaStoreM3uHandler";
    protected ContentResolver mContentResolver = null;
    /**
     * Copies of the constructor arguments that are also passed to the superclass.
     */
    private String mIdPrefix = "";
    private String mName = "";

    public CLDLMediaStoreM3uHandler(ContentResolver contentResolver, String idPrefix, String name) {
        super(idPrefix, name);
        this.mContentResolver = contentResolver;
        mIdPrefix = idPrefix;
        mName = name;
    }

    public String getM3UDir() {
        File path = Environment.getExternalStorageDirectory();
        String sdcardPath = path.getAbsolutePath();
        // The trailing slash lets a bare file name be appended directly.
        String m3uDir = sdcardPath + "/clearfim3u/";
        return m3uDir;
    }

    @Override
    public UPnPItemInputStream getItemInputStream(CLDLBrowseArgument arg) {
        InputStream is = null;
        long size = -1;
        try {
            Logger.debug(TAG, "[getItemInputStream] id: " + arg.id);
            String sId = arg.id;
            String strReplace = "id_medialibrary_m3u_";
            // replaceFirst treats its first argument as a regular expression, but this literal
            // contains no special characters, so it removes the first occurrence of the prefix; an
            // id without the prefix is left unchanged.
            String m3ufileName = sId.replaceFirst(strReplace, "");

            String m3uDir = getM3UDir();
            String m3ufullpath = m3uDir + m3ufileName;

            String sUri = "file://" + m3ufullpath;
            Logger.debug(TAG, "[getItemInputStream] uri: " + sUri);
            Uri uri = Uri.parse(sUri);
            // A name such as "../x.m3u" canonicalizes to a path in the parent folder and is
            // rejected here.
            if (!isInsideDir(m3uDir, uri.getPath())) {
                Logger.debug(TAG, "[getItemInputStream] path outside m3u dir: " + sUri);
                return new UPnPItemInputStream(is, size);
            }
            // The descriptor is opened only to read the size and is then closed; the content comes
            // from a separate openInputStream call.
            ParcelFileDescriptor fileDesc = mContentResolver.openFileDescriptor(uri, "r");
            size = fileDesc.getStatSize();
            try {
                fileDesc.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            is = mContentResolver.openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return new UPnPItemInputStream(is, size);
    }

    /**
     * Returns true only when the canonical target lies strictly below the canonical folder, so the
     * folder itself and a sibling such as "clearfim3uX" are rejected. A null path or a failed
     * canonicalization also returns false.
     */
    private static boolean isInsideDir(String dir, String path) {
        if (path == null) {
            return false;
        }
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
