package com.torletro.widget;

/**
 * Told when the user dismisses a dialog without one of its buttons (back, a touch outside).
 */
public interface DialogCallback {
	public void onDismissed();
}
