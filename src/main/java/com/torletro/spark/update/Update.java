/*
 * Decides whether and when to ask the market about a newer version of an app, and reports the
 * answer to JavaScript through an IHufJS bridge. The constructor loads the launch and ignore
 * counters from the default shared preferences and reads the version name. It sets the OEM flag
 * when a string resource named CONFIG_OEM_UPDATER equals "1", and every market check is skipped
 * while that flag is 0. autoCheck runs checkMarket on launch counts divisible by 5 until the user
 * has ignored five times. checkMarket fetches the market page on a new thread and calls the named
 * JS success or failure function with a status code and text.
 */
package com.torletro.spark.update;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torletro.huf.IHufJS;
import com.torletro.wonton.DeviceCheck;

import java.text.DateFormat;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public  class  Update implements IUpdate {
	/**
	 * Update
	 * 
	 * Summary: Checks the market for application updates when the OEM updater is enabled
	 * 
	 */
	
	protected IHufJS mHufJS=null;
	protected Activity mActivity = null;
	/**
	 * Set to this app's package in the constructor and overwritten by each checkMarket call, so
	 * goMarket afterwards opens the page of the package checked last.
	 */
	protected String mPackageName = "";
	protected PackageInfo mPackageInfo = null;	
	/**
	 * Keeps "2.0" only when the package lookup in the constructor fails.
	 */
	protected String mVersion = "2.0";
	protected long mLastUpdateTime = 0;
	/**
	 * Stored as "ignoreTimes", and autoCheck stops checking once it reaches 5.
	 */
	protected int mIgnoreTimes = 0;	
	protected int mLaunchTimes=0;
	/**
	 * Holds 0 or 1, and is 1 only when the CONFIG_OEM_UPDATER resource is exactly "1".
	 */
	protected int mConfigOEMUpdate = 0;
	
	protected SharedPreferences mPreferences = null;
	/**
	 * One editor is reused for every write, and each increment commits synchronously.
	 */
	protected SharedPreferences.Editor mEditor = null;


	public Update( Activity context, IHufJS hufjs  ) {
		mHufJS = hufjs;

		mActivity = context;
		mPackageName = mActivity.getPackageName();
		
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.ENGLISH);
		try
		{
			 // These two lines only log today's date in two formats, and nothing below uses the
			 // result.
			 Log.d("Update", "df.format(new java.util.Date()) = "+df.format(new java.util.Date()));
			 Log.d("Update", "new java.util.Date().toLocaleString() = "+new java.util.Date().toLocaleString());
		}
		catch(Exception e1)
		{
			Log.d("Update", "e1 = "+e1);
			e1.printStackTrace();
		}
		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
		mEditor = mPreferences.edit();
		
		// Initial launch times
		mLaunchTimes = mPreferences.getInt("launchTimes", 0);
		
		mIgnoreTimes = mPreferences.getInt("ignoreTimes", 0);
		// The launch counter advances only after the user has ignored an update at least once.
		// Until then it keeps its stored value, such as 0, which passes autoCheck's modulo-5 test
		// on every call.
		if (mIgnoreTimes > 0) {
			increLaunchTimes( );
		}
		
		// get package information
		try {
			mPackageInfo = mActivity.getPackageManager().getPackageInfo(mPackageName, 0);
			mVersion = mPackageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Update", "[Update][GetVersion]Exception = " + e.toString());
		}
		
		// Get resource from R.string.CONFIG_OEM_UPDATER
		try{
			// getIdentifier returns 0 when no such resource exists, and getText(0) then throws
			// NotFoundException. That exception is caught below, so the flag stays 0.
			Resources resources = context.getResources();
			Log.d("Update", "R.string.CONFIG_OEM_UPDATER = "+(String) resources.getText( resources.getIdentifier("CONFIG_OEM_UPDATER",  "string",  context.getPackageName() )));
			String CONFIG_OEM_UPDATER = (String) resources.getText( resources.getIdentifier("CONFIG_OEM_UPDATER",  "string",  context.getPackageName() ));
			if (CONFIG_OEM_UPDATER != null && CONFIG_OEM_UPDATER.equals("1")) {
				mConfigOEMUpdate = 1;
			}
		}
		catch(android.content.res.Resources.NotFoundException nfe){
			Log.e("Update", "[Update]android.content.res.Resources.NotFoundException");
		}
		
	}
	
	
	/**
	 * Increments and stores the launch count
	 * 
	 */
	public  void increLaunchTimes( ) {
		// The pre-increment stores the new value, so 4 becomes 5 in both the field and the
		// preferences.
		mEditor.putInt( "launchTimes", ++mLaunchTimes);
		mEditor.commit();
	}
	
	
	
	/**
	 * Increments and stores the ignore count
	 * 
	 */
	public  void increIgnoreTimes( ) {
		Log.d("Update", "[increIgnoreTimes()] mIgnoreTimes = " + mIgnoreTimes);
		mEditor.putInt( "ignoreTimes", ++mIgnoreTimes);
		mEditor.commit();
	}
	

	public String getVersionName( ) {
		return mVersion;
	}
	
	
	/***
	 * Start new thread to jump to OEM application market page 
	 */
	public void goMarket( ) {
		
		Thread t = new Thread() {
			public void run() {
				
				Log.d( "Update", "[goMarket] MARKET_AP_URI+pn = " + (MARKET_AP_URI + mPackageName) );
				Intent intent = new Intent( Intent.ACTION_VIEW );
				intent.setData( Uri.parse( MARKET_AP_URI + mPackageName ) );
				
				if ( mActivity != null ) {
					mActivity.startActivity( intent );
				}
							
			} // public void run() 
		};
		
		t.start();
	}
	
	
	
	/**
	 * Get OEM update flag value
	 * @return [0]off
	 *         [1]on 
	 */
	public  int getConfigOEMUpdate( ) {
		return mConfigOEMUpdate;
	}
	
	
	public void autoCheck( final String packageName,
							  final String cbSuccess, 
							  final String cbFailure ) {
		Log.d("Update", "mConfigOEMUpdate = " + mConfigOEMUpdate );
		Log.d("Update", "ignoreTimes = " + mIgnoreTimes );
		Log.d("Update", "launchTimes = " + mLaunchTimes );
		// Check OEM update or not every 5th launches
		// and mIgnoreTimes < 5
		if ( mConfigOEMUpdate != 0 && (mLaunchTimes % 5) == 0 ) {
			if ( mIgnoreTimes < 5 ) {
				Log.d("Update", "checkMarket()" );
				checkMarket( packageName, cbSuccess, cbFailure );
			}
		}
	}
	
	public void ignoreUpdate( ) {
		Thread t = new Thread() {
			public void run() {
				// The preference write happens off the caller's thread, and later autoCheck calls
				// read the raised counter.
				increIgnoreTimes();
			}
		};
		t.start();
	}
	

	public  void checkMarket( 	final String packageName,
								final String cbSuccess, 
								final String cbFailure 
								 ) {
		if ( mConfigOEMUpdate != 0 ) {
			// A null or empty argument means this app's own package.
			if ( packageName != null && ( ! packageName.equals("") ) ) {
				mPackageName = packageName;
			}
			else {
				mPackageName = mActivity.getPackageName();
			}
			
		    Thread t = new Thread() {
				
				public void run() {
					Log.d("Update", "cbSuccess = " + cbSuccess );
					Log.d("Update", "mPackageName = " + mPackageName );
					HttpClient myHttpClient = new DefaultHttpClient();
					HttpGet myHttpGet = new HttpGet( MARKET_URI + mPackageName );					
					HttpResponse myHttpResponse = null;
					// Stays -1 if execute throws, so the failure callback then receives "-1" and
					// the exception text.
					int status = -1;
					String statusString = "";
					String callbackMethod = cbFailure;

					try {
						myHttpResponse = myHttpClient.execute(myHttpGet);
						
						status = myHttpResponse.getStatusLine().getStatusCode();
						
						if ( status == HttpStatus.SC_OK ) {
							Log.d("Update", "OK" );
							if ( myHttpResponse.containsHeader("Server") ) {
								Log.d( "Update", "[checkMarket] getHeaders(\"Server\")[0] = " + myHttpResponse.getHeaders("Server")[0].toString() );
							}
							
							// The Server header is compared as the whole header text, name
							// included. A 200 from any other server is reported as 404 "Not Found"
							// but still goes through cbSuccess, so cbSuccess means a definite
							// answer and cbFailure means an error.
							if ( myHttpResponse.containsHeader("Server") && myHttpResponse.getHeaders("Server")[0].toString().equals("Server: GSE") ) {
								callbackMethod = cbSuccess;
								statusString = myHttpResponse.getStatusLine().toString();
							}
							else {										
								Log.d("Update", "NO FOUND");
								
								// make 404 status code as NOT FOUND
								status = HttpStatus.SC_NOT_FOUND;
								statusString = "Not Found";
								callbackMethod = cbSuccess;
							}							
						}
						else if ( status == HttpStatus.SC_NOT_FOUND ) {
							Log.d("Update", "NO FOUND");
							callbackMethod = cbSuccess;
							statusString = myHttpResponse.getStatusLine().toString();
						}
						else {
							Log.d("Update", "error");
							callbackMethod = cbFailure;
							statusString = myHttpResponse.getStatusLine().toString();
						}
						
						// The JS function is called from this worker thread.
						callback( callbackMethod, status , statusString );
						
					} catch ( Exception e ) {
						Log.d("Update", "Exception e = " + e.toString() );
						callback( cbFailure, status , e.toString() );
					} finally {
						// The finally block releases the client's connections after both a
						// response and an exception.
						myHttpClient.getConnectionManager().shutdown();
					}
				}
				
			};
			
			
			t.start();
			
		} // if ( mConfigOEMUpdate != 0 )
		
	}
	
	


	/**
	 * Passes two string arguments to the JS function: the status as decimal text, such as "404",
	 * and then the status line or message.
	 */
	private void callback( String func, int status , String statusString ) {
		String[] args = new String[2];
		args[0] = ""+status;
		args[1] = statusString;
		
		mHufJS.CallJSFunction( func, args);
	}
	
	/**
	 * Calls the given JS function without arguments
	 */
	private void callback( String cb ) {
		// With null args, the JS function is called with no parameters.
		mHufJS.CallJSFunction( cb, null );
	}
	
	
	
	/**
	 * Calls cbSuccess if the device is in the supported device list,
	 * otherwise cbFailure.
	 */
	public void checkDevice ( String cbSuccess, 
							  String cbFailure ) {
		// Runs synchronously on the caller's thread, unlike checkMarket.
		if ( DeviceCheck.checkList() ) {
			callback( cbSuccess );
		}
		else {
			callback( cbFailure );
		}
	}
	
} // public  class  Update implements IUpdate
