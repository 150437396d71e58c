package com.cyvonor.model;

/** 聊天记录: the raw IM message JSON */
public class ChatRecord {

	private String originalMessage;

	public String getOriginalMessage() {
		return originalMessage;
	}
}
