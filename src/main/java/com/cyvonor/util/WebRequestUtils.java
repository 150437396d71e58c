/*
 * Sends UTF-8 form POSTs, either blocking or on a shared cached thread pool. Both paths go through
 * post, which encodes the map, writes it with a fixed length and reads the whole reply. Async
 * results are posted to the main looper, so callbacks run on the UI thread. Any status other than
 * 200 becomes an IOException.
 */
package com.cyvonor.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 表单 POST 请求 (UTF-8) */
public class WebRequestUtils {

	public interface CallBack<T> {
		void onSuccess(String url, T t);

		void onLoading(long count, long current);

		void onFailure(String t);
	}

	private static WebRequestUtils instance;

	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private WebRequestUtils() {
	}

	/**
	 * Lazily creates one shared instance, synchronized so concurrent first calls still get the
	 * same object.
	 */
	public static synchronized WebRequestUtils getInstance(Context context) {
		if (instance == null) {
			instance = new WebRequestUtils();
		}
		return instance;
	}

	/** 同步请求, 失败返回 null */
	public String synPost(String url, Map<String, String> params) {
		// IO errors and replies other than 200 both come back as null.
		try {
			return post(url, params);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 异步请求, 结果在主线程回调 */
	public void asynPost(final String url, final Map<String, String> params, final CallBack<String> callBack) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String body = null;
				String error = null;
				try {
					body = post(url, params);
				} catch (IOException e) {
					error = e.toString();
				}
				// Copied into finals so the main-thread runnable can capture them; a null message
				// means success, and onSuccess then receives the body.
				final String result = body;
				final String message = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (message == null) {
							callBack.onSuccess(url, result);
						} else {
							callBack.onFailure(message);
						}
					}
				});
			}
		});
	}

	/**
	 * Example: {a=1, b=x y} encodes to a=1&b=x+y. The map's iteration order sets the pair order,
	 * and a null value is sent as an empty string.
	 */
	private static String post(String url, Map<String, String> params) throws IOException {
		StringBuilder form = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (form.length() > 0) form.append('&');
				form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
		}
		byte[] data = form.toString().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Fixed-length mode sends the byte count up front instead of buffering or chunking the
			// body.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + url);
			}
			return readAll(conn.getInputStream());
		} finally {
			// Runs on success and on every thrown error, including the non-200 case.
			conn.disconnect();
		}
	}

	/**
	 * Reads 4096-byte chunks until end of stream and decodes them as UTF-8 only once at the end,
	 * so multi-byte characters split across chunks stay intact; the stream is closed even on
	 * error.
	 */
	static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			return bos.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
