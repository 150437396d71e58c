// Stand-in for the afinal library's FinalHttp: file download on a worker thread, callbacks on the main thread.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FinalHttp {
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * afinal's download returns an HttpHandler that can stop the transfer; this stub returns
	 * nothing.
	 */
	public void download(final String url, final String target, final AjaxCallBack<File> callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code = 0;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					code = conn.getResponseCode();
					if (code != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
					}
					final File file = new File(target);
					if (file.getParentFile() != null) {
						file.getParentFile().mkdirs();
					}
					long length = conn.getContentLengthLong();
					long sofar = 0;
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file);
					try {
						byte[] buf = new byte[8192];
						for (int n; (n = in.read(buf)) != -1; ) {
							out.write(buf, 0, n);
							sofar += n;
							final long total = length > 0 ? length : sofar, current = sofar;
							// Progress is posted after every read of up to 8192 bytes, not
							// throttled by the callback's rate as in afinal.
							handler.post(new Runnable() {
								public void run() {
									callBack.onLoading(total, current);
								}
							});
						}
					} finally {
						out.close();
						in.close();
						conn.disconnect();
					}
					handler.post(new Runnable() {
						public void run() {
							callBack.onSuccess(file);
						}
					});
				} catch (final Exception e) {
					final int errorNo = code;
					handler.post(new Runnable() {
						public void run() {
							callBack.onFailure(e, errorNo, e.getMessage());
						}
					});
				}
			}
		}).start();
	}
}
