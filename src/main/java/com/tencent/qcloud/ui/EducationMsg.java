/*
 * Card titled with the object name, followed by person called with the picture, 0, the reminder
 * and the content.
 */
package com.tencent.qcloud.ui;

import android.content.Context;

// 患教文章 / 医生公告
public class EducationMsg extends MsgCard {

    public EducationMsg(Context context, String objectName, String remind, String content, String pic) {
        super(context);
        title(objectName);
        person(pic, 0, remind, content);
    }
}
