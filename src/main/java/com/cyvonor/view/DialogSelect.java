/*
 * Builds an untitled-window confirm dialog from the dialog_select layout. The message is always
 * set, the in-layout title is shown only when non-empty, and the confirm label is replaced only
 * when non-null.
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cyvonor.patient.activity.R;

/**
 * 确认对话框：提示语，可选标题，取消(rl_cancel)/确认(rl_confirm)两个按钮都交给调用方的 listener
 */
public class DialogSelect extends Dialog {

    public DialogSelect(Context context, String message, String title, String confirmText, Object extra,
                        View.OnClickListener listener) {
        super(context);
        // Must come before setContentView, because the framework rejects feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select);
        if (!TextUtils.isEmpty(title)) {
            TextView titleTV = (TextView) findViewById(R.id.tv_dialog_title);
            titleTV.setText(title);
            titleTV.setVisibility(View.VISIBLE);
        }
        ((TextView) findViewById(R.id.tv_dialog_msg)).setText(message);
        if (confirmText != null) {
            ((TextView) findViewById(R.id.tv_dialog_confirm)).setText(confirmText);
        }
        // One listener serves both buttons, so the caller must tell them apart by the clicked
        // view's id.
        findViewById(R.id.rl_cancel).setOnClickListener(listener);
        findViewById(R.id.rl_confirm).setOnClickListener(listener);
    }
}
