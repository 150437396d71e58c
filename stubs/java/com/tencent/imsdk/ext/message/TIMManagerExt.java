// Stand-in for the Tencent IM SDK's TIMManagerExt: the logged-in user's conversations, by type and peer.
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TIMManagerExt {
	private static final TIMManagerExt instance = new TIMManagerExt();
	private final Map<String, TIMConversation> conversations = new LinkedHashMap<String, TIMConversation>();

	public static TIMManagerExt getInstance() {
		return instance;
	}

	public List<TIMConversation> getConversationList() {
		return new ArrayList<TIMConversation>(conversations.values());
	}

	/** The conversation with peer, made (empty) if there is none yet. */
	public TIMConversation getConversation(TIMConversationType type, String peer) {
		TIMConversation conversation = conversations.get(type + "/" + peer);
		if (conversation == null) {
			conversation = new TIMConversation(type, peer);
			conversations.put(type + "/" + peer, conversation);
		}
		return conversation;
	}

	public boolean deleteConversation(TIMConversationType type, String peer) {
		return conversations.remove(type + "/" + peer) != null;
	}
}
