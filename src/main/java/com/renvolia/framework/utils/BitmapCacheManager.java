package com.renvolia.framework.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The in-memory cache of images by URL, shared by the players and the cast service. It is used from
 * the main thread and from AsyncTasks (LruCache is thread-safe); a null URL gives null.
 */
public class BitmapCacheManager {

	private static BitmapCacheManager instance = null;

	public static synchronized BitmapCacheManager getInstance() {
		if (instance == null) {
			instance = new BitmapCacheManager();
		}
		return instance;
	}

	private final LruCache<String, Bitmap> memoryCache;

	protected BitmapCacheManager() {
		// An eighth of the memory this process may use, counted in kilobytes.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		// With 64 MB allowed, the cache holds 65536 / 8 = 8192 KB of bitmaps.
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counted in KB to match the limit, and at least 1, so even a tiny bitmap uses
				// room.
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	public Bitmap getBitmapFromMemCache(String url) {
		return url == null ? null : memoryCache.get(url);
	}

	public void addBitmapToMemoryCache(String url, Bitmap bitmap) {
		// An entry already cached for the URL is kept, not replaced.
		if (url != null && bitmap != null && memoryCache.get(url) == null) {
			memoryCache.put(url, bitmap);
		}
	}
}
