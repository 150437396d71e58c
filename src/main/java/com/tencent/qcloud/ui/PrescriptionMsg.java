/*
 * Prescription card placed on the side given by right: the text as its title, then the processing
 * way beneath.
 */
package com.tencent.qcloud.ui;

import android.content.Context;

// 处方（drugType 是代码，不显示）
public class PrescriptionMsg extends MsgCard {

    public PrescriptionMsg(Context context, String text, String drugType, String processingWay, boolean right) {
        super(context);
        setSide(right);
        title(text);
        line(processingWay);
    }
}
