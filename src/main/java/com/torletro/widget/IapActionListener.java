package com.torletro.widget;

/**
 * Hears how an in-app purchase ended: nothing bought, an upgrade bought, or a Google account to
 * check.
 */
public interface IapActionListener {
	void handleIAPNoAction();

	void handleIAPUpgradeAction();

	void handleIAPCheckGoogleAccountAction();
}
