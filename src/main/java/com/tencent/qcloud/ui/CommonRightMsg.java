/*
 * The same title, description and button card, except that setSide(true) is called before any
 * content is added.
 */
package com.tencent.qcloud.ui;

import android.content.Context;

// 通用卡片（自己发出，右侧）
public class CommonRightMsg extends MsgCard {

    public CommonRightMsg(Context context, String businessType, String title, String description, String buttonText) {
        super(context);
        setSide(true);
        title(title);
        line(description);
        button(buttonText);
    }
}
