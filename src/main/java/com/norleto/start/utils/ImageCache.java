package com.norleto.start.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of decoded images keyed by local path, sized to an eighth of the heap.
 */
public class ImageCache {

	private static ImageCache imageCache = null;

	private final LruCache<String, Bitmap> cache;

	private ImageCache() {
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		cache = new LruCache<String, Bitmap>(maxMemory / 8) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	public static synchronized ImageCache getInstance() {
		if (imageCache == null) {
			imageCache = new ImageCache();
		}
		return imageCache;
	}

	/**
	 * Null for a null key or one not cached.
	 */
	public Bitmap get(String key) {
		if (key == null) {
			return null;
		}
		return cache.get(key);
	}

	public Bitmap put(String key, Bitmap value) {
		if (key == null || value == null) {
			return null;
		}
		return cache.put(key, value);
	}
}
