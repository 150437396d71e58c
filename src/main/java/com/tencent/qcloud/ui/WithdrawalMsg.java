/*
 * Recall notice: the card background removed, and two centred grey notes, the fixed notice and
 * then the given text.
 */
package com.tencent.qcloud.ui;

import android.content.Context;

// 消息撤回提示
public class WithdrawalMsg extends MsgCard {

    public WithdrawalMsg(Context context, String text) {
        super(context);
        setBackground(null);
        setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        note("消息已撤回");
        note(text);
    }
}
