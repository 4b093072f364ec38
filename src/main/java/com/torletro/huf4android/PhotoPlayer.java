/*
 * Decodes photos into a cache keyed by a caller-given index, draws them onto a SurfaceView canvas,
 * and reports results to JavaScript through IHufJS callbacks. Loads run on one single-thread
 * executor and saves on another, while drawing runs on the caller's thread between beginRender,
 * which locks the surface canvas, and endRender, which posts it. The load, thumbnail, release and
 * draw paths lock the image map on this player. Surface callbacks set mIsSurfaceCreated, which the
 * drawing methods check together with mCanvas. enhanceImage creates a native PhotoFx handle per
 * image; saveImage writes from it and clearModifiedImg closes it.
 */
package com.torletro.huf4android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.torletro.huf.IHufJS;
import com.torletro.mdcore.PhotoEx;
import com.torletro.mdcore.PhotoFx;
import com.torletro.spark.downloader.Downloader;
import com.torletro.spark.downloader.IOnUpdateListener;
import com.torletro.spark.utilities.MiscUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registers itself as the SurfaceHolder callback in the constructor, so surface lifecycle events
 * arrive here.
 */
public class PhotoPlayer implements SurfaceHolder.Callback {
	/**
	 * Static, so it is shared by all players; it is set only when an external cache directory
	 * exists, otherwise it stays null or keeps an earlier player's value.
	 */
	protected static UpdateListener mUpdateListener;
	/**
	 * Static so the static deleteTempFolder can reach it; null when no external cache directory
	 * was found.
	 */
	protected static File tempfolder = null;
	protected static String tempPath;
	public static final String DEBUG_TAG = PhotoPlayer.class.getSimpleName();
    protected SurfaceHolder mSurfaceHolder = null;
    protected Canvas mCanvas = null;
    protected boolean mIsSurfaceCreated = false;
    private final int screenWidth, screenHeight;
	protected IHufJS mHufJS;
	protected Handler mHandler;
	protected AssetManager mAssetManager;
	protected HashMap<String,CImage> mImageHashMap = null;
	protected HashMap<String,PhotoEx.AdjustType> mEnhanceFuncMap = null;
	/**
	 * Per-app heap limit in megabytes from ActivityManager; each new player overwrites it.
	 */
	protected static int memoryClass;	
	/**
	 * True after setupThreadPool, false after releaseAllImage; a queued load task that finds it
	 * false returns without any JS callback.
	 */
	private boolean mPoolExist;
	/**
	 * When true, loadImage reports the image's EXIF orientation; when false it always reports "0".
	 */
	private boolean mNeedOriCheck;

    /**
     * Each pool has one thread, so loads run one at a time in submission order, and saves
     * likewise, independently of loads.
     */
    private ExecutorService mOriThreadpool;
    private ExecutorService mSaveThreadpool;
	
	protected SurfaceView mSurfaceView = null;
	protected Paint mImagePaint = new Paint();
	
	/**
	 * Shared by every background draw: filtering and anti-aliasing smooth the scaling into the
	 * target rectangle, and dithering applies while decoding.
	 */
	protected static Paint sBackgroundPaint = new Paint();
	protected static BitmapFactory.Options sBackgroundOptions = new BitmapFactory.Options();
	
	static {
        sBackgroundPaint.setFilterBitmap(true);
        sBackgroundPaint.setAntiAlias(true);
        sBackgroundOptions.inDither = true;
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so the constructor must run on a thread
	 * that has one. The screen size is read once here and used for every CImage created later.
	 */
	public PhotoPlayer(Context activity, SurfaceView surfaceView, IHufJS hufJS) {
		super();

		ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);		
		memoryClass = am.getMemoryClass();
		Log.d(DEBUG_TAG, "Memory Class = " + memoryClass);
						
		mSurfaceHolder = surfaceView.getHolder();
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		mSurfaceHolder.addCallback(this);
		mSurfaceView = surfaceView;
		mHufJS = hufJS;
		mImageHashMap = new HashMap<String,CImage>();
		mEnhanceFuncMap = new HashMap<String,PhotoEx.AdjustType>();
		setDefaultEnhanceFuncMap();
		
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		mHandler = new Handler();
		mOriThreadpool = Executors.newFixedThreadPool(1);
		mSaveThreadpool = Executors.newFixedThreadPool(1);
		mAssetManager = activity.getAssets();

		// A temp download folder left over from an earlier run is deleted at start; with no
		// external cache directory, neither the path nor the listener is set.
		if (MiscUtils.getExternalCacheDir(activity) != null) {
			tempPath = MiscUtils.getExternalCacheDir(activity) + "/tempDownloadImage";
			tempfolder = new File(tempPath);
			if (tempfolder.exists()) {
				deleteTempFolder();
			}

			mUpdateListener = new UpdateListener();
		}
	}

