/*
 * Card with a fixed title and one caller-supplied text line.
 */
package com.tencent.qcloud.ui;

import android.content.Context;

// 红包
public class LuckyMoneyMsg extends MsgCard {

    public LuckyMoneyMsg(Context context, String text) {
        super(context);
        title("红包");
        line(text);
    }
}
