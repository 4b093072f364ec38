/*
 * Exposes local MediaStore content through the browse-handler interface: subclasses supply the
 * query URI, URL prefix, UPnP item class and album-art query, and implement resultQuery. This base
 * class builds the SQL selections for bucket, single-item and per-day browsing and hands them to
 * resultQuery. MetadataConfigurer turns a row of the query cursor into a CLDLMetadata with one
 * resource. Bucket listings go through BucketCacheService, and thumbnails go through
 * ThumbnailCacheService, either generated synchronously or queued against result.ticket. Every
 * query uses the shared mContentResolver, which only the Context constructor sets, so it must be
 * assigned before any browse or delete runs.
 */
package com.torletro.spark.directory.mediastore;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;

import com.torletro.spark.cache.BucketCacheService;
import com.torletro.spark.cache.BucketThumbnailMapBuilder;
import com.torletro.spark.cache.ThumbnailCacheService;
import com.torletro.spark.directory.CLDL;
import com.torletro.spark.directory.CLDLAbsBrowseHandler;
import com.torletro.spark.directory.CLDLBrowseArgument;
import com.torletro.spark.directory.CLDLBrowseResult;
import com.torletro.spark.directory.CLDLContainer;
import com.torletro.spark.directory.CLDLItem;
import com.torletro.spark.directory.CLDLMetadata;
import com.torletro.spark.directory.UPnPItemInputStream;
import com.torletro.spark.utilities.DLNAUtils;
import com.torletro.spark.utilities.Logger;
import com.torletro.spark.utilities.MusicUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class CLDLAbsMediaStoreMVPHandler extends CLDLAbsBrowseHandler implements CLDL{
	private static final String TAG = CLDLAbsMediaStoreMVPHandler.class.getSimpleName();


	protected static final String ID_PREFIX_LOCALMEDIA          = "localmedia";
	protected static final String ID_PREFIX_DATE                = "date";
	protected static final String ID_PREFIX_HOME                = "home";
	protected static final String ID_PREFIX_ALL                 = "all";
	protected static final String ID_PREFIX_PLAYLIST            = "playlist";
	protected static final String ID_PREFIX_MY_FAVORITE         = "myfavorite";

	protected static final String DATE_ALIAS                    = "date";
	protected static final String DATE_ID_ALIAS                 = "date_id";
	protected static final String DATE_BUCKET_CONTAINER_NAME    = "date";
	/**
	 * Column compared against day boundaries in seconds in browseDateContainer, so the query run
	 * by resultQuery must provide it.
	 */
	protected static final String LOCALTIME                     = "localtime";
	/**
	 * Cursor column looked up by MetadataConfigurer; when the cursor lacks it, no dateTaken tag is
	 * written.
	 */
	protected static final String FORMATTED_TAKEN_DATE          = "fmDateTaken";

	/**
	 * 86400 seconds; since this is a long, the day arithmetic in browseDateContainer is done in
	 * long and does not overflow int.
	 */
	protected static final long SECONDS_IN_DAY                  = 24 * 60 * 60;
	protected static final long MILLI_SECONDS_IN_DAY            = 1000 * SECONDS_IN_DAY;

	private static final String MEDIA_PLAYLIST_NAME             = "Media Playlist";

	protected abstract Uri getQueryUri();
	public abstract String getUrlPrefix();
	protected abstract String getMediaItemUPnPClass();

	protected abstract String getAlbumArtQuerySelection();
	protected abstract String[] getAlbumArtQueryProjection();
	protected abstract Uri getAlbumArtQueryUri();
	protected abstract String getAlbumArtQueryData();
	protected abstract String getAlbumArtQueryAlbumId();
	protected abstract void resultQuery(final String selection, final String[] selectionArgs, final String sortOrder, final CLDLBrowseArgument arg, final CLDLBrowseResult result);

	/**
	 * Information collected from a given media record.  Note that different media types may
	 * have various information available.
	 *
	 */
	protected class MetadataConfigurer {
		/**
		 * Each index stays -1 when the cursor lacks that column, because getColumnIndex returns -1
		 * for unknown names. The optional columns are checked for >= 0 before use, but id, title,
		 * data, size, MIME type, bucket name and description are read unconditionally, so the
		 * cursor must carry them.
		 */
		int colId        = -1;

		int colTitle     = -1;
		int colBucketName = -1;

		int colDescription = -1;

		int colData      = -1;

		int colSize      = -1;

		int colMimeType  = -1;

		int colOrientation     = -1;

		int colFormattedTakenDate = -1;

		int colDuration        = -1;

		int colResolution      = -1;

		int colArtist          = -1;
		int colAlbumId	       = -1;
		int colLocalTime	   = -1;

		/**
		 * Given a query cursor with known information available, optimize metadata fields for what is available
		 * in cursor.
		 */
		public MetadataConfigurer(Cursor cursor) {

			colId = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
			colTitle = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
			colData = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			colSize = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
			colMimeType = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);

			colBucketName = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);

			// Audio cursors have no bucket display name, so the album name serves as the bucket,
			// and it later becomes metadata.setAlbum.
			if(colBucketName < 0)
			{
				colBucketName = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
			}

			colDescription = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DESCRIPTION);

			// When there is no description column, the display name is used instead.
			if(colDescription < 0)
			{
				colDescription = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
			}

			colOrientation = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
			colResolution = cursor.getColumnIndex(MediaStore.Images.ImageColumns.RESOLUTION);

			colDuration = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);

			colAlbumId = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
			colArtist = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);

			colFormattedTakenDate = cursor.getColumnIndex(FORMATTED_TAKEN_DATE);

		}
		/**
		 * Take records from cursor and record information from row at current cursor position.
		 * @return CLDLMetadata
		 */
		public CLDLMetadata configureMetadata(Cursor c)
		{
			CLDLMetadata metadata = new CLDLMetadata();
			CLDLMetadata.Res res  = new CLDLMetadata.Res();

			// For easier access, process all data
			final String sId	 = c.getString(colId);
			final String title   = c.getString(colTitle);
			final String bucketName = c.getString(colBucketName);
			final String desc    = c.getString(colDescription);
			final String data    = c.getString(colData);
			final String mimeType = c.getString(colMimeType);
			final String size    = c.getString(colSize);

			// Now populate data

			// Resource attributes
			if(colOrientation >= 0)
			{
				res.setTagValue("orientation", c.getString(colOrientation));
			}

			if(colResolution >= 0)
			{
				res.setTagValue("resolution", c.getString(colResolution));
			}

			if(colDuration >= 0)
			{
				// Duration arrives in milliseconds and is stored as hh:mm:ss by
				// formatDurationString.
				res.setTagValue("duration", formatDurationString(c.getString(colDuration)));
			}

			if(colFormattedTakenDate >= 0)
			{
				String formattedTakenDate = c.getString(colFormattedTakenDate);
				res.setTagValue("dateTaken", formattedTakenDate);
			}

			// Metadata attributes
			if(colArtist >= 0)
			{
				metadata.setArtist(c.getString(colArtist));
			}

			if(colAlbumId >= 0)
			{
				metadata.setAlbumId(c.getString(colAlbumId));
			}

			// Appends the row id as a path segment, e.g. id "42" gives the query URI followed by
			// "/42", which becomes the localurl tag.
			Uri uri = Uri.withAppendedPath(getQueryUri(), sId);
			String uriStr = uri.toString();

			metadata.setTitle(title);
			metadata.setDescription(desc + " content uri: " + uriStr);
			metadata.setAlbum(bucketName);
			metadata.setItemClass(getMediaItemUPnPClass());

			res.setTagValue("size", size);
			// The url tag is the subclass prefix plus the bare id, localurl is the content URI and
			// filepath is the DATA column; destroyObject later reads filepath to remove the file.
			res.setTagValue("url", getUrlPrefix() + sId);
			res.setTagValue("localurl", uriStr);

			res.setTagValue("filepath", data);
			res.setTagValue("mimetype", mimeType);

			// The DLNA protocolInfo is derived from the MIME type alone.
			res.setTagValue("protocolInfo", DLNAUtils.getProtocolInfo(mimeType));
			metadata.addRes(res);
			return metadata;
		}
	};

	/**
	 * Base for nested handlers that share the outer class's resolver and abstract query hooks; the
	 * one-argument constructor uses the "localmedia" prefix.
	 */
	protected abstract class LocalMediaSubHandler extends CLDLAbsBrowseHandler {
		public LocalMediaSubHandler(String idPrefix, String name) {
			super(idPrefix, name);
		}

		public LocalMediaSubHandler(String name) {
			super(CLDLAbsMediaStoreMVPHandler.ID_PREFIX_LOCALMEDIA, name);
		}

		@Override
		public CLDLContainer getRootContainer(String parentId)
		{
			/**
			 * This is a "wrapper" container, since our handler architecture does not
			 * support back tracking indexes.
			 */
			return new CLDLContainer(mIdPrefix, parentId, -1, mName);
		}

		@Override
		@Deprecated
		public UPnPItemInputStream getItemInputStream(CLDLBrowseArgument arg)
		{
			// Always logs a stack trace and returns null.
			try {
				throw new Exception("has been deprecated");
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public void destroyObject(CLDLBrowseArgument arg, JSONArray mediaIds, CLDLBrowseResult result) {
			// A null or empty id returns at once, without deleting anything or sending the change
			// notification.
			if (arg.id == null || arg.id.length() == 0) {
				return;
			}
			// Deal with mediaIds.
			for (int i = 0; i < mediaIds.length(); i++) {
				final String where = Media._ID + "=?";
				String mediaItemId = null;
				try {
					mediaItemId = mediaIds.getString(i);
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}
				// Only the text after the last underscore is the MediaStore id, e.g. "4_date_2_57"
				// gives "57". When there is no underscore, lastIndexOf returns -1, so the whole
				// string is used.
				mediaItemId = mediaItemId.substring(mediaItemId.lastIndexOf("_") + 1);
				final String[] selArgs = new String[] { mediaItemId };

				CLDLBrowseResult itemToDelete = new CLDLBrowseResult();
				// Looks the row up first so its filepath is still known after the MediaStore entry
				// is deleted; deleting first would lose the path to the file.
				resultQuery(where, selArgs, null, arg, itemToDelete);
				// If the object exists in the library.
				if(itemToDelete.getTotalMatches() != 0) {
					// First delete entry in MediaStore.
					mContentResolver.delete(getQueryUri(), where, selArgs);
					// Then delete media file on file system.
					String path = itemToDelete.get(0).getMetadata().getRes(0).getTagValue("filepath");
					// Path taken from the filepath tag of the first resource of the first matching
					// item.
					File file = new File(path);
					try {
						Logger.debug(TAG, "To delete file " + path);
						if (!file.delete()) {
							Logger.warning(TAG, "Failed to delete file " + path);
						}
					} catch (SecurityException se) {
						Logger.warning(TAG, "Security Exception thrown when deleting file " + path);
					}
				}
			}

			// Sent once after all ids have been processed, even when none of them matched.
			mContentResolver.notifyChange(Uri.parse("content://media"), null);
		}

		@Override
		public abstract void browse(CLDLBrowseArgument arg, CLDLBrowseResult result);
	}

	protected class HomeHandler extends LocalMediaSubHandler {
		/**
		 * Total number of failed random picks allowed across the whole browse call, not per item.
		 */
		private final static int MAX_RETIRES = 3;

		public HomeHandler(String name) {
			super(ID_PREFIX_HOME, name);
		}

		@Override
		public void browse(CLDLBrowseArgument arg, CLDLBrowseResult result) {
			result.callerId = arg.fullId;
			// Forces synchronous thumbnail generation so album art paths are already available
			// when getAlbumArt builds the items.
			arg.isSyncGenThumbnail = true;

			String[] projection = null;
			Cursor c = null;
			int colData = -1;
			int colAlbumId = -1;
			// For music, rows come from the album-art query. If that query returns no rows, it
			// falls back to plain media ids, as the non-music branch does.
			if(arg.fullId.indexOf("music")>=0)
			{
				projection = getAlbumArtQueryProjection();
				String selection = getAlbumArtQuerySelection();
				try {
					c = mContentResolver.query(getAlbumArtQueryUri(), projection,
							selection, null, null);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				if (c != null) {
					//For audio.
					if (c.getCount() == 0) {
						c.close();
						projection = new String[] { Media._ID };
						c = mContentResolver.query(getQueryUri(), projection,
								null, null, null);
						// The projection has only _ID, so index 0 makes origId a media id rather
						// than an album id.
						colAlbumId = 0;
					} else {
						colAlbumId = c.getColumnIndex(getAlbumArtQueryAlbumId());
						colData = c.getColumnIndex(getAlbumArtQueryData());
					}
				}
			} else {
				projection = new String[] { Media._ID };
				c = mContentResolver.query(getQueryUri(), projection,
						null, null, null);
				colAlbumId = 0;
			}

			if (null == c || c.getCount() == 0) {
				result.setTotalMatches(0);
				if (c != null) {
					c.close();
				}
				return;
			}

			int num = c.getCount();
			// Picks rows at random with replacement, so the same row can be returned more than
			// once in a single result.
			Random random = new Random(new Date().getTime());

			int count = 0;
			int retires = 0;
			// Stops once returnCount items are added. After three failed picks in total, the next
			// pick breaks out of the loop whatever it finds, so fewer than returnCount items can
			// come back. A returnCount of zero or less adds nothing.
			while(count < arg.returnCount)
			{
				c.moveToPosition(random.nextInt(num));

				// Now get result object feed it
				CLDLMetadata metadata =
						new CLDLMetadata();

				// Get id, title
				final long origId = c.getLong(colAlbumId);
				// Only the album-art cursor has a data column; on the fallback paths data stays
				// null and is passed to getAlbumArt as null.
				String data = null;
				if (colData > -1) {
					data = c.getString(colData);
				}

				if(arg.fullId.indexOf("music")>=0) {
					// Music rows without artwork from MusicUtils (song id 0, album id origId)
					// count as a failed pick.
					if(MusicUtils.getArtwork(mContentResolver, 0L, origId) == null && retires < MAX_RETIRES)
					{
						++retires;
						continue;
					}
					if (retires >= MAX_RETIRES) {
						break;
					}
				}

				final String albumArt = getAlbumArt(arg, result, origId, data);
				// An empty or null album art counts as a failed pick, under the same shared retry
				// budget.
				if ((albumArt == null || albumArt.length() == 0) && retires < MAX_RETIRES) {
					++retires;
					continue;
				}
				if (retires >= MAX_RETIRES) {
					break;
				}

				Logger.debug(TAG, "HomeHandler::browse:[" +arg.fullId+ "] data:["+data+"] albumArt:["+albumArt+"]");
				metadata.setAlbumArtURI(albumArt);
				metadata.setItemClass(getMediaItemUPnPClass());

				// The item id is the bare row id, with arg.id as its parent.
				final String id = String.valueOf(origId);
				// build element and feed it
				CLDLItem item = new CLDLItem(id, arg.id, metadata);
				result.add(item);
				++count;
			}
			c.close();
			// Reports the cursor's row count, not the number of items added.
			result.setTotalMatches(num);
		}
	}

	public CLDLAbsMediaStoreMVPHandler(Context context, String prefix, String rootContainerName, String allContainerName, String localmediaContainerName)
	{
		super(prefix, rootContainerName);
		// Only this constructor obtains the resolver; the other container names are not kept.
		mContentResolver = context.getContentResolver();
	}

	public CLDLAbsMediaStoreMVPHandler(String prefix, String rootContainerName)
	{
		super(prefix, rootContainerName);
	}
	/**
	 * Shared by every query in this class and by the nested handlers.
	 */
	protected ContentResolver mContentResolver = null;

	protected void browseRoot(String[] projection, String selection,
			String[] selectionArgs, String sortOrder, CLDLBrowseArgument arg,
			CLDLBrowseResult result, String bucketIdColName,
			String bucketNameColName, BucketFactory bucketFactory,
			BucketThumbnailMapBuilder thumbnailMapBuilder) {
		// Get buckets containing items
		ArrayList<Bucket> bucketList =
				BucketCacheService.createBuckets(mContentResolver, getQueryUri(), arg.fullId, projection, selection, selectionArgs, sortOrder, bucketIdColName, bucketNameColName, bucketFactory, thumbnailMapBuilder);

		// A null list means the query produced no buckets.
		if(bucketList == null) // no items
		{
			result.setTotalMatches(0);
		}
		else
		{
			// Holds the list's monitor while a page is taken from it and read, so other code that
			// locks the same list cannot change it meanwhile.
			synchronized (bucketList) {
				// Get thumbnails as configured
				List<Bucket> subBucketList;
				// Synchronous mode resolves thumbnails before returning; asynchronous mode ties
				// thumbnail work to result.ticket.
				if(arg.isSyncGenThumbnail)
				{
					subBucketList = BucketCacheService.getBucketsWithSyncGenThumbnail(mContentResolver, bucketList, (int)arg.startIndex, (int)arg.returnCount);
				}
				else
				{
					subBucketList = BucketCacheService.getBucketsWithAsyncGenThumbnail(result.ticket, bucketList, (int)arg.startIndex, (int)arg.returnCount);
				}
				// populate result from subset
				if(subBucketList != null) {
					for(int i=0;i<subBucketList.size();i++)
					{
						Bucket b = subBucketList.get(i);

						// Container id is the bucket id with an empty parent. The child count is
						// passed to the constructor and set again below.
						CLDLContainer container = new CLDLContainer(String.valueOf(b.id), "", b.childCount, b.name, b.albumArtURI, b.artist);
						result.add(container);
						container.setChildCount(b.childCount);
					}
					// Total matches is the number of all buckets, not the page size, so callers
					// can page using startIndex and returnCount.
					result.setTotalMatches(bucketList.size());
				}
				else
				{
					result.setTotalMatches(0);
				}
			}
		}
	}

	protected void browseContainer(String bucketIdColName, String sortOrder, CLDLBrowseArgument arg, CLDLBrowseResult result)
	{
		// An empty id or "0" selects items with no bucket, e.g. for column bucket_id: "bucket_id
		// IS NULL OR bucket_id = '' OR bucket_id = 0".
		if (arg.id == null || arg.id.length() <= 0 || arg.id.equals("0")) {
			final StringBuilder sbSelection = new StringBuilder(256);
			sbSelection.append(bucketIdColName).append(" IS NULL OR ")
			.append(bucketIdColName).append(" = '' OR ")
			.append(bucketIdColName).append(" = 0");
			resultQuery(sbSelection.toString(), null, sortOrder, arg, result);
		} else {
			String selection = bucketIdColName + " = ?";
			String[] selectionArgs = new String[]{ arg.id };
			resultQuery(selection, selectionArgs, sortOrder, arg, result);
		}
		// Runs after the query so that it applies to the objects resultQuery has just added.
		result.appendObjectIdPrefix(arg.id);
	}

	protected void browseSingleItem(CLDLBrowseArgument arg, CLDLBrowseResult result)
	{
		String selection = Media._ID + "=?";
		// Uses the same rule as destroyObject: only the text after the last underscore is the row
		// id.
		String[] selectionArgs = { arg.id.substring(arg.id.lastIndexOf("_")+1) };
		resultQuery(selection, selectionArgs, null, arg, result);
		result.appendObjectIdPrefix(arg.id);
	}

	protected void browseDateContainer(String bucketId, String dateId, String sortOrder, CLDLBrowseArgument arg, CLDLBrowseResult result)
	{
		// dateId is a day index, and non-numeric text throws NumberFormatException. For example,
		// "2" selects LOCALTIME in [172800, 259200) seconds.
		int date = Integer.parseInt(dateId);

		String dateInSeconds = String.valueOf(date * SECONDS_IN_DAY);
		String datePlus1InSeconds = String.valueOf((date + 1) * SECONDS_IN_DAY);

		final StringBuilder sbSelection = new StringBuilder(256);
		// A negative dateId (the "-1" container) instead selects undated items, where DATE_TAKEN
		// is null, empty or negative.
		if(date >= 0)
		{
			sbSelection.append(Media.BUCKET_ID).append(" = ? AND ")
			.append(Media.DATE_TAKEN).append(" IS NOT NULL AND ")
			.append(Media.DATE_TAKEN).append(" >= 0 AND ")
			.append(LOCALTIME).append(" >= ").append(dateInSeconds).append(" AND ")
			.append(LOCALTIME).append(" < ").append(datePlus1InSeconds);
		}
		else	// -1
		{
			sbSelection.append(Media.BUCKET_ID).append(" = ? AND (")
			.append(Media.DATE_TAKEN).append(" IS NULL OR ")
			.append(Media.DATE_TAKEN).append(" = '' OR ")
			.append(Media.DATE_TAKEN).append(" < 0)");
		}
		String[] selectionArgs = { bucketId };

		resultQuery(sbSelection.toString(), selectionArgs, sortOrder, arg, result);
		result.appendObjectIdPrefix(bucketId + "_" + ID_PREFIX_DATE + "_" + dateId);	// e.g."4_date_2"
	}

	/**
	 * Converts milliseconds to zero-padded hh:mm:ss, e.g. "3725000" gives 3725 s, which is hour 1,
	 * remainder 125, min 2, sec 5, so "01:02:05". Null gives "", text that is not an int throws,
	 * and hours of 100 or more print with three digits.
	 */
	protected String formatDurationString(String strTmp) {

		String ret = "";
		if(strTmp != null)
		{
			int n = Integer.parseInt(strTmp);

			n = n/1000;
			int hour = 0;
			if (n >= 3600) {
				hour = n / 3600;
			}
			n = n % 3600;
			int min = 0;
			if (n >= 60) {
				min = n / 60;
			}

			int second = 0;
			second = n % 60;

			String hourStr = Integer.toString(hour);
			if (hourStr.length() <= 1) {
				hourStr = "0" + hourStr;
			}

			String minStr = Integer.toString(min);

			if (minStr.length() <= 1) {
				minStr = "0" + minStr;
			}

			String secondStr = Integer.toString(second);

			if (secondStr.length() <= 1) {
				secondStr = "0" + secondStr;
			}
			ret = hourStr + ":" + minStr + ":" + secondStr;
		}
		return ret;
	}

	/**
	 * Returns "" when there is no media path. In asynchronous mode it returns the cached path on a
	 * hit; on a miss, or when the lookup throws, it queues a task under result.ticket and returns
	 * "". In synchronous mode it returns whatever ThumbnailCacheService.getThumbnailPath produces.
	 */
	protected String getThumbnail(CLDLBrowseArgument arg, CLDLBrowseResult result, long origId, String mediaFilePath, int type) {
		String thumbnailPath = null;
		if (mediaFilePath == null) {
			thumbnailPath = "";
		} else if (!arg.isSyncGenThumbnail) {
			try {
				thumbnailPath = ThumbnailCacheService.getThumbnailPathIfHit(origId, mediaFilePath, type);
			} catch (FileNotFoundException e) {
				Logger.error(TAG, e);
			}
			if (thumbnailPath == null) {
				ThumbnailCacheService.addGetThumbnailTask(result.ticket, origId, mediaFilePath, type);
				thumbnailPath = "";
			}
		} else {
			thumbnailPath = ThumbnailCacheService.getThumbnailPath(mContentResolver, origId, mediaFilePath, type);
		}
		return thumbnailPath;
	}

	/**
	 * Returns null only for a null path; an empty path still yields a JPEG_TN resource whose
	 * localurl and filepath are empty.
	 */
	protected CLDLMetadata.Res getThumbnailResource(String thumbnailPath) {
		CLDLMetadata.Res res_tn = null;
		if (thumbnailPath != null) {
			res_tn = new CLDLMetadata.Res();
			res_tn.setTagValue("protocolInfo", "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN");
			res_tn.setTagValue("localurl", thumbnailPath);
			res_tn.setTagValue("filepath", thumbnailPath);
		}
		return res_tn;
	}

	protected CLDLMetadata.Res getThumbnailResource(CLDLBrowseArgument arg, CLDLBrowseResult result, long origId, String data, int type)
	{
		String thumbnailPath = getThumbnail(arg, result, origId, data, type);
		return getThumbnailResource(thumbnailPath);
	}

	/**
	 * HomeHandler treats a null or empty return as a failed pick.
	 */
	protected abstract String getAlbumArt(CLDLBrowseArgument arg, CLDLBrowseResult result, long origId, String data);

	/**
	 * Returns the DATA column for the id, or null when the cursor is null or has no row; the
	 * cursor is closed in both cases.
	 */
	protected String getMediaData(long origId)
	{

		String[] projection = { Media.DATA };
		String[] selectionArgs = { String.valueOf(origId) };
		Cursor c = mContentResolver.query(getQueryUri(), projection, "_id=?",
				selectionArgs, null);
		String mediaData = null;
		if (c != null && c.moveToFirst()) {
			mediaData = c.getString(0);
		}
		if (c != null) {
			c.close();
		}
		return mediaData;
	}

	/**
	 * Builds "_id IN (3,8,15)" from the ids and returns those that still have rows, in cursor
	 * order, with duplicates collapsed. A null cursor gives null rather than an empty list.
	 */
	protected List<Integer> getExistingMediaList(List<Integer> mediaList)
	{

		List<Integer> list = null;

		final String[] PROJECTION = { MediaStore.MediaColumns._ID };
		final String idCol = MediaStore.MediaColumns._ID;

		// Build WHERE statement condition
		StringBuilder where = new StringBuilder();
		where.append(idCol).append(" IN (");
		Iterator<Integer>	iter = mediaList.iterator();
		while(iter.hasNext())
		{
			where.append(iter.next());
			if(iter.hasNext())
			{
				where.append(",");
			}
		}
		where.append(")");
		Cursor cursor = mContentResolver.query(getQueryUri(), PROJECTION,
				where.toString(), null, null);

		if(cursor != null)
		{
			int colMediaItemId = cursor.getColumnIndexOrThrow(idCol);

			// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is skipped and
			// an empty list is returned.
			cursor.moveToFirst();

			List<Integer>	existingItems = new LinkedList<Integer>();
			while (!cursor.isAfterLast()) {
	    		int itemId = cursor.getInt(colMediaItemId);
	    		existingItems.add(itemId);

				cursor.moveToNext();
			}
			cursor.close();
			list = existingItems;
		}
		return list;
	}
}