	/**
	 * Maps the enhancement names JavaScript sends to PhotoEx adjust types; enhanceImage ignores
	 * any name not listed here.
	 */
	private void setDefaultEnhanceFuncMap() {
		mEnhanceFuncMap.put("Brightness",PhotoEx.AdjustType.eBrightness);
		mEnhanceFuncMap.put("Contrast",PhotoEx.AdjustType.eContrast);
		mEnhanceFuncMap.put("White_Balance",PhotoEx.AdjustType.eWhiteBalance);
		mEnhanceFuncMap.put("Lighting",PhotoEx.AdjustType.eFixLighting);
		mEnhanceFuncMap.put("FixAll",PhotoEx.AdjustType.eFixAll);
	}

	/**
	 * Only sets the flag; both executors already exist from the constructor. It must be called
	 * again after releaseAllImage before loads do anything.
	 */
	public void setupThreadPool(){
		mPoolExist = true;	
	}
	
	/**
	 * Exact, case-sensitive match against one model string; a null modName throws
	 * NullPointerException.
	 */
	public void setOrientationCheck(String modName){
		Log.d(DEBUG_TAG,"Device model name = "+modName);
		if (modName.equals("TorleTro Media Server"))
			mNeedOriCheck = true;
		else {
			mNeedOriCheck = false;
		}
	}

    /**
     * In DMR mode a new CImage replaces the map entry; otherwise the existing entry is reloaded
     * unless it is already full-size. bm keeps the bitmap the entry held before the reload, so on
     * failure it can be restored and on success freed after the callback.
     */
    public void loadImage(final String pathName, final String idx,final boolean isDMRMode)
    {
    	mOriThreadpool.execute(new Runnable()
        {
          public void run()
          {
        	   Thread.currentThread().setName("PhotoPlayer loadImage: " + idx);
               Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

   			   Bitmap bm = null;

               CImage img;
      		   // The lock is held through decoding, so drawImage and the release methods wait
      		   // until this image finishes loading.
      		   synchronized (PhotoPlayer.this) {
	    		   if (isDMRMode) {
		        	   	img = new CImage(pathName,screenWidth,screenHeight);
		        	   	mImageHashMap.put(idx, img);
					}else{
		        	   	img = mImageHashMap.get(idx);
		        	}

					// The entry may have been released before this task ran; then the task quits
					// silently.
					if ((img == null) || !mPoolExist) {
	               		Thread.currentThread().setName("PhotoPlayer loadImage: Idle");
						return;
					}

					// A non-DMR entry that is already full-size skips decoding; bm stays null, so
					// the completion callback reports "true" in its third parameter.
					if(isDMRMode || img.bitmapType != CImage.TYPE_FULLSIZE){
						bm = img.bitmap;
			        	img.reloadImage(pathName);
			        	
						// check source image path
						if (pathName.startsWith("http"))
							img.LoadRemoteImage();
						else									
							img.LoadImage(true);

		            	// Decoding failed. With no earlier bitmap the bundled placeholder is shown
		            	// and JS is asked to redraw ("true"); with one, the old thumbnail is put
		            	// back and needRedraw stays "false". If the placeholder itself cannot be
		            	// loaded, needRedraw also stays "false".
		            	if (img.GetBitmap() == null) {
			        		String needRedraw = "false";
			        		
			        		if(bm == null){
								Log.e(DEBUG_TAG, "Could not decode the source image.");
								try {
									InputStream in = mAssetManager.open("images/default/nodisplay.png");
									Bitmap defaultBitmap;
									try {
										defaultBitmap = BitmapFactory.decodeStream(in);
									} finally {
										// Closing in finally releases the stream even when
										// decoding throws OutOfMemoryError.
										in.close();
									}
									img.SetDefaultBitmap(defaultBitmap);
				        			needRedraw = "true";
								} catch (IOException e1) {
									e1.printStackTrace();
								} catch (OutOfMemoryError e1){
									Log.e(DEBUG_TAG, "OutOfMemoryError!! Could not create default image bitmap.");
									e1.printStackTrace();
								}
							}else{
								img.resumeThumb(bm);
							}
		            		
				        	String[] params = {idx, needRedraw};					        	
				        	mHufJS.CallJSFunction("huf.pal.PhotoPlayer.onImgLoadFailure", params);
	               			Thread.currentThread().setName("PhotoPlayer loadImage: Idle");
				        	return;
		            	}
					}
				}
			
	        	// Parameters are the index, the rotation in half-turns, and whether the entry had
	        	// no bitmap before. Half-turns match drawImage's unit: "0.5" × 180 = 90 degrees.
	        	String[] params = new String[3];
	        	params[0] = idx;
	        	
	        	if(!mNeedOriCheck){
	        		params[1] = "0";
	        	}else{
					int orientation = img.getRemoteOri();
		            switch(orientation){
		            case ExifInterface.ORIENTATION_NORMAL:
		            	params[1] = "0";
					break;
		            	
		            case ExifInterface.ORIENTATION_ROTATE_90:
		            	params[1] = "0.5";
					break;
					
		            case ExifInterface.ORIENTATION_ROTATE_180:
		            	params[1] = "1";
					break;
					
		            case ExifInterface.ORIENTATION_ROTATE_270:
		            	params[1] = "1.5";
					break;
					
					// Flip orientations and undefined values are reported as no rotation.
					default:
						Log.d(DEBUG_TAG, "Could not get image orientation. return vlaue =" + orientation);
		            	params[1] = "0";
					break;            	
		            }
	        	}
	        	
	        	if(bm == null){				        	
		        	params[2] = "true";
				}else{
		        	params[2] = "false";
				}
	        	
	        	mHufJS.CallJSFunction("huf.pal.PhotoPlayer.onImgLoadComplete", params);
	        	
				// Frees the bitmap held before the reload; this runs after the JS callback.
				if (bm != null) {
					bm.recycle();
				}
				
	        	Thread.currentThread().setName("PhotoPlayer loadImage: Idle");
          }
        }
   	);
    }
    
