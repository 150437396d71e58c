/*
 * Process-wide LruCache of bitmaps whose budget and entry sizes are both in KB.
 */
package com.cyvonor.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/** 图片内存缓存 */
public class ImageCache {

	private static ImageCache instance;

	private final LruCache<String, Bitmap> cache;

	private ImageCache() {
		// 1/8 of the heap, in KB
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		cache = new LruCache<String, Bitmap>(maxKb) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	public static synchronized ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	public void save(String key, Bitmap bitmap) {
		// Null is skipped because LruCache rejects null values.
		if (bitmap != null) {
			cache.put(key, bitmap);
		}
	}

	public Bitmap getBitmap(String key) {
		return cache.get(key);
	}
}
