package com.torletro.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The decoded thumbnails and album art of the browsers, in memory and keyed by their path or URL.
 * One cache serves every browser; it holds an eighth of the heap and drops the least recently used
 * bitmaps first. A bitmap may have been recycled by a row that owned it, so callers check.
 */
public class ThumbnailCache {
	private static ThumbnailCache sInstance = null;

	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public static synchronized ThumbnailCache getInstance(Context context) {
		if (sInstance == null)
			sInstance = new ThumbnailCache();
		return sInstance;
	}

	/** The bitmap of the path, or null when none is held (or the path is empty). */
	public Bitmap get(String path) {
		return path == null ? null : cache.get(path);
	}

	public Bitmap getBitmap(String path) {
		return get(path);
	}

	public void put(String path, Bitmap bitmap) {
		if (path != null && bitmap != null)
			cache.put(path, bitmap);
	}
}
