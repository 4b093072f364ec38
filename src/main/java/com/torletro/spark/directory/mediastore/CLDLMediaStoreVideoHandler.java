/*
 * Serves the device's videos as a browsable tree, built from MediaStore queries that the inherited
 * handler methods turn into items and containers. The constructor can register sub-handlers for an
 * all-videos list, a folder (bucket) view, home icons and playlists. The folder view splits its
 * object id on underscores to choose between the bucket list, a per-bucket date list, a date
 * container, a bucket's contents or a single item. Each video-row query built here passes through
 * appendFilters, which adds a clause excluding Matroska files on the device profiles in
 * sNoMKVDevice. resultQuery pages through the sorted rows, looks up stored MediaStore thumbnails
 * for just that page, and falls back to a per-item thumbnail lookup by id and file path.
 */
package com.torletro.spark.directory.mediastore;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;

import com.torletro.spark.cache.BucketThumbnailMapBuilder;
import com.torletro.spark.cache.ThumbnailCacheService;
import com.torletro.spark.directory.CLDLBrowseArgument;
import com.torletro.spark.directory.CLDLBrowseResult;
import com.torletro.spark.directory.CLDLItem;
import com.torletro.spark.directory.CLDLMetadata;
import com.torletro.spark.utilities.Logger;
import com.torletro.spark.utilities.MiscUtils;
import com.torletro.wonton.DeviceProfile;

import java.util.HashMap;
import java.util.HashSet;

public class CLDLMediaStoreVideoHandler extends CLDLAbsMediaStoreMVPHandler {
    private static final String TAG = CLDLMediaStoreVideoHandler.class.getSimpleName();

    /**
     * Aliases for upper-cased bucket name and title columns; the sort orders list each one before
     * its raw column, so ordering ignores case and ties fall back to the original text.
     */
    public static final String UPPER_BUCKET_NAME = "upper_bucket_name";
    public static final String UPPER_TITLE = "upper_title";

    private final static Uri QUERY_URI = QUERY_URI_VIDEO;

    /**
     * Columns for the bucket-level query: id, path and bucket fields, plus the upper-cased aliases
     * that the bucket browse names in its ORDER BY.
     */
    private final static String[] sBucketProjection = new String[] {
            Video.Media._ID,
            Video.Media.DATA,
            Video.Media.BUCKET_ID,
            Video.Media.BUCKET_DISPLAY_NAME,
            "upper(" + Video.Media.BUCKET_DISPLAY_NAME + ") as `" + UPPER_BUCKET_NAME + "`",
            "upper(" + Video.Media.TITLE + ") as `" + UPPER_TITLE + "`"
    };

    /**
     * Columns read for each item row. `localtime` turns the millisecond DATE_TAKEN into local
     * wall-clock seconds, and `fmDateTaken` gives a local 'YYYY-MM-DD HH:MM:SS' string, or '' when
     * DATE_TAKEN is null or negative.
     */
    public final static String[] sItemProjection = new String[] {
            Video.Media._ID,
            Video.Media.TITLE,
            Video.Media.DISPLAY_NAME,
            Video.Media.BUCKET_DISPLAY_NAME,
            Video.Media.DESCRIPTION,
            Video.Media.DATA,
            Video.Media.SIZE,
            Video.Media.MIME_TYPE,
            Video.Media.DURATION,
            Video.Media.RESOLUTION,
            "CAST(strftime('%s', " + Video.Media.DATE_TAKEN + "/1000, 'unixepoch', 'localtime') AS INTEGER) as `localtime`",
            "CASE WHEN " + Video.Media.DATE_TAKEN + " IS NOT NULL AND " +
                            Video.Media.DATE_TAKEN + " >= 0 THEN datetime(`" +
                            Video.Media.DATE_TAKEN + "`/1000, 'unixepoch', 'localtime') " +
                            "ELSE '' END AS `fmDateTaken`",
            "upper(" + Video.Media.TITLE + ") as `" + UPPER_TITLE + "`"
    };
    
    /**
     * Selection clause that excludes rows whose MIME type is the Matroska type; appendFilters adds
     * it only for the device profiles in sNoMKVDevice.
     */
    private static String sNotMKV = MediaStore.Video.Media.MIME_TYPE + " NOT LIKE \"" + "video/x-matroska" + "\"";

    /**
     * Device profiles whose queries get the sNotMKV clause; filled once by the static block below
     * and only read afterwards.
     */
    private static HashSet<DeviceProfile> sNoMKVDevice = new HashSet<DeviceProfile>();
    static {
        sNoMKVDevice.add(DeviceProfile.htcSensation);
        sNoMKVDevice.add(DeviceProfile.htcSensationXE);
    }

