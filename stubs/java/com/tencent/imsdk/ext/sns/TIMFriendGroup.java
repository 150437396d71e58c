// Stand-in for the Tencent IM SDK's TIMFriendGroup: a named group of friends.
package com.tencent.imsdk.ext.sns;

import java.util.ArrayList;
import java.util.List;

public class TIMFriendGroup {
	final String name;
	private final List<String> users;

	TIMFriendGroup(String name, List<String> users) {
		this.name = name;
		this.users = new ArrayList<String>(users);
	}

	public List<String> getUsers() {
		return users;
	}
}
