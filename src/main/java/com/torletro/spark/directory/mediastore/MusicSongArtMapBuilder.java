/*
 * Caches a process-wide map from audio track id to an artwork URI string, kept in static fields
 * shared by all instances and guarded by sLock. The first instance registers an audio content
 * observer whose callback calls markDirty, discarding the map so the next buildThumbnailMap call
 * rebuilds it by querying every track id. Each track gets an entry, an empty string when no
 * artwork URI is found.
 */
package com.torletro.spark.directory.mediastore;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.torletro.spark.cache.IOnContentChanged;
import com.torletro.spark.cache.MVPContentObserver;
import com.torletro.spark.utilities.MusicUtils;

import java.util.HashMap;

public class MusicSongArtMapBuilder extends AbsThumbnailMapBuilder {
    private static HashMap<Long, String> sSongArtMap = null;
    private static Object sLock = new Object();
    /**
     * True until a full pass over the tracks succeeds, and set back to true by markDirty.
     */
    private static boolean sIsDirty = true;
    private static boolean sIsRegisteredContentObserver = false;

    public MusicSongArtMapBuilder() {
        setUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        setColMediaIdStr(MediaStore.Audio.Media._ID);
        setColThumbnailDataStr(MediaStore.Audio.Albums.ALBUM_ART);

        // The flag is tested and set under sLock, so concurrent constructors register only one
        // observer.
        synchronized (sLock) {
            if (!sIsRegisteredContentObserver) {
                registerContentObserver();
            }
        }
    }

    protected static void registerContentObserver() {
        MVPContentObserver observer = MVPContentObserver.getInstance();
        observer.registerAudioContentObserver(new IOnContentChanged() {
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
            sSongArtMap = null;
        }
    }

    @Override
    protected HashMap<Long, String> buildThumbnailMap() {
        synchronized (sLock) {
            if (!sIsDirty) {
                return sSongArtMap;
            }

            // Only the track id is queried; artwork is resolved per id in the loop below.
            String[] projection = new String[] {
                    mColMediaIdStr
            };

            Cursor cursor = null;
            try {
                cursor = mContentResolver.query(mUri, projection, null, null, null);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            // Null or empty cursors and a missing id column return null with sIsDirty still true,
            // so the next call retries the query.
            if (cursor == null) {
                return null;
            }
            
            int count = cursor.getCount();
            if (count == 0) {
                cursor.close();
                return null;
            }

            int colId = cursor.getColumnIndex(mColMediaIdStr);
            if (colId < 0) {
                cursor.close();
                return null;
            }

            if (sSongArtMap == null) {
                sSongArtMap = new HashMap<Long, String>(count);
            }

            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                long id = cursor.getLong(colId);

                // Passes the track _ID as the first id argument and -1 as the second, the reverse
                // of the album builder, and stores an empty string when no URI comes back so each
                // queried id has an entry.
                Uri uri = MusicUtils.getArtwork(mContentResolver, id, -1L);
                if (uri != null) {
                    sSongArtMap.put(id, uri.toString());
                } else {
                    sSongArtMap.put(id, "");
                }
            }
            cursor.close();
            sIsDirty = false;

            return sSongArtMap;
        }
    }
}
