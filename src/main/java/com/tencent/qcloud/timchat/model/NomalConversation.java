/*
 * Conversation backed by an IM conversation. Id and type are copied at construction and the unread
 * count is read live. The last message is either set from outside or lazily wrapped from the last
 * element of getMessages.
 */
package com.tencent.qcloud.timchat.model;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMMessage;

import java.util.List;

/**
 * 单聊/群聊会话
 */
public class NomalConversation extends Conversation {

	private final TIMConversation conversation;
	private Message lastMessage;

	public NomalConversation(TIMConversation conversation) {
		this.conversation = conversation;
		identify = conversation.getPeer();
		type = conversation.getType();
	}

	public TIMConversationType getType() {
		return type;
	}

	public void setLastMessage(Message lastMessage) {
		this.lastMessage = lastMessage;
	}

	/** IM 里没有头像资料 */
	public String getAvatarUrl() {
		return null;
	}

	@Override
	public long getUnreadNum() {
		return conversation.getUnreadMessageNum();
	}

	/** 没有设置时取会话里最后一条消息 */
	private Message getLastMessage() {
		// The result is cached once found. If the factory returns null for an unsupported type,
		// the lookup repeats on every call, and the time reads as 0 with an empty summary.
		if (lastMessage == null) {
			List<TIMMessage> messages = conversation.getMessages();
			if (!messages.isEmpty()) {
				lastMessage = MessageFactory.getMessage(messages.get(messages.size() - 1));
			}
		}
		return lastMessage;
	}

	@Override
	public long getLastMessageTime() {
		Message last = getLastMessage();
		return last == null ? 0 : last.message.timestamp();
	}

	@Override
	public String getLastMessageSummary() {
		Message last = getLastMessage();
		return last == null ? "" : last.getSummary();
	}
}