    /**
     * Decodes synchronously on the caller's thread. It replaces the entry only when none exists or
     * its type is at most TYPE_THUMB, so a loaded full-size image is never downgraded; the old
     * entry's bitmap is released before the swap.
     */
    public void loadThumbImage(String pathName, String idx) {
    	if (mImageHashMap.get(idx) == null || mImageHashMap.get(idx).bitmapType <= CImage.TYPE_THUMB) {	        
			CImage thumbImg = new CImage(pathName, screenWidth, screenHeight);
	    	thumbImg.LoadImage(false);
	    	
			synchronized (this) {
				if (mImageHashMap.get(idx) != null) {
					mImageHashMap.get(idx).releaseBitmap();
					mImageHashMap.remove(idx);
				}
				
				mImageHashMap.put(idx, thumbImg);
			}
		}
    }
    
    /**
     * The entry is removed under the lock but released outside it, so drawing does not wait on the
     * release. An unknown idx does nothing.
     */
    public void releaseImage(String idx) {
    	CImage targetImg = null;
		
		synchronized (this) {
	    	targetImg = mImageHashMap.get(idx);
	    	mImageHashMap.remove(idx);    	
		}
    	
    	if (targetImg != null) {
    		targetImg.releaseBitmap();
    	}
    }

    /**
     * Deletes depth-first, children before the folder. If listFiles returns null, the method
     * returns without deleting the path itself.
     */
    private static void deleteDirectory(File file) {
        if (file != null) {
            if (file.exists()) {
            	File[] childs = file.listFiles();
            	if(childs == null) return;
                for (int i = 0; i < childs.length; i++) {
                    if (childs[i].isDirectory()) {
                        deleteDirectory(childs[i]);
                    } else {
                    	childs[i].delete();
                    }
                }
            }
            file.delete();
        }
    }
    
    /**
     * Does nothing when no external cache directory was found or the folder is already gone.
     */
    private static void deleteTempFolder(){
        File cacheDirectory = null; 
        cacheDirectory = tempfolder;        
        if (cacheDirectory != null) {
        	if(cacheDirectory.exists())
            deleteDirectory(cacheDirectory);
	}
    }
    
    /**
     * Releases both the plain and the modified bitmap of every entry and empties the map. It then
     * clears mPoolExist, so load tasks still queued quit, and removes downloaded temp files.
     */
    public void releaseAllImage() {
    	synchronized (this) {
			
			for (Iterator<CImage> it = mImageHashMap.values().iterator(); it.hasNext();) {
				CImage tempImg = it.next();
				tempImg.releaseBitmap();
				tempImg.releaseModBitmap();
			}

			mImageHashMap.clear();
		}

		System.gc();
		mPoolExist = false;

		deleteTempFolder();
    }
    
