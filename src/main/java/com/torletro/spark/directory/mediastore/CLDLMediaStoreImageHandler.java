/*
 * Serves images from the Android MediaStore as browse items of class
 * "object.item.imageItem.photo", passing media type 3 to the shared base-class helpers throughout.
 * The constructor can register four child handlers: all images, folders (buckets), home and
 * playlist. LocalImageSubHandler chooses a view from the shape of the requested id: a bucket list,
 * day groups inside a bucket, one day's container, one bucket's container or a single item.
 * resultQuery runs the item query, pages the cursor by startIndex and returnCount, attaches a
 * thumbnail resource to each item, and reports the full row count as total matches.
 */
package com.torletro.spark.directory.mediastore;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;

import com.torletro.spark.cache.BucketThumbnailMapBuilder;
import com.torletro.spark.directory.CLDLBrowseArgument;
import com.torletro.spark.directory.CLDLBrowseResult;
import com.torletro.spark.directory.CLDLItem;
import com.torletro.spark.directory.CLDLMetadata;
import com.torletro.spark.utilities.Logger;
import com.torletro.spark.utilities.MiscUtils;

import java.util.HashMap;

public class CLDLMediaStoreImageHandler extends CLDLAbsMediaStoreMVPHandler {
    private static final String TAG = CLDLMediaStoreImageHandler.class.getSimpleName();

    private static final Uri QUERY_URI = QUERY_URI_IMAGE;
    /**
     * Column aliases created by the projections below; they are used in ORDER BY clauses so that
     * titles and bucket names sort by their upper-case form.
     */
    public static final String UPPER_TITLE = "upper_title";
    public static final String UPPER_BUCKET_NAME = "upper_bucket_name";

    /**
     * Holds milliseconds, which is why every expression below divides it by 1000 before applying
     * 'unixepoch'.
     */
    private static final String DATE_COL = "datetaken";

    @Override
    protected Uri getQueryUri() {
        return QUERY_URI;
    }

    @Override
    protected Uri getAlbumArtQueryUri() {
        return MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
    }

    @Override
    public String getUrlPrefix() {
        return "3$";
    }

    /**
     * Keeps only thumbnail rows whose data path is non-empty.
     */
    private static final String ALBUM_ART_QUERY_SELECTION = "length(_data)>0";

    private static final String[] sBucketProjection = {
        Images.Thumbnails._ID,
        Images.Thumbnails.DATA,
        Images.Media.BUCKET_ID,
        Images.Media.BUCKET_DISPLAY_NAME,
        "upper(bucket_display_name) as `upper_bucket_name`",
        "upper(title) as `upper_title`"
    };

    /**
     * The localtime column converts the millisecond timestamp to local-time seconds. fmDateTaken
     * is the formatted local date-time, or '' when datetaken is null or negative; for example,
     * 1000 ms becomes datetime(1, 'unixepoch', 'localtime'), one second after the epoch.
     */
    public static String[] sItemProjection = {
        Images.Media._ID, Images.Media.TITLE, Images.Media.BUCKET_DISPLAY_NAME,
        Images.Media.DESCRIPTION, Images.Media.DATA, Images.Media.SIZE,
        Images.Media.MIME_TYPE, Images.Media.ORIENTATION,
        "CAST(strftime('%s', "+CLDLMediaStoreImageHandler.DATE_COL+"/1000, 'unixepoch', 'localtime') AS INTEGER) as `localtime`",
        "CASE WHEN "+CLDLMediaStoreImageHandler.DATE_COL+" IS NOT NULL AND "+CLDLMediaStoreImageHandler.DATE_COL+" >= 0 THEN datetime(`"+CLDLMediaStoreImageHandler.DATE_COL+"`/1000, 'unixepoch', 'localtime') ELSE '' END AS `fmDateTaken`",
        "upper(title) as `upper_title`"
    };

    /**
     * date_id is the whole local day number, local seconds divided by 86400, so 172800000 ms gives
     * 172800 s and day 2 under a zero offset; -1 marks a missing or negative date. date is the
     * matching day as text.
     */
    private static final String[] sDateBucketProjection = {
        Images.Media._ID,
        "CASE WHEN "+CLDLMediaStoreImageHandler.DATE_COL+" IS NOT NULL AND "+CLDLMediaStoreImageHandler.DATE_COL+" >= 0 THEN (strftime('%s', "+CLDLMediaStoreImageHandler.DATE_COL+"/1000, 'unixepoch', 'localtime') / 86400)"
        + "ELSE -1 END AS `date_id`",
        "CASE WHEN "+CLDLMediaStoreImageHandler.DATE_COL+" IS NOT NULL AND "+CLDLMediaStoreImageHandler.DATE_COL+" >= 0 THEN date(`"+CLDLMediaStoreImageHandler.DATE_COL+"`/1000, 'unixepoch', 'localtime') "
        + "ELSE '' END AS `date`",
        Images.Media.DATA,
        "upper(title) as `upper_title`"
    };

