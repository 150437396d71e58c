/*
 * Reward card: the given title over a row with the avatar (icon_man until it loads, or if none)
 * and the name.
 */
package com.tencent.qcloud.ui;

import android.content.Context;

import com.cyvonor.patient.activity.R;

// 患者打赏
public class PatientRewardMsg extends MsgCard {

    public PatientRewardMsg(Context context, String title, String lookupName, String lookupPic) {
        super(context);
        title(title);
        person(lookupPic, R.drawable.icon_man, lookupName);
    }
}
