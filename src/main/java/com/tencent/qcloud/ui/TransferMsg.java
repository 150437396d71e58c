/*
 * Transfer card: first as the title, second beneath, right-side colours only when side equals
 * "right".
 */
package com.tencent.qcloud.ui;

import android.content.Context;

// 转账记录
public class TransferMsg extends MsgCard {

    public TransferMsg(Context context, String first, String second, String side) {
        super(context);
        setSide("right".equals(side));
        title(first);
        line(second);
    }
}
