/*
 * Text chat message. Its summary joins the text of every text element in order, skipping other
 * element types, and showMessage puts that string in a new TextView inside the sender's bubble.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonor.patient.activity.R;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

/**
 * 文本消息
 */
public class TextMessage extends Message {

	public TextMessage(TIMMessage message) {
		this.message = message;
	}

	@Override
	public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context) {
		// Clearing first matters, because the reused row would otherwise still hold an earlier
		// message's views.
		clearView(viewHolder);
		TextView text = new TextView(context);
		text.setText(getSummary());
		// Own messages get white text on the green bubble; other messages get black text on the
		// white bubble.
		text.setTextColor(context.getResources().getColor(isSelf() ? R.color.white : R.color.black));
		LinearLayout bubble = getBubbleView(viewHolder);
		bubble.setBackgroundResource(isSelf() ? R.drawable.chat_buddle_green : R.drawable.chat_buddle_white);
		bubble.addView(text);
		showStatus(viewHolder);
	}

	@Override
	public String getSummary() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < message.getElementCount(); i++) {
			TIMElem elem = message.getElement(i);
			if (elem.getType() == TIMElemType.Text) {
				sb.append(((TIMTextElem) elem).getText());
			}
		}
		return sb.toString();
	}

	@Override
	public void save() {
	}
}
