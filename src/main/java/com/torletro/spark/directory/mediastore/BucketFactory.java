/*
 * Turns rows of a media cursor into Bucket objects, using bucket ID and name column names given at
 * construction and a fixed media type. Column indexes are looked up from the first cursor passed
 * in and reused after that. Any later cursor must share the same column layout.
 */
package com.torletro.spark.directory.mediastore;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

public class BucketFactory {
	protected int mColMediaId 		= 0;
	protected int mColBucketId		= -1;
	protected int mColBucketName	= -1;
	protected int mColMediaData 	= 0;
	protected int mMediaType 		= 0;
	
	protected String bucketIdColName;
	protected String bucketNameColName;
	
	public BucketFactory(String idCol, String nameCol, int mediaType) {
		bucketIdColName = idCol;
		bucketNameColName = nameCol;
		mMediaType = mediaType;
	}

	/**
	 * Throws IllegalArgumentException if any of the four columns is missing from the cursor.
	 */
	public void initFactory(Cursor c) {
		mColMediaId = c.getColumnIndexOrThrow(BaseColumns._ID);
		mColBucketId = c.getColumnIndexOrThrow(bucketIdColName);
		mColBucketName = c.getColumnIndexOrThrow(bucketNameColName);
		mColMediaData = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	}
	
	/**
	 * The bucket ID comes from bid, not from the row. The cursor must already be positioned on a
	 * row, since the name, media ID and data path are read from it.
	 */
	public Bucket createBucket(Cursor c, int bid) {
		if ((mColBucketId == -1) || (mColBucketName == -1)) {
			initFactory(c);
		}
		Bucket b = new Bucket(bid,
				c.getString(mColBucketName),
				mMediaType,
				c.getLong(mColMediaId),
				c.getString(mColMediaData));
		return b;
	}
	
	public int getMediaType() {
		return mMediaType;
	}
}
