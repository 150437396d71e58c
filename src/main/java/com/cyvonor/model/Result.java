/*
 * Holds a reply's errorCode, result, chatId and message as strings; chatId is a String here but a
 * long in ChatVO.
 */
package com.cyvonor.model;

/** 通用接口返回结果 */
public class Result {

	private String errorCode;
	private String result;
	private String chatId;
	private String message;

	public String getErrorCode() {
		return errorCode;
	}

	public String getResult() {
		return result;
	}

	public String getChatId() {
		return chatId;
	}

	public String getMessage() {
		return message;
	}
}
