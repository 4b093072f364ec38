/*
 * Serves paged lists of audio items from the Android MediaStore. Most paths follow the same steps:
 * query the external Files table with a selection, cut a window from startIndex and
 * requestedCount, optionally re-read that window's rows from Audio.Media by id, build items
 * through ItemFactory, and attach album art from the CacheManager map. Instances share the static
 * lastQueryId, which queryRecordsWithArgs writes and queryArtistFiles reads to choose its branch.
 * The cache is created and loaded only by the public constructor, and every paging method reads
 * it. queryAllFiles also builds a letter index over all titles when the first page is requested.
 */
package com.torletro.spark.mediastore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Files.FileColumns;
import android.util.Log;
import android.util.SparseArray;

import com.torletro.mediacloud.util.PathUtil;
import com.torletro.spark.browse.AlbumArtInfo;
import com.torletro.spark.browse.BrowseResult;
import com.torletro.spark.browse.MediaItem;
import com.torletro.spark.browse.MusicEntry;
import com.torletro.spark.browse.QueryParams;
import com.torletro.spark.browse.ResultItem;
import com.torletro.spark.query.MediaQuery;
import com.torletro.spark.query.QueryListener;
import com.torletro.util.DebugLog;
import com.torletro.util.StringUtil;
import com.torletro.util.ThumbnailHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Browse handler for music that answers album, artist, column and all-files requests with
 * ResultItem or MusicEntry rows and sets totalCount to the size of the whole match, not of the
 * page.
 */
public class MediaStoreMusicHandler extends BaseHandler
{
	static final String TAG = MediaStoreMusicHandler.class.getSimpleName();

	/**
	 * Files URI taken from BaseHandler.mediaUri; the IS_MUSIC queries, MediaQuery and getFilesUri
	 * use it, while several paths here build their own external Files URI instead.
	 */
	private final static Uri filesUri = com.torletro.spark.mediastore.BaseHandler.mediaUri;
	private final static Uri albumsUri = Audio.Albums.EXTERNAL_CONTENT_URI;
	/**
	 * LIKE patterns bound one per placeholder in queryAllFiles; the leading % matches any prefix,
	 * so "%.mp3" matches every path ending in .mp3, and SQLite LIKE ignores ASCII case, so ".MP3"
	 * matches too.
	 */
	private final static String[] audioExtensions = new String[] {
		"%.aac",
		"%.ape",
		"%.flac",
		"%.m4a",
		"%.mid",
		"%.mka",
		"%.mp3",
		"%.ogg",
		"%.wav",
		"%.wma",
		};
	/**
	 * Passed to MediaQuery.query; in the fallback queries of queryAlbumFiles and queryArtistFiles
	 * the same patterns are OR-ed as a match condition, so those fallbacks select files ending in
	 * .ape or .wma.
	 */
	private final static String[] excludedExtensions = new String[]{
		"%.ape",
		"%.wma"
	};

	/**
	 * Static, so shared by every instance; stays -1 until queryRecordsWithArgs gets a non-null
	 * result, and queryArtistFiles compares the requested artist id against it.
	 */
	private static int lastQueryId = -1;

	/**
	 * The upper(...) expressions are aliased as upper_artist and upper_album so an ORDER BY can
	 * name them and sort without regard to case.
	 */
	static final String[] musicColumns = { 
		Audio.Media._ID, 
		Audio.Media.ARTIST_ID, 
		Audio.Media.ARTIST, 
		"upper(" + Audio.Media.ARTIST + ") as `upper_artist`", 
		Audio.Media.ALBUM_ID, 
		Audio.Media.ALBUM, 
		"upper(" + Audio.Media.ALBUM + ") as `upper_album`", 
		Audio.Media.DATA 
	};

	/**
	 * Projection for both the Files and Audio.Media queries; the upper_album alias must stay,
	 * because every order string "upper_album,album,track,title" passed in by queryByColumn names
	 * it.
	 */
	public static final String[] fileColumns = new String[] {   
		Audio.Media._ID,
		Audio.Media.TITLE,
		Audio.Media.ALBUM,
		Audio.Media.ALBUM_ID,
		"upper(" + Audio.Media.ALBUM + ") as `upper_album`",
		Audio.Media.DATA,
		Audio.Media.SIZE,
		Audio.Media.DURATION,
		Audio.Media.MIME_TYPE,
		Audio.Media.ARTIST,
		Audio.Media.DISPLAY_NAME,
		Audio.Media.TRACK,
		Audio.Media.IS_MUSIC   
	};

	/**
	 * Null until the public constructor runs; the paging methods call getAlbumArtMap on it without
	 * a check, so they need an instance built through that constructor.
	 */
	private CacheManager cache = null;

	/**
	 * Host fields copied from the constructor arguments.
	 */
	String hostId;
	String hostName;
	String hostType;

	/**
	 * Turns a column and params.itemId into a query. A non-empty itemId is bound as "column = ?"
	 * and routed by column: album_id to queryAlbumFiles, artist_id to queryArtistFiles, anything
	 * else to resultQuery. For example column "album_id" with itemId "12" gives
	 * queryAlbumFiles("album_id = ?", ["12"], ...). A null or empty itemId instead selects rows
	 * whose column is NULL, empty or 0, with no arguments. All branches sort by upper_album,
	 * album, track, title.
	 */
	final void queryByColumn(String column, QueryParams params, BrowseResult result)
	{
		if (params.itemId != null && params.itemId.length() > 0) {
			String selection = column + " = ?";
			String[] selectionArgs = { params.itemId };
			if (column.equals("album_id")) {
				queryAlbumFiles(selection, selectionArgs, "upper_album,album,track,title", params, result);
			} else if (column.equals("artist_id")) {
				queryArtistFiles(selection, selectionArgs, "upper_album,album,track,title", params, result);
			} else {
				resultQuery(selection, selectionArgs, "upper_album,album,track,title", params, result);
			}
		} else {
			// Items without a value in this column
			StringBuilder sb = new StringBuilder(256);
			// The column name is pasted into the SQL text unescaped, so it must be a real column
			// name, never free text.
			sb.append(column).append(" IS NULL OR ").append(column).append(" = '' OR ").append(column).append(" = 0");
			resultQuery(sb.toString(), null, "upper_album,album,track,title", params, result);
		}
		// Set after the query in every case, including when nothing matched.
		result.setObjectId(params.itemId);
	}

