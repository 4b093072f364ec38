/*
 * Caches a process-wide map from audio album id to an artwork URI string, kept in static fields
 * shared by every instance and guarded by sLock. The first instance registers an album content
 * observer whose callback calls markDirty, which drops the map so the next buildThumbnailMap call
 * rebuilds it from a query over every album. Each album row gets an entry, holding an empty string
 * when no artwork URI is found.
 */
package com.torletro.spark.directory.mediastore;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.torletro.spark.cache.IOnContentChanged;
import com.torletro.spark.cache.MVPContentObserver;
import com.torletro.spark.utilities.MusicUtils;

import java.util.HashMap;

public class MusicAlbumArtMapBuilder extends AbsThumbnailMapBuilder {
    private static HashMap<Long, String> sAlbumArtMap = null;
    private static Object sLock = new Object();
    /**
     * Starts true so the first build queries; it becomes false only after a full successful pass
     * over the albums.
     */
    private static boolean sIsDirty = true;
    private static boolean sIsRegisteredContentObserver = false;

    public MusicAlbumArtMapBuilder() {
        setUri(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI);
        setColMediaIdStr(MediaStore.Audio.Albums._ID);
        setColThumbnailDataStr(MediaStore.Audio.Albums.ALBUM_ART);

        // Testing and setting the registration flag under sLock means one observer is registered
        // even when instances are created on several threads.
        synchronized (sLock) {
            if (!sIsRegisteredContentObserver) {
                registerContentObserver();
            }
        }
    }

    protected static void registerContentObserver() {
        MVPContentObserver observer = MVPContentObserver.getInstance();
        observer.registerAudioAlbumContentObserver(new IOnContentChanged() {
            @Override
            public void onChange(boolean selfChange) {
                markDirty();
            }
        });
        sIsRegisteredContentObserver = true;
    }

    protected static void markDirty() {
        synchronized (sLock) {
            sIsDirty = true;
            sAlbumArtMap = null;
        }
    }

    @Override
    protected HashMap<Long, String> buildThumbnailMap() {
        synchronized (sLock) {
            if (!sIsDirty) {
                return sAlbumArtMap;
            }

            String[] projection = new String[] {
                    mColMediaIdStr, mColThumbnailDataStr
            };

            Cursor cursor = null;
            try {
                cursor = mContentResolver.query(mUri, projection, null, null, null);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            // Each failure path returns null but leaves sIsDirty true, so the next call queries
            // again.
            if (cursor == null) {
                return null;
            }
            
            int count = cursor.getCount();
            if (count == 0) {
                cursor.close();
                return null;
            }

            int colId = cursor.getColumnIndex(mColMediaIdStr);
            int colAlbumArt = cursor.getColumnIndex(mColThumbnailDataStr);
            if (colId < 0 || colAlbumArt < 0) {
                cursor.close();
                return null;
            }

            if (sAlbumArtMap == null) {
                sAlbumArtMap = new HashMap<Long, String>(count);
            }

            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                long id = cursor.getLong(colId);

                // Artwork is resolved per album through MusicUtils.getArtwork, with -1 as the
                // first id argument and the album _ID as the second, and a missing URI is stored
                // as an empty string.
                Uri uri = MusicUtils.getArtwork(mContentResolver, -1L, id);
                if (uri != null) {
                    sAlbumArtMap.put(id, uri.toString());
                } else {
                    sAlbumArtMap.put(id, "");
                }
            }
            cursor.close();
            sIsDirty = false;

            return sAlbumArtMap;
        }
    }
}
