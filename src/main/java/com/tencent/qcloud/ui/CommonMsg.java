/*
 * Card made of a title, one description line and a button, added through the inherited helpers in
 * that order.
 */
package com.tencent.qcloud.ui;

import android.content.Context;

// 通用卡片：标题、描述、按钮文字（对方发来）
public class CommonMsg extends MsgCard {

    public CommonMsg(Context context, String businessType, String title, String description, String buttonText) {
        super(context);
        title(title);
        line(description);
        button(buttonText);
    }
}