	@Override public final String getIdPrefix() { return "1$"; }
	@Override protected final Uri getFilesUri() { return filesUri; }
	@Override protected final Uri getAlbumsUri() { return albumsUri; }

	/**
	 * Stores the host fields and registers three sub-handlers under the keys "localmedia", "home"
	 * and "playlist". The trailing byte is not read here; it gives this overload a signature
	 * separate from the public one. This constructor alone leaves cache null.
	 */
	private MediaStoreMusicHandler( Context con, String object_id, String parent_id,
		String host_id, String host_name, String host_type, String playlistPath, byte flag )
	{
		super(con, object_id, parent_id);
		Log.d(TAG, "Initialize CLDLMediaStoreMusicHandler");

		hostId = host_id;
		hostName = host_name;
		hostType = host_type;

		initAndRegister("localmedia", new LocalMediaHandler(this, "localmedia"));
		initAndRegister("home", new HomeIconsHandler(this, "Home Icons"));
		initAndRegister( "playlist", new PlaylistHandler(con, "playlist", playlistPath, this, 1));
	}

	/**
	 * Public entry point: chains to the private constructor, then creates the album art cache and
	 * loads it from the inherited resolver before any query can run.
	 */
	public MediaStoreMusicHandler( Context con, String object_id, String parent_id,
		String host_id, String host_name, String host_type, String playlistPath )
	{
		this(con, object_id, parent_id, host_id, host_name, host_type, playlistPath, (byte) 0);
		cache = new CacheManager();
		cache.load(resolver);				
	}

	/**
	 * Same as queryRecordsWithArgs with no selection arguments and no HAVING clause.
	 */
	@Override
	protected final void queryRecords(String[] projection, String selection,
		String order, QueryParams params, BrowseResult result,
		String tableName, BrowseCriteria bc, QueryListener listener)
	{
		queryRecordsWithArgs(projection, selection, null,/* selectionArgs */ order, params, result,
				tableName, null, bc, listener);
	}

	/**
	 * Gets the full match list from MediaQuery, which also receives excludedExtensions, and
	 * converts one page of it into MusicEntry rows. A null list means zero results and leaves
	 * lastQueryId untouched. The page comes from the resolver when params.fromDatabase is set,
	 * otherwise from result.dataSource. totalCount is the size of the whole list; for example,
	 * with a 120-record list and any page of it, totalCount is 120.
	 */
	@Override
	protected final void queryRecordsWithArgs(String[] projection, String selection, String[] selectionArgs,
			String order, QueryParams params, BrowseResult result,
			String tableName, String having, BrowseCriteria bc,
			QueryListener listener) {
				ArrayList<AudioRecord> queryResults = MediaQuery.query(resolver,
					filesUri, params.objectId, projection, selection,
					selectionArgs, order, tableName, having, bc,
					listener, excludedExtensions);
				if (queryResults == null) {
					result.totalCount = 0;
					return;
				}
				// Records the id of the query just run; queryArtistFiles uses it to detect a
				// request for that same id.
				lastQueryId = MediaQuery.getLastQueryId();

				// Holding the list's monitor while paging serializes this loop with any other code
				// that locks the same list object.
				synchronized (queryResults) {
					List<AudioRecord> list;
					if (params.fromDatabase)
						list = MediaQuery.getPage(resolver, queryResults,
							(int) params.startIndex, (int) params.requestedCount);
					else
						list = MediaQuery.getPage(result.dataSource,
							queryResults, (int) params.startIndex, (int) params.requestedCount);

					if (list != null) {
						for (int i = 0; i < list.size(); ++i) {
							AudioRecord ar = list.get(i);

							// Convert Audio Record to Music Entry.
							MusicEntry me = new MusicEntry(
									String.valueOf(ar.id),
									"",
									ar.artist,
									ar.album,
									ar.fileName,
									ar.thumbUrl,
									ar.trackNumber
									);
							result.add(me);
							me.setDuration( ar.duration );
						}
						// Whole-list size, so callers can page further; when getPage returns null
						// the count is 0 instead.
						result.totalCount = queryResults.size();
					} else {
						result.totalCount = 0;
					}
				}
			}

