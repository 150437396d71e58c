/*
 * Card with a fixed title and one line holding the diagnosis text.
 */
package com.tencent.qcloud.ui;

import android.content.Context;

// 诊断结果
public class DiagnosisMsg extends MsgCard {

    public DiagnosisMsg(Context context, String diagnosis) {
        super(context);
        title("诊断");
        line(diagnosis);
    }
}
