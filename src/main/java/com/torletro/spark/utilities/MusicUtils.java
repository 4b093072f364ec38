package com.torletro.spark.utilities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Static helpers that look up artwork and genre data through MediaStore.
 */
public class MusicUtils {

    /*
     * TAG for logging
     */
    private static final String TAG = MusicUtils.class.getSimpleName();

    /**
     * The external audio media uri
     */
    private static final String EXTERNAL_MEDIA_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            .toString();

    /**
     * The album art uri
     */
    private static final Uri ARTWORK_URI = Uri
            .parse("content://media/external/audio/albumart");

    /**
     * The uri to get the genre information
     */
    private static final String AUDIO_GENERS_URI_STR = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI
            .toString();

    /**
     * Get the album art uri for the given media id or album id
     *
     * @param resolver
     *            The {@code ContentResolver}
     * @param mediaId
     *            The id of the music media
     * @param albumId
     *            The id of the album
     *
     * @return The album art uri, or null if no album art can be opened
     */
    public static Uri getArtwork(ContentResolver resolver, long mediaId, long albumId) {
        // The descriptor is opened only to probe that artwork exists. It is always closed in
        // finally, and only the uri is returned.
        ParcelFileDescriptor pfd = null;
        Uri uri = null;

        try {
            // A negative id means "not given". When albumId is zero or above, it wins over
            // mediaId.
            if ((albumId < 0) && (mediaId < 0)) {
                Logger.error(TAG, "Illegal Argument: " + "mediaId=" + mediaId + " albumId="
                        + albumId);
                return null;
            }
            if (albumId < 0) {
                // e.g. mediaId 42 gives EXTERNAL_MEDIA_URI + "/42/albumart".
                uri = Uri.parse(EXTERNAL_MEDIA_URI + "/" + mediaId + "/albumart");
                pfd = resolver.openFileDescriptor(uri, "r");
            } else {
                uri = ContentUris.withAppendedId(ARTWORK_URI, albumId);
                pfd = resolver.openFileDescriptor(uri, "r");
            }
            if (pfd != null) {
                return uri;
            }
            // A null descriptor is treated the same as missing artwork.
            uri = null;
        } catch (FileNotFoundException ex) {
            uri = null;
        } finally {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                }
            }
        }
        return uri;
    }

    /**
     * Get the genre information of the given album id
     *
     * @param resolver
     *            The {@code ContentResolver}
     * @param albumId
     *            The id of the album
     *
     * @return The genre information of the given album id
     */
    public static String getGenre(ContentResolver resolver, long albumId) {
        // Returns "" when the query yields no cursor. Returns null when there are no rows or no
        // columns. Otherwise returns the first row's first column.
        String[] cols = new String[] {
                MediaStore.Audio.Genres.NAME
        };

        String str = null;
        Cursor cur = resolver
                .query(Uri.parse(AUDIO_GENERS_URI_STR + "/" + albumId), cols, null, null, null);

        if (cur == null) {
            Logger.debug(TAG, "getGenre: Cursor is null");
            str = "";
        } else {
            if (cur.getCount() > 0) {
                if (cur.getColumnCount() > 0) {
                    // The cursor starts before the first row, so moveToNext lands on row 0.
                    cur.moveToNext();
                    str = cur.getString(0);
                }
            }
            cur.close();

            Logger.debug(TAG, "getGenre: str=" + str);
        }

        return str;
    }
}