	/**
	 * Two-step lookup for an arbitrary selection. First the Files table is queried for all
	 * matching rows. Then the _id values inside the requested window go into one Audio.Media
	 * query, so each item gets audio metadata where it exists. If an id has no audio row, the item
	 * is built from the Files row. A null cursor, an empty cursor, or a start outside 0..total all
	 * give totalCount 0.
	 */
	@Override
	protected final void resultQuery(String selection,
		String[] selectionArgs, String order, QueryParams params,
		BrowseResult result)
	{
		long start;
		long end;

		Cursor cursor = null;
		Cursor info_cursor = null;
		// Wrapping in parentheses keeps a caller's OR chain grouped, such as "col IS NULL OR col =
		// '' OR col = 0" from queryByColumn.
		if (selection != null && selection.length() > 0) {
			StringBuilder sb = new StringBuilder(selection.length() + 30);
			sb.append('(').append(selection).append(")");
			selection = sb.toString();
		}
		try
		{
			Uri parameter = MediaStore.Files.getContentUri("external");
			cursor = resolver.query(parameter, fileColumns, selection, selectionArgs, order);
		}
		catch(IllegalStateException e)
		{
			// The exception is only printed; cursor stays null and the null check below reports
			// zero results.
			e.printStackTrace();
		}
		if (cursor == null) {
			result.totalCount = 0;
		} else if (cursor.getCount() == 0) {	
			result.totalCount = 0;
			cursor.close();
		} else {
			int recordIdColIdx = cursor.getColumnIndexOrThrow(FileColumns._ID);
			ItemFactory mf = new ItemFactory( MediaStoreMusicHandler.this, cursor);
			int total = cursor.getCount();
			start = params.startIndex;
			// requestedCount 0 means "everything from start". Example: total 45, start 40,
			// requestedCount 10 gives end 50, clamped below to 45, so 5 rows.
			if (params.requestedCount == 0) end = start + total;
			else end = start + params.requestedCount;
			// end < 0 catches a negative requestedCount or a long sum that wrapped around; either
			// way the window runs to the last row.
			if ((end > total) || (end < 0)) {
				end = total;
			}
			DebugLog.log("d", TAG, "start:" + start + ", end:" + end);

			// start equal to total passes this check and produces an empty window.
			if ((start < 0) || (start > total)){
				cursor.close();
				result.totalCount = 0;
			} else {
				// query additional info from Audio db
				int albumId_ColIdx = cursor.getColumnIndexOrThrow(Audio.Media.ALBUM_ID);

				// Maps album id to an art path; the map may be null, which is handled per row
				// below.
				HashMap<Long, String> artcache = cache.getAlbumArtMap();

				try {
					String get_info_script;
					String[] subSelectionArgs;
					int subSelectionArgs_pt = 0;

					// Builds one "_id = ?" per row in the window, joined by "or". For start 0 and
					// end 3 this yields "(_id = ? or _id = ? or _id = ?)", with three ids bound in
					// cursor order.
					String selection_abb = "(";
					long subset_count = end - start;
					DebugLog.log("d", TAG, "resultQuery, subset count " + subset_count);
					for (int i = 0; i < subset_count - 1; i++)
						selection_abb += Audio.Media._ID + " = ? or ";
					selection_abb += Audio.Media._ID + " = ?)";

					get_info_script = selection_abb;			
					subSelectionArgs = new String[(int)subset_count];
											
					
					// Placeholders and arguments are filled in the same order, so the argument
					// array length always equals the number of "?" marks.
					for (int i = (int)start; i < end; i++) {
						cursor.moveToPosition(i);
						String id = cursor.getString(cursor.getColumnIndexOrThrow(Audio.Media._ID));
						subSelectionArgs[subSelectionArgs_pt] = id;
						subSelectionArgs_pt++;
					}						
					
					// Rewinds before the second query; the later loops position the cursor
					// explicitly with moveToPosition.
					cursor.moveToPosition(-1);
					// No sort order is needed, because rows are matched back by id through the
					// SparseArray, not by position.
					info_cursor = resolver.query(Audio.Media.EXTERNAL_CONTENT_URI, 
						fileColumns, get_info_script, subSelectionArgs, null);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}

				// Keyed by int, so Integer.valueOf requires every _id to fit in an int; a larger
				// id throws NumberFormatException.
				SparseArray<AudioInfo> infoArr = new SparseArray<AudioInfo>();
				if (info_cursor != null) {	
					DebugLog.log("d", TAG, "resultQuery, query info from Audio db, count " + info_cursor.getCount());			
					int audioDbRecoridColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media._ID);
					int audioTitleColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.TITLE);
					int audioAlbumColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.ALBUM);
					int audioAlbumIdColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.ALBUM_ID);
					int audioDataColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.DATA);
					int audioSizeColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.SIZE);
					int audioDurationColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.DURATION);
					int audioMineTypeColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.MIME_TYPE);
					int audioArtistColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.ARTIST);
					int audioDisplayNameColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.DISPLAY_NAME);
					int audioTrackIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.TRACK);
					int audioIsMusicIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.IS_MUSIC);

					// The cursor starts before the first row, so one moveToNext per iteration
					// visits each row exactly once.
					for (int i = 0; i < info_cursor.getCount(); i++ ) {
						info_cursor.moveToNext();
						String record_id = info_cursor.getString(audioDbRecoridColIdx);
						int id_key = Integer.valueOf(info_cursor.getString(audioDbRecoridColIdx));
						String album = info_cursor.getString(audioAlbumColIdx);
						String album_id = info_cursor.getString(audioAlbumIdColIdx);
						String file_path = info_cursor.getString(audioDataColIdx);
						String size = info_cursor.getString(audioSizeColIdx);
						String duration = info_cursor.getString(audioDurationColIdx);
						String mime_type = info_cursor.getString(audioMineTypeColIdx);
						String artist = info_cursor.getString(audioArtistColIdx);
						String f_name = info_cursor.getString(audioDisplayNameColIdx);
						String track = info_cursor.getString(audioTrackIdx);
						String title = info_cursor.getString(audioTitleColIdx);
						String is_music = info_cursor.getString(audioIsMusicIdx);

						// Only album, artist and is_music get defaults ("", "", "0"); title, size,
						// duration and the other fields may still be null.
						if (album == null) album = "";
						if (artist == null) artist = "";
						if (is_music == null) is_music = "0";

						AudioInfo audioInfo = new AudioInfo(record_id, title, album, album_id, file_path, 
							size, duration, mime_type, artist, f_name, track, is_music);
						infoArr.put( id_key, audioInfo);
					}
					info_cursor.close();
				}

				int res_id_ColIdx = cursor.getColumnIndexOrThrow(FileColumns._ID);
				for (int i = (int)start; i < end; i++) {
					cursor.moveToPosition(i);
					MediaItem media = null;
					// Uses the Audio.Media row when one exists for this _id; otherwise ItemFactory
					// reads the current Files row directly.
					AudioInfo audioInfo = infoArr.get(Integer.valueOf(cursor.getString(res_id_ColIdx)));
					// Convert files record to Music Entry
					if (audioInfo != null) {
						media = mf.createFromAudioInfo(audioInfo);
					} else {
						media = mf.createFromCursor(cursor);
					}
					long ID = cursor.getLong( recordIdColIdx );

					String albumArtFromAlbumDb;
					// Art rules: a missing map entry leaves the value null; a non-empty entry is
					// used as is; an empty entry triggers a search for AlbumArt.jpg next to the
					// media file, kept only if the file exists, else "". With no map at all the
					// value is "".
					if (artcache != null) {
						albumArtFromAlbumDb = artcache.get(cursor.getLong(albumId_ColIdx));

						if( (albumArtFromAlbumDb != null) && albumArtFromAlbumDb.equals("") )
						{
							// dirPath is concatenated with the file name directly, so getDirectory
							// must return a path ending in a separator for this to name a file in
							// that folder.
							String dirPath = PathUtil.getDirectory(media.getPath());
							albumArtFromAlbumDb = dirPath + "AlbumArt.jpg";
							java.io.File file = new java.io.File(albumArtFromAlbumDb);
							if(file != null)
							{
								if(!file.exists())
								{
									albumArtFromAlbumDb = "";
								}
							}
						}
					} else {
						albumArtFromAlbumDb = "";		
					}
					// Set even when null or empty, so every item carries the albumArtURI property.
					media.setProperty("albumArtURI", albumArtFromAlbumDb);
					AlbumArtInfo alb_info = getAlbumArtInfo(albumArtFromAlbumDb);
					if( alb_info != null )
						media.setAlbumArtInfo( alb_info );

					// The result id is the Files _id, not the Audio.Media id.
					ResultItem res = new ResultItem( String.valueOf(ID), null, media);
					result.add( res );
				}
				// Total match count, not window size; the cursor is closed only after every row in
				// the window has been read.
				result.totalCount = total;
				cursor.close();
			}			
		}
	}

	/**
	 * Lists every audio file on external storage, using the same window, audio lookup and art
	 * logic as resultQuery. The selection accepts paths ending in any audioExtensions pattern and
	 * rejects paths containing Android/data. The first page also triggers buildSectionIndexer over
	 * the whole cursor.
	 */
	protected final void queryAllFiles( String order, 
		QueryParams params, BrowseResult result )
	{
		long start;
		long end;
		Cursor cursor = null;
		Cursor info_cursor = null;

		String allQuerySelection_abb;
		{
			int len = audioExtensions.length;
			// With no patterns, the WHERE clause is the literal null, which SQLite treats as
			// false, so no rows match.
			if (len <= 0) {
				allQuerySelection_abb = "null";
			} else {
				allQuerySelection_abb = "(";
				// One "like ?" per pattern. With the ten patterns the clause has ten placeholders,
				// and the pattern array itself is bound as the arguments.
				for (int i = 0; i < len - 1; i++)
					allQuerySelection_abb += Audio.Media.DATA + " like ? or ";
				allQuerySelection_abb += Audio.Media.DATA + " like ?)";
				// Drops files under any Android/data directory, whatever their extension.
				allQuerySelection_abb += " and ( " + Audio.Media.DATA + " not like '%Android/data%' )";
			}			
		}
		String allQuerySelection = allQuerySelection_abb;
		// Bound directly; the placeholder count matches because the selection was built from this
		// same array's length.
		String[] querySelectionArgs = audioExtensions;
		try {
			Uri parameter = MediaStore.Files.getContentUri("external");
			cursor = resolver.query(parameter, fileColumns, allQuerySelection,
				querySelectionArgs, order);
		} catch(IllegalStateException e) {
			e.printStackTrace();
		}

		if (cursor == null) {
			result.totalCount = 0;
		} else if (cursor.getCount() == 0) {	
			result.totalCount = 0;
			cursor.close();
		} else {
			DebugLog.log("d", TAG, "resultQueryAll, file count " + cursor.getCount());
			int recordIdColIdx = cursor.getColumnIndexOrThrow(FileColumns._ID);
			ItemFactory mf = new ItemFactory( MediaStoreMusicHandler.this,cursor);
			int total = cursor.getCount();
			start = params.startIndex;
			if (params.requestedCount == 0) end = start + total;
			else end = start + params.requestedCount;
			if ((end > total) || (end < 0)) {
				end = total;
			}
			DebugLog.log("d", TAG, "start:" + start + ", end:" + end);

			if ((start < 0) || (start > total)){
				cursor.close();
				result.totalCount = 0;
			} else {
				// Only the first page builds the index, because the index covers every row of the
				// cursor, not just the window.
				if (start == 0) {
					buildSectionIndexer(cursor);
				}
				// query additional info from Audio db
				int albumId_ColIdx = cursor.getColumnIndexOrThrow(Audio.Media.ALBUM_ID);

				HashMap<Long, String> artcache = cache.getAlbumArtMap();

				try {
					String get_info_script;
					String[] subSelectionArgs;
					int subSelectionArgs_pt = 0;

					// Add OR statement on queryselection for every 
					// result as keyword
					String selection_abb = "(";
					// Each id in the window becomes one OR-ed placeholder; the id values are bound
					// as arguments, not pasted into the SQL.
					long subset_count = end - start;
					DebugLog.log("d", TAG, "resultQueryAll, subset count " + subset_count);
					for (int i = 0; i < subset_count - 1; i++)
						selection_abb += Audio.Media._ID + " = ? or ";
					selection_abb += Audio.Media._ID + " = ?)";

					get_info_script = selection_abb;			
					subSelectionArgs = new String[(int)subset_count];
											
					// Add result as keyword.
					for (int i = (int)start; i < end; i++) {
						cursor.moveToPosition(i);
						String id = cursor.getString(cursor.getColumnIndexOrThrow(Audio.Media._ID));
						subSelectionArgs[subSelectionArgs_pt] = id;
						subSelectionArgs_pt++;
					}						
					
					cursor.moveToPosition(-1);
					info_cursor = resolver.query(Audio.Media.EXTERNAL_CONTENT_URI, 
						fileColumns, get_info_script, subSelectionArgs, null);
				} catch(IllegalStateException e) {
					e.printStackTrace();
				} catch(SQLiteException e) {
					e.printStackTrace();
				}

				SparseArray<AudioInfo> infoArr = new SparseArray<AudioInfo>();
				if (info_cursor != null) {
					DebugLog.log("d", TAG, "resultQueryAll, query info from Audio db, count " + info_cursor.getCount());
					int audioDbRecoridColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media._ID);
					int audioTitleColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.TITLE);
					int audioAlbumColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.ALBUM);
					int audioAlbumIdColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.ALBUM_ID);
					int audioDataColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.DATA);
					int audioSizeColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.SIZE);
					int audioDurationColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.DURATION);
					int audioMineTypeColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.MIME_TYPE);
					int audioArtistColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.ARTIST);
					int audioDisplayNameColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.DISPLAY_NAME);
					int audioTrackIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.TRACK);
					int audioIsMusicIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.IS_MUSIC);

					for (int i = 0; i < info_cursor.getCount(); i++ ) {
						info_cursor.moveToNext();
						String record_id = info_cursor.getString(audioDbRecoridColIdx);
						int id_key = Integer.valueOf(info_cursor.getString(audioDbRecoridColIdx));
						String album = info_cursor.getString(audioAlbumColIdx);
						String album_id = info_cursor.getString(audioAlbumIdColIdx);
						String file_path = info_cursor.getString(audioDataColIdx);
						String size = info_cursor.getString(audioSizeColIdx);
						String duration = info_cursor.getString(audioDurationColIdx);
						String mime_type = info_cursor.getString(audioMineTypeColIdx);
						String artist = info_cursor.getString(audioArtistColIdx);
						String f_name = info_cursor.getString(audioDisplayNameColIdx);
						String track = info_cursor.getString(audioTrackIdx);
						String title = info_cursor.getString(audioTitleColIdx);
						String is_music = info_cursor.getString(audioIsMusicIdx);

						if (album == null) album = "";
						if (artist == null) artist = "";
						if (is_music == null) is_music = "0";

						AudioInfo audioInfo = new AudioInfo(record_id, title, album, album_id, file_path, 
							size, duration, mime_type, artist, f_name, track, is_music);
						infoArr.put( id_key, audioInfo);
					}
					info_cursor.close();
				}

				int res_id_ColIdx = cursor.getColumnIndexOrThrow(FileColumns._ID);
				for (int i = (int)start; i < end; i++) {
					cursor.moveToPosition(i);
					MediaItem media = null;
					// Falls back to the Files row when Audio.Media returned nothing for this id.
					AudioInfo audioInfo = infoArr.get(Integer.valueOf(cursor.getString(res_id_ColIdx)));
					// Convert files record to Music Entry
					if (audioInfo != null) {
						media = mf.createFromAudioInfo(audioInfo);
					} else {
						media = mf.createFromCursor(cursor);
					}
					long ID = cursor.getLong( recordIdColIdx );

					String albumArtFromAlbumDb;
					if (artcache != null) {
						albumArtFromAlbumDb = artcache.get(cursor.getLong(albumId_ColIdx));

						// Same art fallback as resultQuery: an empty map value means "look for
						// AlbumArt.jpg beside the file".
						if( (albumArtFromAlbumDb != null) && albumArtFromAlbumDb.equals("") )
						{
							String dirPath = PathUtil.getDirectory(media.getPath());
							albumArtFromAlbumDb = dirPath + "AlbumArt.jpg";
							java.io.File file = new java.io.File(albumArtFromAlbumDb);
							if(file != null)
							{
								if(!file.exists())
								{
									albumArtFromAlbumDb = "";
								}
							}
						}
					} else {
						albumArtFromAlbumDb = "";		
					}
					media.setProperty("albumArtURI", albumArtFromAlbumDb);
					AlbumArtInfo alb_info = getAlbumArtInfo(albumArtFromAlbumDb);
					if( alb_info != null )
						media.setAlbumArtInfo( alb_info );

					ResultItem res = new ResultItem( String.valueOf(ID), null, media);
					result.add( res );
				}
				result.totalCount = total;
				cursor.close();
			}			
		}
	}

	/**
	 * Lists one album's music files. It first queries the Files URI with the caller's selection
	 * plus IS_MUSIC=1. If that finds nothing, it queries files matching the excludedExtensions
	 * patterns whose parent equals the caller's id. For those rows the album property is replaced
	 * by the name of the file's folder. Rows here are always built from the Files cursor, with no
	 * Audio.Media lookup.
	 */
	private void queryAlbumFiles(String selection, String[] selectionArgs, String order, QueryParams params, BrowseResult result)
	{
		long start;
		long end;
		Cursor cursor = null;

		// IS_MUSIC=1 is AND-ed after the caller's clause is wrapped in parentheses, so an OR
		// inside it cannot escape the filter.
		if (selection != null && selection.length() > 0) {
			StringBuilder sb = new StringBuilder(selection.length() + 30);
			sb.append('(').append(selection).append(") AND ");
			sb.append(Audio.Media.IS_MUSIC + "=1");
			selection = sb.toString();
		} else {
			selection = Audio.Media.IS_MUSIC + "=1";
		}
		try
		{
			cursor = resolver.query(filesUri, fileColumns, selection, selectionArgs, order);
		}
		catch(IllegalStateException e)
		{
			e.printStackTrace();
		}

		if (cursor == null) {
			result.totalCount = 0;
		} else {
			boolean need_update_album_name = false;
			// selectionArgs[0] is read even for logging, so callers must pass at least one
			// argument; queryByColumn always passes one here.
			DebugLog.log("d", TAG, "resultQueryAlbumFiles, query files from Audio db, count " + cursor.getCount() + " " + selectionArgs[0] );
			if (cursor.getCount() == 0) {
				// nothing found: try to get the file list by parent
				need_update_album_name = true;
				cursor.close();
				cursor = null;
				{
					String allQuerySelection_abb;
					{
						int len = excludedExtensions.length;
						if (len <= 0) {
							allQuerySelection_abb = "null";
						} else {
							allQuerySelection_abb = "(";
							for (int i = 0; i < len - 1; i++)
								allQuerySelection_abb += Audio.Media.DATA + " like ? or ";
							allQuerySelection_abb += Audio.Media.DATA + " like ?)";
							allQuerySelection_abb += " and ( " + Audio.Media.DATA + " not like '%Android/data%' )";
						}			
					}
					String allQuerySelection = allQuerySelection_abb;
					String[] querySelectionArgs = excludedExtensions;
					
					// selection was assigned above and is never null here, so the parent clause is
					// always appended. With the two patterns and id "57", the arguments become
					// ["%.ape", "%.wma", "57"].
					if (selection != null) {
						allQuerySelection += " and (" + "parent" + " = ?)";
						Log.i(TAG, "browseRoot --- Selection script: " + allQuerySelection);
						querySelectionArgs = Arrays.copyOf(excludedExtensions, excludedExtensions.length + 1);
						// Copies only the first caller argument, which fills the single "parent =
						// ?" placeholder.
						System.arraycopy(selectionArgs, 0, querySelectionArgs, excludedExtensions.length, 1);
					}
					
					Uri parameter = MediaStore.Files.getContentUri("external");
					try
					{
						cursor = resolver.query(parameter, fileColumns, allQuerySelection, querySelectionArgs, order);
					}
					catch(IllegalStateException e)
					{
						e.printStackTrace();
					}
				}

				// Both fallback failures return early; nothing is added to the result.
				if (cursor == null) {
					result.totalCount = 0;
					return;
				} else if (cursor.getCount() == 0) {	
					result.totalCount = 0;
					cursor.close();
					return;
				}
			}

			int recordIdColIdx = cursor.getColumnIndexOrThrow(FileColumns._ID);
			ItemFactory mf = new ItemFactory( MediaStoreMusicHandler.this,cursor);
			int total = cursor.getCount();
			start = params.startIndex;
			// Same window rules as resultQuery: 0 requested means everything from start, and end
			// is clamped to total.
			if (params.requestedCount == 0) end = start + total;
			else end = start + params.requestedCount;
			if ((end > total) || (end < 0)) {
				end = total;
			}
			DebugLog.log("d", TAG, "start:" + start + ", end:" + end);

			if ((start < 0) || (start > total)){
				cursor.close();
				result.totalCount = 0;
			} else {
				int albumId_ColIdx = cursor.getColumnIndexOrThrow(Audio.Media.ALBUM_ID);
				int dataId_ColIdx = cursor.getColumnIndexOrThrow(Audio.Media.DATA);

				HashMap<Long, String> artcache = cache.getAlbumArtMap();

				for (int i = (int)start; i < end; i++) {
					cursor.moveToPosition(i);
					MediaItem media = mf.createFromCursor(cursor);
					
					// Replaces the album with the folder name of the file path; a null or empty
					// path yields "".
					if (need_update_album_name) {
						String ablum_name = cursor.getString(dataId_ColIdx);
						if (ablum_name == null || ablum_name.equals(""))
							ablum_name = "";
						else
							ablum_name = PathUtil.getFolderName(ablum_name);
						media.setProperty("album", ablum_name);
					}

					long ID = cursor.getLong( recordIdColIdx );

					String albumArtFromAlbumDb;
					if (artcache != null) {
						albumArtFromAlbumDb = artcache.get(cursor.getLong(albumId_ColIdx));

						if( (albumArtFromAlbumDb != null) && albumArtFromAlbumDb.equals("") )
						{
							String dirPath = PathUtil.getDirectory(media.getPath());
							albumArtFromAlbumDb = dirPath + "AlbumArt.jpg";
							java.io.File file = new java.io.File(albumArtFromAlbumDb);
							if(file != null)
							{
								if(!file.exists())
								{
									albumArtFromAlbumDb = "";
								}
							}
						}
					} else {
						albumArtFromAlbumDb = "";		
					}
					AlbumArtInfo alb_info  = null;
					media.setProperty("albumArtURI", albumArtFromAlbumDb);
					alb_info = getAlbumArtInfo(albumArtFromAlbumDb);
					if( alb_info != null ) media.setAlbumArtInfo( alb_info );

					ResultItem res = new ResultItem( String.valueOf(ID), null, media);
					result.add( res );
				}
				result.totalCount = total;
				cursor.close();
			}			
		}
	}

	/**
	 * Lists one artist's files by one of two queries. If the requested id equals lastQueryId, the
	 * query matches excludedExtensions files outside Android/data, or rows matching the caller's
	 * selection. That result is sorted by album_id, track, title, ignoring the order argument, and
	 * rows then get Audio.Media data or folder-named albums. Otherwise it queries artist rows with
	 * IS_MUSIC=1 in the caller's order. An empty result on that path is not returned early; it
	 * runs through the window logic with total 0 and also ends with totalCount 0.
	 */
	final void queryArtistFiles(String selection, String[] selectionArgs, String order, QueryParams params, BrowseResult result) {
		long start;
		long end;
		Cursor cursor = null;
		boolean need_update_album_name = false;
		// Parses the first argument as an int, so a non-numeric id throws NumberFormatException;
		// the Integer is unboxed for the comparison.
		if (Integer.valueOf(selectionArgs[0]) == lastQueryId) {
			if (selection != null && selection.length() > 0) {
				StringBuilder sb = new StringBuilder(selection.length() + 30);
				sb.append('(').append(selection).append(")");
				selection = sb.toString();
			}
				
			String allQuerySelection_abb;
			{
				int len = excludedExtensions.length;
				if (len <= 0) {
					allQuerySelection_abb = "null";
				} else {
					allQuerySelection_abb = "(";
					for (int i = 0; i < len - 1; i++)
						allQuerySelection_abb += Audio.Media.DATA + " like ? or ";
					allQuerySelection_abb += Audio.Media.DATA + " like ?)";
					allQuerySelection_abb += " and ( " + Audio.Media.DATA + " not like '%Android/data%' )";
				}			
			}
			String allQuerySelection = allQuerySelection_abb;
			String[] querySelectionArgs = excludedExtensions;
			
			if (selection != null) {
				// AND binds tighter than OR, so this reads as (pattern match AND not Android/data)
				// OR (caller selection); rows matching the caller's selection are included even
				// under Android/data.
				allQuerySelection += " or (" + selection + ")";
				Log.i(TAG, "browseRoot --- Selection script: " + allQuerySelection);
				querySelectionArgs = Arrays.copyOf(excludedExtensions, excludedExtensions.length + 1);
				System.arraycopy(selectionArgs, 0, querySelectionArgs, excludedExtensions.length, 1);
			}
			
			Uri parameter = MediaStore.Files.getContentUri("external");
			try
			{
				// A fixed order, not the order parameter.
				cursor = resolver.query(parameter, fileColumns, allQuerySelection, querySelectionArgs, "album_id,track,title");
			}
			catch(IllegalStateException e)
			{
				e.printStackTrace();
			}
			if (cursor == null) {
				result.totalCount = 0;
				return;
			} else if (cursor.getCount() == 0) {	
				result.totalCount = 0;
				cursor.close();
				return;
			}
			// Marks the matched branch, so the rows below use the Audio.Media lookup and the
			// folder-name album fallback.
			need_update_album_name = true;
		} else {
			// Regular artist path: the caller's clause wrapped in parentheses and AND-ed with
			// IS_MUSIC=1 on the Files URI.
			if (selection != null && selection.length() > 0) {
				StringBuilder sb = new StringBuilder(selection.length() + 30);
				sb.append('(').append(selection).append(") AND ");
				sb.append(Audio.Media.IS_MUSIC + "=1");
				selection = sb.toString();
			} else {
				selection = Audio.Media.IS_MUSIC + "=1";
			}
			try
			{
				cursor = resolver.query(filesUri, fileColumns, selection, selectionArgs, order);
			}
			catch(IllegalStateException e)
			{
				e.printStackTrace();
			}
			if (cursor == null) {
				result.totalCount = 0;
				return;
			}
		}
		int recordIdColIdx = cursor.getColumnIndexOrThrow(FileColumns._ID);
		ItemFactory mf = new ItemFactory( MediaStoreMusicHandler.this,cursor);
		int total = cursor.getCount();
		start = params.startIndex;
		if (params.requestedCount == 0) end = start + total;
		else end = start + params.requestedCount;
		if ((end > total) || (end < 0)) {
			end = total;
		}
		DebugLog.log("d", TAG, "start:" + start + ", end:" + end);

		if ((start < 0) || (start > total)){
			cursor.close();
			result.totalCount = 0;
		} else {
			int albumId_ColIdx = cursor.getColumnIndexOrThrow(Audio.Media.ALBUM_ID);

			HashMap<Long, String> artcache = cache.getAlbumArtMap();
			SparseArray<AudioInfo> infoArr = new SparseArray<AudioInfo>();
			// The second Audio.Media query runs only on the matched-id branch; the IS_MUSIC branch
			// builds rows from the Files cursor alone.
			if (need_update_album_name) {
				Cursor info_cursor = null;
				try {
					String get_info_script;
					String[] subSelectionArgs;
					int subSelectionArgs_pt = 0;

					String selection_abb = "(";
					// Same id-list construction as resultQuery: one placeholder per row between
					// start and end.
					long subset_count = end - start;
					DebugLog.log("d", TAG, "resultQueryArtistFiles, unknown artist, subset count " + subset_count);
					for (int i = 0; i < subset_count - 1; i++)
						selection_abb += Audio.Media._ID + " = ? or ";
					selection_abb += Audio.Media._ID + " = ?)";

					get_info_script = selection_abb;			
					subSelectionArgs = new String[(int)subset_count];
											
					// Add result as keyword.
					for (int i = (int)start; i < end; i++) {
						cursor.moveToPosition(i);
						String id = cursor.getString(cursor.getColumnIndexOrThrow(Audio.Media._ID));
						subSelectionArgs[subSelectionArgs_pt] = id;
						subSelectionArgs_pt++;
					}						
					
					cursor.moveToPosition(-1);
					info_cursor = resolver.query(Audio.Media.EXTERNAL_CONTENT_URI, 
						fileColumns, get_info_script, subSelectionArgs, null);
				} catch(IllegalStateException e) {
					e.printStackTrace();
				} 	

				if (info_cursor != null) {	
					DebugLog.log("d", TAG, "resultQueryArtistFiles, unknown artist, query info from Audio db, count " + info_cursor.getCount());			
					int audioDbRecoridColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media._ID);
					int audioTitleColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.TITLE);
					int audioAlbumColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.ALBUM);
					int audioAlbumIdColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.ALBUM_ID);
					int audioDataColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.DATA);
					int audioSizeColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.SIZE);
					int audioDurationColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.DURATION);
					int audioMineTypeColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.MIME_TYPE);
					int audioArtistColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.ARTIST);
					int audioDisplayNameColIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.DISPLAY_NAME);
					int audioTrackIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.TRACK);
					int audioIsMusicIdx = info_cursor.getColumnIndexOrThrow(Audio.Media.IS_MUSIC);

					for (int i = 0; i < info_cursor.getCount(); i++ ) {
						info_cursor.moveToNext();
						String record_id = info_cursor.getString(audioDbRecoridColIdx);
						int id_key = Integer.valueOf(info_cursor.getString(audioDbRecoridColIdx));
						String album = info_cursor.getString(audioAlbumColIdx);
						String album_id = info_cursor.getString(audioAlbumIdColIdx);
						String file_path = info_cursor.getString(audioDataColIdx);
						String size = info_cursor.getString(audioSizeColIdx);
						String duration = info_cursor.getString(audioDurationColIdx);
						String mime_type = info_cursor.getString(audioMineTypeColIdx);
						String artist = info_cursor.getString(audioArtistColIdx);
						String f_name = info_cursor.getString(audioDisplayNameColIdx);
						String track = info_cursor.getString(audioTrackIdx);
						String title = info_cursor.getString(audioTitleColIdx);
						String is_music = info_cursor.getString(audioIsMusicIdx);

						if (album == null) album = "";
						if (artist == null) artist = "";
						if (is_music == null) is_music = "0";

						AudioInfo audioInfo = new AudioInfo(record_id, title, album, album_id, file_path, 
							size, duration, mime_type, artist, f_name, track, is_music);
						infoArr.put( id_key, audioInfo);
					}
					info_cursor.close();
				}
			}

			int res_id_ColIdx = cursor.getColumnIndexOrThrow(FileColumns._ID);
			int dataId_ColIdx = cursor.getColumnIndexOrThrow(Audio.Media.DATA);
			for (int i = (int)start; i < end; i++) {
				cursor.moveToPosition(i);
				MediaItem media = null;

				// On the matched-id branch, an Audio.Media row wins. Without one, the Files row is
				// used and its album is replaced by the file's folder name.
				if (need_update_album_name) {
					AudioInfo audioInfo = infoArr.get(Integer.valueOf(cursor.getString(res_id_ColIdx)));
					// Convert files record to Music Entry
					if (audioInfo != null) {
						media = mf.createFromAudioInfo(audioInfo);
					} else {
						media = mf.createFromCursor(cursor);
						String ablum_name = cursor.getString(dataId_ColIdx);
						if (ablum_name == null || ablum_name.equals(""))
							ablum_name = "";
						else
							ablum_name = PathUtil.getFolderName(ablum_name);
						media.setProperty("album", ablum_name);
					}
				} else {
					media = mf.createFromCursor(cursor);
				}

				long ID = cursor.getLong(recordIdColIdx);

				String albumArtFromAlbumDb;
				if (artcache != null) {
					// Same art fallback as the other paging methods: an empty map value triggers
					// the AlbumArt.jpg check beside the file.
					albumArtFromAlbumDb = artcache.get(cursor.getLong(albumId_ColIdx));

					if( (albumArtFromAlbumDb != null) && albumArtFromAlbumDb.equals("") )
					{
						String dirPath = PathUtil.getDirectory(media.getPath());
						albumArtFromAlbumDb = dirPath + "AlbumArt.jpg";
						java.io.File file = new java.io.File(albumArtFromAlbumDb);
						if(file != null)
						{
							if(!file.exists())
							{
								albumArtFromAlbumDb = "";
							}
						}
					}
				} else {
					albumArtFromAlbumDb = "";		
				}
				AlbumArtInfo alb_info  = null;
				media.setProperty("albumArtURI", albumArtFromAlbumDb);
				alb_info = getAlbumArtInfo(albumArtFromAlbumDb);
				if( alb_info != null ) media.setAlbumArtInfo( alb_info );

				ResultItem res = new ResultItem( String.valueOf(ID), null, media);
				result.add( res );
			}
			// Whole match count; on the IS_MUSIC branch with no rows this is 0.
			result.totalCount = total;
			cursor.close();
		}			
	}

	/**
	 * Returns albumArtUrl whenever it has text. Otherwise it asks ThumbnailHelper for a thumbnail
	 * URI for objId. The result of the call with 0 is discarded; only the call with -1 decides the
	 * returned string, which is "" when no URI comes back.
	 */
	@Override
	protected final String getThumbnailUrl(QueryParams params, BrowseResult result, long objId,
		String albumArtUrl)
	{
		if(StringUtil.hasText(albumArtUrl))
			return albumArtUrl;

		ThumbnailHelper.getThumbnailUri(resolver, 0, objId);

		Uri thumbUri = ThumbnailHelper.getThumbnailUri(resolver, -1, objId);
		String thumbUrl = "";
		if(thumbUri != null)
			thumbUrl = thumbUri.toString();
		return thumbUrl;
	}

	/**
	 * UPnP class string for a music track item.
	 */
	@Override protected final String getUpnpClass() { return "object.item.audioItem.musicTrack"; }

	@Override
	protected final String[] getAlbumProjection() {
		return new String[] {
			Audio.Albums._ID,
			Audio.Albums.ALBUM_ART,
		};
	}

	/**
	 * Keeps only albums whose art path is non-empty.
	 */
	@Override protected final String getAlbumArtSelection() { return "length(" + Audio.Albums.ALBUM_ART + ")>0"; }

	@Override protected final String getAlbumIdColumn() { return Audio.Media._ID; }

	@Override protected final String getAlbumArtColumn() { return Audio.Albums.ALBUM_ART; }

	/**
	 * Returns which of the given ids still exist in the external Files table. The ids are joined
	 * with commas into "_id IN (...)" using each element's string form, so they must be plain
	 * numbers. For example, [3, 8, 15] with 8 deleted gives [3, 15]. The order follows the
	 * provider's rows, not the input order. A null cursor gives null rather than an empty list.
	 */
	@Override
	protected final List<Integer> filterExistingIds(List ids) {
		List<Integer> result = null;
		String[] projection = new String[] { FileColumns._ID };

		StringBuilder where = new StringBuilder();
		where.append(FileColumns._ID + " IN (");
		for (Iterator i = ids.iterator(); i.hasNext();) {
			where.append(i.next());
			if (i.hasNext()) {
				where.append(",");
			}
		}
		where.append(")");

		Uri parameter = MediaStore.Files.getContentUri("external");
		Cursor records = resolver.query(parameter,
			projection, where.toString(), null, null);
		if (records != null) {
			int idColIdx = records.getColumnIndexOrThrow(FileColumns._ID);
			// On an empty cursor isAfterLast is immediately true, so the result is an empty list.
			records.moveToFirst();
			result = new LinkedList<Integer>();
			while(!records.isAfterLast()) {
				result.add(records.getInt(idColIdx));
				records.moveToNext();
			}

			records.close();
		}

		return result;
	}

	/**
	 * Scans every title in the cursor, keeps the first position for each upper-cased first letter,
	 * and records the letter at every row that has a title. For the titles "apple", "Avocado",
	 * "banana" this gives {A:0, B:2}, {0:A, 1:A, 2:B} and [A, B]. Because the first position of a
	 * letter is taken in cursor order, the index lines up with the list only when the cursor is
	 * sorted by title.
	 */
	private void buildSectionIndexer(Cursor cursor)
	{
		DebugLog.log("d", TAG, "setSectionIndexer, generate all index");
		if(cursor != null)
		{
			DebugLog.log("d", TAG, "setSectionIndexer, count:" + cursor.getCount());
			HashMap<String, Integer> titleIndex = new LinkedHashMap<String, Integer>();
			HashMap<Integer, String> indexToTitle = new LinkedHashMap<Integer, String>();
			// Returns without building an index when the projection has no title column.
			int titleIdx = cursor.getColumnIndex(Audio.Media.TITLE);
			if (titleIdx == -1) {
				return;
			}

			// Linear scan through the titles, recording the position of the
			// first title that starts with each letter.
			for (int nameIdx = 0; nameIdx < cursor.getCount(); nameIdx++) {
				// Moves the cursor across all rows; callers reposition with moveToPosition before
				// reading again.
				cursor.moveToPosition(nameIdx);
				String name = cursor.getString(titleIdx);

				// Untitled rows get no entry in either map.
				if (name == null || name.length() == 0) {
					continue;
				}

				// toUpperCase() uses the default locale, so the letter a title maps to can vary
				// between locales.
				String startingLetter = name.substring(0, 1).toUpperCase();
				if (!titleIndex.containsKey(startingLetter)) {
					titleIndex.put(startingLetter, nameIdx);
				}
				indexToTitle.put(nameIdx, startingLetter);
				
			}

			Set<String> keys = titleIndex.keySet();
			ArrayList<String> index_array = new ArrayList<String>(keys);
			// Natural String order compares UTF-16 code units, so digits and punctuation sort
			// before letters.
			Collections.sort(index_array);
			
			// Passes the index to setSectionIndexer only when the controller reached through the
			// layout manager is non-null. A NullPointerException anywhere in that chain is logged
			// rather than thrown, so the query itself still completes.
			try {
				if (c_.getLayoutManager().getCurrentContentBrowserController() != null)
					c_.getLayoutManager().getCurrentContentBrowserController()
						.setSectionIndexer(titleIndex, indexToTitle, index_array);
			} catch (NullPointerException e) {
				Log.e(TAG, "CLDLMediaStoreMusicHandler setSectionIndexer - Null Pointer Exception");
			}
		}
		DebugLog.log("d", TAG, "setSectionIndexer, generate all index end");
    }
}