    @Override
    protected Uri getQueryUri() {
        return QUERY_URI;
    }

    @Override
    protected Uri getAlbumArtQueryUri() {
        return Video.Thumbnails.EXTERNAL_CONTENT_URI;
    }

    @Override
    public String getUrlPrefix() {
        return "2$";
    }

    /**
     * Shorthand for the full constructor that always registers the default sub-handlers.
     */
    public CLDLMediaStoreVideoHandler(Context context, String id, String rootName, String allItemsName,
            String bucketsName) {
        this(context, id, rootName, allItemsName, bucketsName, true);
    }

    /**
     * With addSubHandler false no sub-handlers are registered here, leaving only what the
     * superclass constructor sets up.
     */
    public CLDLMediaStoreVideoHandler(Context context, String id, String rootName,
                                      String allItemsName, String bucketsName, boolean addSubHandler) {
        super(context, id, rootName, allItemsName, bucketsName);
        if (addSubHandler) {
            addSubHandler("all", new AllVideoItems(allItemsName));
            addSubHandler("localmedia", new LocalVideoSubHandler(bucketsName));
            addSubHandler("home", new HomeHandler("Home Icons"));
            addSubHandler("playlist", new PlaylistHandler(context, "playlist", "", this, 2));
        }
    }

    /**
     * Flat list of every video, ordered case-insensitively by title with the raw title as
     * tie-break; no selection is passed, so only the appendFilters clause can narrow it.
     */
    protected class AllVideoItems extends LocalMediaSubHandler {
        public AllVideoItems(String name) {
            super("all", name);
        }

        @Override
        public void browse(final CLDLBrowseArgument arg, final CLDLBrowseResult result) {
            resultQuery(null, null, UPPER_TITLE + "," + Video.Media.TITLE, arg, result);
        }
    }

    protected class LocalVideoSubHandler extends LocalMediaSubHandler {
        public LocalVideoSubHandler(String name) {
            super(name);
        }

        /**
         * Picks the view from arg.id: empty lists buckets; two underscore-separated parts go to
         * the date root when the second is "date" and otherwise to a single item; three parts pass
         * the first and third to browseDateContainer; any other count browses a bucket's contents.
         * For example "42_date" calls browseDateRoot with "42".
         */
        @Override
        public void browse(final CLDLBrowseArgument arg, final CLDLBrowseResult result) {
            BucketThumbnailMapBuilder thumbnailMapBuilder = null;

            // The bucket thumbnail builder stays null on devices where MediaStore video thumbnails
            // are ignored, and the browse helpers receive that null.
            boolean isIgnoreThumbnail = ThumbnailCacheService.isDeviceIgnoreMediaStoreVideoThumbnails();
            if (!isIgnoreThumbnail) {
                thumbnailMapBuilder = new BucketThumbnailMapBuilder();
                thumbnailMapBuilder.setUri(Video.Thumbnails.EXTERNAL_CONTENT_URI)
                        .setColMediaIdStr(Video.Thumbnails.VIDEO_ID)
                        .setColThumbnailDataStr(Video.Thumbnails.DATA);
            }

            if (arg.id == null || arg.id.length() == 0) {
                BucketFactory factory = new BucketFactory(
                        Video.Media.BUCKET_ID, Video.Media.BUCKET_DISPLAY_NAME, 2);
                String selection = appendFilters(null);
                // The order keeps each bucket's rows contiguous, buckets sorted case-insensitively
                // by name with the bucket id separating buckets that share a name, and titles
                // ordered within each bucket.
                browseRoot(sBucketProjection, selection, null,
                        UPPER_BUCKET_NAME + "," + Video.Media.BUCKET_DISPLAY_NAME + "," +
                                Video.Media.BUCKET_ID + "," + UPPER_TITLE + "," + Video.Media.TITLE,
                        arg, result,
                        Video.Media.BUCKET_ID, Video.Media.BUCKET_DISPLAY_NAME,
                        factory, thumbnailMapBuilder);
            } else {
                String[] ids = arg.id.split("_");
                if (ids.length == 2) {
                    if (ids[1].equals("date")) {
                        browseDateRoot(ids[0], arg, result, 2, thumbnailMapBuilder);
                    } else {
                        browseSingleItem(arg, result);
                    }
                } else if (ids.length == 3) {
                    browseDateContainer(ids[0], ids[2], UPPER_TITLE + "," + Video.Media.TITLE, arg, result);
                } else {
                    browseContainer(Video.Media.BUCKET_ID, UPPER_TITLE + "," + Video.Media.TITLE,
                            arg, result);
                }
            }
        }
    }

