package com.torletro.wonton;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the DTS audio purchase (an app-store purchase, which cannot be had): it answers
 * unpaid. It also keeps the video player's preferences (resume points, plays counted for ads) in
 * the application's shared preferences.
 */
public class DtsManager {
	private final SharedPreferences mPrefs;

	private DtsManager(Context context) {
		mPrefs = context.getApplicationContext().getSharedPreferences("video_preferences", Context.MODE_PRIVATE);
	}

	public static DtsManager getInstance(Context context) {
		return new DtsManager(context);
	}

	/** DTS audio is enabled once purchased: never here. */
	public boolean isDTSEnable() {
		return false;
	}

	/** Seconds a video must last to keep a resume point. */
	public long getResumeVideoMinimumDuration() {
		return mPrefs.getLong("resumeMinimumDuration", 0);
	}

	public void saveResumePoint(String url, long id, long duration, long position) {
		mPrefs.edit().putLong(url + "|" + id + "|duration", duration).putLong(url + "|" + id + "|position", position).apply();
	}

	public void saveResumeSubtitleName(String url, long id, String name) {
		mPrefs.edit().putString(url + "|" + id + "|subtitle", name).apply();
	}

	public void saveResumeAudioTrackIndex(String url, long id, int index) {
		mPrefs.edit().putInt(url + "|" + id + "|audioTrack", index).apply();
	}

	public int getTimesOfPlaying() {
		return mPrefs.getInt("timesOfPlaying", 0);
	}

	public void setTimesOfPlaying(int times) {
		mPrefs.edit().putInt("timesOfPlaying", times).apply();
	}

	public void setTriggerAdTimes(int times) {
		mPrefs.edit().putInt("triggerAdTimes", times).apply();
	}
}
