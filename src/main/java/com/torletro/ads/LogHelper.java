package com.torletro.ads;

import android.util.Log;

final class LogHelper {
	private LogHelper() {
	}

	/** Logs msg under tag at the level its letter names: "v", "d", "i", "w" or "e". */
	static void log(String level, String tag, String msg) {
		Log.println(Log.VERBOSE + "vdiwe".indexOf(level), tag, String.valueOf(msg));
	}
}
