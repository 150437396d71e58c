/*
 * A plain dialog subclass that adds nothing beyond the base constructor.
 */
package com.cyvonor.view;

import android.app.Dialog;
import android.content.Context;

// 消息操作对话框（只作字段类型）
public class DialogMsgOpt extends Dialog {

    public DialogMsgOpt(Context context) {
        super(context);
    }
}
