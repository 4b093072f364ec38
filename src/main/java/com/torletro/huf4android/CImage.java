package com.torletro.huf4android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.Log;

import com.torletro.mdcore.PhotoFx;
import com.torletro.spark.downloader.Downloader;
import com.torletro.spark.utilities.MiscUtils;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class CImage
{
	public static final String DEBUG_TAG = CImage.class.getSimpleName();
    /**
     * bitmapType values: DEFAULT after SetDefaultBitmap, NULL until a load succeeds, THUMB or
     * FULLSIZE by the quality of the last successful load.
     */
    protected static int TYPE_DEFAULT = -1;
    protected static int TYPE_NULL = 0;
    protected static int TYPE_THUMB = 1;
    protected static int TYPE_FULLSIZE = 2;
    /**
     * Shared by every instance; bitmap filtering smooths the scaled draw and is used only for HQ
     * redraws.
     */
    protected static Paint sBitmapPaint = new Paint();
    static {
        sBitmapPaint.setFilterBitmap(true);
    }
    protected int bitmapType;
    protected Bitmap bitmap = null;
    /**
     * Edited copy; while it and bitmap are both non-null, GetBitmap returns it instead of bitmap.
     */
    protected Bitmap modifiedBitmap = null;
    protected String sourceFilePath = "";
    /**
     * Bounding box the decoded image is scaled to fit; zero or less on either side means decode at
     * full size with no resizing.
     */
    protected int maxWidth = 0;
    protected int maxHeight = 0;
    /**
     * Handle passed to PhotoFx.closeHandle when the edit is kept; reset to 0 by saveReplaceBitmap.
     */
    protected int enhanceHandle = 0;
    public CImage(String pathName, int screenWidth, int screenHeight)
    {
        sourceFilePath = pathName;
        maxWidth = screenWidth;
        maxHeight = screenHeight;
        bitmapType = TYPE_NULL;  // Default without bitmap from input
    }
    
    /**
     * Only changes the path; nothing is decoded until LoadImage or LoadRemoteImage runs.
     */
    public void reloadImage(String path) {
    	sourceFilePath = path;
    }
    
    /**
     * Requires bitmap to be non-null. The original is recycled and the edited copy promoted, and
     * modifiedBitmap is cleared so releaseModBitmap cannot recycle the bitmap now in use.
     */
    public void saveReplaceBitmap() {
    	PhotoFx.closeHandle(enhanceHandle);
    	bitmap.recycle();
    	bitmap = modifiedBitmap;
    	modifiedBitmap = null;
    	enhanceHandle = 0;
    }
    
    /**
     * Puts a bitmap back without changing bitmapType.
     */
    public void resumeThumb(Bitmap bm) {
		bitmap = bm;
    }
    
    /**
     * A failed decode leaves bitmap null and bitmapType as it was.
     */
    public void LoadImage(boolean isHighQuality)
    {
        bitmap = getResizedBitmap(sourceFilePath, maxWidth, maxHeight, isHighQuality);
        if (null != bitmap )
        {
            if (isHighQuality)
            {
                bitmapType = TYPE_FULLSIZE;
            }
            else
            {
            	bitmapType = TYPE_THUMB;
            }
        }
    }
    
    /**
     * Always decodes in HQ mode; sourceFilePath is the URL, which is also the cache key.
     */
    public void LoadRemoteImage()
    {
        bitmap = getRemoteBitmap(sourceFilePath, maxWidth, maxHeight, true);
        if (null != bitmap )
        {
        	bitmapType = TYPE_FULLSIZE;
        }
    }
    
    /**
     * The edited copy is returned only while an original is loaded.
     */
    public Bitmap GetBitmap()
    {
        if (null != bitmap)
        {
        	if (null != modifiedBitmap) {
        		return modifiedBitmap;
        	}
        	else {
        		return bitmap;
        	}
        }
        return null;
    }
    
    public Bitmap GetOriBitmap()
    {
        if (null != bitmap )
        {
        	return bitmap;
        }
        return null;
    }
    
    /**
     * The previous edited copy is recycled first, so callers must not keep using it.
     */
    public void SetModifiedBitmap(Bitmap targetBitmap)
    {
    	releaseModBitmap();
		modifiedBitmap = targetBitmap;
    }
    
    public void SetDefaultBitmap(Bitmap targetBitmap)
    {
        bitmap = targetBitmap;
        bitmapType = TYPE_DEFAULT;
    }
    
    /**
     * Returns null for a null or empty path, for a local file that will not decode, or when
     * decoding fails twice for memory.
     */
    public static Bitmap getResizedBitmap(String sourceFilePath, int maxWidth, int maxHeight, boolean isHQ)
    {
        if( null == sourceFilePath || 0 == sourceFilePath.length() ) return null;
        if( maxWidth <= 0 || maxHeight <= 0 ) return BitmapFactory.decodeFile(sourceFilePath);

        Bitmap targetBitmap = null;
        // Height-to-width ratio of the box; comparing the image against it decides which side
        // limits the scale.
        float fScreenRatio = (float)maxHeight / maxWidth;
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap sourceBitmap = null;
        boolean doubleCheck = false; // Double check for OOM.
        int quickSize = 0;
        
        // Quick check the original file size
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourceFilePath, options);
        
        // Example: a 4000x3000 file in a 1000x800 box gives ratio 0.8; 4000 > 2400, so width
        // limits and quickSize = round(4.0) = 4.
        if (options.outWidth > options.outHeight * fScreenRatio)
        {
        	quickSize = Math.round((float) options.outWidth / maxWidth);
        }
        else
        {
        	quickSize = Math.round((float) options.outHeight / maxHeight) ;
        }
        
        // Images under half the box size round to 0, which is clamped to 1, meaning no
        // subsampling.
        options.inSampleSize = quickSize != 0 ? quickSize : 1;
        
        // If device is new enough and use HQ mode, use 32bit mode.
        if( isHQ && PhotoPlayer.memoryClass > 16 )
        {
        	options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }else{
        	options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        
        options.inJustDecodeBounds = false;
        options.inDither = false;
        
        boolean hasToRetry = true;
        while( hasToRetry && sourceFilePath.indexOf("http://") == -1 )
        {
            try
            {
                sourceBitmap = BitmapFactory.decodeFile(sourceFilePath, options);
                hasToRetry = false;
            }
            catch (OutOfMemoryError e)
            {
                // One retry with the sample size raised by 1 (4 becomes 5), then the loop breaks
                // with sourceBitmap null.
                if( doubleCheck == false )
                {
                    // For safety, decode again. Reduce Samplesize.
                    // This might have some side effects, but at least no crash!
                    Log.e(DEBUG_TAG,"OutOfMemoryError!! Reduce SampleSize and try one more time.");
                    options.inSampleSize++;
                    doubleCheck = true;
                    System.gc();
                }
                else
                {
                    // Still OutOfMemory... Give up.
                    Log.e(DEBUG_TAG, "Still OutOfMemory after reduce SampleSize. Decode canceled!");
                    break;
                }
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            	break;
            }
        }

        if (null == sourceBitmap) { // For remote photo
            if (sourceFilePath.indexOf("http://") >= 0) {
            	targetBitmap = getRemoteBitmap( sourceFilePath, maxWidth, maxHeight, isHQ );
            }
            return targetBitmap;
        }
        
        // If the 32-bit redraw runs out of memory and returns null, retry once in 16-bit without
        // filtering.
        targetBitmap = getResizedBitmap(sourceBitmap, maxWidth, maxHeight, isHQ);
        if ((targetBitmap == null) && isHQ) {
        	System.gc();
        	targetBitmap = getResizedBitmap(sourceBitmap, maxWidth, maxHeight, false);
        }
        // The intermediate decode is recycled; only the fitted copy is returned.
        sourceBitmap.recycle();
        
        return targetBitmap;
    }
    
	/**
	 * Fits the bitmap inside the box while keeping its aspect ratio and draws it into a new
	 * bitmap; the source bitmap is not recycled here.
	 */
	public static Bitmap getResizedBitmap(Bitmap bitmap, int maxWidth, int maxHeight, boolean isHQ)
    {
        int width = maxWidth, height = maxHeight;
        if( maxWidth <= 0 || maxHeight <= 0 )
        {
            throw new IllegalArgumentException();
        }
        else
        {
            float widthRatio = (float)bitmap.getWidth() / width;
            float heightRatio = (float)bitmap.getHeight() / height;
            // Example: 2000x1000 into 1000x800 gives ratios 2.0 and 1.25, so width limits and the
            // result is 1000x500.
            if (widthRatio > heightRatio) {
                height = (int) (bitmap.getHeight() / widthRatio);
            } else {
                width = (int) (bitmap.getWidth() / heightRatio);
            }
        }
        Rect src;
        RectF dst;
        Canvas c;
        Bitmap bitmapResult = null;
        try {
            // If new device(16MB at least to be a main stream) and use HQ mode, use 32bit mode.
			Bitmap.Config bitmapConfig = isHQ&& PhotoPlayer.memoryClass > 16 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            bitmapResult = Bitmap.createBitmap(width, height, bitmapConfig);
            c = new Canvas();

            // Non-HQ copies from a source rectangle inset by one pixel on every side and draws
            // without the filtering paint.
            if( isHQ )
                src = new Rect( 0,0, bitmap.getWidth(), bitmap.getHeight() );
            else
                src = new Rect( 1,1, bitmap.getWidth()-1, bitmap.getHeight()-1 );
            dst = new RectF( 0,0, width, height );
            c.setBitmap(bitmapResult);
            c.drawBitmap(bitmap, src, dst, isHQ?sBitmapPaint:null);
        } catch (OutOfMemoryError e) {
            Log.e(DEBUG_TAG,"OutOfMemoryError!! Could not get enough memory for bitmap.");
        }
        return bitmapResult;
    }
    
    /**
     * The same URL always maps to the same file: the hex of its MD5 digest under
     * PhotoPlayer.tempPath; null if MD5 is unavailable.
     */
    private static String getMD5HashPath(String url) {
    	MessageDigest digester;
    	try {
        	digester = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
    	digester.update(url.getBytes());
    	byte[] digest = digester.digest();
    	String filename = MiscUtils.toHexDecimal(digest);
    	return PhotoPlayer.tempPath + "/" + filename;
    }
    
    /**
     * Downloads into the cache only when the file is missing, then decodes the cached file;
     * returns null when PhotoPlayer.tempfolder is unset.
     */
    public static Bitmap getRemoteBitmap(String url, int maxWidth, int maxHeight, boolean isHQ)
    {
    	// check cache folder
        if (PhotoPlayer.tempfolder == null) return null;
    	if (!PhotoPlayer.tempfolder.exists()) PhotoPlayer.tempfolder.mkdirs();
    	String downloadedPath = getMD5HashPath(url);
    	// check cache image
    	File targetImage = new File (downloadedPath);
    	int count = 0;
    	// Each Downloader.run blocks this thread; after three attempts with no file, decoding the
    	// missing path yields null.
    	while (!targetImage.exists() && count < 3) { // not cached yet, download up to 3 times
    		count++;
	        // save with temp hash name
			Downloader downloader = new Downloader (url, downloadedPath)
			.setUpdateListener (PhotoPlayer.mUpdateListener)
			.setTicket ("")
			.setMediaType (0);
			downloader.run (); // run in the same thread for return
    	}
    	
    	return  getResizedBitmap(downloadedPath, maxWidth, maxHeight, isHQ);
    }
    
    /**
     * The field is cleared before recycling, so GetBitmap and GetOriBitmap return null afterwards.
     */
    public void releaseBitmap() {
    	Bitmap tempBitmap = bitmap;
    	bitmap = null;
    	if (null != tempBitmap) {
    		tempBitmap.recycle();
    	}
    }
    
    public void releaseModBitmap() {
    	Bitmap tempBitmap = modifiedBitmap;
		modifiedBitmap = null;
    	if (null != tempBitmap) {
    		tempBitmap.recycle();
    	}
    }

    /**
     * Reads the EXIF orientation of the cached download of sourceFilePath; ORIENTATION_NORMAL when
     * nothing is cached or the tag is absent or unreadable.
     */
    public int getRemoteOri() {
    	int ori = ExifInterface.ORIENTATION_NORMAL;
    	String downloadedPath = getMD5HashPath(sourceFilePath);
    	// check cache image
    	File targetImage = new File (downloadedPath);
    	if (targetImage.exists()) {
	    	try {
	        	ExifInterface orientOp = new ExifInterface(downloadedPath);
	    		ori = Integer.valueOf(orientOp.getAttribute(ExifInterface.TAG_ORIENTATION));
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	return ori;
    }
    
}
