/*
 * Shows one IM conversation and keeps it current: onCreate opens the conversation for the "userId"
 * extra, turns its stored messages into displayable Message objects, binds them to a ChatAdapter
 * and marks them read. It then registers with the MessageEvent observable, and update appends each
 * new message that belongs to this same conversation. The list is shared with the adapter, so
 * every add must be followed by notifyDataSetChanged.
 */
package com.cyvonor.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.ext.message.TIMManagerExt;
import com.tencent.qcloud.presentation.event.MessageEvent;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.model.Message;
import com.tencent.qcloud.timchat.model.MessageFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 聊天界面: 显示一个会话的消息, 收到该会话的新消息时加到列表
 * (也响应 action com.cyvonor.patient.activity.chat, 带 "userId", 单聊)
 */
public class ChatActivity extends BaseActivity implements Observer {

	private TIMConversation conversation;
	private final List<Message> messages = new ArrayList<Message>();
	private ChatAdapter adapter;

	public static void navToChat(Context context, String identify, TIMConversationType type, String fromView) {
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("userId", identify);
		intent.putExtra("type", type);
		intent.putExtra("fromView", fromView);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		String identify = getIntent().getStringExtra("userId");
		TIMConversationType type = (TIMConversationType) getIntent().getSerializableExtra("type");
		// No "type" extra means null here, and the conversation defaults to C2C.
		conversation = TIMManagerExt.getInstance().getConversation(
				type == null ? TIMConversationType.C2C : type, identify);
		((TextView) findViewById(R.id.tv_chat_title)).setText(identify);
		for (TIMMessage message : conversation.getMessages()) {
			addMessage(message);
		}
		adapter = new ChatAdapter(this, messages);
		((ListView) findViewById(R.id.lv_chat)).setAdapter(adapter);
		conversation.setReadMessage();
		// Registered last, so update never runs before the adapter exists.
		MessageEvent.getInstance().addObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		// Every notification's data must be a TIMMessage; messages from other peers or
		// conversation types are ignored.
		TIMMessage message = (TIMMessage) data;
		TIMConversation from = message.getConversation();
		if (from.getType() == conversation.getType() && from.getPeer().equals(conversation.getPeer())) {
			addMessage(message);
			adapter.notifyDataSetChanged();
			from.setReadMessage();
		}
	}

	/** 不能显示的消息 (如图片) 跳过 */
	private void addMessage(TIMMessage message) {
		Message msg = MessageFactory.getMessage(message);
		if (msg != null) {
			messages.add(msg);
		}
	}

	@Override
	protected void onDestroy() {
		// Removed here so the shared MessageEvent stops calling back into a destroyed activity.
		MessageEvent.getInstance().deleteObserver(this);
		super.onDestroy();
	}
}
