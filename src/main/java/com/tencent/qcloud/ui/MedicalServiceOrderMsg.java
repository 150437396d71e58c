/*
 * Card titled by the business title, with the given text as its only line.
 */
package com.tencent.qcloud.ui;

import android.content.Context;

// 诊疗详情单
public class MedicalServiceOrderMsg extends MsgCard {

    public MedicalServiceOrderMsg(Context context, String businessTitle, String text) {
        super(context);
        title(businessTitle);
        line(text);
    }
}
