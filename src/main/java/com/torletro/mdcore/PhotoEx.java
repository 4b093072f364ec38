package com.torletro.mdcore;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

/**
 * Use a photo effect library to do image editing 
 */
public class PhotoEx {
	/**
	 * The ordinals are passed to native code as effect type ids, so reordering or inserting
	 * constants changes what the native library receives: eWhiteBalance is 0, eContrast 1, eFixAll
	 * 4.
	 */
	public enum AdjustType { eWhiteBalance, eContrast, eBrightness, eFixLighting, eFixAll};
	

    /**
	 * Create output photo and adjust it.
	 *
	 * @param srcPath
	 *				The path of the source picture.
	 * @param dstPath
	 *				The path of the destination picture.
	 *
	 * @param effectAry
	 *				Effect type ary (eWhiteBalance, eContrast, eBrightness, eFixLighting)
	 *
	 * @return      Operation result
	 */
    public static Boolean saveJPEGWithEffects(String srcPath, String dstPath, AdjustType[] effectAry)
    {
        Log.d("log", "saveJPEGWithEffects start");
        // A null array throws here. An empty array returns false without calling native code.
        int effectCount = effectAry.length;
        if(effectCount > 0 )
        {
            int[] nTypeAry  = new int [effectCount];
            /* Get effect type */
            for(int i=0; i < effectCount; i++ )
            {
                AdjustType autoColorType =  effectAry[i];
                nTypeAry[i] = autoColorType.ordinal();
            }
            // The native call returns nothing, so true means only that it returned without
            // throwing.
            saveAdjustedImage( srcPath, dstPath, nTypeAry);
            Log.d("log", "saveJPEGWithEffects end");
            return true;
        }
        return false;
    }
    	
    /**
     * Create bitmap result.
     *
     * @param filePath
     *				The full path of the source picture.
     *
     * @return      The bitmap result
     */
    public static Bitmap createBitmapByPath(String filePath, int max_width, int max_height)
    {
    	// The native call fills slot 0 with the decode scale and slots 1 and 2 with the decoded
    	// width and height.
    	int[] decodeInfoAry = new int[3];
		Log.d("log", "getJPEGDecodeScale start");
		PhotoEx.getJPEGDecodeScale( filePath, max_width, max_height, decodeInfoAry );
		Log.d("log", "getJPEGDecodeScale end");
		
		int scale = decodeInfoAry[0];
		int image_width = decodeInfoAry[1];
		int image_height = decodeInfoAry[2];

		// The bitmap must exist at the decoded size before the native decode, which writes its
		// pixels into it.
		Bitmap bitmap = Bitmap.createBitmap( image_width, image_height, Bitmap.Config.ARGB_8888 );

		Log.d("log", "createBitmap start");
		PhotoEx.createBitmap( bitmap, filePath, scale );
		Log.d("log", "createBitmap end");

		return bitmap;
    }
    
    public static Bitmap createBitmapByRegion(String filePath, Rect rect, int max_width, int max_height)
    {
    	// This array goes both ways: slots 1 and 2 carry the region size in, and scale and decoded
    	// size come back in slots 0 to 2. For example, rect (10, 20, 110, 220) sends in 100 by
    	// 200.
    	int[] imageRect = new int[3];
    	imageRect[1] = rect.right - rect.left;
    	imageRect[2] = rect.bottom - rect.top;
    	
		Log.d("log", "getJPEGRegionDecodeScale start");
		PhotoEx.getJPEGRegionDecodeScale( filePath, max_width, max_height, imageRect );
		Log.d("log", "getJPEGRegionDecodeScale end");
		
		int scale = imageRect[0];
		int regionWidth = imageRect[1];
		int regionHeight = imageRect[2];
		
		Bitmap bitmap = Bitmap.createBitmap( regionWidth, regionHeight, Bitmap.Config.ARGB_8888 );
		Log.d("log", "createBitmapByRegion start");
		// The offsets come from rect, while width and height are the values the native call
		// returned.
		PhotoEx.createBitmapRegion( bitmap, filePath, rect.left, rect.top, regionWidth, regionHeight, scale );
		Log.d("log", "createBitmapByRegion end");
		return bitmap;
    }    
    
