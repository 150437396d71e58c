/*
 * Posts one file as a multipart form part named "file" and returns the response body, or null on a
 * non-200 status or any exception.
 */
package com.cyvonor.util;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 文件上传 (multipart/form-data) */
public class FileUploadUtil {

	private static final String BOUNDARY = "----FileUploadBoundary7d4a6d158c9";

	/** 上传文件, 返回响应内容, 失败返回 null */
	public static String uploadFile(String requestUrl, String filePath, String fileName) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(requestUrl).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Chunked mode with length 0 uses the default chunk size and sends the body without
			// buffering it all in memory first.
			conn.setChunkedStreamingMode(0);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(("--" + BOUNDARY + "\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			FileInputStream in = new FileInputStream(filePath);
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
			}
			// The leading CRLF ends the file bytes, and the trailing -- marks the last part.
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return WebRequestUtils.readAll(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on success, failure and early return alike.
			if (conn != null) conn.disconnect();
		}
	}
}
