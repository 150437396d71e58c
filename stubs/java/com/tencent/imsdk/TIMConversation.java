// Stand-in for the Tencent IM SDK's TIMConversation: a conversation (type + peer) holding its messages and unread count.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMConversation {
	private final TIMConversationType type;
	private final String peer;
	private final List<TIMMessage> messages = new ArrayList<TIMMessage>();
	private long unread;

	public TIMConversation(TIMConversationType type, String peer) {
		this.type = type;
		this.peer = peer;
	}

	public TIMConversationType getType() {
		return type;
	}

	public String getPeer() {
		return peer;
	}

	/** oldest first */
	public List<TIMMessage> getMessages() {
		return new ArrayList<TIMMessage>(messages);
	}

	public long getUnreadMessageNum() {
		return unread;
	}

	public void setReadMessage() {
		unread = 0;
	}

	/** IM server side: a message from sender (time in seconds) arrives here; unread unless the logged-in user sent it.
	 *  The app's registered listeners hear of it (call on the main thread). */
	public TIMMessage putMessage(String sender, long timestamp, TIMElem elem) {
		TIMMessage message = new TIMMessage();
		message.addElement(elem);
		message.sender = sender;
		message.timestamp = timestamp;
		message.conversation = this;
		messages.add(message);
		if (!message.isSelf()) {
			unread++;
		}
		TIMManager.getInstance().onNewMessage(message);
		return message;
	}
}
