/*
 * Holds one group of media items: its ID, name, child count, and the media ID and file path used
 * to find a representative thumbnail. albumArtURI is filled at most once per bucket, either on the
 * calling thread or through the thumbnail cache service. On a cache miss, that service is handed
 * the bucket itself.
 */
package com.torletro.spark.directory.mediastore;

import android.content.ContentResolver;
import android.net.Uri;

import com.torletro.spark.cache.ThumbnailCacheService;
import com.torletro.spark.utilities.Logger;
import com.torletro.spark.utilities.MusicUtils;

import java.io.FileNotFoundException;

public class Bucket {
	
	private static final String TAG = Bucket.class.getSimpleName();
	
	public int id;
	
	public String name;
	public int childCount = 0;
	public String albumArtURI = null;
	public String artist = null;

	// Thumbnail
	public int mediaType = 0;
	public long albumArtMediaId = 0;
	public String mediaAbsFilepath = null;
	
	/**
	 * childCount ends at 1, so the row that creates the bucket counts as its first child.
	 */
	public Bucket(int bucketId, String bucketName, int mediaTypeFlag) {
		id = bucketId;
		name = bucketName;
		mediaType = mediaTypeFlag;
		childCount++;
	}
	
	public Bucket(int bucketId, String bucketName, int mediaTypeFlag, long mediaId, String mediaPath) {
		this(bucketId, bucketName, mediaTypeFlag);
		albumArtMediaId = mediaId;
		mediaAbsFilepath = mediaPath;
	}
	
	public void incChildCount() {
		childCount++;
	}

	// Thumbnail
	public void setupAlbumArtUriByAsync(final String connectionId) {
		// Returns early if a URI is already set or the type is neither 2 nor 3; type 1 is only
		// handled by the synchronous path.
		if ( (this.albumArtURI != null) ||
				( (this.mediaType != 2) && 
						(this.mediaType != 3) ) ) {
			return;
		}

		String absFilepath = null;
		try {
			// A FileNotFoundException is logged and treated like a miss, so the bucket is still
			// queued under connectionId below.
			absFilepath = ThumbnailCacheService.getThumbnailPathIfHit(this.albumArtMediaId, this.mediaAbsFilepath, this.mediaType);
		} catch (FileNotFoundException ex) {
			Logger.error(TAG, ex);
		}
		if (absFilepath != null) {
			this.albumArtURI = absFilepath;
		} else {
			ThumbnailCacheService.addGetThumbnailTask(connectionId, this);
		}
	}
	
	/**
	 * For type 1, a missing artwork sets an empty string instead of leaving null, so later calls
	 * return at the first check. Types other than 1, 2 and 3 leave the URI null.
	 */
	public void setupAlbumArtUriBySync(final ContentResolver contentResolver) {
		if (this.albumArtURI != null) { return; }
		if (this.mediaType == 1) {
			final Uri thumbnailUri = MusicUtils.getArtwork(contentResolver, -1L, this.albumArtMediaId);
			if (thumbnailUri != null) {
				this.albumArtURI = thumbnailUri.toString();
			} else {
				this.albumArtURI = "";
			}
		} else if ( (this.mediaType == 2) || 
				(this.mediaType == 3) ) {
			this.albumArtURI = ThumbnailCacheService.getThumbnailPath(
					contentResolver, this.albumArtMediaId, this.mediaAbsFilepath, this.mediaType);
		}
	}
}
