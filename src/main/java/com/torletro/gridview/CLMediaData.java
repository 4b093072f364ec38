/*
 * Holds one media item's metadata as public fields with getters, and builds a thread-pool job that
 * decodes its thumbnail into a Bitmap. The copy constructor duplicates an item under a new
 * bucketId, and a static counter hands out increasing version numbers. The job checks its
 * JobContext for cancellation before and after decoding, so a cancelled request yields null even
 * when a bitmap was decoded.
 */
package com.torletro.gridview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torletro.gridview.util.ThreadPool;
import com.torletro.huf4android.HufApp;
import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.util.BitmapUtil;

public class CLMediaData {

    private static final String TAG = "CLMediaData";

    public static final long INVALID_DATA_VERSION = -1;
    /**
     * 0 serves as the unset latitude and longitude.
     */
    private static final double INVALID_LATLNG = 0;
    private static long sVersionSerial = 0;

    // query properties
    public int id = -1;
    public String caption = "";
    public String mimeType = "";
    public long fileSize = 0;
    public double latitude = INVALID_LATLNG;
    public double longitude = INVALID_LATLNG;
    public long dateTakenInMs = 0; /**< The time the media was taken in ms */
    public long dateAddedInSec = 0; /**< The time the media was added in sec */
    public long dateModifiedInSec = 0; /**< The time the media was modified in sec */
    public String filePath = "";
    public int bucketId = 0;
    public int width = 0;
    public int height = 0;

    public String thumbnailPath = "";
    public int dmsDefaultThumbnail = R.drawable.browser_dms;

    public int rotation = 0;

    ////// Internal properties ////
    protected long mDataVersion;

    public CLMediaData(int bucketId) {
        this.bucketId = bucketId;
        mDataVersion = 0;
    }

    // copy
    public CLMediaData(CLMediaData other, int bucketId) {
        // Copies the query fields but takes the given bucketId; mDataVersion starts at 0 again,
        // and dmsDefaultThumbnail keeps its default rather than the other item's value.
        this(bucketId);
        this.id = other.id;
        this.caption = other.caption;
        this.mimeType = other.mimeType;
        this.latitude = other.latitude;
        this.longitude = other.longitude;
        this.dateTakenInMs = other.dateTakenInMs;
        this.dateAddedInSec = other.dateAddedInSec;
        this.dateModifiedInSec = other.dateModifiedInSec;
        this.width = other.width;
        this.height = other.height;
        this.filePath = other.filePath;
        this.rotation = other.rotation;
        this.fileSize = other.fileSize;
        this.thumbnailPath = other.thumbnailPath;
    }

    @Override
    public String toString() {
        return "id:" + this.id + " thumbnailPath:" + this.thumbnailPath + " caption:" + this.caption;
    }

    public long getDataVersion() {
        return mDataVersion;
    }

    public long getDateInMs() {
        return dateTakenInMs;
    }
    public String getName() {
        return caption;
    }

    public void getLatLong(double[] latLong) {
        // Fills the first two elements of the caller's array, which needs a length of at least 2.
        latLong[0] = latitude;
        latLong[1] = longitude;
    }
    public int getBucketId() {
        return bucketId;
    }
    public long getSize() {
        return this.fileSize;
    }

    public int getRotation() {
        return rotation;
    }
    public int getWidth() {
        return width;
    }
    public int getHeight() {
        return height;
    }
    ///////////////////////////////
    //set version number
    public static synchronized long nextVersionNumber() {
        // The synchronized pre-increment gives concurrent callers distinct values, and the first
        // call returns 1.
        return ++sVersionSerial;
    }

    // decodes the thumbnail; content:// paths are sampled to 512x512
    public ThreadPool.Job<Bitmap> requestImage(Activity activity, HufApp application, int samplingsize) {
        return new ImageCacheRequest(activity, application, this.thumbnailPath, samplingsize);
    }

    /**
     * The path is captured at construction, so a later change to thumbnailPath does not affect a
     * job already created.
     */
    class ImageCacheRequest implements ThreadPool.Job<Bitmap> {
        protected HufApp mApplication;
        private String mImageFilePath;
        private int mSamplingSize;
        protected Activity mActivity;

        public ImageCacheRequest(
                Activity activity, HufApp application, String imageFilePath, int samplingsize) {
            mApplication = application;
            mImageFilePath = imageFilePath;
            mActivity = activity;
            mSamplingSize = samplingsize;
        }

        @Override
        public Bitmap run(ThreadPool.JobContext jc) {
            Bitmap b = null;
            if (!jc.isCancelled()) {
                Boolean isLocal = false;
                if(mImageFilePath.indexOf("content://") >= 0) {
                    isLocal = true;
                }

                if(isLocal) {
                    b = BitmapUtil.decodeSampledBitmapFromUri(mActivity, mImageFilePath, 512, 512, 2);
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565; //2 byte per pixel, smallest possible
                    // An inSampleSize of 4, for example, decodes a quarter of the width and
                    // height; values below 1 decode at full size.
                    options.inSampleSize = mSamplingSize;
                    b = BitmapFactory.decodeFile(mImageFilePath, options);
                }

                // A job cancelled while decoding returns null and the decoded bitmap is not handed
                // out.
                if (!jc.isCancelled()) {
                    return b;
                }
            }

            return null;
        }
    }
}
