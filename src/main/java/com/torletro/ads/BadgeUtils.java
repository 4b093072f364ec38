package com.torletro.ads;

import com.torletro.badge.BadgeItem;
import com.torletro.badge.BadgeNotifier;
import com.torletro.huf4android.App;

/**
 * Badge checks for code that holds no notifier.
 */
public class BadgeUtils {
	/** Whether the item is new; false when the application has no badge notifier. */
	public static boolean hasNew(BadgeItem.Kind kind) {
		BadgeNotifier notifier = App.getBadgeNotifier();
		return notifier != null && notifier.tracker.hasNew(kind);
	}
}
