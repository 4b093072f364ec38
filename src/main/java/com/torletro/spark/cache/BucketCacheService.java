/*
 * Keeps an in-memory table of bucket lists keyed by a caller-chosen id, built from a
 * ContentResolver query and reused until cleared. createBuckets runs the query, groups adjacent
 * rows into Bucket objects, optionally fills album-art paths through a BucketThumbnailMapBuilder,
 * and stores the list. The getBuckets overloads then page over a stored or supplied list and pass
 * each bucket of the page to a thumbnail handler. init needs MVPContentObserver initialized first,
 * since getInstance returns null otherwise; its observers empty the whole table on any audio,
 * video or image change. All table access goes through one lock.
 */
package com.torletro.spark.cache;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.torletro.spark.directory.mediastore.Bucket;
import com.torletro.spark.directory.mediastore.BucketFactory;
import com.torletro.spark.utilities.Logger;
import com.torletro.spark.utilities.MiscUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class BucketCacheService
{
    private static String TAG = BucketCacheService.class.getSimpleName();

    /**
     * Maps an id to its cached list; although a Hashtable, every compound step still takes
     * bucketListTableLock.
     */
    private static Hashtable<String, ArrayList<Bucket> > sBucketListTable = new Hashtable<String, ArrayList<Bucket>>();

    /**
     * Guards every read and write of sBucketListTable, including the check-then-fill in
     * createBuckets, so two callers never build the same id at once.
     */
    private static final Object bucketListTableLock = new Object();

    /**
     * Registers one observer per media type; each change notification drops every cached list, not
     * only lists of that media type.
     */
    public static void init ()
    {
        MVPContentObserver observer = MVPContentObserver.getInstance();

        observer.registerAudioContentObserver(new IOnContentChanged() {
            @Override
            public void onChange(boolean selfChange)
            {
                free();
            }
        });

        observer.registerVideoContentObserver(new IOnContentChanged() {
            @Override
            public void onChange(boolean selfChange) {
                free();
            }});

        observer.registerImageContentObserver(new IOnContentChanged() {
            @Override
            public void onChange(boolean selfChange) {
                free();
            }});
    }

    /**
     * Empties the cache only; the observers registered by init stay registered.
     */
    public static void uninit ()
    {
        free();
    }

    /**
     * Drops one id so the next createBuckets for it queries again; an absent id is ignored without
     * logging.
     */
    public static void remove (String key)
    {
        synchronized (bucketListTableLock)
        {
            if (sBucketListTable != null)
            {
                if (sBucketListTable.remove(key) != null)
                    Logger.debug(TAG, "Uncache "+key);
            }
        }
    }

    /**
     * Clears every id; lists already returned to callers stay usable, since only the table entries
     * are dropped.
     */
    public static void free ()
    {
        synchronized (bucketListTableLock)
        {
            if (sBucketListTable != null)
            {
                sBucketListTable.clear();
            }
        }
    }

    /**
     * get buckets directly from memory
     */
    public static ArrayList<Bucket> getBuckets (String id)    // Need to check it for ArrayList's Thread-Safe
    {
        // Returns the stored list itself, or null when the id was never built or has been freed.
        synchronized (bucketListTableLock)
        {
            return sBucketListTable == null ? null : sBucketListTable.get(id);
        }
    }

    /**
     * get a range of the cached buckets, passing each one to the given handler
     */
    private static List<Bucket> getBuckets (String id, int startIndex, int returnCount, IOnGetBucketHandler bucketAction)
    {
        // An unknown id gives a null list, which makes the range method return null.
        return getBuckets(getBuckets(id), startIndex, returnCount, bucketAction);
    }

    /**
     * Clamps the requested range to the list and calls bucketAction on each bucket in it, under
     * the table lock. With 10 buckets: start 4, count 3 gives 4..6; start 8, count 5 gives 8..9;
     * start 12 is clamped to 10 and yields an empty page. A count of 0 or less leaves endIndex not
     * above start, so the range runs to the end: start 2, count 0 gives 2..9.
     */
    private static List<Bucket> getBuckets (ArrayList<Bucket> buckets, int startIndex, int returnCount, IOnGetBucketHandler bucketAction)
    {
        // Because the ArrayList will NOT be changed after inserting all items, it should be thread-safe
        List<Bucket> retList = null;
        synchronized (bucketListTableLock)
        {
            // Returns null when no list is given, so callers must tell null apart from an empty
            // page.
            if (sBucketListTable != null && buckets != null) {

                // To avoid error: out of range
                if(startIndex > buckets.size())
                    startIndex = buckets.size();
                int endIndex = startIndex + returnCount;    // exclusive
                if(endIndex > buckets.size())
                    endIndex = buckets.size();
                if(startIndex >= endIndex)
                    endIndex = buckets.size();

                // subList is a view over the given list, so the page shares its Bucket objects and
                // clearing albumArtURI below changes the cached bucket too.
                retList = buckets.subList(startIndex, endIndex);
                // A bucket whose albumArtURI fails MiscUtils.isFileExist has it reset to null
                // before the handler sees it.
                for (Bucket bucket : retList) {
                    // Fix me: Need to consider to move the file existing checking to imgService
                    if (!MiscUtils.isFileExist(bucket.albumArtURI))
                        bucket.albumArtURI = null;

                    bucketAction.handelBucket(bucket);
                }
            }
        }
        return retList;
    }

    /**
     * Resolves the id to its cached list and pages it, giving the resolver to each bucket's
     * synchronous album-art setup.
     */
    public static List<Bucket> getBucketsWithSyncGenThumbnail (ContentResolver cr, String id, int startIndex, int returnCount)
    {
        return getBuckets(getBuckets(id), startIndex, returnCount, new SyncGenThumbnailHandler(cr));
    }

    /**
     * Resolves the id to its cached list and pages it, giving the string passed in to each
     * bucket's asynchronous album-art setup.
     */
    public static List<Bucket> getBucketsWithAsyncGenThumbnail (String ticket, String id, int startIndex, int returnCount)
    {
        return getBuckets(getBuckets(id), startIndex, returnCount, new AsyncGenThumbnailHandler(ticket));
    }

    /**
     * Pages a list the caller supplies; the table lock is still taken even though the list need
     * not be in the table.
     */
    public static List<Bucket> getBucketsWithSyncGenThumbnail (ContentResolver cr, ArrayList<Bucket> buckets, int startIndex, int returnCount)
    {
        return getBuckets(buckets, startIndex, returnCount, new SyncGenThumbnailHandler(cr));
    }

    public static List<Bucket> getBucketsWithAsyncGenThumbnail (String ticket, ArrayList<Bucket> buckets, int startIndex, int returnCount)
    {
        return getBuckets(buckets, startIndex, returnCount, new AsyncGenThumbnailHandler(ticket));
    }

    /**
     * Returns the cached list for id when present; otherwise queries cr, builds, caches and
     * returns a new list. The whole build, query included, runs under the table lock, so
     * concurrent calls for any id wait, and a second call for the same id finds the first one's
     * result.
     */
    public static ArrayList<Bucket> createBuckets(ContentResolver cr, Uri queryURI, String id, String[] projection, String selection,
                                        String[] selectionArgs, String sortField, String idField, String titleField,
                                        BucketFactory bucketFactory, BucketThumbnailMapBuilder thumbnailMapBuilder)
    {
        synchronized (bucketListTableLock)
        {
            ArrayList<Bucket> list = getBuckets(id);
            if (list != null) {
                Logger.debug(TAG, "Cached Bucket List, size=" + list.size());
                return list;
            }
            else {
                Cursor cursor = null;
                try
                {
                    // Rows come sorted ascending by sortField; the grouping below merges only
                    // consecutive rows with the same bucket id.
                    cursor = cr.query(queryURI, projection, selection, selectionArgs, sortField + " ASC");
                } catch(IllegalStateException e)
                {
                    e.printStackTrace();
                }

                // A failed or null query returns null and caches nothing, so a later call tries
                // the query again.
                if (cursor == null) {
                    Logger.warning(TAG, "createBuckets: cursor=null");
                    return null;
                }

                // getColumnIndexOrThrow throws IllegalArgumentException when idField is not a
                // column of the result.
                int colBucketId = cursor.getColumnIndexOrThrow(idField);
                ArrayList<Bucket> buckets = new ArrayList<Bucket>();
                Bucket lastBucket = null;
                for (int i=0, num=cursor.getCount(); i<num; i++)
                {
                    cursor.moveToNext();

                    // Group by
                    int bid = cursor.getInt(colBucketId);
                    // Starts a new bucket whenever the id differs from the previous row. Ids
                    // 7,7,9,7 give buckets 7, 9 and 7, with the first 7 getting one incChildCount
                    // call; the last 7 is separate because its row is not adjacent.
                    if (lastBucket == null || bid != lastBucket.id) {
                        // Add Bucket
                        Bucket b = bucketFactory.createBucket(cursor, bid);
                        buckets.add(b);
                        lastBucket = b;
                    }
                    else {
                        lastBucket.incChildCount();
                    }
                }
                cursor.close();

                // The resolver and this fresh list are set on the builder before build, so its
                // lookups cover exactly these buckets.
                if (thumbnailMapBuilder != null)
                {
                    thumbnailMapBuilder.setContentResolver(cr);
                    thumbnailMapBuilder.setBucketList(buckets);
                    Logger.debug(TAG, "Build thumbnail map");
                    HashMap<Long, String> thumbnailMap = thumbnailMapBuilder.build();
                    if (thumbnailMap != null)
                    {
                        for (int i = 0; i < buckets.size(); i++) {
                            Bucket bucket = buckets.get(i);
                            // A bucket with no entry in the map gets albumArtURI set to null.
                            bucket.albumArtURI = thumbnailMap.get(bucket.albumArtMediaId);
                        }
                    }
                }

                Logger.debug(TAG, "Cache "+id);
                // Stored only after grouping and thumbnail lookup finish, so readers never see a
                // half-built list.
                sBucketListTable.put(id, buckets);
                Logger.debug(TAG, "Newly generated Bucket List, size=" + buckets.size());
                return buckets;
            }
        }
    }

    ////// Implement the IOnGetBucketHandler //////
    private interface IOnGetBucketHandler
    {
        /**
         * Called once per bucket of a page, under the table lock, after albumArtURI has been
         * checked.
         */
        void handelBucket (Bucket bucket);
    }

    // Sync Generate Thumbnail
    private static class SyncGenThumbnailHandler implements IOnGetBucketHandler
    {
        private ContentResolver mContentResolver;
        public SyncGenThumbnailHandler(ContentResolver cr)
        {
            mContentResolver = cr;
        }
        @Override
        public void handelBucket(Bucket bucket) {
            // Called on the paging thread while the table lock is held, with the resolver given to
            // the constructor.
            bucket.setupAlbumArtUriBySync(mContentResolver);
        }
    }

    // Async Generate Thumbnail
    private static class AsyncGenThumbnailHandler implements IOnGetBucketHandler
    {
        private String mTicket;
        public AsyncGenThumbnailHandler(String ticket)
        {
            mTicket = ticket;
        }
        @Override
        public void handelBucket(Bucket bucket) {
            // Passes the string given to the constructor to each bucket's asynchronous setup.
            bucket.setupAlbumArtUriByAsync(mTicket);
        }
    }
}
