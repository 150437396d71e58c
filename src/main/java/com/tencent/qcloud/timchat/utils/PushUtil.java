/*
 * Shared helper whose reset cancels all notifications this app has posted, using the application
 * context, so no caller context is needed.
 */
package com.tencent.qcloud.timchat.utils;

import android.app.NotificationManager;
import android.content.Context;

import com.cyvonor.application.PatientApplication;

/**
 * 通知栏
 */
public class PushUtil {

	private static PushUtil instance;

	public static synchronized PushUtil getInstance() {
		if (instance == null) {
			instance = new PushUtil();
		}
		return instance;
	}

	/** 清掉本应用的通知 */
	public void reset() {
		NotificationManager manager = (NotificationManager) PatientApplication.getContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
	}
}
