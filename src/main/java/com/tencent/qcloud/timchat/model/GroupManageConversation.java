/*
 * Conversation variant holding a group pendency item and an unread count set from outside. It
 * reports time 0 and an empty summary, so it sorts after any conversation with a later time.
 */
package com.tencent.qcloud.timchat.model;

import com.tencent.imsdk.ext.group.TIMGroupPendencyItem;

/**
 * 群管理会话 (本应用不用, 只为编译)
 */
public class GroupManageConversation extends Conversation {

	private TIMGroupPendencyItem lastMessage;
	private long unreadCount;

	public GroupManageConversation(TIMGroupPendencyItem message) {
		lastMessage = message;
	}

	public void setLastMessage(TIMGroupPendencyItem message) {
		lastMessage = message;
	}

	public void setUnreadCount(long unreadCount) {
		this.unreadCount = unreadCount;
	}

	@Override
	public long getUnreadNum() {
		return unreadCount;
	}

	@Override
	public long getLastMessageTime() {
		return 0;
	}

	@Override
	public String getLastMessageSummary() {
		return "";
	}
}
