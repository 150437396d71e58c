/*
 * Card holding one 180x135dp picture, hidden when the url is empty.
 */
package com.tencent.qcloud.ui;

import android.content.Context;

// 推送图片
public class PushImageMsg extends MsgCard {

    public PushImageMsg(Context context, String imageUrl) {
        super(context);
        image(this, imageUrl, 180, 135, 0);
    }
}
