/*
 * Array adapter for chat rows. It inflates item_message only for fresh rows, caches their child
 * views in a ViewHolder kept as the row's tag, and lets each Message fill that holder itself.
 * Because rows are reused, each showMessage must reset whatever an earlier message left in the
 * holder.
 */
package com.tencent.qcloud.timchat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonor.patient.activity.R;
import com.tencent.qcloud.timchat.model.Message;

import java.util.List;

/**
 * 聊天消息列表, 每条消息自己显示 (Message.showMessage)
 */
public class ChatAdapter extends ArrayAdapter<Message> {

	public ChatAdapter(Context context, List<Message> messages) {
		super(context, R.layout.item_message, messages);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only fresh rows are inflated and tagged; recycled rows keep the holder set here, which
		// the cast below relies on.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_message, parent, false);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.systemMessage = (TextView) convertView.findViewById(R.id.system_message);
			viewHolder.leftPanel = (LinearLayout) convertView.findViewById(R.id.left_panel);
			viewHolder.leftAvatar = (ImageView) convertView.findViewById(R.id.left_avatar);
			viewHolder.leftMessage = (LinearLayout) convertView.findViewById(R.id.left_message);
			viewHolder.rightPanel = (LinearLayout) convertView.findViewById(R.id.right_panel);
			viewHolder.rightAvatar = (ImageView) convertView.findViewById(R.id.right_avatar);
			viewHolder.rightMessage = (LinearLayout) convertView.findViewById(R.id.right_message);
			convertView.setTag(viewHolder);
		}
		getItem(position).showMessage((ViewHolder) convertView.getTag(), getContext());
		return convertView;
	}

	/**
	 * Field bag filled once per inflated row: a system-message text, plus a left and a right
	 * panel, each with an avatar and a bubble container.
	 */
	public static class ViewHolder {
		public TextView systemMessage;
		/** 左右两边各一个面板 (头像 + 气泡), 放在 RelativeLayout 里 */
		public LinearLayout leftPanel;
		public ImageView leftAvatar;
		public LinearLayout leftMessage;
		public LinearLayout rightPanel;
		public ImageView rightAvatar;
		public LinearLayout rightMessage;
	}
}
