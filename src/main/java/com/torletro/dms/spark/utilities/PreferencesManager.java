/*
 * Wraps one private SharedPreferences file, named at construction, and stages every write in a
 * single shared editor. Setters change neither the stored file nor what the getters read until
 * savePreferences() commits them synchronously.
 */
package com.torletro.dms.spark.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {

	private Activity mHostActivity = null;
	private String mPreferenceName = null;
	private SharedPreferences mConfig = null;
	private SharedPreferences.Editor mConfigEditor = null;

    public PreferencesManager(Activity host, String preferenceName) {
        mHostActivity = host;
        mPreferenceName = preferenceName;
    	mConfig = mHostActivity.getSharedPreferences(mPreferenceName, Context.MODE_PRIVATE);
    	mConfigEditor = mConfig.edit();
    }
    
    public void savePreferences() {
    	// The boolean result of commit is discarded, so a failed write is not reported.
    	mConfigEditor.commit();
    }
    
    public void setPreferencesBoolean(String key, boolean preference) {
		mConfigEditor.putBoolean(key, preference);
    }
    
    public boolean getPreferencesBoolean(String key, boolean defValue) {
    	return mConfig.getBoolean(key, defValue);
    }
    
    public void setPreferencesString(String key, String preference) {
		mConfigEditor.putString(key, preference);
    }
    
    public String getPreferencesString(String key, String defValue) {
    	return mConfig.getString(key, defValue);
    }
    
}
