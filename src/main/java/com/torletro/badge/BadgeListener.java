package com.torletro.badge;

/**
 * A view that shows badges: told when one is added, and asked to show the current ones.
 */
public interface BadgeListener {
	public void onNewBadgeAdded();

	public void updateNewBadge();
}
