/*
 * Connects an Android activity to JavaScript callbacks: it queries Wi-Fi and network state,
 * launches Wi-Fi settings, camera and video player activities, scans new media files, and checks a
 * URL's HTTP status. Slow or asynchronous work keeps a callback name in a field and later passes
 * it to mHufJS.CallJSFunction, often with a hand-built JSON string as the only argument. A
 * MediaScannerConnection is opened in the constructor and closed by uninit, so scanMedia only
 * works between those two calls. getHTTPStatus runs on its own thread and always reports a result,
 * using negative codes for failures.
 */
package com.torletro.spark.powercinema.kernel;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.provider.Settings;

import com.torletro.huf.IHufJS;
import com.torletro.huf4android.PageParamHolder;
import com.torletro.layout.VideoPlayerController;
import com.torletro.spark.cache.ThumbnailCacheService;
import com.torletro.spark.utilities.HostInterface;
import com.torletro.spark.utilities.Logger;
import com.torletro.spark.utilities.MiscUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SysUtil {

	private static final String TAG = "SysUtil";	
	
    /**
     * JSON keys for the object that getHTTPStatus passes to its callback.
     */
    final String TAG_TICKET      = "ticket";
    final String TAG_URL         = "url";
    final String TAG_STATUS_CODE = "statusCode";
    final String TAG_STATUS      = "status";
    
	private final Activity mActivity;
	private final IHufJS mHufJS;

	/**
	 * Each of these callback names is set by one method and read by another, so a later call
	 * replaces an earlier one that has not fired yet.
	 */
	private String mJSCbOnWifiSettinsResult = null;
	private String mJsCbOnCameraFinish = null;
	private final MediaScannerConnection mMediaScannerConnection;
    /**
     * Cleared after its first use in onScanMediaCompleted, so each callback set by scanMedia fires
     * at most once.
     */
    private String mOnScanMediaCompleted = null;
	
    
    /**
     * JSON keys for the object that onScanMediaCompleted passes to its callback.
     */
    static final String TAG_PATH  = "path";
    static final String TAG_URI   = "uri";
    static final String TAG_THUMB = "albumArtURI";

	public SysUtil(Activity activity, IHufJS hufJS) {
		mActivity           = activity;
		mHufJS              = hufJS;
		
        // The connection is made asynchronously, so isConnected may still be false right after the
        // constructor returns, and scanMedia calls made then only log an error.
        mMediaScannerConnection = new MediaScannerConnection(mActivity, new MediaScannerConnection.MediaScannerConnectionClient() {

    		@Override
    		public void onScanCompleted(final String path, final Uri uri) {
    			Logger.debug(TAG, "Scanned file= " + path);
    			Logger.debug(TAG, "Scanned URI= " + uri);
    			onScanMediaCompleted(path, uri);
    		}

			@Override
			public void onMediaScannerConnected() {
	            Logger.debug(TAG, "Connected to Media Scanner Service");
			}});
        mMediaScannerConnection.connect();
	}

	/**
	 * Disconnects only if connected, so calling it after a failed or already-closed connection
	 * does nothing.
	 */
	public void uninit() {
        if (mMediaScannerConnection.isConnected()) {
            mMediaScannerConnection.disconnect();
        }
	}
	
	public String getLocalIPList() {
		int nHostAddrs = HostInterface.getNHostAddresses();
		
		String ret = "[";
		for (int n = 0; n < nHostAddrs; ++n) {
			if ( n > 0) ret += ",";
			String ip = HostInterface.getHostAddress(n);
			ret += "\"" + ip + "\"";
			Logger.debug(TAG, ip);
		}
		ret += "]";
		Logger.debug(TAG, ret);
			
		return ret;
	}
	
	public boolean isMediaScannerRunning() {
		return MiscUtils.isMediaScannerScanning(mActivity.getContentResolver());
	}

	/**
	 * Returns the raw WifiManager state constant, not a boolean; isWifiEnabled gives the simpler
	 * yes/no form.
	 */
	public int getWifiState() {
		WifiManager wifiMgr = (WifiManager) mActivity
				.getSystemService(Context.WIFI_SERVICE);
		return wifiMgr.getWifiState();
	}
	
	public boolean isWifiEnabled() {
		final WifiManager wifiMgr = (WifiManager) 
		        mActivity.getSystemService(Context.WIFI_SERVICE);
		return wifiMgr.isWifiEnabled();
	}

	public boolean pingSupplicant() {
		final WifiManager wifiMgr = (WifiManager) 
		        mActivity.getSystemService(Context.WIFI_SERVICE);
		return wifiMgr.pingSupplicant();
	}
	
	/**
	 * Stores the callback before launching settings; the activity is started with request code
	 * 102, so the host's result handling must send that code on to onWifiSettingsResult.
	 */
	public void startWifiSettings(final String cbOnWifiSettinsResult) {
        this.mJSCbOnWifiSettinsResult = cbOnWifiSettinsResult;
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        mActivity.startActivityForResult(intent, 102);
    }
	
    /**
     * Ignores all three arguments and calls the stored callback with no parameters; the callback
     * is not cleared, so every later result calls it again.
     */
    public void onWifiSettingsResult(final int requestCode, int resultCode, Intent data) {
        if (mJSCbOnWifiSettinsResult != null)
            mHufJS.CallJSFunction(mJSCbOnWifiSettinsResult, null);
    }

	public boolean isWifiConnected() {
		final ConnectivityManager connMgr = (ConnectivityManager) mActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo wifi = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi.isConnected();
	}
	
	/**
	 * Looks up isWifiApEnabled by reflection at runtime; if the method is missing or fails, the
	 * exception is printed and the default false is returned.
	 */
	public boolean isWifiApEnabled() {
		boolean isWifiApEnabled = false;
		WifiManager wifiMgr = (WifiManager) mActivity
				.getSystemService(Context.WIFI_SERVICE);
		try {
			Method method = wifiMgr.getClass().getMethod("isWifiApEnabled");
			if (method != null)
				isWifiApEnabled = (Boolean) method.invoke(wifiMgr);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		
		return isWifiApEnabled;
	}

	/**
	 * Only stores the name; the callback fires when invokeOnCameraFinishCallback is called, with
	 * no parameters and without clearing it.
	 */
	public void setOnCameraFinishCallback(final String jsCbOnCameraFinish) {
		this.mJsCbOnCameraFinish = jsCbOnCameraFinish;
	}
	
	public void invokeOnCameraFinishCallback() {
		if (mJsCbOnCameraFinish != null)
			mHufJS.CallJSFunction(mJsCbOnCameraFinish, null);
	}
	
	/**
	 * Every capture launch goes through here, so photo and video capture share request code 100
	 * and both carry the video-quality extra.
	 */
	private void startCaptureIntent(Intent intent) {
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		mActivity.startActivityForResult(intent, 100);
	}
	
	/**
	 * Launch photo-capture application.
	 * @return true if application is launched.
	 */
	public boolean captureImage() {
		Logger.debug(TAG, "Launching photo camera...");
		return capture();
	}
	
	/**
	 * Launch video-capture application. Launch photo-capture application if no video recording app can be used.
	 * @return true if application is launched.
	 */
	public boolean captureVideo() {
		boolean launched = false;
		Logger.debug(TAG, "Launcing video camera...");
		Intent intent = new Intent(MediaStore.INTENT_ACTION_VIDEO_CAMERA);
		
		// Falls back to the still-image camera, so a true result does not prove that video
		// recording was started.
		if (MiscUtils.checkIsActionSupported(mActivity, intent)) {
			startCaptureIntent(intent);
			launched = true;
		}
		else
			launched = captureImage();
		
		return launched;
	}

	/**
	 * Launch the still image camera.
	 * @return true if application is launched.
	 */
	public boolean capture() {
		// Launches nothing and returns false when no activity handles the still-image action.
		boolean launched = false;
		Logger.debug(TAG, "Launcing camera...");
		Intent intent = new Intent("android.media.action.STILL_IMAGE_CAMERA");
		
		if (MiscUtils.checkIsActionSupported(mActivity, intent)) {
			startCaptureIntent(intent);
			launched = true;
		}
		
		return launched;
	}

	/**
	 * Plays a video's URI in the video player, which views it as the system's VIEW Intent.
	 */
	public void playVideo(String uri) {
		// Sends an explicit Intent to VideoPlayerController with the parsed URI as its data, so no
		// other app is chosen.
		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri), mActivity, VideoPlayerController.class));
	}

	/**
	 * Plays the videos in the video player from the index'th: it takes them from PageParamHolder
	 * when no Intent gives it a video.
	 */
	public void playVideo(String[] playlist, int index) throws JSONException {
		// The JSON has the form {"playlist":["a","b"],"index":1}; it is put into the static field
		// before the activity starts, and each call overwrites the previous value.
		PageParamHolder.pageParam = new JSONObject().put("playlist", new JSONArray(Arrays.asList(playlist)))
				.put("index", index).toString();
		mActivity.startActivity(new Intent(mActivity, VideoPlayerController.class));
	}

	/**
	 * Check whether a photo-capture application exists.
	 * @return true if a photo-capture application exists.
	 */
	public boolean isPhotoCameraAvailable() {
		Logger.debug(TAG, "Checking photo camera availability...");
		Intent intent = new Intent("android.media.action.STILL_IMAGE_CAMERA");
		return MiscUtils.checkIsActionSupported(mActivity, intent);
	}

	/**
	 * Check whether a video-capture application exists.
	 * @return true if a video-capture application exists.
	 */
	public boolean isVideoRecorderAvailable() {
		Logger.debug(TAG, "Checking video recorder availability...");
		Intent intent = new Intent(MediaStore.INTENT_ACTION_VIDEO_CAMERA);
		return MiscUtils.checkIsActionSupported(mActivity, intent);
	}	

	/**
	 * The callback is stored even when the scanner is not connected, so a later scan that
	 * completes may still fire it.
	 */
	public void scanMedia(final String filePath, final String cbOnScanMediaCompleted) {
		mOnScanMediaCompleted = cbOnScanMediaCompleted;
		if (mMediaScannerConnection.isConnected()) {

			// A null MIME type is passed, so the scanner works out the file type itself.
			mMediaScannerConnection.scanFile(filePath, null);
		} else {
			Logger.error(TAG, "Media Scanner Connection has not been established");
		}
	}

	/**
	 * Runs on the scanner's callback: it adjusts image dates, finds or generates a thumbnail path,
	 * then sends path, URI and thumbnail to the stored callback once.
	 */
	private void onScanMediaCompleted(final String filePath, final Uri uri) {
        /*
         * For images, a date taken that lies in the future is reset to the current time.
		 */
        if (uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
            String[] projectction = {
	            MediaStore.Images.ImageColumns.DATE_TAKEN
	        };

            // The query uses the scanned item's own URI, so at most the one matching row is read.
            Cursor c = mActivity.getContentResolver().query(uri, projectction, null, null, null);
            if ( c == null ) {
                return;
            }

            int colDateTaken = c.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
            long currentTime = System.currentTimeMillis();
            
            if (c.moveToFirst()) {
                long dateTaken = c.getLong(colDateTaken);

                // For example, a dateTaken 5000 ms ahead of currentTime is replaced by
                // currentTime; past or equal values stay as they are.
                if (dateTaken > currentTime) {
                    ContentValues values = new ContentValues();
	                values.put(MediaStore.Images.Media.DATE_TAKEN, currentTime);
	                mActivity.getContentResolver().update(uri, values, null, null);
	                Logger.debug(TAG, "Updated dateTaken " + dateTaken + " -> " + currentTime);
	            }

            }
            
            c.close();
        }
        
		// Stays empty if the thumbnail lookup and generation both fail, so the callback then gets
		// "" for albumArtURI.
		String thumbPath = "";
		// get media id
		long mediaId = ContentUris.parseId(uri);
		// get thumb path
		ContentResolver cr = mActivity.getContentResolver();
		final String[] projection = {
			MediaStore.Images.Thumbnails.DATA
		};
		
		try {
			// Matches thumbnails by the scanned item's id, taken from the last path segment of its
			// URI; column 0 is the DATA column, the only one in the projection.
			Cursor c = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, 
						projection, "image_id=" + mediaId, null, null);
			if (c != null && c.moveToFirst()) {
				thumbPath = c.getString(0);
			} else {
				// generate thumb if not found
				thumbPath = ThumbnailCacheService.getThumbnailPath(cr, mediaId, filePath, 
											MediaStore.Images.Thumbnails.MICRO_KIND);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Only the first completed scan after scanMedia reaches the callback, because the name is
		// set to null after the call.
		if (mHufJS != null && 
		    mOnScanMediaCompleted != null ) {
    		StringBuilder sb = new StringBuilder(1024);
    		sb.append("{\"").append(TAG_PATH).append("\":\"").append(filePath).append("\",");
    		sb.append("\"").append(TAG_URI).append("\":\"").append(uri.toString()).append("\",");
            sb.append("\"").append(TAG_THUMB).append("\":\"").append(thumbPath.toString()).append("\"}");
            
			String[] jsonParams = new String[]{sb.toString()};
			mHufJS.CallJSFunction(mOnScanMediaCompleted, jsonParams);
			mOnScanMediaCompleted = null;
		}
	}
	
	public void deleteImageThumbnail(String objectId) {
		// extract origId by objectId
	    // objectId string format example: 3e256a15-9584-4136-9705-d7a0b66ccb9c_3
	    String sId = objectId.substring(objectId.lastIndexOf('_') + 1);
	    // With no underscore, lastIndexOf returns -1 and the whole string is parsed; for "x_17"
	    // the id is 17, and a non-numeric tail makes Long.valueOf throw NumberFormatException.
	    long origId = Long.valueOf(sId);
	    
	    ThumbnailCacheService.deleteThumbnail(mActivity.getContentResolver(), 
                        origId, 
						MediaStore.Images.Thumbnails.MICRO_KIND);
	}

	public String getDeviceModelName () {
		return android.os.Build.MODEL;
	}

    /**
     * Returns at once; the request runs on a new thread, and the callback is called from that
     * thread, not from the UI thread.
     */
    public void getHTTPStatus(final String ticket, final String url, final String jsGetHTTPStatusCallback) {
        new Thread() {
            @Override
            public void run() {
            	
                int    statusCode = 0;
                String status     = "";
                HttpResponse httpResponse = null;
                StringBuilder sb = new StringBuilder(512);
                HttpGet httpGet = null;
    			// A fresh client is built per call with 10000 ms connect and read timeouts;
    			// ClientProtocolException is caught before IOException because it is a subclass of
    			// it, which keeps -1 apart from -2.
    			try {
    	    		BasicHttpParams httpParams = new BasicHttpParams();
    	        	HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
    	        	HttpConnectionParams.setSoTimeout(httpParams, 10000);
    				SchemeRegistry schemeRegistry = new SchemeRegistry();
    				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    				schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    				ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
    				HttpClient httpClient = new DefaultHttpClient(cm, httpParams);
    	
    				httpGet = new HttpGet(url);
    				httpResponse = httpClient.execute(httpGet);
    	            statusCode = httpResponse.getStatusLine().getStatusCode();
    	            status = httpResponse.getStatusLine().toString();

                    // Especially, we must abort the connection 
                    if ( httpGet.isAborted() == false ) httpGet.abort();
                } catch (ClientProtocolException e) {
                	e.printStackTrace();
                	statusCode = -1;
                	status = e.getLocalizedMessage();
                } catch (IOException e) {
                    e.printStackTrace();
                    statusCode = -2;
                    status = e.getLocalizedMessage();
                } catch (Exception e) {
                    e.printStackTrace();
                    statusCode = -3;
                    status = e.getLocalizedMessage();
                } finally {
                    // Runs on success and on every caught failure, so the callback always gets
                    // ticket, url, statusCode (the HTTP code, or -1, -2, -3 for an error) and
                    // status (the status line or the exception message).
                    sb.append("{\"").append(TAG_TICKET).append("\":\"").append(ticket).append("\",");
                    sb.append("\"").append(TAG_URL).append("\":\"").append(url).append("\",");
                    sb.append("\"").append(TAG_STATUS_CODE).append("\":").append(statusCode).append(",");
                    sb.append("\"").append(TAG_STATUS).append("\":\"").append(status).append("\"}");
                    String[] jsonParams = new String[]{sb.toString()};

                    mHufJS.CallJSFunction(jsGetHTTPStatusCallback, jsonParams);
                }
            }
        }.start();
    }	
}