    /**
     * Joins a clause onto sb with AND, creating a 512-char builder when sb is null; the first
     * clause on a new or empty builder gets no leading AND.
     */
    protected StringBuilder appendFilter(StringBuilder sb, String filter) {
        if (sb == null) {
            sb = new StringBuilder(512);
        } else if (sb.length() > 0) {
            sb.append(" AND ");
        }
        sb.append(filter);
        return sb;
    }

    /**
     * Returns selection untouched, even when null, if no filter applies; otherwise the device
     * filter comes first and any non-empty selection is ANDed after it. On a listed device
     * "bucket_id=?" becomes the sNotMKV clause followed by " AND bucket_id=?".
     */
    protected String appendFilters(String selection) {
        StringBuilder sb = null;
        
        if (sNoMKVDevice.contains(DeviceProfile.getThisDeviceProfile())) {
            sb = appendFilter(sb, sNotMKV);
        }
        
        if (sb != null && selection != null && selection.length() > 0) {
            sb.append(" AND ").append(selection);
        }
        
        return sb != null ? sb.toString() : selection;
    }
    
    /**
     * Columns for the per-bucket date list. `date_id` is local wall-clock seconds divided by
     * 86400, a day number (172800 seconds gives day 2), and `date` is the matching 'YYYY-MM-DD'.
     * Rows with a null or negative DATE_TAKEN all get date_id -1 and date ''.
     */
    private final static String[] sDateBucketProjection = new String[] {
            Video.Media._ID,
            "CASE WHEN " + Video.Media.DATE_TAKEN + " IS NOT NULL AND " +
                    Video.Media.DATE_TAKEN + " >= 0 THEN (strftime('%s', " + 
                    Video.Media.DATE_TAKEN + 
                    "/1000, 'unixepoch', 'localtime') / 86400)" +
                    "ELSE -1 END AS `date_id`",
            "CASE WHEN " + Video.Media.DATE_TAKEN + " IS NOT NULL AND " +
                    Video.Media.DATE_TAKEN + " >= 0 THEN date(`" + 
                    Video.Media.DATE_TAKEN + "`/1000, 'unixepoch', 'localtime') " +
                    "ELSE '' END AS `date`",
            Video.Media.DATA,
            "upper(" + Video.Media.TITLE + ") as `" + UPPER_TITLE + "`"
    };
    
    /**
     * Lists the dates inside bucket id as containers: the bucket id is bound as the ? argument
     * after the device filter, rows are ordered by day then title, and once browseRoot has filled
     * result the object id prefix id + "_date" (for example "42_date") is appended to it.
     */
    protected void browseDateRoot(String id, CLDLBrowseArgument arg,
                                  CLDLBrowseResult result, int tag,
                                  BucketThumbnailMapBuilder thumbnailMapBuilder) {
        BucketFactory factory = new BucketFactory("date_id", "date", tag);
        String selection = appendFilters(Video.Media.BUCKET_ID + "=?");
        String[] selectionArgs = new String[] { id };
        String order = "date_id," + UPPER_TITLE;
        browseRoot(sDateBucketProjection, selection, selectionArgs, order, arg, result,
                "date_id", "date",
                factory, thumbnailMapBuilder);
        result.appendObjectIdPrefix(id + "_date");
    }