    /**
     * Do auto adjustment.
     *
     * @param bmp
     *				The bitmap before adjusting.
     * @param eType
     *				The effect type (eWhiteBalance, eContrast, eBrightness, eFixLighting, eFixAll)
     *
     * @return      The bitmap result
     */
    public static Bitmap autoAdjust(Bitmap bmp, AdjustType eType)
    {
    	Bitmap output = null;
    	
    	// White balance has its own native entry. Every other type reaches adjustAutoTone as its
    	// ordinal, so eContrast is sent as 1.
    	if( eType == AdjustType.eWhiteBalance )
    		output = autoWhiteBalance( bmp );
    	else
    		output = autoToneSetting( bmp, eType.ordinal() );
    	
    	return output;
		
    } 
    
    /**
     * Get JPEG decode info.
     * @param filePath[in]: The full path of the source picture.
     * @param max_width[in]: The max width which will be allocated 
     * @param max_height[in]: The max height whick will be allocated 
     * @param outAry[out]: infomation array (scale, decode width,  decode height)
     */
	protected static native void getJPEGDecodeScale( String filePath, int max_width, int max_height, int[] outAry);

	/**
     * Get JPEG decode info by region.
     * @param filePath[in]: The full path of the source picture.
     * @param max_width[in]: The max width which will be allocated 
     * @param max_height[in]: The max height whick will be allocated 
     * @param ioAry[out]: infomation array (scale, decode width,  decode height)
     */
	protected static native void getJPEGRegionDecodeScale( String filePath, int max_width, int max_height, int[] ioAry );
	
    /**
     * Create a bitmap
     * @param bitmap [out]: The bitmap object
     * @param filePath [in]: The full path of the source picture.
     * @param scale [in]: The scale parameter that will be used to do image decoding
     */
	protected static native void createBitmap( Bitmap bitmap, String filePath, int scale );
			
	/**
     * Create a bitmap by region
     * @param bitmap [out]: The bitmap object
     * @param filePath [in]: The full path of the source picture.
     * @param x [in]: x-coordinate of upper-left corner in region coordinate system
     * @param y [in]: y-coordinate of upper-left corner in region coordinate system
     * @param width [in]: width of the region
     * @param height [in]: height of the region
     * @param scale [in]: The scale parameter that will be used to do image decoding
     */
	protected static native void createBitmapRegion( Bitmap bitmap, String filePath,
										   int x, int y, int width, int height, int scale );
	
	/**
     * Save adjusted image to file
     * @param srcPath[in]: The full path of source picture
     * @param dstPath[in]: The full path of output picture
     * @param tyAry[in]: The effect type ary (eWhiteBalance, eContrast, eBrightness, eFixLighting)
     */
    protected static native void saveAdjustedImage(String srcPath, String dstPath, int[] tyAry);
	
    /**
     * Do white balance adjustment.
     * @param bmp[in]: Bitmap
     * @param width[in]: Width
     * @param height[in]: Height
     */
    protected static native void adjustWhiteBalance(Bitmap bmp, int width, int height);

    /**
     * Do auto tone adjustment.
     * @param bmp[in]: Bitmap
     * @param width[in]: Width
     * @param height[in]: Height
     * @param type[in]: Type
     */
	protected static native void adjustAutoTone(Bitmap bmp, int width, int height, int type);
	
	/** Do white balance adjustment.
	*
	* @param bmp
	*			The bitmap before adjusting.
	* @return      The bitmap result
	*/
   protected static Bitmap autoWhiteBalance(Bitmap bmp)
   {
		Log.d("log", "autoWhiteBalance start" );
		// The copy is mutable ARGB_8888, so the native code can write into it and the caller's
		// bitmap is left unchanged.
		Bitmap ret = bmp.copy(Bitmap.Config.ARGB_8888, true);
		adjustWhiteBalance(ret, ret.getWidth(), ret.getHeight());
		Log.d("log", "autoWhiteBalance end" );
		return ret;
   }
   
   /**
    * Do tone setting.
    *
    * @param bmp
    *				The bitmap before adjusting.
    * @param type
    *				Effect type (eContrast, eBrightness, eFixLighting)
    *
    * @return      The bitmap result
    */
   protected static Bitmap autoToneSetting(Bitmap bmp, int type)
   {
		Log.d("log", "adjustAutoTone start");
		Bitmap ret = bmp.copy(Bitmap.Config.ARGB_8888, true);
		// The copy keeps the source dimensions, so passing bmp's width and height matches ret.
		adjustAutoTone(ret, bmp.getWidth(), bmp.getHeight(), type);
		Log.d("log", "adjustAutoTone end");
		return ret;
   }

	static {
		// This runs at class initialization, before any native method can be called. If the
		// library is missing, loading the class fails.
		System.loadLibrary("photoex");
	}
}
