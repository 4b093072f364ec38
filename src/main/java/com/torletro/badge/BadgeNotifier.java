package com.torletro.badge;

import android.content.Context;

import java.util.ArrayList;

/**
 * The program's badges (tracker) and the views that show them (listeners).
 */
public class BadgeNotifier {
	public final BadgeTracker tracker;
	private final ArrayList<BadgeListener> mListeners = new ArrayList<BadgeListener>();

	public BadgeNotifier(Context context) {
		tracker = new BadgeTracker(context);
	}

	public synchronized void addListener(BadgeListener listener) {
		if (!mListeners.contains(listener))
			mListeners.add(listener);
	}

	public synchronized void removeListener(BadgeListener listener) {
		mListeners.remove(listener);
	}
}
