/*
 * Picks the wrapper by the type of the message's first element, either custom or text; any other
 * type yields null, which callers must handle.
 */
package com.tencent.qcloud.timchat.model;

import com.tencent.imsdk.TIMMessage;

/**
 * 按第一个元素的类型包装 TIMMessage
 */
public class MessageFactory {

	/** 自定义消息 / 文本消息, 其他类型返回 null */
	public static Message getMessage(TIMMessage message) {
		switch (message.getElement(0).getType()) {
		case Custom:
			return new CustomMessage(message);
		case Text:
			return new TextMessage(message);
		default:
			return null;
		}
	}
}
