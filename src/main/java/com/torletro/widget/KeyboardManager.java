package com.torletro.widget;

import android.content.Context;

/**
 * The host's keyboard support, made when CONFIG_KEYBOARD is 1.
 */
public class KeyboardManager {
	public KeyboardManager(Context context) {
	}
}
