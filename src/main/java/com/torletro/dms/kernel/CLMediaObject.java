/*
 * Wraps the Android MediaStore content provider for images, audio and video. It queries cursors
 * over every item of a type or over one item by ID, opens content streams and album art, and
 * builds JPEG thumbnails. It also maps a row's MIME type and file extension to a four-field
 * protocolInfo string of the form "http-get:*:<mime>:<flags>". Every query goes through the
 * content resolver of the Activity passed to the constructor. The type strings "Image", "Audio"
 * and "Video", compared case-insensitively, choose the store URI. The static selection strings set
 * through the setSupport methods are shared by all instances and become the WHERE clause of the
 * getAll calls, so set them before querying.
 */
package com.torletro.dms.kernel;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.torletro.dms.spark.utilities.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CLMediaObject {
	/**
	 * Log tag taken from the simple class name, so it stays correct if the class is renamed.
	 */
	private static final String TAG = CLMediaObject.class.getSimpleName(); 
	/**
	 * Type keys matched with equalsIgnoreCase by queryMediaObject, getProtocolInfoColumn,
	 * getThumbnailByteArray, getMediaCursor and getMediaStream, so "image" and "IMAGE" pick the
	 * same branch.
	 */
	public static final String typeIMAGE = "Image";
	public static final String typeAUDIO = "Audio";
	public static final String typeVIDEO = "Video";

	/**
	 * Static, so a value set through any instance applies to every instance; null means no
	 * selection, and the getAll methods then return every row of that type.
	 */
	private static String SupportVideo = null;
	private static String SupportAudio = null;
	private static String SupportImage = null;

	/**
	 * Holds only the columns that getProtocolInfo reads (MIME_TYPE and DATA) plus ID and title;
	 * getProtocolInfoColumn queries with it so single-row lookups fetch no extra columns.
	 */
	public final static String baseProjection[] = new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.TITLE };
	/**
	 * Default projection for getAllImage and getImage; the array order sets the column index order
	 * in the returned cursor. The array is public and mutable, so writing to it changes every
	 * later default query.
	 */
	public final static String imgProjection[] = new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.SIZE, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DESCRIPTION,
			MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC };

	/**
	 * Default audio projection; ALBUM_ID here is the value a caller can pass on to getAlbum.
	 */
	public final static String audioProjection[] = new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.SIZE, MediaStore.Audio.AudioColumns.DURATION, MediaStore.Audio.AudioColumns.ALBUM,
			MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM_ID };

	/**
	 * Default video projection, used by getAllVideo and by getVideo when no projection is given.
	 */
	public final static String videoProjection[] = new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.SIZE, MediaStore.Video.VideoColumns.DURATION,
			MediaStore.Video.VideoColumns.ALBUM, MediaStore.Video.VideoColumns.ARTIST, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME, MediaStore.Video.VideoColumns.DESCRIPTION, MediaStore.Video.VideoColumns.LANGUAGE, MediaStore.Video.VideoColumns.RESOLUTION,
			MediaStore.Video.VideoColumns.MINI_THUMB_MAGIC };

	/**
	 * Source of the content resolver for every query and stream, so it must be non-null before any
	 * method other than the setters is called.
	 */
	private Activity mActivity = null;

	public CLMediaObject(Activity _activity) {
		mActivity = _activity;
	}

	/**
	 * Dumps each row of the cursor to the debug log as column name and string value pairs; it
	 * moves the cursor, which is left on the last row.
	 */
	private void printCursor(Cursor cu) {
		for (int k = 0; k < cu.getCount(); k++) {
			cu.moveToPosition(k);
			for (int u = 0; u < cu.getColumnCount(); u++) {
				Logger.debug(TAG, "Key = " + cu.getColumnName(u) + " Value = " + cu.getString(u));

			}
		}
	}

	/**
	 * Stores the string that getAllVideo passes as the selection clause of its query; it is not
	 * matched against MIME types anywhere in this class.
	 */
	public void setSupportVideo(String _mimeType) {
		SupportVideo = _mimeType;
	}
	public void setSupportAudio(String _mimeType) {
		SupportAudio = _mimeType;
	}

	public void setSupportImage(String _mimeType) {
		SupportImage = _mimeType;
	}

	/**
	 * Returns the cursor's column names in projection order, or null when the cursor is null.
	 */
	public String[] getKeylist(Cursor cu) {
		String[] ret = null;
		if (cu == null)
			return ret;
		ret = cu.getColumnNames();
		return ret;
	}

	/**
	 * Returns null for a null cursor, a negative position or a null key. It also returns null when
	 * moveToPosition fails because the position is at or past the row count, or when
	 * getColumnIndex returns -1 because the column was not projected. Otherwise it moves the
	 * cursor to the position and reads that column as a string.
	 */
	public String getValue(Cursor cu, int position, String KeyName) {
		String ret = null;
		if (cu == null)
			return ret;
		if (position < 0)
			return ret;
		if (KeyName == null)
			return ret;
		boolean bHasData = cu.moveToPosition(position);
		if (bHasData) {
			int nKeyIdx = cu.getColumnIndex(KeyName);
			if (nKeyIdx > -1)
				ret = cu.getString(nKeyIdx);
		}
		return ret;
	}

	/**
	 * Queries all audio with the default projection, the shared audio selection and the provider's
	 * default order.
	 */
	public Cursor getAllAudio() {
		return queryMediaObject(typeAUDIO, audioProjection, SupportAudio, null, null);
	}

	/**
	 * A null projection makes queryMediaObject return null without querying.
	 */
	public Cursor getAllAudio(String[] _projection, String _sortOrder) {
		return queryMediaObject(typeAUDIO, _projection, SupportAudio, null, _sortOrder);
	}

	/**
	 * Queries one album row by appending albumID to the album content URI. An empty result is
	 * closed and turned into null, so callers test for null rather than for a count. A non-null
	 * cursor belongs to the caller, who must close it.
	 */
	public Cursor getAlbum(long albumID) {
		String[] proj = {MediaStore.Audio.AlbumColumns.ALBUM, MediaStore.Audio.AlbumColumns.ALBUM_ART, MediaStore.Audio.AlbumColumns.ARTIST, MediaStore.Audio.AlbumColumns.FIRST_YEAR, MediaStore.Audio.AlbumColumns.LAST_YEAR, MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS};
		Uri ALBUM_URI = ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumID);
		Cursor cursor = mActivity.getContentResolver().query(ALBUM_URI, proj, null, null, null);
		if (cursor.getCount() <= 0) {
			Logger.debug(TAG, "[getAlbum] No Album Art!");
			cursor.close();
			cursor = null;
		}
		
		return cursor;
	}

	/**
	 * Same pattern as getAlbum for one artist: an empty result closes the cursor and returns null.
	 */
	public Cursor getArtist(long artistID) {
		String[] proj = {MediaStore.Audio.ArtistColumns.ARTIST, MediaStore.Audio.ArtistColumns.NUMBER_OF_ALBUMS, MediaStore.Audio.ArtistColumns.NUMBER_OF_TRACKS};
		Uri ARTIST_URI = ContentUris.withAppendedId(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, artistID);
		Cursor cursor = mActivity.getContentResolver().query(ARTIST_URI, proj, null, null, null);
		if (cursor.getCount() <= 0) {
			Logger.debug(TAG, "[getArtist] No Artist!");
			cursor.close();
			cursor = null;
		}
		
		return cursor;
	}

	/**
	 * Lists every genre name. With no rows the cursor is closed and null is returned.
	 */
	public Cursor getGenre() {
		String[] proj = {MediaStore.Audio.GenresColumns.NAME};
		Cursor cursor = mActivity.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, proj, null, null, null);
		if (cursor.getCount() <= 0) {
			Logger.debug(TAG, "[getGenre] No Genre!");
			cursor.close();
			cursor = null;
		}
		
		return cursor;
	}

	/**
	 * Lists every playlist with its path, dates and name, or returns null after closing an empty
	 * cursor.
	 */
	public Cursor getPlaylist() {
		String[] proj = {MediaStore.Audio.PlaylistsColumns.DATA, MediaStore.Audio.PlaylistsColumns.DATE_ADDED, MediaStore.Audio.PlaylistsColumns.DATE_MODIFIED, MediaStore.Audio.PlaylistsColumns.NAME};
		Cursor cursor = mActivity.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, proj, null, null, null);
		if (cursor.getCount() <= 0) {
			Logger.debug(TAG, "[getPlaylist] No Playlist!");
			cursor.close();
			cursor = null;
		}
		
		return cursor;
	}

	public Cursor getAllImage() {
		return queryMediaObject(typeIMAGE, imgProjection, SupportImage, null, null);
	}

	public Cursor getAllImage(String[] _projection, String _sortOrder) {
		return queryMediaObject(typeIMAGE, _projection, SupportImage, null, _sortOrder);
	}

	public Cursor getAllVideo() {
		return queryMediaObject(typeVIDEO, videoProjection, SupportVideo, null, null);
	}

	public Cursor getAllVideo(String[] _projection, String _sortOrder) {
		return queryMediaObject(typeVIDEO, _projection, SupportVideo, null, _sortOrder);
	}

	/**
	 * Builds the single-item URI from the numeric id; Integer.parseInt throws
	 * NumberFormatException for non-numeric ids or ids outside the int range. A null projection
	 * falls back to imgProjection, and the returned cursor is owned by the caller.
	 */
	public Cursor getImage(String id, String[] _projection) {
		Uri objcetUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.parseInt(id));

		if (_projection == null)
			_projection = imgProjection;

		return mActivity.getContentResolver().query(objcetUri, _projection, null, null, null);
	}

	public Cursor getAudio(String id, String[] _projection) {
		Uri objcetUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Integer.parseInt(id));

		if (_projection == null)
			_projection = audioProjection;

		return mActivity.getContentResolver().query(objcetUri, _projection, null, null, null);
	}

	public Cursor getVideo(String id, String[] _projection) {
		Uri objcetUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Integer.parseInt(id));

		if (_projection == null)
			_projection = videoProjection;

		return mActivity.getContentResolver().query(objcetUri, _projection, null, null, null);
	}

	/**
	 * Picks the images, video or audio content URI from Querytype and runs the query with the
	 * given selection and order. It returns null without querying when the projection is null, and
	 * returns null with a log line for any other type string. Querytype itself must be non-null.
	 */
	public Cursor queryMediaObject(String Querytype, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		if (projection == null)
			return null;
		if (Querytype.equalsIgnoreCase(typeIMAGE)) {
			cursor = mActivity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
		}
		else if (Querytype.equalsIgnoreCase(typeVIDEO)) {
			cursor = mActivity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
		}
		else if (Querytype.equalsIgnoreCase(typeAUDIO)) {
			cursor = mActivity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
		}
		else {
			Logger.debug(TAG, "[queryMediaObject] Query Type is not correct !");
		}

		return cursor;
	}

	public String getProtocolInfo(Cursor cu, int position) {
		// Reads MIME_TYPE and DATA at the given row. A row with no MIME type gives null. The
		// extension is lower-cased before matching, although the matcher below compares
		// case-insensitively anyway.
		String mimetype = getValue(cu, position, MediaStore.MediaColumns.MIME_TYPE);
		if (mimetype == null)
			return null;
		String ext = getExtension(getValue(cu, position, MediaStore.MediaColumns.DATA));
		return getProtocolInfo(mimetype, ext.toLowerCase());
	}

	/**
	 * Returns the text after the last dot. For example "/x/clip.MTS" gives "MTS", "/x/name." gives
	 * "" because idx+1 equals the length, and a path with no dot gives "".
	 */
	private String getExtension(String path) {
		String ext = "";
		int idx = path.lastIndexOf(".");
		if (idx >= 0) {
			if ((idx + 1) < path.length()) {
				ext = path.substring(idx + 1);
			}
		}
		return ext;
	}
	
	/**
	 * @param ObjectType ex: Image, Audio, Video
	 * @param ObjectID
	 * @param nColumn the column index of ProtocolInfo
	 * @return the requested column, or an empty string
	 */
	public String getProtocolInfoColumn(String ObjectType, String ObjectID, int nColumn) {
		// Empty string is the result for every failure path: null type, unknown type, no row or
		// MIME type, or an unexpected field count.
		Cursor cursor = null;
		String protocolInfoColumn = "";
		// Long.parseLong throws NumberFormatException for a non-numeric ID instead of returning
		// "", and a negative ID returns "" at once. An unrecognised type leaves cursor null, which
		// the following check turns into "".
		if (ObjectType != null && Long.parseLong(ObjectID) >= 0) {
			if (ObjectType.equalsIgnoreCase(typeIMAGE)) {
				cursor = getImage(ObjectID, CLMediaObject.baseProjection);
			} else if (ObjectType.equalsIgnoreCase(typeVIDEO)) {
				cursor = getVideo(ObjectID, CLMediaObject.baseProjection);
			} else if (ObjectType.equalsIgnoreCase(typeAUDIO)) {
				cursor = getAudio(ObjectID, CLMediaObject.baseProjection);
			}
		} else {
			return protocolInfoColumn;
		}
		if(cursor==null) {
			return protocolInfoColumn;
		}
		
		String protocolinfo;
		// The finally block closes the cursor even if getProtocolInfo throws, since this method
		// opened the cursor and no caller can reach it.
		try {
			protocolinfo = getProtocolInfo(cursor, 0);
		} finally {
			cursor.close();
		}
		if(protocolinfo==null) {
			return protocolInfoColumn;
		}
		
		// A profile such as "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG" splits into four fields.
		// Here column 2 is "image/jpeg" and column 3 is "DLNA.ORG_PN=JPEG_LRG". A MIME type
		// containing its own colon gives more than four fields, and the method then returns "".
		// nColumn must lie between 0 and 3.
		String[] splits = protocolinfo.split(":");
		if (splits.length == 4) {
			protocolInfoColumn = splits[nColumn];
		}
		
		return protocolInfoColumn;
	}

	public String getMimeType(String ObjectType, String ObjectID) {
		// Column 2 is the MIME type as written into the profile. That may differ from the stored
		// MIME type: a stored video/3gpp comes back as video/mp4.
		return getProtocolInfoColumn(ObjectType, ObjectID, 2);
	}

	/**
	 * @param ObjectType ex: Image, Audio, Video
	 * @param ObjectID
	 * @return Return the 4th column
	 */
	public String getThe4thProtoconInfo(String ObjectType, String ObjectID) {
		return getProtocolInfoColumn(ObjectType, ObjectID, 3);
	}

	/**
	 * Maps a MIME type, case-insensitively, to a fixed profile string. The extension matters only
	 * for video/mp4, where mod, tod, vob, mts, m2ts and ts map to video/mpeg, and for audio/mpeg,
	 * where "mpeg" maps to video/mpeg. Both mimetype and ext must be non-null.
	 */
	public String getProtocolInfo(String mimetype, String ext) {
		String Profile = null;
		if (mimetype.equalsIgnoreCase("video/x-divx")) {
			Profile = "http-get:*:video/x-divx:DLNA.ORG_OP=01";
		} else if (mimetype.equalsIgnoreCase("video/3gpp") || mimetype.equalsIgnoreCase("video/3gpp2")) {
			Profile = "http-get:*:video/mp4:DLNA.ORG_OP=01";
		}
		else if (mimetype.equalsIgnoreCase("video/x-flv")) {
			Profile = "http-get:*:video/x-flv:DLNA.ORG_OP=01";
		} else if (mimetype.equalsIgnoreCase("video/mkv") 
				|| mimetype.equalsIgnoreCase("video/x-mkv")
				|| mimetype.equalsIgnoreCase("video/x-matroska")) {
			Profile = "http-get:*:video/x-mkv:DLNA.ORG_OP=01";
		} else if (mimetype.equalsIgnoreCase("video/mpeg") || mimetype.equalsIgnoreCase("video/mpeg2")) {
			Profile = "http-get:*:video/mpeg:DLNA.ORG_OP=01";
		} else if (mimetype.equalsIgnoreCase("video/x-msvideo") || mimetype.equalsIgnoreCase("video/avi")) {
			Profile = "http-get:*:video/avi:DLNA.ORG_OP=01;DLNA.ORG_CI=0";
		} else if (mimetype.equalsIgnoreCase("video/x-ms-wmv")) {
			Profile = "http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_BASE;DLNA.ORG_OP=01";
		} else if (mimetype.equalsIgnoreCase("video/x-ms-asf")) {
			Profile = "http-get:*:video/x-ms-asf:DLNA.ORG_PN=ASF;DLNA.ORG_OP=01";
		} else if (mimetype.equalsIgnoreCase("video/mp4")) {
			if (ext.equalsIgnoreCase("mod"))
				Profile = "http-get:*:video/mpeg:DLNA.ORG_OP=01";
			else if (ext.equalsIgnoreCase("tod"))
				Profile = "http-get:*:video/mpeg:DLNA.ORG_OP=01";
			else if (ext.equalsIgnoreCase("vob"))
				Profile = "http-get:*:video/mpeg:DLNA.ORG_OP=01";
			else if (ext.equalsIgnoreCase("mts"))
				Profile = "http-get:*:video/mpeg:DLNA.ORG_OP=01";
			else if (ext.equalsIgnoreCase("m2ts"))
				Profile = "http-get:*:video/mpeg:DLNA.ORG_OP=01";
			else if (ext.equalsIgnoreCase("ts"))
				Profile = "http-get:*:video/mpeg:DLNA.ORG_OP=01";
			else
				Profile = "http-get:*:video/mp4:DLNA.ORG_OP=01";
		} else if (mimetype.equalsIgnoreCase("image/png")) {
			Profile = "http-get:*:image/png:DLNA.ORG_PN=PNG_LRG";
		} else if (mimetype.equalsIgnoreCase("image/bmp") 
				|| mimetype.equalsIgnoreCase("image/x-ms-bmp")) {
			Profile = "http-get:*:image/bmp:DLNA.ORG_PN=BMP_LRG";
		} else if (mimetype.equalsIgnoreCase("image/jpeg")) {
			Profile = "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG";
		} else if (mimetype.equalsIgnoreCase("image/gif")) {
			Profile = "http-get:*:image/gif:*";
		} else if (mimetype.equalsIgnoreCase("audio/mp4")) {
			Profile = "http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01";
		} else if (mimetype.equalsIgnoreCase("audio/amr")) {
			Profile = "http-get:*:audio/amr:DLNA.ORG_OP=01";
		} else if (mimetype.equalsIgnoreCase("audio/mpeg")) {
			if (ext.equalsIgnoreCase("mpeg"))
				Profile = "http-get:*:video/mpeg:DLNA.ORG_OP=01";
			else
				Profile = "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01";
		} else if (mimetype.equalsIgnoreCase("audio/x-ms-wma")) {
			Profile = "http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01";
		} else if (mimetype.equalsIgnoreCase("audio/x-wav")) {
			Profile = "http-get:*:audio/x-wav:DLNA.ORG_OP=01";
		} else if (mimetype.equalsIgnoreCase("audio/aac")) {
			Profile = "http-get:*:audio/aac:DLNA.ORG_OP=01";
		} else if (mimetype.equalsIgnoreCase("audio/x-wav")) {
			Profile = "http-get:*:audio/x-wav:DLNA.ORG_OP=01";
		} else if (mimetype.equalsIgnoreCase("application/ogg")) {
			Profile = "http-get:*:audio/ogg:DLNA.ORG_OP=01";
		} else if (mimetype.equalsIgnoreCase("audio/mid") 
				|| mimetype.equalsIgnoreCase("audio/midi")) {
			Profile = "http-get:*:audio/midi:DLNA.ORG_OP=01";
		} else {
			// For an unlisted type the profile is built from the MIME type itself. For example
			// "image/webp" contains neither "video" nor "audio" and gets
			// "http-get:*:image/webp:*", while "audio/flac" gets
			// "http-get:*:audio/flac:DLNA.ORG_OP=01". This indexOf test is case-sensitive, unlike
			// the matches above.
			Logger.debug(TAG, "[getProtocolInfo] Not support (mimetype, ext): (" + mimetype + ", " + ext + ")");
			if (mimetype.indexOf("video") < 0 && mimetype.indexOf("audio") < 0)
				Profile = "http-get:*:" + mimetype + ":*";
			else
				Profile = "http-get:*:" + mimetype + ":DLNA.ORG_OP=01";
		}
		return Profile;
	}

	/**
	 * @param ObjectType ex: Image, Audio, Video
	 * @param ObjectID
	 * @param thumbnailKind MediaStore.Video.Thumbnails.MINI_KIND or MICRO_KIND
	 * @return the JPEG-compressed thumbnail, or null
	 */
	public ByteArrayOutputStream getThumbnailByteArray(String ObjectType, long ObjectID, int thumbnailKind) {
		// The result is null whenever any step fails, so callers never receive an empty stream.
		Bitmap thumb = null;
		ByteArrayOutputStream bout = null;
		if (ObjectType != null && ObjectID >= 0) {
			// Any other thumbnailKind skips the lookup, leaving thumb null, so the method returns
			// null.
			if (thumbnailKind == MediaStore.Images.Thumbnails.MICRO_KIND || thumbnailKind == MediaStore.Images.Thumbnails.MINI_KIND) {
				if (ObjectType.equalsIgnoreCase(typeIMAGE)) {
					thumb = MediaStore.Images.Thumbnails.getThumbnail(mActivity.getContentResolver(), ObjectID, thumbnailKind, null);
					// fall back to the MICRO_KIND thumbnail
					if(thumb == null){
						Logger.debug(TAG, "[getThumbnailByteArray] Cannot get MINI_KIND thumbnail: " + ObjectID);
						thumb = MediaStore.Images.Thumbnails.getThumbnail(mActivity.getContentResolver(), ObjectID, MediaStore.Images.Thumbnails.MICRO_KIND, null);
						if(thumb==null)
							Logger.debug(TAG, "[getThumbnailByteArray] Cannot get MICRO_KIND thumbnail: " + ObjectID);
					}
				} else if (ObjectType.equalsIgnoreCase(typeVIDEO)) {
					// Video thumbnails have no second attempt with another kind, unlike images.
					thumb = MediaStore.Video.Thumbnails.getThumbnail(mActivity.getContentResolver(), ObjectID, thumbnailKind, null);
				}
				
				Logger.debug(TAG, "[getThumbnailByteArray] thumb = " + thumb);
			}
	
			if (thumb != null) {
				bout = new ByteArrayOutputStream();
				// Encodes as JPEG at quality 80 into memory. The stream is closed only after a
				// successful compress, and the bitmap is recycled only on that path, so the bitmap
				// must not be used after a successful return.
				if (thumb.compress(Bitmap.CompressFormat.JPEG, 80, bout)) {
					Logger.debug(TAG, "[getThumbnailByteArray] Thumbnail size = " + bout.size() + " byte(s)");

					try {
						bout.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					thumb.recycle();
				} else {
					//when thumb.compress fail
					Logger.debug(TAG, "[getThumbnailByteArray] cannot generate thumbnail");
					bout = null;
				}
			} else {
				Logger.debug(TAG, "[getThumbnailByteArray] thumb = null");
				bout = null;
			}
		} else {
			//invalid ObjectType or ObjectID
			Logger.debug(TAG, "[getThumbnailByteArray] canot query thumbnail, type == " + ObjectType + ", origId = " + ObjectID);
			bout = null;
		}
		
		return bout;
	}

	/**
	 * Converts the thumbnail stream to bytes and returns an empty array instead of null when no
	 * thumbnail exists, so callers can check the length. A non-numeric ObjectID throws
	 * NumberFormatException from Long.parseLong.
	 */
	public byte[] loadThumbnail(String type, String ObjectID, int thumbnailKind) {

		ByteArrayOutputStream bout = getThumbnailByteArray(type, Long.parseLong(ObjectID), thumbnailKind);

		byte[] thumbnail = null;
		if (bout == null) {
			Logger.debug(TAG, "[loadThumbnail] bout == null");
			thumbnail = new byte[0];
		} else {
			thumbnail = bout.toByteArray();
		}

		return thumbnail;
	}

	/**
	 * Opens the album art stream at "<audio media URI>/<mediaId>/albumart". It returns null for a
	 * negative ID or when the provider throws FileNotFoundException or IllegalStateException. A
	 * returned stream belongs to the caller, who must close it.
	 */
	public InputStream getAudioAlbumArt(String mediaId) {
		InputStream in = null;
		if(Long.parseLong(mediaId)<0) {
			//invalid ID
			Logger.error(TAG, "[getAudioAlbumArt] Illegal Argument: mediaId=" + mediaId);
		} else {
			try {
				Uri uri = Uri.parse(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "/" + mediaId + "/albumart");
				in = mActivity.getContentResolver().openInputStream(uri);
			} catch (FileNotFoundException ep) {
				Logger.debug(TAG, "[getAudioAlbumArt] FileNotFoundException = " + ep.getMessage());
				in = null;
			} catch (IllegalStateException el) {
				Logger.debug(TAG, "[getAudioAlbumArt] IllegalStateException = " + el.getMessage());
				in = null;
			}
		}

		return in;
	}

	/**
	 * Opens the image content by ID; a missing item gives null through the FileNotFoundException
	 * handler. The caller closes the stream. A non-numeric mediaId throws NumberFormatException
	 * from Long.parseLong before any lookup.
	 */
	public InputStream getImageStream(Cursor cu, String mediaId) {
		InputStream in = null;
		Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(mediaId));
		if (null == uri) {
			in = null;
		} else {
			try {
				in = mActivity.getContentResolver().openInputStream(uri);
			} catch (FileNotFoundException ep) {
				Logger.debug(TAG, "[getImageStream] FileNotFoundException = " + ep.getMessage());
				in = null;
			} catch (IllegalStateException el) {
				Logger.debug(TAG, "[getImageStream] IllegalStateException = " + el.getMessage());
				in = null;
			}
		}
		return in;
	}

	/**
	 * Same as getImageStream against the audio content URI; the caller owns and closes the
	 * returned stream.
	 */
	public InputStream getAudioStream(Cursor cu, String mediaId) {
		InputStream in = null;

		Uri uri = ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(mediaId));
		if (null == uri) {
			in = null;
		} else {
			try {
				in = mActivity.getContentResolver().openInputStream(uri);
			} catch (FileNotFoundException ep) {
				Logger.debug(TAG, "[getAudioStream] FileNotFoundException = " + ep.getMessage());
				in = null;
			} catch (IllegalStateException el) {
				Logger.debug(TAG, "[getAudioStream] IllegalStateException = " + el.getMessage());
				in = null;
			}
		}

		return in;
	}

	/**
	 * Same as getImageStream against the video content URI; the caller owns and closes the
	 * returned stream.
	 */
	public InputStream getVideoStream(Cursor cu, String mediaId) {
		InputStream in = null;

		Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.parseLong(mediaId));
		if (null == uri) {
			in = null;
		} else {
			try {
				in = mActivity.getContentResolver().openInputStream(uri);
			} catch (FileNotFoundException ep) {
				Logger.debug(TAG, "[getVideoStream] FileNotFoundException = " + ep.getMessage());
				in = null;
			} catch (IllegalStateException el) {
				Logger.debug(TAG, "[getVideoStream] IllegalStateException = " + el.getMessage());
				in = null;
			}
		}

		return in;
	}

	/**
	 * Fetches one item with that type's default projection, or returns null with a log line for an
	 * unknown type; type must be non-null.
	 */
	public Cursor getMediaCursor(String type, String MediaID) {
		Cursor cu = null;
		if (type.equalsIgnoreCase(typeIMAGE)) {
			cu = getImage(MediaID, null);
		} else if (type.equalsIgnoreCase(typeAUDIO)) {
			cu = getAudio(MediaID, null);
		} else if (type.equalsIgnoreCase(typeVIDEO)) {
			cu = getVideo(MediaID, null);
		} else {
			Logger.debug(TAG, "[getMediaCursor] Query Type is not correct !");
		}

		return cu;
	}

	/**
	 * Dispatches to the matching stream opener. An unknown type returns null with no log line,
	 * unlike getMediaCursor.
	 */
	public InputStream getMediaStream(String type, Cursor cu, String MediaID) {
		InputStream is = null;
		if (type.equalsIgnoreCase(typeIMAGE)) {
			is = getImageStream(cu, MediaID);
		} else if (type.equalsIgnoreCase(typeAUDIO)) {
			is = getAudioStream(cu, MediaID);
		} else if (type.equalsIgnoreCase(typeVIDEO)) {
			is = getVideoStream(cu, MediaID);
		}
		return is;
	}

	/**
	 * Treats the album art as present only when the stream opens and available() reports more than
	 * zero bytes. An open failure, an IOException or a zero estimate all give false.
	 */
	public boolean hasAudioAlbumArt(long mediaId) {
		boolean bHasAlbumArt = false;

		if(mediaId<0) {
			//invalid ID
			Logger.error(TAG, "[hasAudioAlbumArt] Illegal Argument: mediaId=" + mediaId);
			return bHasAlbumArt;
		}
		
		InputStream ins = null;
		long nAlbumArtSize = 0;
		
		try {
			Uri uri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "/" + mediaId + "/albumart");
			ins = mActivity.getContentResolver().openInputStream(uri);
			
			if (ins != null) {
				try {
					nAlbumArtSize = ins.available();
				} catch (IOException e) {
					Logger.debug(TAG, "[hasAudioAlbumArt] IOException = " + e.getMessage());
				}
			}
		} catch (FileNotFoundException ep) {
			Logger.debug(TAG, "[hasAudioAlbumArt] FileNotFoundException = " + ep.getMessage());
		} catch (IllegalStateException el) {
			Logger.debug(TAG, "[hasAudioAlbumArt] IllegalStateException = " + el.getMessage());
		}
		
		// The stream is closed here on every path where it was opened, since this method only
		// probes for the art and never hands the stream on.
		if (null != ins) {
			if (nAlbumArtSize > 0)
				bHasAlbumArt = true;
			try {
				ins.close();
			} catch (IOException e) {
			}
		}
		
		return bHasAlbumArt;
	}
}
