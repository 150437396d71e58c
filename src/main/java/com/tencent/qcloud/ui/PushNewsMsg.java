/*
 * News card: the title, a grey time note, a 240x120dp picture hidden without a url, then the
 * summary.
 */
package com.tencent.qcloud.ui;

import android.content.Context;

// 推送图文
public class PushNewsMsg extends MsgCard {

    public PushNewsMsg(Context context, String title, String time, String summary, String picUrl) {
        super(context);
        title(title);
        note(time);
        image(this, picUrl, 240, 120, 0);
        line(summary);
    }
}
