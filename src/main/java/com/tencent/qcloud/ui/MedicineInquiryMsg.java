/*
 * Medicine inquiry card: a fixed title, then name and age/sex joined on one line, then the chief
 * complaint.
 */
package com.tencent.qcloud.ui;

import android.content.Context;

// 用药问诊单
public class MedicineInquiryMsg extends MsgCard {

    public MedicineInquiryMsg(Context context, String fullName, String ageSexInfo, String chiefComplain) {
        super(context);
        title("用药问诊单");
        line(join(fullName, ageSexInfo));
        line(chiefComplain);
    }
}
