/*
 * Static logging gated by one switch that starts off, so nothing prints until setEnabled(true).
 * Each level sends the tag and message to the matching android.util.Log method, found by
 * reflection. Where that class or call is unavailable, as on a plain JVM, it prints "[tag]
 * message" to standard output instead. The Exception overloads log only the localized message, not
 * the stack trace.
 */
package com.torletro.dms.spark.utilities;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Logger {
	private static final String ANDROID_LOG_CLASS = "android.util.Log";
	private static final String ANDROID_LOG_METHOD_DEBUG = "d";
	private static final String ANDROID_LOG_METHOD_WARNING = "w";
	private static final String ANDROID_LOG_METHOD_ERROR = "e";
	
	private static boolean bEnableDebug = false;

	public static boolean isEnabled()
	{
		return bEnableDebug;
	}

	public static void setEnabled(boolean bEnabled)
	{
		bEnableDebug = bEnabled;
	}

	public static void error(String tag, Exception e) {
		if (bEnableDebug)
			error(tag, e.getLocalizedMessage());
	}

	public static void error(String tag, String s) {
		if (bEnableDebug)
			printLog(ANDROID_LOG_METHOD_ERROR, tag, s);
	}

	public static void warning(String tag, Exception e) {
		if (bEnableDebug)
			warning(tag, e.getLocalizedMessage());
	}

	public static void warning(String tag, String s) {
		if (bEnableDebug)
			printLog(ANDROID_LOG_METHOD_WARNING, tag, s);
	}

	public static void debug(String tag, Exception e) {
		if (bEnableDebug)
			debug(tag, e.getLocalizedMessage());
	}

	public static void debug(String tag, String s) {
		if (bEnableDebug)
			printLog(ANDROID_LOG_METHOD_DEBUG, tag, s);
	}
	
	// Uses android.util.Log via reflection, falling back to stdout off Android.
	private static void printLog(String methodName, String tag, String s) {
		try {
			// The lookup runs on every call, and a failed lookup or invocation falls back to
			// stdout rather than throwing.
			Class<?> logClass = Class.forName(ANDROID_LOG_CLASS);
			Method logMethod;
			logMethod = logClass.getMethod(methodName, new Class[] {String.class, String.class});
			logMethod.invoke(null, tag, s);
		} catch (ClassNotFoundException | SecurityException | NoSuchMethodException |
				IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
			System.out.println("[" + tag + "] " + s);
		} 
	}
	
}