    /**
     * Fills result with one page of video items. A query that throws IllegalStateException, a null
     * cursor, an empty result or a start index past the end all report zero matches; otherwise
     * totalMatches is the full row count, not the page size.
     */
    @Override
    protected void resultQuery(String selection, String[] selectionArgs, String orderBy,
                               CLDLBrowseArgument arg, CLDLBrowseResult result) {
        Cursor cursor = null;
        try {
            selection = appendFilters(selection);
            cursor = mContentResolver.query(getQueryUri(), sItemProjection, selection, selectionArgs, orderBy);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        if (cursor == null) {
            result.setTotalMatches(0);
            return;
        }
        if (cursor.getCount() == 0) {
            result.setTotalMatches(0);
            cursor.close();
            return;
        }

        int idColIndex = cursor.getColumnIndexOrThrow(Video.Media._ID);
        int dataColIndex = cursor.getColumnIndexOrThrow(Video.Media.DATA);
        MetadataConfigurer metaConfig = new MetadataConfigurer(cursor);

        final int total = cursor.getCount();

        // end is clamped to total, and a negative end from an overflowing sum also falls back to
        // total. Example: total 12, startIndex 10, returnCount 5 gives end 15, clamped to 12, so
        // rows 10 and 11 are returned.
        long start = arg.startIndex;
        long end = start + arg.returnCount;
        if (end > total || end < 0) {
            end = total;
        }
        Logger.debug(TAG, "start:" + start + ", end:" + end);

        // Check the start index is out of range or not.
        if (start < 0 || start > total) {
            cursor.close();
            result.setTotalMatches(0);
            return;
        }
        
        HashMap<Long, String> thumbnailMap = null;

        // The thumbnail lookup covers only this page's rows, in as few queries as the bind-variable
        // limit allows. The builder moves the cursor, so the loop below repositions it before
        // every read.
        boolean isIgnoreThumbnail = ThumbnailCacheService.isDeviceIgnoreMediaStoreVideoThumbnails();
        if (!isIgnoreThumbnail) {
            MediaThumbnailMapBuilder mediaThumbnailMapBuilder = new MediaThumbnailMapBuilder();
            mediaThumbnailMapBuilder
                    .setColId(idColIndex)
                    .setCursor(cursor)
                    .setEndPosition(end)
                    .setStartPosition(start)
                    .setUri(Video.Thumbnails.EXTERNAL_CONTENT_URI)
                    .setColMediaIdStr(Video.Thumbnails.VIDEO_ID)
                    .setColThumbnailDataStr(Video.Thumbnails.DATA)
                    .setContentResolver(mContentResolver);

            thumbnailMap = mediaThumbnailMapBuilder.build();
        }
        
        for (int i = (int) start; i < end; i++) {
            cursor.moveToPosition(i);

            long origId = cursor.getLong(idColIndex);
            String filePath = cursor.getString(dataColIndex);
            String albumArtUri = null;

            CLDLMetadata metadata = metaConfig.configureMetadata(cursor);

            // Prefer the cached thumbnail path from the MediaStore thumbnail map
            if (thumbnailMap != null) {
                albumArtUri = thumbnailMap.get(origId);
            }

            CLDLMetadata.Res res = null;
            // A mapped thumbnail path is used only if that file exists; otherwise, including when
            // the map is null or lacks this id, the overload taking the video's id and file path
            // is asked for the resource.
            if (MiscUtils.isFileExist(albumArtUri)) {
                res = getThumbnailResource(albumArtUri);            
            } else {
                res = getThumbnailResource(arg, result, origId, filePath, 2);
            }

            // The resource's "filepath" tag doubles as the item's album-art URI; with no resource
            // the item gets neither.
            if (res != null) {
                metadata.addRes(res);
                String uri = res.getTagValue("filepath");
                metadata.setAlbumArtURI(uri);
            }

            // Object ids are the bare MediaStore _ID values, and no parent id is passed.
            String objId = String.valueOf(origId);
            CLDLItem item = new CLDLItem(objId, null, metadata);

            // Get file name instead of broken title if title's last byte equals 0x10.
            if(item.getTitle().getBytes()[item.getTitle().getBytes().length - 1] == 0x10)
            {
                int display_name_index = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
                String display_name = cursor.getString(display_name_index);
                // Strips only the last extension, so "clip.final.mp4" becomes "clip.final"; a name
                // like ".mp4" has ext_index 0 and is kept whole.
                int ext_index = display_name.lastIndexOf('.');
                if (ext_index > 0)
                    display_name = display_name.substring(0, ext_index);
                item.setTitle(display_name);
            }

            result.add(item);
        }

        result.setTotalMatches(total);
        cursor.close();
    }

    /**
     * Returns uri unchanged when it names an existing file; otherwise looks up the video's file
     * path by id and returns what getThumbnail gives for that path.
     */
    @Override
    protected String getAlbumArt(CLDLBrowseArgument arg, CLDLBrowseResult result,
                                 long origId, String uri) {
        if (!MiscUtils.isFileExist(uri)) {
            String filePath = getMediaData(origId);
            uri = getThumbnail(arg, result, origId, filePath, 2);
        }
        return uri;
    }


    @Override
    protected String getMediaItemUPnPClass() {
        return "object.item.videoItem";
    }
    

    // AlbumArt Query Field
    @Override
    protected String[] getAlbumArtQueryProjection() {
        // The projection is built from the two getters below, so overriding either one changes the
        // album-art query columns too.
        String[] projections = new String[] {
                getAlbumArtQueryAlbumId(),
                getAlbumArtQueryData()
        };

        return projections;
    }
    
    /**
     * Keeps only thumbnail rows whose DATA path is non-empty.
     */
    static private final String ALBUM_ART_QUERY_SELECTION = "length(" + Video.Thumbnails.DATA + ")>0";
    @Override
    protected String getAlbumArtQuerySelection() {
        return ALBUM_ART_QUERY_SELECTION;
    }
    
    @Override
    protected String getAlbumArtQueryAlbumId() {
        return Video.Thumbnails.VIDEO_ID;
    }
    
    @Override
    protected String getAlbumArtQueryData() {
        return Video.Thumbnails.DATA;
    }
}
