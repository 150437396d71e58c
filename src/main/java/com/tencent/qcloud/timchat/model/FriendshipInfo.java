/*
 * Process-wide list of friend user ids. refresh asks the IM SDK for friend groups and, on success,
 * replaces the list with the users of each group in turn; errors leave the list as is, and clear
 * empties it.
 */
package com.tencent.qcloud.timchat.model;

import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.sns.TIMFriendGroup;
import com.tencent.imsdk.ext.sns.TIMFriendshipManagerExt;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录用户的好友 (IM 好友分组里的所有用户)
 */
public class FriendshipInfo {

	private static FriendshipInfo instance;
	private final List<String> friends = new ArrayList<String>();

	public static synchronized FriendshipInfo getInstance() {
		if (instance == null) {
			instance = new FriendshipInfo();
		}
		return instance;
	}

	/** 从 IM 重新取好友分组 */
	public void refresh() {
		TIMFriendshipManagerExt.getInstance().getFriendGroups(null, new TIMValueCallBack<List<TIMFriendGroup>>() {
			@Override
			public void onError(int code, String desc) {
			}

			@Override
			public void onSuccess(List<TIMFriendGroup> groups) {
				// Cleared first so repeated refreshes don't pile up; a user in two groups appears
				// twice.
				friends.clear();
				for (TIMFriendGroup group : groups) {
					friends.addAll(group.getUsers());
				}
			}
		});
	}

	public void clear() {
		friends.clear();
	}
}
