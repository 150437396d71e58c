/*
 * Card titled by the drug type name, with the content as its only line.
 */
package com.tencent.qcloud.ui;

import android.content.Context;

// 诊疗处方单
public class MedicalRecordMsg extends MsgCard {

    public MedicalRecordMsg(Context context, String drugTypeName, String content) {
        super(context);
        title(drugTypeName);
        line(content);
    }
}
