// Stand-in for the Tencent IM SDK's TIMFriendFutureItem: a pending friendship item (only passed through by the app).
package com.tencent.imsdk.ext.sns;

public class TIMFriendFutureItem {
}
