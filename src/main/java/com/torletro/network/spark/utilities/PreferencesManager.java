package com.torletro.network.spark.utilities;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * A utility class for managing preferences data.
 * 
 */
public class PreferencesManager {

	private Activity mHostActivity = null;
	private String mPreferenceName = null;
	private SharedPreferences mConfig = null;
	private SharedPreferences.Editor mConfigEditor = null;
	
	/**
	 * The constructor.
	 * @param host
	 * @param preferenceName
	 */
	public PreferencesManager(Activity host, String preferenceName) {
		mHostActivity = host;
		mPreferenceName = preferenceName;
		// Mode 0 is Context.MODE_PRIVATE.
		mConfig = mHostActivity.getSharedPreferences(mPreferenceName, 0);
		// One editor is reused for the object's lifetime. Setters only stage values, and the
		// getters do not see them until savePreferences commits.
		mConfigEditor = mConfig.edit(); // editor to save configurations
	}
	
	/**
	 * Save/Commit the preferences data.
	 */
	public void savePreferences() {
		// commit writes to storage synchronously on the calling thread.
		mConfigEditor.commit();
	}
	
	/**
	 * Set the input preference data with the specific key.
	 * @param key
	 * @param preference
	 */
	public void setPreferencesBoolean(String key, boolean preference) {
		mConfigEditor.putBoolean(key, preference);
	}
	
	/**
	 * Get the defined preference data with the specific key.
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public boolean getPreferencesBoolean(String key, boolean defaultValue) {
		return mConfig.getBoolean(key, defaultValue);
	}
	
	/**
	 * Set the input preference data with the specific key.
	 * @param key
	 * @param preference
	 */
	public void setPreferencesString(String key, String preference) {
		mConfigEditor.putString(key, preference);
	}
	
	/**
	 * Get the defined preference data with the specific key.
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public String getPreferencesString(String key, String defaultValue) {
		return mConfig.getString(key, defaultValue);
	}	
}
