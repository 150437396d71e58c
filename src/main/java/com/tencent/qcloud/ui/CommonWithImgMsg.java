/*
 * Card with a title, then person called with the image url, 0 and the text, then a button.
 */
package com.tencent.qcloud.ui;

import android.content.Context;

// 带图片的通用卡片
public class CommonWithImgMsg extends MsgCard {

    public CommonWithImgMsg(Context context, String imgUrl, String title, String text, String buttonText) {
        super(context);
        title(title);
        person(imgUrl, 0, text);
        button(buttonText);
    }
}
