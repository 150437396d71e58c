// Stand-in for the Tencent IM SDK's TIMMessage: a message made of elements, with sender, time and conversation.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMMessage {
	private final List<TIMElem> elements = new ArrayList<TIMElem>();
	String sender;
	long timestamp; // seconds
	TIMConversation conversation;

	public void addElement(TIMElem elem) {
		elements.add(elem);
	}

	public TIMElem getElement(int i) {
		return elements.get(i);
	}

	public int getElementCount() {
		return elements.size();
	}

	public String getSender() {
		return sender;
	}

	public boolean isSelf() {
		return sender != null && sender.equals(TIMManager.getInstance().loginUser);
	}

	public long timestamp() {
		return timestamp;
	}

	public TIMConversation getConversation() {
		return conversation;
	}
}
