/*
 * Serves a two-level directory of user playlists kept in a local SQLite database. An empty
 * argument id addresses the playlists of this handler's media category, and a non-empty id
 * addresses the entries of one playlist. Each public operation (browse, create, destroy, update,
 * search) takes a class-wide lock and opens a fresh database helper, which it closes when done.
 * Playlist entries store only a media id. Browse and thumbnail lookup resolve that id to full
 * metadata through the parent media-store handler, which also reports which ids still exist so
 * stale entries can be pruned before listing.
 */
package com.torletro.spark.directory.mediastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;
import android.util.Log;

import com.torletro.playlist.PlaylistsData;
import com.torletro.spark.directory.CLDLAbsBrowseHandler;
import com.torletro.spark.directory.CLDLBrowseArgument;
import com.torletro.spark.directory.CLDLBrowseResult;
import com.torletro.spark.directory.CLDLItem;
import com.torletro.spark.directory.CLDLMetadata;
import com.torletro.spark.directory.CLDLObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PlaylistHandler extends CLDLAbsBrowseHandler {
    private static final String TAG = PlaylistHandler.class.getSimpleName();
    /**
     * Static, so every handler instance, whatever its media type, serializes its use of the shared
     * playlist database.
     */
    private static Object sDBLock = new Object();
    private Context mContext = null;
    private CLDLAbsMediaStoreMVPHandler mParentHandler = null;
    /**
     * Category written to and filtered on in the playlists table, and stored as the type of each
     * map entry, so handlers for different media types see only their own playlists.
     */
    private int mMediaType = 0;
    /**
     * Columns read from the playlists table when listing or searching playlists.
     */
    private static String[] FROM =
        {
        "_id", "name",
                "date_added"
        };

    /**
     * Columns read from the map table that links playlist ids to media item ids.
     */
    private static String[] FROM_MAP =
        {
                BaseColumns._ID, "playlist_id",
                "item_id",
                "type"
        };

    /**
     * Lists the newest playlists first when browsing the top level.
     */
    private static String ORDER_BY = "date_added DESC";

    public PlaylistHandler(Context context, String prefix, String name, CLDLAbsMediaStoreMVPHandler parentHandler, int mediaType) {
        super(prefix, name);
        mContext = context;
        mParentHandler = parentHandler;
        mMediaType = mediaType;
    }

    @Override
    public void browse(CLDLBrowseArgument arg, CLDLBrowseResult result) {
        // Holding the lock for the whole browse keeps the pruning delete in clearNonExistingItems
        // from interleaving with inserts or deletes made by other operations.
        synchronized (sDBLock) {
        PlaylistsData playlistsData = new PlaylistsData(mContext);
        Log.d(TAG, "Playlist browse " + arg.fullId);
        SQLiteDatabase db = playlistsData.getReadableDatabase();
        Cursor cursor = null;
        // A non-empty id means the caller is listing the entries of one playlist; otherwise the
        // playlists themselves are listed.
        if (arg.id != null && arg.id.length() != 0) {
            // Runs first, so entries whose media the parent handler no longer reports are deleted
            // before the map rows are counted and paged.
            clearNonExistingItems(db, arg);
            String where1 = "playlist_id = ?";
            String selectArgs1[] = {arg.id};
            cursor = db.query("media_playlists_map", FROM_MAP,
                    where1, selectArgs1, null, null, null);


            if (cursor == null) {
                playlistsData.close();
                result.setTotalMatches(0);
                return;
            }

            int parimaryIdIndex =
                    cursor.getColumnIndexOrThrow("_id");
            int itemIdIndex = cursor
                    .getColumnIndexOrThrow("item_id");
            // Paging window: with startIndex 10, returnCount 20 and 25 rows, toNum is clipped from
            // 30 to 25; a negative end also falls back to the total.
            int total = cursor.getCount();
            long fromNum = arg.startIndex;
            long toNum = fromNum + arg.returnCount;
            if ((toNum > total) || (toNum < 0)) {
                toNum = total;
            }
            // A start outside [0, total) adds nothing and leaves the total matches unset.
            if ((fromNum >= 0) && (fromNum < total)) {
                int numResult = 0;
                for (int i = (int) fromNum; i < toNum; i++) {
                    cursor.moveToPosition(i);
                    int primaryId = cursor.getInt(parimaryIdIndex);
                    String itemId = String.valueOf(cursor.getInt(itemIdIndex));
                    CLDLBrowseResult mediaResult = new CLDLBrowseResult();
                    // Resolves the stored media id to a full item through the parent handler; an
                    // entry whose media cannot be found yields an empty result and is skipped.
                    getMediaItem(itemId, arg, mediaResult);
                    if (mediaResult.size() > 0) {
                        CLDLObject queriedItem = mediaResult.get(0);
                        // The returned object takes the map row id instead of the media id, so a
                        // later destroy call can address this particular playlist entry.
                        queriedItem.setId(String.valueOf(primaryId));
                        result.add(queriedItem);
                        numResult++;
                    }
                }
                // If the first page resolved nothing, zero matches are reported instead of the raw
                // row count; on later pages the raw count is kept even when some entries were
                // skipped.
                if (fromNum == 0 && numResult == 0)
                    result.setTotalMatches(0);
                else
                    result.setTotalMatches(total);
                result.appendObjectIdPrefix(arg.id);

            }
        } else {
            // Top level: only playlists whose category matches this handler's media type.
            String where1 = "category =?";
            String selectArgs1[] = {String.valueOf(mMediaType)};
            cursor = db.query("playlists", FROM,
                    where1, selectArgs1, null, null, ORDER_BY);
            if (cursor == null) {
                playlistsData.close();
                result.setTotalMatches(0);
                return;
            }

            int parimaryIdIndex =
                    cursor.getColumnIndexOrThrow("_id");
            int nameIndex =
                    cursor.getColumnIndexOrThrow("name");
            int total = cursor.getCount();
            long fromNum = arg.startIndex;
            long toNum = fromNum + arg.returnCount;
            if ((toNum > total) || (toNum < 0)) {
                toNum = total;
            }
            if ((fromNum >= 0) && (fromNum < total)) {
                for (int i = (int) fromNum; i < toNum; i++) {
                    cursor.moveToPosition(i);
                    String primaryId = String.valueOf(cursor.getInt(parimaryIdIndex));
                    String name = cursor.getString(nameIndex);

                    CLDLMetadata metadata = new CLDLMetadata();
                    metadata.setTitle(name);
                    metadata.setItemClass("object.container");

                    // The album art of the playlist's first mapped entry serves as its thumbnail;
                    // null (no cursor or no entries) becomes an empty string.
                    String thumbnail = getThumbnail(primaryId, arg, db);
                    if (thumbnail == null) {
                        thumbnail = "";
                    }
                    metadata.setAlbumArtURI(thumbnail);

                    CLDLItem item = new CLDLItem(primaryId, arg.id, metadata);
                    result.add(item);
                }
                result.setTotalMatches(total);
            }
        }

        cursor.close();
        playlistsData.close();
        }
    }

    @Override
    public void createObject(CLDLBrowseArgument arg, JSONArray elements,
            CLDLBrowseResult result) {
        synchronized (sDBLock) {
        PlaylistsData playlistsData = new PlaylistsData(mContext);
        Log.d(TAG, "Playlist createObject " + arg.fullId);
        SQLiteDatabase wdb = playlistsData.getWritableDatabase();
        // One ContentValues is reused across inserts; each iteration overwrites all four keys, so
        // no value carries over from a previous element.
        ContentValues values = new ContentValues();
        try {
            long rowId = 0;
            // With a non-empty id, each element is the full id of a media item or of another
            // playlist's entry to append here; with an empty id, the first element is the new
            // playlist's name.
            if (arg.id != null && arg.id.length() != 0) {
                for (int i = 0; i < elements.length(); i++) {
                    String mediaItemFullId = elements.getString(i);
                    // The part after the last underscore is the row id: a full id ending in _42
                    // gives 42, and an id with no underscore is used whole.
                    String mediaItemId = mediaItemFullId.substring(mediaItemFullId.lastIndexOf("_") + 1);
                    // An entry of another playlist refers to the media item it maps to
                    if (mediaItemFullId.indexOf("playlist") != -1) {
                        // The entry row id is translated to the media item_id it stores; an
                        // unknown entry gives an empty string and is skipped.
                        mediaItemId = getReferencedMediaId(wdb, mediaItemId);
                        if (mediaItemId.equals("")) {
                            continue;
                        }
                    }

                    values.put("item_id",
                            mediaItemId);
                    values.put("playlist_id",
                            arg.id);
                    values.put("type",
                            mMediaType);
                    // Appends after the current highest play order of this playlist, so a playlist
                    // whose max comes back as 0 gets order 1.
                    values.put("play_order",
                            (getMaxOrder(wdb, arg.id) + 1));
                    // insertOrThrow raises SQLiteException on failure, which the catch below logs;
                    // rows inserted in earlier iterations stay in the table and in the result.
                    rowId = wdb
                        .insertOrThrow(
                            "media_playlists_map",
                            null, values);
                    // The entry's full id appends the map row id to the playlist's full id, the
                    // form that destroyObject strips back to the row id.
                    String fullId = arg.fullId + "_" + String.valueOf(rowId);
                    CLDLItem item = new CLDLItem(fullId, arg.id, null);
                    result.add(item);
                }
            } else {
                values.put("name",
                        elements.getString(0));
                values.put("category", mMediaType);
                // Stored in seconds since the epoch; the top-level browse sorts on this column.
                values.put("date_added",
                        System.currentTimeMillis() / 1000);
                rowId = wdb
                    .insertOrThrow(
                            "playlists",
                            null, values);

                String fullId = arg.fullId + "_" + String.valueOf(rowId);
                CLDLItem item = new CLDLItem(fullId, arg.id, null);
                result.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            Log.e(TAG, "SQLiteException in createObject", e);
        } finally {
            playlistsData.close();
        }
        }
    }

    /**
     * Returns the highest play_order among the playlist's entries, or 0 when the query yields no
     * row.
     */
    private int getMaxOrder(SQLiteDatabase db, String playlistId) {
        String[] projection = new String[]{
            "_id",
            "playlist_id",
            "MAX(play_order)"
        };

        String where = "playlist_id = ?";
        String selectArgs[] = {playlistId};

        Cursor cursor = db.query("media_playlists_map", projection,
            where, selectArgs, null, null, null);

        int maxOrder = 0;
        if (cursor != null && cursor.getCount() != 0) {
            int maxColumn = cursor.getColumnIndexOrThrow("MAX(play_order)");
            cursor.moveToFirst();
            maxOrder = cursor.getInt(maxColumn);
            cursor.close();
        }

        return maxOrder;
    }

    /**
     * Asks the parent handler for at most one media row with the given _id. It copies the caller's
     * browse argument but resets the window to start 0 and count 1. The result stays empty when no
     * such media exists.
     */
    private void getMediaItem(String itemId, CLDLBrowseArgument arg,
            CLDLBrowseResult result) {

        String where1 = "_id = ?";
        String selectArgs1[] = {
            itemId
        };

        CLDLBrowseArgument media_arg = new CLDLBrowseArgument(arg);
        media_arg.startIndex = 0;
        media_arg.returnCount = 1;

        mParentHandler.resultQuery(where1, selectArgs1, null, media_arg, result);
    }

    @Override
    public void destroyObject(CLDLBrowseArgument arg, JSONArray elements,
            CLDLBrowseResult result) {
        synchronized (sDBLock) {
        PlaylistsData playlistsData = new PlaylistsData(mContext);
        Log.d(TAG, "Playlist destroyObject " + arg.fullId);
        SQLiteDatabase wdb = playlistsData.getWritableDatabase();
        try {
            StringBuilder where = new StringBuilder();
            List<String> whereArgs = new ArrayList<String>();
            // Inside a playlist, only map rows that belong to this playlist and whose row id is
            // among the elements are deleted, so ids from another playlist match nothing.
            if (arg.id != null && arg.id.length() != 0) {
                where.append("playlist_id").append(" = ?");
                whereArgs.add(arg.id);
                where.append(" AND ");
                where.append(BaseColumns._ID).append(" IN (");
                // One placeholder per element: elements ending in _3 and _7 give "playlist_id = ?
                // AND _id IN (?,?)" with arguments [playlist id, 3, 7].
                for (int i = 0; i < elements.length(); i++) {
                    String mediaItemId = elements.getString(i);
                    mediaItemId = mediaItemId.substring(mediaItemId.lastIndexOf("_") + 1);
                    where.append("?");
                    whereArgs.add(mediaItemId);
                    if (i < elements.length() - 1) {
                        where.append(",");
                    }
                }

                where.append(")");

                wdb.delete("media_playlists_map", where
                        .toString(), whereArgs.toArray(new String[0]));
            } else {
                where.append("_id").append(" IN (");
                for (int i = 0; i < elements.length(); i++) {
                    String mediaItemId = elements.getString(i);
                    mediaItemId = mediaItemId.substring(mediaItemId.lastIndexOf("_") + 1);
                    where.append("?");
                    whereArgs.add(mediaItemId);
                    if (i < elements.length() - 1) {
                        where.append(",");
                    }
                }
                where.append(")");
                String where1 = where.toString();
                String[] whereArgs1 = whereArgs.toArray(new String[0]);
                wdb.delete("playlists", where1, whereArgs1);
                // Remove the entries of the deleted playlists as well
                where1 = where1.replace("_id", "playlist_id");
                wdb.delete("media_playlists_map", where1, whereArgs1);

                // Only the first element is echoed back as the destroyed object, even when several
                // playlists were deleted.
                CLDLItem item1 = new CLDLItem(elements.getString(0), arg.id, null);
                result.add(item1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            playlistsData.close();
        }
        }
    }

    @Override
    public void updateObject(CLDLBrowseArgument arg, String name,
            CLDLBrowseResult result) {
        synchronized (sDBLock) {
        PlaylistsData playlistsData = new PlaylistsData(mContext);
        Log.d(TAG, "Playlist updateObject " + arg.fullId);
        SQLiteDatabase wdb = playlistsData.getWritableDatabase();
        try {
            // Here the id names the playlist row to rename; an empty id changes nothing, and the
            // finally block still closes the helper.
            if (arg.id != null && arg.id.length() != 0) {
                // update playlist name
                ContentValues value = new ContentValues();
                value.put("name", name);
                String where = "_id= ?";
                String whereArgs[] = {arg.id};
                wdb.update("playlists", value, where,
                        whereArgs);

                CLDLItem item = new CLDLItem(arg.id, null, null);
                result.add(item);
            } else {
                return;
            }
        } finally {
            playlistsData.close();
        }
        }
    }

    @Override
    public void search (CLDLBrowseArgument arg, String searchCriteria, CLDLBrowseResult result) {
        synchronized (sDBLock) {
        PlaylistsData playlistsData = new PlaylistsData(mContext);
        Log.d(TAG, "Playlist search " + arg.fullId);
        SQLiteDatabase wdb = playlistsData.getWritableDatabase();
        try {
            // Only top-level searches over playlists are answered; a search inside a playlist
            // leaves the result empty.
            if (arg.id == null || arg.id.length() == 0) {
                StringBuilder where = new StringBuilder();

                where.append("category").append("=").append(mMediaType);
                where.append(" AND ");
                where.append("name").append(" =?");
                // The text after the last "=" is the exact name to match: criteria name=Road Trip
                // search for "Road Trip", and criteria without "=" are used whole.
                String tmp = searchCriteria.substring(searchCriteria.lastIndexOf("=") + 1);
                String selectArgs1[] = {tmp};
                Cursor cursor = wdb.query("playlists", FROM,
                        where.toString(), selectArgs1, null, null, null);

                if (cursor == null) {
                    playlistsData.close();
                    result.setTotalMatches(0);
                    return;
                }

                int parimaryIdIndex =
                        cursor.getColumnIndexOrThrow("_id");
                int nameIndex =
                        cursor.getColumnIndexOrThrow("name");
                int total = cursor.getCount();
                long fromNum = arg.startIndex;
                long toNum = fromNum + arg.returnCount;
                if ((toNum > total) || (toNum < 0)) {
                    toNum = total;
                }
                if ((fromNum >= 0) && (fromNum < total)) {
                    for (int i = (int) fromNum; i < toNum; i++) {
                        cursor.moveToPosition(i);
                        int primaryIdNumber = cursor.getInt(parimaryIdIndex);
                        // Unlike browse, search results get full ids built from the searched
                        // object's full id and the row id, with that full id as their parent.
                        String primaryId = arg.fullId + "_" + String.valueOf(primaryIdNumber);
                        String name = cursor.getString(nameIndex);

                        CLDLMetadata metadata = new CLDLMetadata();
                        metadata.setTitle(name);
                        metadata.setItemClass("object.container");

                        CLDLItem item = new CLDLItem(primaryId, arg.fullId, metadata);
                        result.add(item);
                    }
                    result.setTotalMatches(total);
                }
                cursor.close();
            }
        } finally {
            playlistsData.close();
        }
        }
    }

    /**
     * Takes the playlist's first map row in query order, resolves its media through getMediaItem
     * and returns that item's album art URI. It returns null when there is no cursor or no entry,
     * and an empty string when the media cannot be resolved.
     */
    private String getThumbnail(String id, CLDLBrowseArgument arg, SQLiteDatabase db) {
        String thumbnail = null;
        String where = "playlist_id = ?";
        String selectArgs[] = {id};
        Cursor cursor = db.query("media_playlists_map", FROM_MAP,
            where, selectArgs, null, null, null);
        if (cursor == null) {
            return thumbnail;
        }

        if (cursor.getCount() == 0) {
            cursor.close();
            return thumbnail;
        }
        int mediaIdColumn =
                cursor.getColumnIndexOrThrow("item_id");
        cursor.moveToFirst();
        int mediaId = cursor.getInt(mediaIdColumn);
        cursor.close();

        CLDLBrowseResult result = new CLDLBrowseResult();
        getMediaItem(String.valueOf(mediaId), arg, result);
        if (result.size() > 0) {
            CLDLMetadata metadata = result.get(0).getMetadata();
            thumbnail = metadata.getAlbumArtURI();
        } else {
            thumbnail = "";
        }

        return thumbnail;
    }

    /**
     * Maps a playlist entry row id to the media item_id it stores, as a decimal string; an unknown
     * row gives the empty string that createObject treats as "skip".
     */
    private String getReferencedMediaId(SQLiteDatabase db, String playlistMapId) {
        String mediaId = "";
        String[] projection = new String[]{
            "_id",
            "item_id"
        };
        String where = "_id = ?";
        String selectArgs[] = {playlistMapId};
        Cursor cursor = db.query("media_playlists_map", projection,
            where, selectArgs, null, null, null);
        if (cursor != null && cursor.getCount() != 0) {
            int mediaIdColumn = cursor.getColumnIndexOrThrow("item_id");
            cursor.moveToFirst();
            mediaId = cursor.getInt(mediaIdColumn) + "";
        }
        if (cursor != null) {
            cursor.close();
        }
        return mediaId;
    }

    // Clear those media which are no longer existing
    private void clearNonExistingItems(SQLiteDatabase database, CLDLBrowseArgument arg) {
        String where = "playlist_id = ?";
        String selectArgs[] = {arg.id};
        // Grouping by item_id yields each referenced media id once, even if the playlist holds it
        // several times.
        Cursor cursor = database.query("media_playlists_map",
                FROM_MAP, where, selectArgs, "item_id",
                null, null);

        if (cursor == null) {
            return;
        }

        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }

        int mediaIdColumn = cursor
                .getColumnIndexOrThrow("item_id");
        LinkedList<Integer> mediaList = new LinkedList<Integer>();
        List<Integer> existingMedia = null;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int mediaId = cursor.getInt(mediaIdColumn);
            mediaList.add(mediaId);
            cursor.moveToNext();
        }
        cursor.close();

        // The parent reports which of these ids still exist; a null reply leaves the map
        // untouched.
        existingMedia = mParentHandler.getExistingMediaList(mediaList);
        if (existingMedia != null) {
            // Pruning happens only when fewer ids came back than were asked for; removeAll then
            // leaves the missing ones, so asking [4,9,12] and getting [4,12] deletes 9.
            if (existingMedia.size() < mediaList.size()) {
                mediaList.removeAll(existingMedia);
                if (mediaList.size() > 0) {
                    deleteMediaIds(database, mediaList);
                }
            }
        }
    }

    /**
     * Removes map rows with the given item ids from every playlist, not just the browsed one. The
     * ids are integers written straight into the IN list, so [9,15] gives item_id IN (9,15).
     * Callers pass a non-empty list, which clearNonExistingItems checks before calling.
     */
    void deleteMediaIds(SQLiteDatabase database, List<Integer> mediaIds) {
        StringBuilder where = new StringBuilder();
        where.append("item_id").append(" IN (");
        Iterator<Integer> iter = mediaIds.iterator();
        while (iter.hasNext()) {
            where.append(String.valueOf(iter.next()));
            if (iter.hasNext())
                where.append(",");
        }

        where.append(")");

        int rowsAffected = database.delete("media_playlists_map", where.toString(),
                null);
        Log.d(TAG, "Delete item in playlist query: " + rowsAffected);
    }
}
