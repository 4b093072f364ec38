/*
 * Sends log messages to android.util.Log by reflection when that class exists, and otherwise
 * prints them to standard output. Every public method checks one static flag, which starts off, so
 * nothing is logged until setEnabled(true) is called. The Exception overloads log the exception's
 * localized message at the same level.
 */
package com.torletro.dmr.spark.utilities;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Logger
{
	/**
	 * Process-wide switch shared by all callers, because every member is static.
	 */
	private static boolean bEnableDebug = false;
	
	private static final String ANDROID_LOG_CLASS = "android.util.Log";
	private static final String ANDROID_LOG_METHOD_DEBUG = "d";
	private static final String ANDROID_LOG_METHOD_ERROR = "e";
	private static final String ANDROID_LOG_METHOD_WARNING = "w";
	
	public static boolean isEnabled()
	{
		return bEnableDebug;
	}
	
	public static void setEnabled(boolean bEnabled)
	{
		bEnableDebug = bEnabled;
	}
	
	public static void error(String tag, Exception exception)
	{
		if (bEnableDebug)
		{
			error(tag, exception.getLocalizedMessage());
		}
	}
	
	public static void error(String tag, String message)
	{
		if (bEnableDebug)
		{
			printLog(ANDROID_LOG_METHOD_ERROR, tag, message);
		}
	}
	
	public static void warning(String tag, Exception exception)
	{
		if (bEnableDebug)
		{
			warning(tag, exception.getLocalizedMessage());
		}
	}
	
	public static void warning(String tag, String message)
	{
		if (bEnableDebug)
		{
			printLog(ANDROID_LOG_METHOD_WARNING, tag, message);
		}
	}
	
	public static void debug(String tag, Exception exception)
	{
		if (bEnableDebug)
		{
			debug(tag, exception.getLocalizedMessage());
		}
	}
	
	public static void debug(String tag, String message)
	{
		if (bEnableDebug)
		{
			printLog(ANDROID_LOG_METHOD_DEBUG, tag, message);
		}
	}
	
	/**
	 * Looks up the static method by name with a (String, String) signature on every call. Any
	 * reflection failure, such as ClassNotFoundException on a plain JVM, falls back to printing
	 * "[tag] message". For example, tag "FileUtil" and message "x" print "[FileUtil] x".
	 */
	private static void printLog(String methodName, String tag, String message)
	{
		try
		{
			Class<?> logClass = Class.forName(ANDROID_LOG_CLASS);
			Method method = logClass.getMethod(methodName, String.class, String.class);
			method.invoke(null, tag, message);
		}
		catch (ClassNotFoundException	| SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e)
		{
			System.out.println("[" + tag + "] " + message);
		}
	}
}
