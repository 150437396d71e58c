/*
 * Fixed-title card, then a person row with the doctor picture, icon_man, the joined name and
 * title, and the chat time, then a fixed button.
 */
package com.tencent.qcloud.ui;

import android.content.Context;

import com.cyvonor.patient.activity.R;

// 打赏医生邀请
public class ConsultRewardMsg extends MsgCard {

    public ConsultRewardMsg(Context context, String doctorName, String professional, String chatTime, String doctorPic) {
        super(context);
        title("打赏医生");
        person(doctorPic, R.drawable.icon_man, join(doctorName, professional), chatTime);
        button("去打赏");
    }
}
