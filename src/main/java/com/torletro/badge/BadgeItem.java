package com.torletro.badge;

/**
 * An item of the program that shows a "new" badge until the user has seen it.
 */
public class BadgeItem {
	public enum Kind {
		/** the notices behind the About page's notice button */
		NoticeItem,
		/** the About page itself */
		MoreItem
	}
}
