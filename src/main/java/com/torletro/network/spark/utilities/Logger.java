package com.torletro.network.spark.utilities;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 
 * A utility class for logging debug messages.
 * 
 */
public class Logger {

	private static final String ANDROID_LOG_CLASS = "android.util.Log";
	private static final String ANDROID_LOG_METHOD_ERROR = "e";
	private static final String ANDROID_LOG_METHOD_WARNING = "w";
	private static final String ANDROID_LOG_METHOD_DEBUG = "d";

	/**
	 * Logging is static and shared by all callers, and it is off by default. Every method is a
	 * no-op until setEnabled(true).
	 */
	private static boolean bEnableDebug = false;

	public static boolean isEnabled() {
		return bEnableDebug;
	}

	public static void setEnabled(boolean bEnabled) {
		bEnableDebug = bEnabled;
	}

	/**
	 * Prints out an error message at the error level.
	 * 
	 * @param tag -- a free-form string that you can use for filtering
	 *        messages.
	 * @param e -- the Exception object to be logged.
	 */
	public static void error(String tag, Exception e) {
		// e must be non-null. Its message may be null, and that null is logged as is.
		if (bEnableDebug)
			error(tag, e.getLocalizedMessage());
	}

	/**
	 * Prints out an error message at the error level.
	 * 
	 * @param tag -- a free-form string that you can use for filtering
	 *        messages.
	 * @param s -- the string to be logged.
	 */
	public static void error(String tag, String s) {
		if (bEnableDebug)
			printLog(ANDROID_LOG_METHOD_ERROR, tag, s);
	}

	/**
	 * Prints out a warning message at the warning level.
	 * 
	 * @param tag -- a free-form string that you can use for filtering
	 *        messages.
	 * @param e -- the Exception object to be logged.
	 */
	public static void warning(String tag, Exception e) {
		if (bEnableDebug)
			warning(tag, e.getLocalizedMessage());
	}

	/**
	 * Prints out a warning message at warning level.
	 * 
	 * @param tag -- a free-form string that you can use for filtering
	 *        messages.
	 * @param s -- the string to be logged.
	 */
	public static void warning(String tag, String s) {
		if (bEnableDebug)
			printLog(ANDROID_LOG_METHOD_WARNING, tag, s);
	}

	/**
	 * Prints out a debug message at the debug level.
	 * 
	 * @param tag -- a free-form string that you can use for filtering
	 *        messages.
	 * @param e -- the Exception object to be logged.
	 */
	public static void debug(String tag, Exception e) {
		if (bEnableDebug)
			debug(tag, e.getLocalizedMessage());
	}

	/**
	 * Prints out a debug message at debug level.
	 * 
	 * @param tag -- a free-form string that you can use for filtering
	 *        messages.
	 * @param s -- the string to be logged.
	 */
	public static void debug(String tag, String s) {
		if (bEnableDebug)
			printLog(ANDROID_LOG_METHOD_DEBUG, tag, s);
	}

	/**
	 * Prints out a logging message at the corresponding level,
	 * falling back to standard output when the Android log is unavailable.
	 * 
	 * @param levelName
	 * @param tag
	 * @param s
	 */
	private static void printLog(String levelName, String tag, String s) {
		try {
			// Looking the class up by reflection lets this class load without Android. On a plain
			// JVM it falls back to standard output.
			Class<?> logClass = Class.forName(ANDROID_LOG_CLASS);
			Method method = logClass.getMethod(levelName, new Class[] { String.class,
					String.class });
			// The Log methods are static, so the receiver is null. The call passes tag and message
			// as two Strings.
			method.invoke(null, new Object[] { tag, s });

		} catch (ClassNotFoundException e) {
			// Every lookup or invoke failure prints the same "[tag] message" line.
			System.out.println("[" + tag + "] " + s);

		} catch (SecurityException e) {
			System.out.println("[" + tag + "] " + s);

		} catch (NoSuchMethodException e) {
			System.out.println("[" + tag + "] " + s);

		} catch (IllegalArgumentException e) {
			System.out.println("[" + tag + "] " + s);

		} catch (IllegalAccessException e) {
			System.out.println("[" + tag + "] " + s);

		} catch (InvocationTargetException e) {
			System.out.println("[" + tag + "] " + s);

		}

	}
}
