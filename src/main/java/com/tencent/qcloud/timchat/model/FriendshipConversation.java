/*
 * Conversation variant holding a friend-request item and an unread count set from outside. It
 * reports time 0 and an empty summary, so it sorts after any conversation with a later time.
 */
package com.tencent.qcloud.timchat.model;

import com.tencent.imsdk.ext.sns.TIMFriendFutureItem;

/**
 * 好友申请会话 (本应用不用, 只为编译)
 */
public class FriendshipConversation extends Conversation {

	private TIMFriendFutureItem lastMessage;
	private long unreadCount;

	public FriendshipConversation(TIMFriendFutureItem message) {
		lastMessage = message;
	}

	public void setLastMessage(TIMFriendFutureItem message) {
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
