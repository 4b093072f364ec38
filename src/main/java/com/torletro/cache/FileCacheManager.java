package com.torletro.cache;

import android.content.Context;

import com.torletro.callback.CallbackAdapter;
import com.torletro.callback.ProgressCallback;
import com.torletro.spark.download.DownloadType;
import com.torletro.spark.utilities.MiscUtils;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The files downloaded for URLs. Thumbnails lie where the media library's download manager keeps
 * them: the external cache's thumbnails/ folder, named by the hex MD5 of their URL. It answers with
 * a file already there and fetches none.
 */
public class FileCacheManager {
	private final Context context;

	private FileCacheManager(Context context) {
		this.context = context;
	}

	public static FileCacheManager get(Context context) {
		return new FileCacheManager(context);
	}

	/** onSuccess(File) when the URL's file is in the cache, else onFailure(uri). */
	public void getCacheFile(String uri, DownloadType type, CallbackAdapter callback, ProgressCallback progress) {
		String dir = MiscUtils.getExternalCacheDir(context);
		if (type == DownloadType.THUMBNAIL && dir != null) {
			try {
				MessageDigest digester = MessageDigest.getInstance("MD5");
				digester.update(uri.getBytes());
				File file = new File(dir + "/thumbnails/", MiscUtils.toHexDecimal(digester.digest()));
				if (file.exists()) {
					callback.onSuccess(file);
					return;
				}
			} catch (NoSuchAlgorithmException e) {
			}
		}
		callback.onFailure(uri);
	}

	public void release() {
	}
}
