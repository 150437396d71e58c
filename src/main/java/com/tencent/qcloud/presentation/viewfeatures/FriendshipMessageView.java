/*
 * Callbacks that deliver the latest friend-request item with its unread count, or the full list.
 */
package com.tencent.qcloud.presentation.viewfeatures;

import com.tencent.imsdk.ext.sns.TIMFriendFutureItem;

import java.util.List;

/** 好友申请消息界面 */
public interface FriendshipMessageView {

	void onGetFriendshipLastMessage(TIMFriendFutureItem message, long unreadCount);

	void onGetFriendshipMessage(List<TIMFriendFutureItem> messages);
}
