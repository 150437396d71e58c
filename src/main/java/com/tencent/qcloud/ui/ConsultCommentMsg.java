package com.tencent.qcloud.ui;

import android.content.Context;

import com.cyvonor.patient.activity.R;

// 问诊评价邀请
public class ConsultCommentMsg extends MsgCard {

    /**
     * Fixed-title card, then a person row with the doctor picture, icon_man, the doctor name
     * joined with the professional title, and the chat time, then a fixed button label.
     */
    public ConsultCommentMsg(Context context, String doctorName, String professional, String chatTime, String doctorPic) {
        super(context);
        title("请评价本次问诊");
        person(doctorPic, R.drawable.icon_man, join(doctorName, professional), chatTime);
        button("去评价");
    }
}
