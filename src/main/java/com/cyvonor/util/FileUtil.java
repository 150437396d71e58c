/*
 * Builds folders under .anan on external storage and saves bitmaps there as JPEG files named by
 * the current time in milliseconds.
 */
package com.cyvonor.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

/** 外部存储上的应用文件 */
public class FileUtil {

	private static final String ROOT = "/.anan/";

	/** 按类型取目录 (不存在则创建) */
	public static String getFileDirPathByType(String type) {
		File dir = new File(Environment.getExternalStorageDirectory() + ROOT + type);
		// The path is returned whether or not mkdirs succeeds.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** 保存为 JPEG, 返回路径, 失败返回 null */
	public static String saveBitmap(Bitmap b) {
		String path = getFileDirPathByType("image") + "/" + System.currentTimeMillis() + ".jpg";
		try {
			FileOutputStream out = new FileOutputStream(path);
			boolean ok;
			try {
				ok = b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				// Closed even when compress throws; a false from compress yields null.
				out.close();
			}
			return ok ? path : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
