/*
 * Rotates a bitmap by building a rotation matrix and drawing a new bitmap through it.
 */
package com.cyvonor.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageUtil {

	/** 旋转图片 */
	public static Bitmap getRotateBitmap(Bitmap b, float rotateDegree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(rotateDegree);
		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, false);
	}
}
