package com.torletro.badge;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Which badge items the user has seen, kept across starts. An item not yet seen is new.
 */
public class BadgeTracker {
	private final SharedPreferences mPrefs;

	BadgeTracker(Context context) {
		mPrefs = context.getSharedPreferences("badges", Context.MODE_PRIVATE);
	}

	public boolean hasNew(BadgeItem.Kind kind) {
		return !mPrefs.getBoolean(kind.name(), false);
	}

	public void markSeen(BadgeItem.Kind kind) {
		mPrefs.edit().putBoolean(kind.name(), true).apply();
	}
}
