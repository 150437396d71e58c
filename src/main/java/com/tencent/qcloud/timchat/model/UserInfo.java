/*
 * Shared holder for the current IM user's id; it stays null until setId is called.
 */
package com.tencent.qcloud.timchat.model;

/**
 * 当前 IM 用户
 */
public class UserInfo {

	private static UserInfo instance;
	private String id;

	public static synchronized UserInfo getInstance() {
		if (instance == null) {
			instance = new UserInfo();
		}
		return instance;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
