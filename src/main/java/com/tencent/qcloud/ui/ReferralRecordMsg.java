/*
 * Referral card with right-side colours only when side equals "right", then the title, patient
 * info and disease lines.
 */
package com.tencent.qcloud.ui;

import android.content.Context;

// 转诊单
public class ReferralRecordMsg extends MsgCard {

    public ReferralRecordMsg(Context context, String title, String patientInfo, String disease, String side) {
        super(context);
        setSide("right".equals(side));
        title(title);
        line(patientInfo);
        line(disease);
    }
}
