/*
 * Holds one method with an empty body, so calling it has no effect.
 */
package com.tencent.qcloud.presentation.presenter;

/**
 * 好友申请 (本应用不用, 只为编译)
 */
public class FriendshipManagerPresenter {

	public void getFriendshipLastMessage() {
	}
}
