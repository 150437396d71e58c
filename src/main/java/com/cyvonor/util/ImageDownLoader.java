/*
 * Loads a bitmap for a URL: a hit in ImageCache is posted back without a download, and a miss is
 * downloaded on a pool shared by every instance and cached on success. Either way the listener
 * runs later on the main thread, with the fallback bitmap when the download fails.
 */
package com.cyvonor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 图片下载: 先查内存缓存, 再从网络下载 */
public class ImageDownLoader {

	public interface onImageLoaderListener {
		void onImageLoader(Bitmap bitmap, String url);
	}

	/**
	 * Static, so at most three downloads run at a time across all loaders.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public ImageDownLoader(Context context) {
	}

	/** key: the url without non-word characters */
	public Bitmap showCacheBitmap(String key) {
		return ImageCache.getInstance().getBitmap(key);
	}

	public void downloadImage(final String url, final Bitmap defaultBitmap, final onImageLoaderListener listener) {
		// Matches the key BaseActivity builds before calling showCacheBitmap: img/a-1.png becomes
		// imga1png, so URLs differing only in punctuation share one entry.
		final String key = url.replaceAll("[^\\w]", "");
		final Bitmap cached = showCacheBitmap(key);
		if (cached != null) {
			deliver(listener, cached, url);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = download(url);
				if (bitmap != null) {
					ImageCache.getInstance().save(key, bitmap);
				} else {
					// defaultBitmap may itself be null, and the listener then gets null.
					bitmap = defaultBitmap;
				}
				deliver(listener, bitmap, url);
			}
		});
	}

	private void deliver(final onImageLoaderListener listener, final Bitmap bitmap, final String url) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onImageLoader(bitmap, url);
			}
		});
	}

	private static Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Non-200 replies, undecodable data and exceptions all end as null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