    public CLDLMediaStoreImageHandler(Context context, String idPrefix, String imageRootContainerName,
            String imageAllContainerName, String imageFoldersContainerName) {

        this(context, idPrefix, imageRootContainerName, imageAllContainerName, imageFoldersContainerName, true);
    }

    public CLDLMediaStoreImageHandler(Context context, String idPrefix, String imageRootContainerName,
            String imageAllContainerName, String imageFoldersContainerName, boolean doAddSubHandler) {

        super(context, idPrefix, imageRootContainerName, imageAllContainerName, imageFoldersContainerName);

        // Passing false yields a handler that has no child handlers.
        if (doAddSubHandler) {
            addSubHandler("all", new AllImageItems(imageAllContainerName));
            addSubHandler("localmedia", new LocalImageSubHandler(imageFoldersContainerName));
            addSubHandler("home", new CLDLAbsMediaStoreMVPHandler.HomeHandler("Home Icons"));
            // The playlist handler receives this handler and media type 3.
            addSubHandler("playlist", new PlaylistHandler(context, "playlist", "", this, 3));
        }
    }

    /**
     * Groups one bucket's images by local day, ordering by day number and then upper-case title.
     * It then appends "<bucketId>_date" as an object id prefix, which is the same two-part id
     * shape that LocalImageSubHandler.browse routes back to this method.
     */
    protected void browseDateRoot(String bucketId, CLDLBrowseArgument arg, CLDLBrowseResult result, int mediaType, BucketThumbnailMapBuilder thumbnailMapBuilder) {
        BucketFactory bf = new BucketFactory("date_id", "date", mediaType);
        String selection = "bucket_id=?";
        String[] selArgs = new String[] {bucketId};
        String orderBy = "date_id,"+UPPER_TITLE;

        browseRoot(sDateBucketProjection, selection, selArgs,
                orderBy, arg, result, "date_id", "date",
                bf, thumbnailMapBuilder);

        result.appendObjectIdPrefix(bucketId + "_date");
    }

