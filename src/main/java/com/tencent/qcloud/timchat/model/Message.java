/*
 * Base for chat messages that wrap a TIMMessage and draw into a reused chat row. clearView empties
 * both bubbles; getBubbleView hides the system line, shows only the sender's side and returns its
 * bubble; showStatus is an empty hook.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.tencent.imsdk.TIMMessage;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

/**
 * 聊天消息的基类, 包一条 TIMMessage
 */
public abstract class Message {

	/**
	 * Subclasses must set this in their constructor; isSelf reads it without a null check.
	 */
	protected TIMMessage message;

	/** 在聊天列表的一行里显示这条消息 */
	public abstract void showMessage(ChatAdapter.ViewHolder viewHolder, Context context);

	/** 会话列表里显示的摘要 */
	public abstract String getSummary();

	public abstract void save();

	public boolean isSelf() {
		return message.isSelf();
	}

	/** 清空这一行的两边气泡 (行会被复用) */
	public void clearView(ChatAdapter.ViewHolder viewHolder) {
		viewHolder.leftMessage.removeAllViews();
		viewHolder.rightMessage.removeAllViews();
	}

	/** 显示发送方那一边, 返回那边的气泡 */
	public LinearLayout getBubbleView(ChatAdapter.ViewHolder viewHolder) {
		viewHolder.systemMessage.setVisibility(View.GONE);
		viewHolder.leftPanel.setVisibility(isSelf() ? View.GONE : View.VISIBLE);
		viewHolder.rightPanel.setVisibility(isSelf() ? View.VISIBLE : View.GONE);
		return isSelf() ? viewHolder.rightMessage : viewHolder.leftMessage;
	}

	/** 发送状态: 这里的消息都已送达, 没有发送中/失败可显示 */
	public void showStatus(ChatAdapter.ViewHolder viewHolder) {
	}
}
