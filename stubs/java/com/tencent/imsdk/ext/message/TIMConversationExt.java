// Stand-in for the Tencent IM SDK's TIMConversationExt: message operations on a conversation (not reached by the app).
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.TIMMessage;

public class TIMConversationExt {
	public void saveMessage(TIMMessage message, String sender, boolean isRead) {
	}
}
