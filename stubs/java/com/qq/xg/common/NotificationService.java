// Stand-in for the XG push helper's NotificationService: the push notifications the app was handed, kept in memory.
package com.qq.xg.common;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class NotificationService {
	private static NotificationService instance;
	private final List<String[]> notifications = new ArrayList<String[]>();

	public static synchronized NotificationService getInstance(Context context) {
		if (instance == null) {
			instance = new NotificationService();
		}
		return instance;
	}

	/** The push side hands a notification in. */
	public synchronized void add(String title, String content) {
		notifications.add(new String[] { title, content });
	}

	public synchronized int getCount() {
		return notifications.size();
	}

	public synchronized void deleteAll() {
		notifications.clear();
	}
}
