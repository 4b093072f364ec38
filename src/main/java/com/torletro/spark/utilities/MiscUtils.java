package com.torletro.spark.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Static helpers shared by the media library, the downloader and the plug-ins.
 */
public class MiscUtils {

	/**
	 * Appends s to sb as a JSON string: quoted, with quotes, backslashes and control characters
	 * escaped. A null s is written as "".
	 */
	public static void quote(String s, StringBuilder sb) {
		sb.append('"');
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
				case '"':  sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20)
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
				}
			}
		}
		sb.append('"');
	}

	/** A new builder of the given capacity when sb is null, else sb emptied. */
	public static StringBuilder initStringBuilder(StringBuilder sb, int capacity) {
		if (sb == null)
			return new StringBuilder(capacity);
		sb.setLength(0);
		return sb;
	}

	/** Whether a file exists at path; false for null, "" and content:// uris. */
	public static boolean isFileExist(String path) {
		return path != null && path.length() > 0 && new File(path).exists();
	}

	/** The absolute path of the application's external cache folder, or null when there is none. */
	public static String getExternalCacheDir(Context context) {
		File dir = context.getExternalCacheDir();
		return dir == null ? null : dir.getAbsolutePath();
	}

	public static void closeIOStream(Closeable stream) {
		if (stream == null)
			return;
		try {
			stream.close();
		} catch (IOException e) {
			Logger.warning("MiscUtils", e);
		}
	}

	/** The bytes of b from index from up to, not including, index to. */
	public static byte[] getBytesOfRange(byte[] b, int from, int to) {
		return Arrays.copyOfRange(b, from, to);
	}

	/** filename with the characters that file systems refuse replaced by '_'. */
	public static String escapeFilename(String filename) {
		return filename.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
	}

	public static String toHexDecimal(byte[] bytes) {
		return ByteUtils.byteArrayToHexString(bytes);
	}

	/** The text after the last '.', or null when the name has none. */
	public static String getExtension(String filename) {
		int dot = filename == null ? -1 : filename.lastIndexOf('.');
		return dot < 0 ? null : filename.substring(dot + 1);
	}

	/** Whether the media scanner is scanning a volume now. */
	public static boolean isMediaScannerScanning(ContentResolver cr) {
		boolean scanning = false;
		Cursor cursor = null;
		try {
			cursor = cr.query(MediaStore.getMediaScannerUri(), new String[] { MediaStore.MEDIA_SCANNER_VOLUME },
					null, null, null);
			scanning = cursor != null && cursor.moveToFirst() && "external".equals(cursor.getString(0));
		} catch (Exception e) {
			Logger.warning("MiscUtils", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return scanning;
	}

	/** Whether some activity takes intent. */
	public static boolean checkIsActionSupported(Context context, Intent intent) {
		return !context.getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}
}