    @Override
    protected void resultQuery(String selection, String[] selArgs, String orderby,
            CLDLBrowseArgument arg, CLDLBrowseResult result) {

        Cursor c = null;
        // A null cursor and an IllegalStateException, which also leaves c null, are both reported
        // as zero matches.
        try {
            c = mContentResolver.query(getQueryUri(), sItemProjection,
                    selection, selArgs, orderby);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (c == null) {
            result.setTotalMatches(0);
        } else if (c.getCount() == 0) {
            result.setTotalMatches(0);
            c.close();
        } else {
            final int colId = c.getColumnIndexOrThrow(Images.Media._ID);
            final int colData = c.getColumnIndexOrThrow(Images.Media.DATA);

            final MetadataConfigurer metadataConfig = new MetadataConfigurer(c);

            final int num = c.getCount();
            long start = arg.startIndex;
            // The end index is the start plus the page size, clamped to the row count; a negative
            // sum also falls back to num. For example, with 10 rows, startIndex 8 and returnCount
            // 5, end is 13, clamped to 10, so rows 8 and 9 are returned.
            long end = arg.startIndex + arg.returnCount;
            if (end > num || end < 0) {
                end = num;
            }
            Logger.debug(TAG, "start:" + start + ", end:" + end);

            // A start equal to num is still accepted: the loop adds nothing, but the total is
            // still set to num.
            if (start < 0 || start > num) {
                c.close();
                result.setTotalMatches(0);
                return;
            }

            // Thumbnail paths are looked up only for cursor rows in the [start, end) range of this
            // page.
            MediaThumbnailMapBuilder thumbnailMapBuilder = new MediaThumbnailMapBuilder();
            thumbnailMapBuilder
            .setColId(colId)
            .setCursor(c)
            .setEndPosition(end)
            .setStartPosition(start)
            .setUri(Images.Thumbnails.EXTERNAL_CONTENT_URI)
            .setColMediaIdStr(Images.Thumbnails.IMAGE_ID)
            .setColThumbnailDataStr(Images.Thumbnails.DATA)
            .setContentResolver(mContentResolver);

            HashMap<Long, String> thumbnailMap = thumbnailMapBuilder.build();

            for (int i = (int) (start); i < end; ++i) {
                c.moveToPosition(i);
                long origId = c.getLong(colId);
                String data = c.getString(colData);

                // Track both the thumbnail and the media resource
                CLDLMetadata metadata = metadataConfig.configureMetadata(c);
                String thumbnailPath = null;
                if (thumbnailMap != null) {
                    thumbnailPath = thumbnailMap.get(origId);
                }
                CLDLMetadata.Res res_tn;
                // An existing thumbnail file from the map is preferred. Otherwise a thumbnail
                // resource is derived from the media's data path; when that returns null, the item
                // carries no thumbnail or album art.
                if (MiscUtils.isFileExist(thumbnailPath)) {
                    res_tn = getThumbnailResource(thumbnailPath);
                }
                else {
                    res_tn = getThumbnailResource(arg, result, origId, data, 3);
                }
                if (res_tn != null) {
                    metadata.addRes(res_tn);
                    // The album art URI is the thumbnail resource's "filepath" tag.
                    metadata.setAlbumArtURI(res_tn.getTagValue("filepath"));
                }

                String id = String.valueOf(origId);
                CLDLItem item = new CLDLItem(id, null, metadata);
                result.add(item);
            }

            // The total is the full cursor count, not the number of items added for this page.
            result.setTotalMatches(num);
            c.close();
        }
    }

    @Override
    protected String getAlbumArt(CLDLBrowseArgument arg, CLDLBrowseResult result, long origId, String albumArtData) {
        // When the supplied path does not name an existing file, a thumbnail is derived from the
        // image's own data path found by its id. Otherwise the supplied path is returned
        // unchanged.
        if (!MiscUtils.isFileExist(albumArtData)) {
            Logger.debug(TAG, "getQueryUri()="+getQueryUri().toString());
            String mediaData = getMediaData(origId);
            albumArtData = getThumbnail(arg, result, origId, mediaData, 3);
        }

        return albumArtData;
    }

    @Override
    protected String getMediaItemUPnPClass() {
        return "object.item.imageItem.photo";
    }

    @Override
    protected String[] getAlbumArtQueryProjection() {
        // Pairs each thumbnail's image id with its file path, in the order given by the two
        // getters below.
        String[] projection = new String[] {
                getAlbumArtQueryAlbumId(),
                getAlbumArtQueryData()
        };
        return projection;
    }

    @Override
    protected String getAlbumArtQuerySelection() {
        return ALBUM_ART_QUERY_SELECTION;
    }

    @Override
    protected String getAlbumArtQueryAlbumId() {
        return Images.Thumbnails.IMAGE_ID;
    }

    @Override
    protected String getAlbumArtQueryData() {
        return Images.Thumbnails.DATA;
    }

    /**
     * Browses images by folder. The id is split on "_": an empty id lists buckets; "123_date"
     * shows day groups in bucket 123; any other two-part id is a single item; "123_date_456" gives
     * the day container ("123", "456"); one part, or more than three, is a bucket container.
     */
    protected class LocalImageSubHandler extends LocalMediaSubHandler {

        public LocalImageSubHandler(String name) {
            super(name);
        }

        @Override
        public void browse(CLDLBrowseArgument arg, CLDLBrowseResult result) {

            // Only the URI and column names are set here; browseRoot and browseDateRoot receive
            // the builder and use it for bucket thumbnails.
            BucketThumbnailMapBuilder thumbnailMapBuilder = new BucketThumbnailMapBuilder();
            thumbnailMapBuilder
            .setUri(Images.Thumbnails.EXTERNAL_CONTENT_URI)
            .setColMediaIdStr(Images.Thumbnails.IMAGE_ID)
            .setColThumbnailDataStr(Images.Thumbnails.DATA);
            if (arg.id == null || arg.id.length() == 0) {
                BucketFactory bucketFactory = new BucketFactory(Images.Media.BUCKET_ID, Images.Media.BUCKET_DISPLAY_NAME, 3);
                // Buckets are ordered by upper-case name, then name and id, then upper-case title
                // and title, which keeps the order stable when names differ only by case.
                browseRoot(sBucketProjection, null, null,
                        UPPER_BUCKET_NAME + "," + Images.Media.BUCKET_DISPLAY_NAME
                        + "," + Images.Media.BUCKET_ID + "," + UPPER_TITLE + "," + Images.Media.TITLE,
                        arg, result, Images.Media.BUCKET_ID, Images.Media.BUCKET_DISPLAY_NAME,
                        bucketFactory, thumbnailMapBuilder);
            } else {
                String[] ids = arg.id.split("_");
                if (ids.length == 2) {
                    if (ids[1].equals("date")) {
                        browseDateRoot(ids[0], arg, result, 3, thumbnailMapBuilder);
                    } else {
                        browseSingleItem(arg, result);
                    }
                } else if (ids.length == 3) {
                    browseDateContainer(ids[0], ids[2], UPPER_TITLE+","+Images.Media.TITLE,  arg, result);
                } else {
                    browseContainer(Images.Media.BUCKET_ID, UPPER_TITLE+","+Images.Media.TITLE, arg, result);
                }
            }
        }
    }

    /**
     * Lists every image with no selection, ordered by date taken ascending, the SQL default. It
     * registers under the fixed id "all".
     */
    protected class AllImageItems extends LocalMediaSubHandler {
        public AllImageItems(String name) {
            super("all", name);
        }

        @Override
        public void browse(CLDLBrowseArgument arg, CLDLBrowseResult result) {
            resultQuery(null, null, Images.Media.DATE_TAKEN, arg, result);
        }
    }
}
