/*
 * Abstract list entry whose subclasses supply the last-message time, the summary and the unread
 * count. Equality and hash use identify plus type, while sorting uses only the last-message time.
 */
package com.tencent.qcloud.timchat.model;

import com.tencent.imsdk.TIMConversationType;

/**
 * 会话列表里的一项; 按最后消息时间排序, 新的在前
 */
public abstract class Conversation implements Comparable<Conversation> {

	protected String identify;
	protected TIMConversationType type;

	public String getIdentify() {
		return identify;
	}

	public String getName() {
		return identify;
	}

	public abstract long getUnreadNum();

	/** 最后一条消息的时间 (秒), 没有消息时为 0 */
	public abstract long getLastMessageTime();

	public abstract String getLastMessageSummary();

	@Override
	public int compareTo(Conversation another) {
		long time = getLastMessageTime();
		long other = another.getLastMessageTime();
		// Descending: times 200 and 100 give -1, so newer sorts first. Equal times give 0 even for
		// different peers.
		return time > other ? -1 : (time < other ? 1 : 0);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Conversation)) {
			return false;
		}
		Conversation that = (Conversation) o;
		return (identify == null ? that.identify == null : identify.equals(that.identify)) && type == that.type;
	}

	@Override
	public int hashCode() {
		return (identify == null ? 0 : identify.hashCode()) * 31 + (type == null ? 0 : type.hashCode());
	}
}
