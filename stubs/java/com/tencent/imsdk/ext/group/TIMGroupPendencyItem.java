// Stand-in for the Tencent IM SDK's TIMGroupPendencyItem: a pending group request (only passed through by the app).
package com.tencent.imsdk.ext.group;

public class TIMGroupPendencyItem {
}