    /**
     * Returns 0 when idx is unknown or has no bitmap; the NullPointerException is caught and
     * printed. getImageHeight behaves the same way.
     */
    public int getImageWidth(String idx) {
    	int width = 0;
    	try {
    		width = mImageHashMap.get(idx).GetBitmap().getWidth();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	    	
    	return width;
    }
    
    public int getImageHeight(String idx) {
    	int height = 0;
    	try {
    		height = mImageHashMap.get(idx).GetBitmap().getHeight();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return height;
    }

    /**
     * False for an unknown idx as well as for an entry without a bitmap; the exception is
     * swallowed silently.
     */
    public boolean isImageComplete(String idx) {
    	boolean dataComplete = false;
		try {
    		dataComplete = mImageHashMap.get(idx).GetBitmap() != null;
    	} catch (Exception e) {
    		
    	}
		return dataComplete; 
    }
    
    /**
     * mCanvas is set only between beginRender and endRender, so outside that window this does
     * nothing.
     */
    public void clearCanvas(){
    	if (mCanvas != null && mIsSurfaceCreated) {			
    		mCanvas.drawColor(Color.BLACK);
    	}
    }
    
    /**
     * The Runnable runs immediately on the caller's thread; nothing is posted. lockCanvas can
     * return null, and then every draw call until endRender is skipped. Each beginRender must be
     * followed by endRender to unlock the surface.
     */
    public void beginRender() {
    	Runnable run = new Runnable() {
    		public void run() {
        		if (mSurfaceHolder != null && mIsSurfaceCreated) {
            		mCanvas = mSurfaceHolder.lockCanvas(null);
        		}
    		}
    	};

    	run.run();
    }
    
    /**
     * Posts the frame and clears mCanvas, so draw calls after this are no-ops until the next
     * beginRender.
     */
    public void endRender() {
    	Runnable run = new Runnable() {
    		public void run() {
        		if (mSurfaceHolder != null && mCanvas != null) {
            		mSurfaceHolder.unlockCanvasAndPost(mCanvas);
					mCanvas = null;
        		}
    		}
    	};
    	
    	run.run();
    }
    
	/**
	 * Decodes the asset on every call, draws it scaled into the rectangle and recycles it at once;
	 * nothing is cached. For example, x=10, y=20, width=100, height=50 gives a destination of
	 * (10,20)-(110,70).
	 */
	public void drawBackground(String path, float x, float y, float width, float height) {
		if (mCanvas != null && mIsSurfaceCreated) {
	    	Bitmap bitmap = null;

			try {
				Log.d(DEBUG_TAG, "drawBackground() Path = " + path);
				InputStream in = mAssetManager.open(path);
				try {
					bitmap = BitmapFactory.decodeStream(in, null, sBackgroundOptions);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				Log.e(DEBUG_TAG, "drawBackground() Failed! Cannot decode the image.");
				e.printStackTrace();
			} catch (OutOfMemoryError e){
				Log.e(DEBUG_TAG, "OutOfMemoryError!! Could not create bitmap for background image.");
				e.printStackTrace();
            }
            
            if (bitmap != null) {
            	RectF dst = new RectF(x, y, x + width, y + height);
            	mCanvas.drawBitmap(bitmap, null, dst, sBackgroundPaint);
            	
            	bitmap.recycle();
            }
		}
	}

	/**
	 * Moves the origin to the canvas centre, rotates by 180 × targetRotate degrees, and draws the
	 * bitmap scaled and centred on (targetMoveX, targetMoveY) in that rotated frame. An 800×600
	 * bitmap at scale 0.5 becomes 400×300, with pointX 200 and pointY 150, so with no move the
	 * destination is (-200,-150)-(200,150). Alpha 0.5 gives (int) 127.5 = 127. While animating,
	 * the bitmap is drawn without filtering, anti-aliasing or dithering. save and restore keep the
	 * transform from affecting later draws.
	 */
	public void drawImage(String idx, float targetAlpha, float targetScale, float targetRotate, float targetMoveX, float targetMoveY, boolean isAni, boolean isOriMode)
    {
        if (mCanvas != null && mIsSurfaceCreated) {        	
	        synchronized (this) {
	        	CImage image = mImageHashMap.get(idx);
	        	Bitmap bitmap = null;
	        	
	        	if (image != null) {
	        		if (isOriMode) {
		        		bitmap = image.GetOriBitmap();
	        		} else {
		        		bitmap = image.GetBitmap();
	        		}
	        		
	        		if (bitmap != null) {
			        	int cvsWidth = mCanvas.getWidth();
			    		int cvsHeight = mCanvas.getHeight();
			            int scaleWidth  = (int) (bitmap.getWidth()  * targetScale);
			            int scaleHeight = (int) (bitmap.getHeight() * targetScale);
			            int pointX = scaleWidth  / 2;
			            int pointY = scaleHeight / 2;

			    		mImagePaint.setAlpha((int) (255.0f * targetAlpha));
			    		mImagePaint.setFilterBitmap(!isAni);
			    		mImagePaint.setAntiAlias(!isAni);
			    		mImagePaint.setDither(!isAni);

			    		Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			            RectF dst = new RectF(-pointX + targetMoveX, -pointY + targetMoveY, pointX + targetMoveX, pointY + targetMoveY);
			            mCanvas.save();
			            mCanvas.translate(cvsWidth / 2, cvsHeight / 2);
			            mCanvas.rotate(180.0f * targetRotate);
			            mCanvas.drawBitmap(bitmap, src, dst, mImagePaint);
			            mCanvas.restore();
	        		}
	        	}
	        }
        }
    }

	/**
	 * Works only on full-size images. The PhotoFx handle is created from the current bitmap on
	 * first use and reused until clearModifiedImg resets it to 0. If an OutOfMemoryError occurs,
	 * the modified bitmap is left unchanged.
	 */
	public void enhanceImage(String idx, String enhanceType){
		CImage image = mImageHashMap.get(idx);
		PhotoEx.AdjustType adjustType=mEnhanceFuncMap.get(enhanceType);
		if(adjustType==null)
			return;		
		try {			
			if (image.bitmapType == CImage.TYPE_FULLSIZE) {
				System.gc();				
				if( image.enhanceHandle == 0 ) {
					image.enhanceHandle = PhotoFx.createHandle(image.GetBitmap());
				}
				Bitmap modBitmap = PhotoFx.autoAdjust(image.enhanceHandle, adjustType);
				image.SetModifiedBitmap(modBitmap);
			}
		} catch (OutOfMemoryError e){
			Log.e(DEBUG_TAG, "OutOfMemoryError!! Could not apply the enhancement result.");
		}
	}

	/**
	 * Runs on the save executor. NEW_JPEG compresses the modified bitmap; the other modes have
	 * PhotoFx write the adjusted data. Either way the output goes to source + ".tmp" first and is
	 * then renamed to the destination. The source path must contain a dot for the name handling to
	 * work.
	 */
	public void saveImage(final String idx, final String saveMode){
		mSaveThreadpool.execute(new Runnable()
        {
          public void run()
          {
        	  Thread.currentThread().setName("PhotoPlayer saveImage: " + idx);
        	  CImage image = mImageHashMap.get(idx);
        	  String srcFilePath = image.sourceFilePath;
        	  String destFilePath = image.sourceFilePath;
        	  String tempFilePath = image.sourceFilePath +".tmp";
        	  
        	  if (saveMode.equals("NEW_JPEG")) {
        		  // Save bitmap to JPEG file
        		  try {
        			  FileOutputStream out = new FileOutputStream(tempFilePath);
        			  try {
        				  if (!image.modifiedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out))
        					  throw new IOException("JPEG not written: " + tempFilePath);
        			  } finally {
        				  out.close();
        			  }
        		  } catch (Exception e) {
        			  // Nothing is renamed or reported; the modified image stays for another try.
        			  e.printStackTrace();
        			  Thread.currentThread().setName("PhotoPlayer saveImage: Idle");
        			  return;
        		  }
        		  
        		  // The extension is swapped for ".jpg", and "(n)" is inserted before the dot
        		  // until the name is free. For example, /a/b.png gives /a/b.jpg, then
        		  // /a/b(1).jpg, then /a/b(2).jpg.
        		  int initIdx = 1;
  				  String initJPGName = destFilePath.substring(0,destFilePath.lastIndexOf(".")) + ".jpg";
  				  String newFileName = initJPGName;
  				  int dotPoint = initJPGName.lastIndexOf(".");
  				  
  				  while(true) {
  					  File targetFile = new File(newFileName);
  					  if(targetFile.exists()) {
  						  newFileName = new StringBuffer(initJPGName).insert(dotPoint, "("+initIdx+")").toString();
  						  initIdx++;
  					  } else {
  						  break;
  					  }
  				  }
  				  
  				  destFilePath = newFileName;
  				  clearModifiedImg(idx);
        	  } else {
        		  // Write adjusted image data into temp file
        		  PhotoFx.saveAdjustedImage(image.enhanceHandle, srcFilePath, tempFilePath);
        		  
        		  // In REPLACE mode the destination stays the source path, so the rename puts the
        		  // new file in place of the original.
        		  if (saveMode.equals("REPLACE")) {
        			  image.saveReplaceBitmap();
        		  } else {
        			  // For example, photo.png is tried as photo(1).png, then photo(2).png, and so
        			  // on.
        			  int initIdx = 1;
    				  String newFileName;
    				  int dotPoint = srcFilePath.lastIndexOf(".");
    				  
    				  // Always numbered: "(1)", "(2)", ... until an unused name is found
    				  while(true) {
    					  newFileName = new StringBuffer(srcFilePath).insert(dotPoint, "("+initIdx+")").toString();
    					  File targetFile = new File(newFileName);
    					  if(targetFile.exists()) {
    						  initIdx++;
    					  } else {
    						  break;
    					  }
    				  }
    				  
    				  destFilePath = newFileName;
    				  clearModifiedImg(idx);
        		  }

        	  }
        	  
        	  // Only the JPEG-writing failure returns early; after PhotoFx writes, the rename and
        	  // callback always run.
        	  File temp = new File(tempFilePath);
        	  temp.renameTo(new File(destFilePath));
        	  
			  String[] params = {destFilePath};
			  mHufJS.CallJSFunction("huf.pal.PhotoPlayer.onImgSaveComplete", params);
				
			  Thread.currentThread().setName("PhotoPlayer saveImage: Idle");
          }
        });
	}

	/**
	 * Resetting the handle to 0 makes the next enhanceImage create a fresh one from the current
	 * bitmap. The entry must exist.
	 */
	public void clearModifiedImg(String idx){
		CImage image = mImageHashMap.get(idx);
		PhotoFx.closeHandle(image.enhanceHandle);
		image.enhanceHandle = 0;
		image.releaseModBitmap();
	}

	/**
	 * The view's current size in pixels, which is 0 before layout.
	 */
	public int getCanvasWidth(){
		return mSurfaceView.getWidth();
	}
	
	public int getCanvasHeight(){
		return mSurfaceView.getHeight();
	}

	/**
	 * Only size changes reach JavaScript; creation and destruction only toggle the drawing flag.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(DEBUG_TAG, "Surface Changed. width = " + width + ",height = "+height);
		String[] params = { String.valueOf(width), String.valueOf(height) };
		mHufJS.CallJSFunction("huf.pal.PhotoPlayer.onSurfaceChanged", params);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(DEBUG_TAG, "Surface Created");
    	mIsSurfaceCreated = true;
	}

	/**
	 * From here on, beginRender and the draw methods do nothing until the surface is created
	 * again.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(DEBUG_TAG, "Surface Destroyed");
    	mIsSurfaceCreated = false;
	}
    
	/**
	 * Sends only the index, unlike the three-value callback from loadImage; it always returns
	 * false.
	 */
	public boolean onImgLoadComplete(String idx) {
		String[] params = {idx};
		mHufJS.CallJSFunction("huf.pal.PhotoPlayer.onImgLoadComplete", params);
		return false;
	}
	
	/**
	 * A status code of -101 deletes the partly downloaded file, and 102 only logs. The observer is
	 * stopped after any status, including codes not handled here.
	 */
	protected class UpdateListener implements IOnUpdateListener {

		@Override
		public void onStatusUpdate(Downloader transfer, int code, String msg) {
			switch(code) {
			case -101:
				Log.e(DEBUG_TAG, "Download failed! (" + transfer.getFilepath() + ")");
				onError(transfer.getFilepath());
				break;

			case 102:
				Log.d(DEBUG_TAG, "Download complete! (" + transfer.getFilepath() + ")");
				break;

			default:
				break;
			}
			transfer.stopTransferInfoObserver();
		}

		/**
		 * Download failed; removes the downloaded file.
		 */
		private void onError(String filePath) {
			File tempFile = new File(filePath);
			if (tempFile.exists()) {
				tempFile.delete();
			}
		}
		
	}
}
