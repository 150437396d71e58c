/*
 * Holds one chat record; ChatStatusLoader finds rows by accountNo plus fromAccountNo or
 * toAccountNo to decide whether a local chat exists.
 */
package com.cyvonor.model;

/** 会话记录 (Gson target and FinalDb entity) */
public class ChatVO {

	private long chatId;
	private String accountNo;
	private String fromAccountNo;
	private String toAccountNo;
	private String lastTime;

	public long getChatId() {
		return chatId;
	}

	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}

	public String getLastTime() {
		return lastTime;
	}
}
