package com.torletro.dms.spark.utilities;

import android.content.Context;
import android.os.Build;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public final class MiscUtils
{
	private static final String TAG = "MiscUtils";
	private static final Random sRandom = new Random();

	public final static boolean existedInternalFile(Context context, String filename)
	{
		return context.getFileStreamPath(filename).exists();
	}

	/**
	 * Returns null when the file cannot be opened.
	 */
	public final static FileInputStream loadInternalFile(Context context, String filename)
	{
		try {
			return context.openFileInput(filename);
		} catch (IOException e) {
			Logger.debug(TAG, "[loadInternalFile] " + e);
			return null;
		}
	}

	public final static boolean saveAsInternalFile(Context context, String filename, byte[] data)
	{
		FileOutputStream fout = null;
		try {
			fout = context.openFileOutput(filename, Context.MODE_PRIVATE);
			fout.write(data);
			return true;
		} catch (IOException e) {
			Logger.debug(TAG, "[saveAsInternalFile] " + e);
			return false;
		} finally {
			try {
				if (fout != null)
					fout.close();
			} catch (IOException e) {
			}
		}
	}

	public final static boolean isOSAndroid()
	{
		return Build.VERSION.SDK_INT > 0;
	}

	/**
	 * Returns null when the asset does not exist.
	 */
	public final static InputStream getAssetFileStream(Context context, String filename)
	{
		try {
			return context.getAssets().open(filename);
		} catch (IOException e) {
			Logger.debug(TAG, "[getAssetFileStream] " + e);
			return null;
		}
	}

	/**
	 * A number from min to max, both included.
	 */
	public final static int getRandomNumber(int min, int max)
	{
		return min + sRandom.nextInt(max - min + 1);
	}

	/**
	 * The text after the last dot, or "" when there is none.
	 */
	public final static String getExtension(String path)
	{
		if (path == null)
			return "";
		int idx = path.lastIndexOf('.');
		return (idx >= 0 && idx + 1 < path.length()) ? path.substring(idx + 1) : "";
	}

	/**
	 * Seconds as "h:mm:ss", the DIDL-Lite duration form.
	 */
	public final static String getTimeString(int seconds)
	{
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	/**
	 * Milliseconds since the epoch as an ISO 8601 date and time, the dc:date form.
	 */
	public final static String getDateTimeString(long ms)
	{
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(ms));
	}
}
