/*
 * Decodes an image from a drawable resource id, a content URI, an asset path or a file path. It
 * turns the image into a bordered thumbnail with BitmapUtil.createBitmapWithBorder, using the
 * region rect and border drawable already set. It shows the result in an ImageView found when the
 * object is built. setRegionRect and setBorderDrawable apply only to images loaded after they are
 * called. Display is posted to the UI thread and skipped once recycle() has run.
 */
package com.torletro.layout;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torletro.powerdvd.PDA111031_02.R;
import com.torletro.util.BitmapUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class PlayToDMRThumbnail {
	final private static String TAG = "PlayToDMRThumbnail";
	private Activity mActivity = null;
	
	private ViewGroup mLayout = null;
	private ImageView mView = null;
	private Rect mRegionRect = null; 
	/**
	 * Stays -1 until setBorderDrawable is called.
	 */
	private int mDrawableBorder = -1;
	
	private final static int mSize = 1;
	/**
	 * Set by recycle and never cleared.
	 */
	private boolean mIsRecycled = false;

	public PlayToDMRThumbnail(Activity context, int layoutRes, int viewRes) {
		mActivity = context;
		mLayout = (ViewGroup)mActivity.findViewById(layoutRes);
		mView = (ImageView)mActivity.findViewById(viewRes);
	}
	
	public ViewGroup getLayout() {
		return mLayout;
	}
	
	public void setRegionRect(int rect[]) {
		// Elements are left, top, right and bottom, in the order the Rect constructor takes them,
		// so the array needs at least four entries.
		mRegionRect = new Rect(rect[0], rect[1], rect[2], rect[3]);
	}
	
	public void setRegionRect(Rect rect) {
		mRegionRect = rect;
	}
	
	public void setBorderDrawable(int drawable) {
		mDrawableBorder = drawable;
	}
	
	public synchronized void setNewDrawableRes(int res) {
		Bitmap bmpOri = BitmapFactory.decodeResource(mActivity.getResources(), res);
		Bitmap bmp = createThumbBitmap(bmpOri, true, false);	
		setNewBitmap(bmp);
	}
	
	public synchronized void setNewImagePath(String path) {
		Bitmap bmpOri = null;
		// Chooses the source by prefix. "content" reads through the ContentResolver, "images"
		// opens an asset, and anything else is decoded as a file path. Read failures print a stack
		// trace and leave bmpOri null.
		if(path.startsWith("content")) {
			Uri uri = Uri.parse(path); 
			try {
				InputStream in = mActivity.getContentResolver().openInputStream(uri);
				try {
					bmpOri = BitmapFactory.decodeStream(in);
				} finally {
					if (in != null) {
						in.close();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if(path.startsWith("images")) {
			AssetManager assetMgr = mActivity.getAssets(); 
			try {
				InputStream in = assetMgr.open(path); 
				try {
					bmpOri = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			// /sdcard/DCIM/Camera/test.jpg
			bmpOri = BitmapFactory.decodeFile(path);			
		}
		Bitmap bmp = createThumbBitmap(bmpOri, true, false);
		setNewBitmap(bmp);
	}
	
	public synchronized void setNewBitmap(final Bitmap bmp) {
		Log.i(TAG, "setNewBitmap");
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked when the task runs, so a recycle that lands after posting still stops
				// the image from being set.
				if (mView != null && !mIsRecycled){
					mView.setImageBitmap(bmp);
				}
			}
		});
	}
	
	public synchronized void recycle() {
		Log.i(TAG, "recycle");
		// Set first, so any display tasks already posted skip the view.
		mIsRecycled = true;
		for (int i = 0; i < PlayToDMRThumbnail.mSize; ++i ) {
			if (mView != null && mView.getDrawingCache() != null) {
				mView.getDrawingCache().recycle();    		    
			}
		}
	}
	
	private synchronized Bitmap createThumbBitmap(Bitmap oriBmp, boolean releaseOriImage, boolean isReflection) {
		Log.i(TAG, "BitmapSampleSize " + mActivity.getResources().getInteger(R.integer.BitmapSampleSize));
		// The sample size comes from the BitmapSampleSize integer resource.
		return BitmapUtil.createBitmapWithBorder(mActivity, oriBmp, releaseOriImage, mRegionRect, mDrawableBorder, isReflection, mActivity.getResources().getInteger(R.integer.BitmapSampleSize));
	}
}
