// Stand-in for the Tencent IM SDK's TIMFriendshipManagerExt: the logged-in user's friend groups.
package com.tencent.imsdk.ext.sns;

import com.tencent.imsdk.TIMValueCallBack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TIMFriendshipManagerExt {
	private static final TIMFriendshipManagerExt instance = new TIMFriendshipManagerExt();
	private final Map<String, TIMFriendGroup> groups = new LinkedHashMap<String, TIMFriendGroup>();

	public static TIMFriendshipManagerExt getInstance() {
		return instance;
	}

	/** IM server side: the friend group named name holds users. */
	public void putFriendGroup(String name, List<String> users) {
		groups.put(name, new TIMFriendGroup(name, users));
	}

	/** The groups with the given names (all groups when names is null); calls back directly. */
	public void getFriendGroups(List<String> names, TIMValueCallBack<List<TIMFriendGroup>> callBack) {
		List<TIMFriendGroup> result = new ArrayList<TIMFriendGroup>();
		for (TIMFriendGroup group : groups.values()) {
			if (names == null || names.contains(group.name)) {
				result.add(group);
			}
		}
		callBack.onSuccess(result);
	}
}
