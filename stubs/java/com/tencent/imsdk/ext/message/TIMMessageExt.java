// Stand-in for the Tencent IM SDK's TIMMessageExt: extra message setters (not reached by the app).
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.TIMMessage;

public class TIMMessageExt {
	public TIMMessageExt(TIMMessage message) {
	}

	public void setTimestamp(long timestamp) {
	}

	public void setSender(String sender) {
	}
}
