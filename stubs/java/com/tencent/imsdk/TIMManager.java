// Stand-in for the Tencent IM SDK's TIMManager: the logged-in user, logout and the message listeners arriving messages go to.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMManager {
	private static final TIMManager instance = new TIMManager();
	String loginUser;
	private final List<TIMMessageListener> listeners = new ArrayList<TIMMessageListener>();

	public static TIMManager getInstance() {
		return instance;
	}

	/** IM server side: the user the app is logged in as. */
	public void login(String user) {
		loginUser = user;
	}

	/** Calls back directly (on the caller's thread). */
	public void logout(TIMCallBack callBack) {
		if (loginUser == null) {
			callBack.onError(1, "not logged in");
			return;
		}
		loginUser = null;
		callBack.onSuccess();
	}

	public void addMessageListener(TIMMessageListener listener) {
		listeners.add(listener);
	}

	/** Hands an arriving message to the listeners the app registered. */
	void onNewMessage(TIMMessage message) {
		for (TIMMessageListener listener : new ArrayList<TIMMessageListener>(listeners)) {
			listener.onNewMessages(java.util.Collections.singletonList(message));
		}
	}
}
