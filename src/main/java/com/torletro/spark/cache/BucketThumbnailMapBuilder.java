package com.torletro.spark.cache;

import com.torletro.spark.directory.mediastore.AbsThumbnailMapBuilder;
import com.torletro.spark.directory.mediastore.Bucket;
import com.torletro.spark.utilities.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Resolves thumbnail paths for all buckets' albumArtMediaId values in one query.
 */
public class BucketThumbnailMapBuilder extends AbsThumbnailMapBuilder
{
    private final static String TAG = BucketThumbnailMapBuilder.class.getSimpleName();

    ArrayList<Bucket> mBuckets = null;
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
            // Passes only when the superclass checks pass and a bucket list was set.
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
        // Returns null for an unset or empty list, which createBuckets treats as no map.
        if(mBuckets != null && mBuckets.size() != 0)
        {
            // Bind arguments
            StringBuilder selection = new StringBuilder(1024);
            String[] selectionArgs  = new String[mBuckets.size()];

            Bucket firstBucket = mBuckets.get(0);
            // Builds one "col=?" term per bucket joined by OR, e.g. 3 buckets give 3 terms and 3
            // args. Duplicate ids repeat terms.
            selection.append(mColMediaIdStr).append("=? ");
            selectionArgs[0] = String.valueOf(firstBucket.albumArtMediaId);
            for (int i=1; i< mBuckets.size(); i++) {
                Bucket bucket = mBuckets.get(i);
                selection.append("OR ").append(mColMediaIdStr).append("=? ");
                selectionArgs[i] = String.valueOf(bucket.albumArtMediaId);
            }

            return buildThumbnailMap(selection.toString(), selectionArgs);
        }
        return null;
    }
}
