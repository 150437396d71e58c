/*
 * Callbacks that a conversation-list screen implements, so a presenter can push the initial list,
 * single new messages, removals, group info and refresh requests into it.
 */
package com.tencent.qcloud.presentation.viewfeatures;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.ext.group.TIMGroupCacheInfo;

import java.util.List;

/** 会话列表界面 */
public interface ConversationView {

	void initView(List<TIMConversation> conversationList);

	void updateMessage(TIMMessage message);

	void updateFriendshipMessage();

	void removeConversation(String identify);

	void updateGroupInfo(TIMGroupCacheInfo groupInfo);

	void refresh();
}
