/*
 * Fills conversation-list rows with a display name, the last message summary, a formatted time, an
 * unread badge and a chat tag. The name comes from caller-supplied doctor and patient maps keyed
 * by IM id. The maps are held by reference, so the caller's later changes to them show up on the
 * next getView.
 */
package com.tencent.qcloud.timchat.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyvonor.model.Doctor;
import com.cyvonor.model.Patient;
import com.cyvonor.patient.activity.R;
import com.cyvonor.util.ChatStatusLoader;
import com.tencent.qcloud.timchat.model.Conversation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 会话列表: 名称, 最后一条消息, 时间, 未读数
 */
public class ConversationAdapter extends ArrayAdapter<Conversation> {

	private final int resource;
	private final Map<String, Patient> patientMap;
	private final Map<String, Doctor> doctorMap;

	public ConversationAdapter(Context context, int resource, List<Conversation> objects,
			Map<String, Patient> patientMap, Map<String, Doctor> doctorMap) {
		super(context, resource, objects);
		this.resource = resource;
		this.patientMap = patientMap;
		this.doctorMap = doctorMap;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		Conversation conversation = getItem(position);
		((TextView) convertView.findViewById(R.id.tv_conversation_name)).setText(getName(conversation.getIdentify()));
		((TextView) convertView.findViewById(R.id.tv_last_message)).setText(conversation.getLastMessageSummary());
		// Times are in seconds and are scaled to milliseconds, so 90 becomes 90000. A time of 0
		// means no message and leaves the text blank.
		long time = conversation.getLastMessageTime();
		((TextView) convertView.findViewById(R.id.tv_message_time)).setText(time == 0 ? ""
				: new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(time * 1000)));
		TextView unreadTV = (TextView) convertView.findViewById(R.id.tv_unread_num);
		long unread = conversation.getUnreadNum();
		unreadTV.setText(String.valueOf(unread));
		// The count is always written, but the badge is hidden when it is zero or below.
		unreadTV.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
		// Tag visibility follows ChatStatusLoader.hasChat for this conversation's id.
		convertView.findViewById(R.id.iv_chat_tag).setVisibility(ChatStatusLoader.getInstance(getContext())
				.hasChat(conversation.getIdentify()) ? View.VISIBLE : View.GONE);
		return convertView;
	}

	/** 医生名, 否则患者姓名 (或昵称), 否则账号 */
	private String getName(String identify) {
		// A non-empty doctor name wins, then the patient's full name, then the nickname if the
		// full name is empty; if all are empty, the raw id is shown. Example: an id found only as
		// a patient with an empty full name and nickname "abc" shows "abc".
		String name = null;
		Doctor doctor = doctorMap.get(identify);
		if (doctor != null) {
			name = doctor.getName();
		}
		Patient patient = patientMap.get(identify);
		if (TextUtils.isEmpty(name) && patient != null) {
			name = TextUtils.isEmpty(patient.getFullName()) ? patient.getNickName() : patient.getFullName();
		}
		return TextUtils.isEmpty(name) ? identify : name;
	}
}
