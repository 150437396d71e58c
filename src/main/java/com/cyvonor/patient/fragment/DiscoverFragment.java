/*
 * Builds the discover menu, where each row opens another screen and the unread message count is
 * shown at the top. onCreateView binds the rows and sets this fragment as their click listener. It
 * reads the unread count from NotificationService and the cached community text from the "data"
 * preferences. onClick maps each view id to an activity; some are started for a result with
 * request code 27 or 2. onActivityResult forwards a returned intent to the login screen for
 * request 1 or to the chat screen for request 27.
 */
package com.cyvonor.patient.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.patient.activity.AppointmentActivity;
import com.cyvonor.patient.activity.ChatActivity;
import com.cyvonor.patient.activity.ForumListActivity;
import com.cyvonor.patient.activity.ForumMessageActivity;
import com.cyvonor.patient.activity.LoginActivity;
import com.cyvonor.patient.activity.NameEditActivity;
import com.cyvonor.patient.activity.PatientListActivity;
import com.cyvonor.patient.activity.PrescriptionHistoryActivity;
import com.cyvonor.patient.activity.R;
import com.cyvonor.patient.activity.SimplePicturePrescriptionActivity;
import com.cyvonor.patient.activity.WebViewActivity;
import com.cyvonor.patient.activity.WritePrescriptionActivity;
import com.qq.xg.common.NotificationService;

public class DiscoverFragment extends Fragment implements View.OnClickListener{

	private TextView newMsgTV;
	private RelativeLayout informationRl;
	private TextView messageTV;
	private RelativeLayout newMsgRL;
	private RelativeLayout prescriptionRL;
	private RelativeLayout simplePicturePrescriptionRL;
	private TextView communityMsg;
	private RelativeLayout communityRL;
	private RelativeLayout writesRL;
	private Context context;
	private SharedPreferences sharedata;
	private RelativeLayout simpleBroadCastRL;

	private String doctorAccountNo="";
	private String communityContent;
	private RelativeLayout uploadPrescriptionRL;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
			View view = inflater.inflate(R.layout.fragment_discover_items, container, false);

			newMsgRL = (RelativeLayout) view.findViewById(R.id.new_message_rl);
			communityRL = (RelativeLayout) view.findViewById(R.id.community_rl);
			writesRL = (RelativeLayout) view.findViewById(R.id.writes_rl);
			informationRl = (RelativeLayout) view.findViewById(R.id.information_rl);
			prescriptionRL = (RelativeLayout) view.findViewById(R.id.prescription_rl);
			uploadPrescriptionRL=(RelativeLayout) view.findViewById(R.id.upload_prescription_rl);
			simplePicturePrescriptionRL=(RelativeLayout) view.findViewById(R.id.simple_picture_prescription_rl);

			messageTV = (TextView) view.findViewById(R.id.message_tv);
			newMsgTV = (TextView) view.findViewById(R.id.new_msg_tv);
			communityMsg= (TextView) view.findViewById(R.id.community_message);
			informationRl.setOnClickListener(this);
			newMsgRL.setOnClickListener(this);
			communityRL.setOnClickListener(this);
			prescriptionRL.setOnClickListener(this);
			uploadPrescriptionRL.setOnClickListener(this);
			simplePicturePrescriptionRL.setOnClickListener(this);
			writesRL.setOnClickListener(this);

			simpleBroadCastRL = (RelativeLayout) view.findViewById(R.id.simple_broadcast_rl);
			simpleBroadCastRL.setOnClickListener(this);

			messageTV.setOnClickListener(this);

