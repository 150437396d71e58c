/*
 * Visiting-hours card: a fixed title over the content line.
 */
package com.tencent.qcloud.ui;

import android.content.Context;

// 医生出诊时间
public class WorktimeMsg extends MsgCard {

    public WorktimeMsg(Context context, String content) {
        super(context);
        title("医生出诊时间");
        line(content);
    }
}
