// Stand-in for the Tencent IM SDK's TIMGroupCacheInfo: cached info of a group (not reached by the app).
package com.tencent.imsdk.ext.group;

public class TIMGroupCacheInfo {
	private final GroupInfo groupInfo = new GroupInfo();

	public GroupInfo getGroupInfo() {
		return groupInfo;
	}

	public static class GroupInfo {
		private String groupId;

		public String getGroupId() {
			return groupId;
		}
	}
}