			// With a count of 3 the row is shown with the label "3条新消息"; a count of 0 hides the
			// row.
			int msgCount = NotificationService.getInstance(getActivity()).getCount();
			if (msgCount>0) {
				newMsgRL.setVisibility(View.VISIBLE);
				newMsgTV.setText(msgCount + "条新消息");
			}else {
				newMsgRL.setVisibility(View.GONE);
			}
			context = getActivity();
			sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
			doctorAccountNo = sharedata.getString("loginname", "");
			communityContent=sharedata.getString("communityContent", "");
			// The layout's own text stays when no community content has been cached.
			if(!communityContent.equals("")){
				communityMsg.setText(communityContent);
			}
			return view;
	}

	/**
	 * Repeats the unread logic of onCreateView and relies on it having run, since newMsgRL and
	 * newMsgTV are bound there.
	 */
	public void updateUnread(){
		int msgCount = NotificationService.getInstance(getActivity()).getCount();
		if (msgCount>0) {
			newMsgRL.setVisibility(View.VISIBLE);
			newMsgTV.setText(msgCount + "条新消息");
		}else {
			newMsgRL.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result that carries an intent is handled; results for request codes
		// other than 1 and 27, such as 2, pass through the switch with no action.
		if(data!=null&&resultCode == Activity.RESULT_OK){
			switch (requestCode) {
				case 1:
					// The returned intent is reused with its extras and pointed at the login
					// screen; the host activity is then finished, so back does not return to it.
					data.setClass(getActivity(), LoginActivity.class);
					startActivity(data);
					getActivity().finish();
					break;
				// The chat screen is opened only when the returned intent has the "chat" extra set
				// to true, and it receives all the returned extras.
				case 27:
					if(data.getBooleanExtra("chat", false)){
						data.setClass(getActivity(), ChatActivity.class);
						startActivity(data);
					}
					break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// A fresh intent per click, so extras from an earlier click never carry over.
		Intent intent=new Intent();
		switch (v.getId()) {
		case R.id.clinic_rl:
			intent.setClass(getActivity(), AppointmentActivity.class);
			startActivity(intent);
			break;
		case R.id.simple_broadcast_rl:
			Intent intent2 = new Intent(getActivity() ,NameEditActivity.class);
			intent2.putExtra("broadcast", true);
			intent2.putExtra("title", "门诊通知");
			startActivity(intent2);
			break;
		case R.id.information_rl:
			intent.putExtra("pageUrl", "http://m.service.example/cms/recommendList.action?fromAccountType=doctor&pageNumber=0&pageSize=10");
			intent.setClass(getActivity(), WebViewActivity.class);
			startActivity(intent);
			break;
		case R.id.new_message_rl:
		case R.id.message_tv:
			// Clearing all notifications before opening the message screen means the unread count
			// reads 0 the next time updateUnread runs.
			NotificationService.getInstance(getActivity().getApplicationContext()).deleteAll();
			intent.setClass(getActivity(), ForumMessageActivity.class);
			startActivity(intent);
			break;
		case R.id.prescription_history_rl:
			intent.setClass(getActivity(), PrescriptionHistoryActivity.class);
			intent.putExtra("patientAccountNo", "");
			startActivityForResult(intent, 27);
			break;
		case R.id.community_rl:
			intent.setClass(getActivity(), ForumListActivity.class);
			startActivity(intent);
			break;
		case R.id.writes_rl:
			intent.setClass(getActivity(), WritePrescriptionActivity.class);
			startActivity(intent);
			break;
		case R.id.prescription_rl:
			intent.setClass(getActivity(), SimplePicturePrescriptionActivity.class);
			intent.putExtra("isFirst", true);
			intent.putExtra("isPic", true);
			// Request code 27 sends the result to onActivityResult, which may open the chat
			// screen.
			startActivityForResult(intent, 27);
			break;
		case R.id.upload_prescription_rl:
			intent.setClass(getActivity(), PatientListActivity.class);
			intent.putExtra("pickPatient", true);
			intent.putExtra("isFirst", true);
			intent.putExtra("isPic", true);
			// Request code 2 is started for a result, but onActivityResult takes no action for it.
			startActivityForResult(intent, 2);
			break;
		case R.id.simple_picture_prescription_rl:
			intent.setClass(getActivity(), PatientListActivity.class);
			intent.putExtra("pickPatient", true);
			startActivityForResult(intent, 27);
			break;
		}
	}

}
