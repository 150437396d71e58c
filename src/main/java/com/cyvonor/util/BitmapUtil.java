/*
 * Decodes an app resource into a Bitmap; BitmapFactory gives null when it cannot decode it.
 */
package com.cyvonor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {

	/** 读取资源图片 */
	public static Bitmap ReadBitmapById(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}
}
