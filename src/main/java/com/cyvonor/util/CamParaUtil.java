/*
 * Lazily created singleton that picks camera picture and preview sizes with one shared rule and
 * logs the sizes and focus modes a camera supports.
 */
package com.cyvonor.util;

import android.hardware.Camera;
import android.util.Log;

import java.util.List;

/** 相机参数工具 */
public class CamParaUtil {

	private static final String TAG = "CamParaUtil";
	private static CamParaUtil instance;

	public static synchronized CamParaUtil getInstance() {
		if (instance == null) {
			instance = new CamParaUtil();
		}
		return instance;
	}

	/** width/height 与 rate 相符且宽不超过 bound 的最大尺寸, 没有则取第一个 */
	public Camera.Size getPropPictureSize(List<Camera.Size> list, float rate, int bound) {
		return getPropSize(list, rate, bound);
	}

	public Camera.Size getPropPreviewSize(List<Camera.Size> list, float rate, int bound) {
		return getPropSize(list, rate, bound);
	}

	/**
	 * Keeps the widest size no wider than bound whose width/height is within 0.03 of rate; for
	 * rate 1.333, bound 1280 and sizes 1920x1080, 1280x720, 1280x960, 640x480 it returns 1280x960.
	 */
	private static Camera.Size getPropSize(List<Camera.Size> list, float rate, int bound) {
		Camera.Size best = null;
		for (Camera.Size s : list) {
			if (s.width <= bound && Math.abs((float) s.width / s.height - rate) <= 0.03f
					&& (best == null || s.width > best.width)) {
				best = s;
			}
		}
		// The fallback needs a non-empty list; an empty one throws IndexOutOfBoundsException.
		return best != null ? best : list.get(0);
	}

	public void printSupportPictureSize(Camera.Parameters params) {
		for (Camera.Size s : params.getSupportedPictureSizes()) {
			Log.i(TAG, "pictureSize: " + s.width + "x" + s.height);
		}
	}

	public void printSupportPreviewSize(Camera.Parameters params) {
		for (Camera.Size s : params.getSupportedPreviewSizes()) {
			Log.i(TAG, "previewSize: " + s.width + "x" + s.height);
		}
	}

	public void printSupportFocusMode(Camera.Parameters params) {
		for (String mode : params.getSupportedFocusModes()) {
			Log.i(TAG, "focusMode: " + mode);
		}
	}
}
