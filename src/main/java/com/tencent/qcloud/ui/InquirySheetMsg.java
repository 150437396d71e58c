/*
 * Card with a fixed title, a line joining the name and the age and sex info, then the chief
 * complaint line.
 */
package com.tencent.qcloud.ui;

import android.content.Context;

// 问诊单
public class InquirySheetMsg extends MsgCard {

    public InquirySheetMsg(Context context, String fullName, String ageSexInfo, String chiefComplain) {
        super(context);
        title("问诊单");
        line(join(fullName, ageSexInfo));
        line(chiefComplain);
    }
}
