package com.torletro.spark.directory;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * The MediaStore tables the library reads. QUERY_URIS is indexed by the media type of an item's
 * url ("1$" music, "2$" video, "3$" image; 0 is any media file).
 */
public interface CLDL {
	public static final Uri QUERY_URI_MUSIC = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	public static final Uri QUERY_URI_VIDEO = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	public static final Uri QUERY_URI_IMAGE = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	public static final Uri[] QUERY_URIS = { MediaStore.Files.getContentUri("external"),
			QUERY_URI_MUSIC, QUERY_URI_VIDEO, QUERY_URI_IMAGE };
}
