/*
 * Answers two device questions: whether a named activity class is on top of the most recent
 * running task, and the maker plus the display build string.
 */
package com.cyvonor.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.util.List;

public class SystemUtils {

	/** className 是否为当前栈顶的 Activity */
	public static boolean isTopActivity(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		// A null task list, an empty task list or a null top activity all read as false.
		return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
				&& className.equals(tasks.get(0).topActivity.getClassName());
	}

	/** 厂商及系统版本 (ROM) */
	public static String getSystem() {
		return Build.MANUFACTURER + " " + Build.DISPLAY;
	}
}
