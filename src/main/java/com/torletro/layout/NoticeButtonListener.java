package com.torletro.layout;

import android.view.View;

import com.torletro.badge.BadgeItem;
import com.torletro.badge.BadgeNotifier;
import com.torletro.huf4android.App;

/**
 * The About page's notice button: the notices count as seen, and the page's badge follows.
 */
public class NoticeButtonListener implements View.OnClickListener {
	private final AboutController mPage;

	public NoticeButtonListener(AboutController page) {
		mPage = page;
	}

	@Override
	public void onClick(View view) {
		BadgeNotifier notifier = App.getBadgeNotifier();
		if (notifier != null)
			notifier.tracker.markSeen(BadgeItem.Kind.NoticeItem);
		mPage.updateNewBadge();
	}
}
