/*
 * Voice answer card that switches the base layout to horizontal, so a 32dp play icon sits left of
 * the text line, vertically centred, with 8dp between them. Both views are kept in fields and
 * returned by the getters, so other code can change them after construction.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.patient.activity.R;

// 付费语音回答：播放图标 + 状态文字
public class VoiceAnswerMsg extends MsgCard {
    private ImageView playIV;
    private TextView msgTV;

    public VoiceAnswerMsg(Context context, String text) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        playIV = new ImageView(context);
        playIV.setImageResource(R.drawable.icon_bofang_touming);
        addView(playIV, new LayoutParams(dp(32), dp(32)));
        msgTV = line(text);
        msgTV.setPadding(dp(8), 0, 0, 0);
    }

    public TextView getMsgTV() {
        return msgTV;
    }

    public ImageView getPlayIV() {
        return playIV;
    }
}
