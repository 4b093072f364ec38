/*
 * Lists the activities that can receive a share of a given MIME type as a JSON string, and later
 * launches the one the caller picked. queryIntentActivities resolves an ACTION_SEND or
 * ACTION_SEND_MULTIPLE intent through the package manager and sorts the matches by display label.
 * For each match it writes the label, a cached PNG icon path, the package and the class name. The
 * ticket passed in is echoed back, so the caller can pair the reply with its request.
 * startSendToIntent takes the chosen package and class plus the media as a semicolon-separated URI
 * list, and starts that exact activity.
 */
package com.torletro.spark.powercinema.mediashare;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.torletro.spark.utilities.Logger;
import com.torletro.spark.utilities.MiscUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaShare {
	private final static String TAG_CLASS_NAME = "className";
	private final static String TAG_PACKAGE_NAME = "packageName";
	private final static String TAG_ICON = "icon";
	private final static String TAG_LABEL = "label";
	private final static String TAG_LAUNCHABLES = "launchables";
	private final static String TAG_TICKET = "ticket";
	private static String TAG = MediaShare.class.getSimpleName();

	private Context mContext;
	private PackageManager mPkgMgr;

	public MediaShare(Context context) {
		mContext = context;
		mPkgMgr = mContext.getPackageManager();
	}

	/**
	 * With no matching activity the result is {"ticket":"t1","launchables":[]}, because the
	 * placeholder space after "[" is what gets replaced. The ticket and label pass through
	 * JSONObject.quote, so quotes inside them are escaped.
	 */
	public String queryIntentActivities(String mimetype, int mediaCount, String ticket) {
		Logger.debug(TAG, "queryIntentActivities mimetype=" + mimetype + " mediaCount=" + mediaCount + " ticket="
		        + ticket);
		Intent intent = new Intent();
		intent.setType(mimetype);
		// A count of 0 or 1 queries single-item ACTION_SEND, and only 2 or more use
		// ACTION_SEND_MULTIPLE, which matches the choice startSendToIntent makes from its URI
		// count.
		if (mediaCount > 1) {
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		} else {
			intent.setAction(Intent.ACTION_SEND);
		}

		// MATCH_DEFAULT_ONLY keeps only the activities that accept the DEFAULT category, which are
		// the ones startActivity can reach.
		List<ResolveInfo> matchedActivityList = mPkgMgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		Collections.sort(matchedActivityList, new ResolveInfo.DisplayNameComparator(mPkgMgr));
		// Builds {"ticket":"...","launchables":[{"label":"...","icon":"...","packageName":"...","className":"..."},...]}
		StringBuilder sb = new StringBuilder(1024);
		sb.append("{\"").append(TAG_TICKET).append("\":").append(JSONObject.quote(ticket)).append(",");
		sb.append("\"").append(TAG_LAUNCHABLES).append("\":[ ");
		for (ResolveInfo launchable : matchedActivityList) {
			ActivityInfo activity = launchable.activityInfo;
			String label = launchable.loadLabel(mPkgMgr).toString();
			sb.append("{\"").append(TAG_LABEL).append("\":").append(JSONObject.quote(label)).append(",");
			// The first query for a given label draws and writes its icon file, so that call costs
			// more than later ones.
			String iconPath = getCatchedIcon(launchable, label);
			sb.append("\"").append(TAG_ICON).append("\":").append(JSONObject.quote(iconPath)).append(",");
			sb.append("\"").append(TAG_PACKAGE_NAME).append("\":\"").append(activity.packageName).append("\",");
			sb.append("\"").append(TAG_CLASS_NAME).append("\":\"").append(activity.name).append("\"},");
		}
		// replaces the trailing comma (or the placeholder space when empty) with the closing brackets
		sb.replace(sb.length() - 1, sb.length(), "]}");
		Logger.debug(TAG, sb.toString());
		return sb.toString();
	}

	public void startSendToIntent(String packageName, String className, String mimetype, String urls) {
		// Without a ';' the whole string is one URI. An empty string still yields one element, so
		// uris.get(0) below always has an entry. "a;b" gives two URIs and takes the multiple-send
		// path.
		String[] urlArray = urls.split(";");
		ArrayList<Uri> uris = new ArrayList<Uri>(urlArray.length);
		for (int i = 0; i < urlArray.length; i++) {
			Logger.debug(TAG, "startSendToIntent: url=" + urlArray[i]);
			uris.add(Uri.parse(urlArray[i]));
		}
		Intent intent = new Intent();
		intent.setType(mimetype);
		// The explicit component sends the intent straight to this activity, with no chooser
		// shown.
		intent.setClassName(packageName, className);
		if (uris.size() > 1) {
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		} else {
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		}
		mContext.startActivity(intent);
	}

	/**
	 * Returns the absolute path of "<label>.png" in the app's private files directory: label
	 * "Mail" gives .../files/Mail.png. Two apps with the same label share one file, and whichever
	 * is written first is kept.
	 */
	private String getCatchedIcon(ResolveInfo launchable, String label) {
		// The label names a file in the app's folder, so a separator in it is replaced.
		String filename = label.replace(File.separatorChar, '_') + ".png";
		File file = mContext.getFileStreamPath(filename);
		String absolutePath = null;
		FileOutputStream fos = null;

		// An existing file is reused as it is, so the icon is not redrawn while the file exists.
		if (file.exists()) {
			absolutePath = file.getAbsolutePath();
		} else {
			Drawable drawable = launchable.loadIcon(mPkgMgr);
			// Icons of any drawable type (adaptive icons too) are drawn into a bitmap of their size.
			Bitmap bmIcon = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
					Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
			// Bounds must be set before draw or nothing is painted. The Math.max(1, …) above keeps
			// the size positive when a drawable reports -1 for no intrinsic size.
			drawable.setBounds(0, 0, bmIcon.getWidth(), bmIcon.getHeight());
			drawable.draw(new Canvas(bmIcon));

			try {
				fos = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
				bmIcon.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				MiscUtils.closeIOStream(fos);
				// The bitmap is only needed for compress, so its pixel memory is freed right
				// after.
				if (bmIcon != null) {
					bmIcon.recycle();
				}
			}
			absolutePath = file.getAbsolutePath();
		}

		return absolutePath;
	}
}
