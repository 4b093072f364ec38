/*
 * Builds a metadata object from the current row of a media-store cursor, finding the title,
 * grouping and artist column positions once in the constructor and reusing them for each row. The
 * grouping column is the image bucket display name, or the audio album when the cursor has no
 * bucket column; either way it is stored as the album.
 */
package com.torletro.spark.directory.mediastore;

import android.database.Cursor;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.MediaColumns;

import com.torletro.spark.directory.CLDLMetadata;

public class SimpleMetadataConfigurer {
    protected int colTitle = -1;
    protected int colBucketName = -1;
    protected int colArtist = -1;

    public SimpleMetadataConfigurer(Cursor cursor) {
        colTitle = cursor.getColumnIndex(MediaColumns.TITLE);
        colBucketName = cursor.getColumnIndex(ImageColumns.BUCKET_DISPLAY_NAME);
        if (colBucketName < 0) {
            colBucketName = cursor.getColumnIndex(AudioColumns.ALBUM);
        }
        colArtist = cursor.getColumnIndex(AudioColumns.ARTIST);
    }

    public CLDLMetadata configureMetadata(Cursor c) {
        CLDLMetadata metadata = new CLDLMetadata();
        String title = c.getString(colTitle);

        String bucketName = c.getString(colBucketName);

        // Artist is set only when the cursor has that column, while title and album are read
        // without a check.
        if (colArtist >= 0) {
            metadata.setArtist(c.getString(colArtist));
        }

        metadata.setTitle(title);
        metadata.setAlbum(bucketName);

        return metadata;
    }
}
