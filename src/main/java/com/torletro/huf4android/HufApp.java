package com.torletro.huf4android;

import android.app.Application;

import com.torletro.badge.BadgeNotifier;

/**
 * The application object; the grid view code reaches the main looper through it, and App its
 * context.
 */
public class HufApp extends Application {
	BadgeNotifier badgeNotifier = null;

	@Override
	public void onCreate() {
		super.onCreate();
		App.sApp = this;
	}
}
