package com.torletro.huf4android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.torletro.badge.BadgeNotifier;

/**
 * The helper through which code without a context reaches the application (HufApp sets it): its
 * resources, its package's version and its badge notifier.
 */
public class App
{
	private static final String TAG = "App";
	static HufApp sApp = null;

	public static Context getAppContext()
	{
		return sApp;
	}

	public static Context getContext()
	{
		return getAppContext();
	}

	public static synchronized BadgeNotifier getBadgeNotifier()
	{
		if (sApp == null)
			return null;
		if (sApp.badgeNotifier == null)
			sApp.badgeNotifier = new BadgeNotifier(sApp);
		return sApp.badgeNotifier;
	}

	private static PackageInfo getPackageInfo()
	{
		try {
			return sApp.getPackageManager().getPackageInfo(sApp.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "no package info", e);
			return new PackageInfo();
		}
	}

	public static String getVersionName()
	{
		return getPackageInfo().versionName;
	}

	public static int getBuildNumber()
	{
		return getPackageInfo().versionCode;
	}

	public static boolean isDebugMode()
	{
		return (sApp.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static String getString(int resId)
	{
		return sApp.getResources().getString(resId);
	}

	public static String getResString(int resId)
	{
		return getString(resId);
	}

	public static String getResourceString(int resId)
	{
		return getString(resId);
	}

	/** A bool or integer resource (not 0) of the build's configuration. */
	public static boolean isConfigEnabled(int resId)
	{
		return sApp.getResources().getBoolean(resId);
	}

	public static boolean getConfigBoolean(int resId)
	{
		return isConfigEnabled(resId);
	}

	public static boolean getResBoolean(int resId)
	{
		return isConfigEnabled(resId);
	}

	public static int getResInteger(int resId)
	{
		return sApp.getResources().getInteger(resId);
	}
}
