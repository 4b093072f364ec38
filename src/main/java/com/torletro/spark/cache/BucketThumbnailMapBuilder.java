/*
 * Builds a map from media id to thumbnail path for a bucket list, as used by createBuckets in the
 * cache. setBucketList must run before the build, since checkBuildParameters logs an error and
 * refuses without a list. buildThumbnailMap then queries in chunks and merges the partial maps.
 */
package com.torletro.spark.cache;

import com.torletro.spark.directory.mediastore.AbsThumbnailMapBuilder;
import com.torletro.spark.directory.mediastore.Bucket;
import com.torletro.spark.utilities.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Resolves thumbnail paths for all buckets' albumArtMediaId values in as few queries as the
 * bind-variable limit allows.
 */
public class BucketThumbnailMapBuilder extends AbsThumbnailMapBuilder
{
    private final static String TAG = BucketThumbnailMapBuilder.class.getSimpleName();

    ArrayList<Bucket> mBuckets = null;
    /**
     * Returns this so calls can be chained; the list is held by reference, not copied.
     */
    protected BucketThumbnailMapBuilder setBucketList (ArrayList<Bucket> buckets)
    {
        mBuckets = buckets;
        return this;
    }

    @Override
    protected boolean checkBuildParameters ()
    {
        if(super.checkBuildParameters())
        {
            if(mBuckets == null)
                Logger.error(TAG, "Bucket list has not been set");
            else
                return true;
        }

        return false;
    }

    @Override
    protected HashMap<Long, String> buildThumbnailMap()
    {
        if(mBuckets != null && mBuckets.size() != 0)
        {
            HashMap<Long, String> thumbnailMap = new HashMap<Long, String>();
            // One query per chunk of at most MAX_SQL_VARIABLES buckets: with a limit of 100 and
            // 250 buckets, the ranges are 0..99, 100..199 and 200..249.
            for (int start = 0; start < mBuckets.size(); start += MAX_SQL_VARIABLES) {
            int end = Math.min(start + MAX_SQL_VARIABLES, mBuckets.size());
            // Bind arguments
            StringBuilder selection = new StringBuilder(1024);
            String[] selectionArgs  = new String[end - start];

            Bucket firstBucket = mBuckets.get(start);
            // Builds a selection of the form col=? OR col=? with one bind argument per bucket;
            // selectionArgs is indexed relative to start.
            selection.append(mColMediaIdStr).append("=? ");
            selectionArgs[0] = String.valueOf(firstBucket.albumArtMediaId);
            for (int i=start+1; i< end; i++) {
                Bucket bucket = mBuckets.get(i);
                selection.append("OR ").append(mColMediaIdStr).append("=? ");
                selectionArgs[i - start] = String.valueOf(bucket.albumArtMediaId);
            }

            HashMap<Long, String> part = buildThumbnailMap(selection.toString(), selectionArgs);
            // Buckets sharing a media id share one map key; a chunk returning null adds nothing.
            if (part != null)
                thumbnailMap.putAll(part);
            }
            // An empty result is reported as null, which createBuckets checks before assigning
            // paths.
            return thumbnailMap.isEmpty() ? null : thumbnailMap;
        }
        return null;
    }
}
