/*
 * Doctor recommendation card: an avatar with a fallback icon, name and title on the dark first
 * line, hospital and department on the lighter one.
 */
package com.tencent.qcloud.ui;

import android.content.Context;

import com.cyvonor.patient.activity.R;

// 推荐医生
public class RecommendDoctorMsg extends MsgCard {

    public RecommendDoctorMsg(Context context, String name, String professional, String departmentName, String hospitalName, String pic) {
        super(context);
        title("推荐医生");
        person(pic, R.drawable.icon_man, join(name, professional), join(hospitalName, departmentName));
    }
}
