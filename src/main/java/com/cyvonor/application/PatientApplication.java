/*
 * Keeps the running Application in a static field set in onCreate, and stores a notification flag
 * in the private "data" preferences that BaseActivity also opens.
 */
package com.cyvonor.application;

import android.app.Application;
import android.content.Context;

public class PatientApplication extends Application {

	private static PatientApplication instance;

	public static PatientApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/** 打开应用的通知开关 */
	public void setNotificationOn() {
		getSharedPreferences("data", MODE_PRIVATE).edit().putBoolean("notificationOn", true).apply();
	}
}
