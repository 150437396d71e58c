/*
 * Connects the conversation screen to the IM SDK. It subscribes to the shared message hub at
 * construction and forwards each new message to the view, pushes the SDK's conversation list into
 * the view on request, and deletes a conversation by type and peer id.
 */
package com.tencent.qcloud.presentation.presenter;

import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.ext.message.TIMManagerExt;
import com.tencent.qcloud.presentation.event.MessageEvent;
import com.tencent.qcloud.presentation.viewfeatures.ConversationView;

import java.util.Observable;
import java.util.Observer;

/**
 * 会话列表: 取会话, 删会话, 新消息交给界面
 */
public class ConversationPresenter implements Observer {

	private final ConversationView view;

	public ConversationPresenter(ConversationView view) {
		this.view = view;
		MessageEvent.getInstance().addObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		// The cast holds because the hub notifies only with TIMMessage objects.
		view.updateMessage((TIMMessage) data);
	}

	public void getConversation() {
		view.initView(TIMManagerExt.getInstance().getConversationList());
	}

	public boolean delConversation(TIMConversationType type, String id) {
		return TIMManagerExt.getInstance().deleteConversation(type, id);
	}
}
