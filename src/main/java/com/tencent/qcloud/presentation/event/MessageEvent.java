/*
 * Shared observable hub for incoming IM messages. The first getInstance call registers it as the
 * manager's message listener, and each message in a batch reaches observers as its own
 * notification.
 */
package com.tencent.qcloud.presentation.event;

import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;

import java.util.List;
import java.util.Observable;

/**
 * 新消息事件: 作为 IM 的消息监听, 每条新消息通知一次观察者 (参数为 TIMMessage)
 */
public class MessageEvent extends Observable implements TIMMessageListener {

	private static MessageEvent instance;

	private MessageEvent() {
		TIMManager.getInstance().addMessageListener(this);
	}

	public static synchronized MessageEvent getInstance() {
		if (instance == null) {
			instance = new MessageEvent();
		}
		return instance;
	}

	@Override
	public void onNewMessages(List<TIMMessage> messages) {
		for (TIMMessage message : messages) {
			// Observable resets the changed flag after notifying, so it must be set again for each
			// message.
			setChanged();
			notifyObservers(message);
		}
	}

	/** 退出登录: 去掉所有观察者 */
	public void clear() {
		deleteObservers();
	}
}
