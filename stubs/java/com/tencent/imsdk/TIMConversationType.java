// Stand-in for the Tencent IM SDK's TIMConversationType: the kinds of conversation.
package com.tencent.imsdk;

public enum TIMConversationType {
	C2C, Group, System
}
