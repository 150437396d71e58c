/*
 * Shows the patient's conversation list screen and keeps a local picture of the patients tied to
 * the logged-in account. onCreate opens the local FinalDb database, reads the login name from the
 * "data" preferences and loads the Patient rows whose doctorAccountNo equals it into patientMap.
 * It also registers a receiver for "prescriptionSended" broadcasts that calls refresh(). Worker
 * threads report back through the handler with message 2, and the last report of a batch resets
 * the counters, calls refresh() and asks IndexActivity to update its unread count. refresh() and
 * the delete-patient receiver both depend on the host being IndexActivity.
 */
package com.cyvonor.patient.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.PatientApplication;
import com.cyvonor.model.ChatVO;
import com.cyvonor.model.Patient;
import com.cyvonor.patient.activity.IndexActivity;
import com.cyvonor.patient.activity.R;
import com.cyvonor.patient.adapter.SwipeAdapter;
import com.cyvonor.patient.listener.FinalDbUpdateListener;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.view.SwipeListView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 会话列表
 *
 */
public class ChatListFragment extends Fragment implements AbsListView.OnScrollListener {

	@ViewInject(id = R.id.open_city_lv)
	private SwipeListView recordslist;
	@ViewInject(id = R.id.ll_network_unavailable_tip)
	public RelativeLayout networkRL;

	@ViewInject(click = "click", id = R.id.doctorlist_ll_select_name)
	private LinearLayout llSelectByName;
	@ViewInject(id = R.id.doctorlist_tv_select_name)
	private TextView tvSelectByName;
	@ViewInject(id = R.id.doctorlist_et_select_name)
	private EditText etSelectByName;

	/**
	 * Opened in onCreate with the upgrade listener, so schema changes between database versions go
	 * through FinalDbUpdateListener.
	 */
	private FinalDb finalDb;
	private SwipeAdapter chatListAdapter;
	private Context context;
	private SharedPreferences sharedata;
	private LayoutInflater inflater;
	private String newFriend;
	private int unCount;
	private PatientApplication app;
	/**
	 * Account numbers collected from worker thread reports during one refresh batch; see message 2
	 * in the handler.
	 */
	private List<String> addAccounts;
	private List<String> deleteAccounts;
	/**
	 * Guards onResume from starting another refresh while a batch is still counting callbacks;
	 * message 2 clears it when the batch ends.
	 */
	private boolean isRefreshing;
	private String fromAccountNo = "";
	private HashMap<String, Patient> patientMap;

	private HashMap<String, Patient> tempChatVOMap = new HashMap<String, Patient>();
	private NewMessageBroadcastReceiver receiver;
	/**
	 * Number of worker threads started for the current batch; message 2 compares callbackCount
	 * against it, so both must be reset together.
	 */
	private int threadCount = 0;
	private int callbackCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		finalDb = FinalDb.create(PatientApplication.getInstance(), "ananjiayouhaoyi_forpatient.db",
				true, 4, new FinalDbUpdateListener());
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// Defaults to an empty string when no login is stored, so the query below still runs and
		// the where clause compares against ''.
		this.fromAccountNo = sharedata.getString("loginname", "");
		List<Patient> patient_list;
		try {
			// escape quotes so the login name cannot alter the where clause
			patient_list = finalDb.findAllByWhere(Patient.class, "doctorAccountNo='"+fromAccountNo.replace("'", "''")+"'");
		} catch(Exception e) {
			e.printStackTrace();
			// A failed query falls back to an empty list, so patientMap is built empty instead of
			// the fragment failing to create.
			patient_list = new ArrayList<Patient>();
		}
		patientMap = new HashMap<String, Patient>();
		if (patient_list.size() > 0) {
			for (Patient patient:patient_list) {
				// Keyed by account number; if two rows share an account number, the later row
				// replaces the earlier one.
				patientMap.put(patient.getAccountNo(), patient);
			}
		}
		deleteAccounts = new ArrayList<String>();
		addAccounts = new ArrayList<String>();
		app = (PatientApplication) getActivity().getApplication();
		app.setNotificationOn();
		isRefreshing = false;
		handler.sendEmptyMessageDelayed(5, 1500);
		prescriptionSendFilter = new IntentFilter(
				"prescriptionSended");
		prescriptionSendFilter.setPriority(5);
		// Registered on the activity context here and unregistered in onDestroy, so the receiver
		// lives as long as the fragment, not just while it is visible.
		context.registerReceiver(prescriptionSendReceiver, prescriptionSendFilter);
	}

	private IntentFilter prescriptionSendFilter;
	private BroadcastReceiver prescriptionSendReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// When the broadcast is ordered, aborting it stops receivers with a priority below 5
			// from also getting it; a plain broadcast cannot be aborted, so the check avoids
			// calling abortBroadcast on one.
			if (isOrderedBroadcast()) {
				abortBroadcast();
			}
			refresh();
		}
	};
	@Override
	public void onDestroy() {
		// Nulling the field after unregistering means a later pass through this method skips the
		// unregister call.
		if (prescriptionSendReceiver != null) {
			getActivity().unregisterReceiver(prescriptionSendReceiver);
		}
		prescriptionSendReceiver = null;
		super.onDestroy();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_chatlist, container, false);
		FinalActivity.initInjectedView(this, view);
		// The tip is set once when the view is built; showError and hideError change it later.
		if (!NetworkUtil.isNetworkAvail(this.context)) {
			networkRL.setVisibility(View.VISIBLE);
		}else networkRL.setVisibility(View.GONE);
		initView();
		return view;
	}

	@Override
	public void onResume() {
		// refresh() is skipped while a worker batch is still running, so returning to the screen
		// does not overlap two refreshes.
		init();
		if (!isRefreshing) {
			Log.e("chatlistfragment", "调用刷新");
			refresh();
		}
		super.onResume();
	}


	/**
	 * Bound as the click handler of llSelectByName through the ViewInject annotation. It swaps the
	 * name label for the edit box, focuses it and opens the keyboard after 500 ms so the edit box
	 * is laid out first.
	 */
	@SuppressWarnings("deprecation")
	public void click(View view) {
		if (view.getId() == R.id.doctorlist_ll_select_name) {
			tvSelectByName.setVisibility(View.GONE);
			etSelectByName.setVisibility(View.VISIBLE);
			etSelectByName.setFocusable(true);
			etSelectByName.setFocusableInTouchMode(true);
			etSelectByName.requestFocus();
			openKeyboard(new Handler(), 500);
			etSelectByName.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
										  int count) {
					// All three values zero means no characters changed, so the callback returns
					// early.
					if (start == 0 && before == 0 && count == 0) {
						Log.e("输入值", "输入值为空");
						return;
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
											  int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			// When the edit box loses focus the label is shown again and the edit box hidden,
			// restoring the state before the click.
			etSelectByName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						tvSelectByName.setVisibility(View.VISIBLE);
						etSelectByName.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	/**
	 * Posts the keyboard toggle after time milliseconds; getActivity() is read when the runnable
	 * runs, not when it is posted.
	 */
	private void openKeyboard(Handler mHandler, final int time) {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				((InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE))
						.toggleSoftInput(0,
								InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, time);
	}

	/**
	 * Returns at once when the fragment is not attached to an IndexActivity or when that activity
	 * has isConflict set.
	 */
	public void refresh() {
		IndexActivity indexActivity=(IndexActivity) getActivity();
		if (indexActivity==null) {
			return;
		}
		if(indexActivity.isConflict){
			return;
		}
	}

	/**
	 * networkRL is bound only in onCreateView, so the null check lets this be called before the
	 * view exists.
	 */
	public void showError(){
		if (networkRL != null) {
			networkRL.setVisibility(View.VISIBLE);
		}
	}

	public void hideError(){
		if (networkRL != null) {
			networkRL.setVisibility(View.GONE);
		}
	}

	private void initView(){
		sharedata.getBoolean("isAppFirstChat", false);
	}


	/**
	 * Opens the chat screen by an implicit intent whose action string must match the chat
	 * activity's intent filter; the id travels as the "userId" extra.
	 */
	private void goToChat(String doctor_id){
		Intent intent = new Intent();
		intent.putExtra("userId", doctor_id);
		intent.setAction("com.cyvonor.patient.activity.chat");
		startActivity(intent);
	}

	/**
	 * Runs on the main thread. Message 2 counts worker replies: arg1 of 1 with a non-null obj
	 * marks obj as an account to delete. When callbackCount reaches threadCount, for example 3
	 * replies for 3 threads, the batch ends, both counters return to 0 and the list and unread
	 * count are refreshed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case 1:
				{
					break;
				}
				case 2:
				{
					callbackCount++;
					if (message.arg1 == 1 && message.obj != null) {
						deleteAccounts.add((String) message.obj);
					}
					if (callbackCount == threadCount) {
						isRefreshing = false;
						threadCount = 0;
						callbackCount = 0;
						for (String accountNo:deleteAccounts) {
						}
						refresh();
						((IndexActivity) getActivity()).updateUnread();
					}
					break;
				}
				case 3:
				{
					// Redraws the list from the adapter's current data.
					chatListAdapter.notifyDataSetChanged();
					break;
				}
				case 6:{
					break;
				}
				case 13:
				{
					break;
				}
				default:
					break;
			}
		}
	};



	@Override
	public void onPause() {
		// Only a receiver that has been set is unregistered, since unregistering one that is not
		// registered throws.
		if (receiver != null) {
			context.unregisterReceiver(receiver);
		}
		// commit writes the flag synchronously before the fragment pauses.
		sharedata.edit().putBoolean("isAppFirstChat", false).commit();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void init() {

	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {


	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}


    /**
     * Carries the account number and delete flag for one patient download.
     */
    private class PatientDownloadThread extends Thread {
    	private String accountNo;
    	private boolean delete;
    	PatientDownloadThread (String accountNo, boolean delete) {
    		this.accountNo = accountNo;
    		this.delete = delete;
    	}
    	@Override
    	public void run() {
    		super.run();
    	}
    }

	/**
	 * Sorts chats newest first by lastTime: if A is earlier than B, compare(A, B) returns
	 * B.compareTo(A), a positive value, so B comes before A. A chat with no lastTime is placed
	 * after one that has a time.
	 */
	private class ContentComparator implements Comparator<ChatVO> {
		public int compare(ChatVO arg0, ChatVO arg1) {
			if (arg0.getLastTime() == null) return 1;
			else if (arg1.getLastTime() == null) return -1;
			else return arg1.getLastTime().compareTo(arg0.getLastTime());
		}
	}

	/**
	 * 删除病人广播通知
	 * */
	private class DeletePatitentReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("删除患者广播", "启动");
			String deletePatient=intent.getStringExtra("patient");
			Log.e("需要删除的患者",deletePatient+"  =====");
			// The extra is logged before this check, so a missing patient shows up in the log as
			// null.
			if (deletePatient==null) {
				return;
			}
			// Only patients in patientMap, that is those loaded for the logged-in account in
			// onCreate, lead to a refresh.
			if (!patientMap.containsKey(deletePatient)) {
				return;
			}
			Log.e("删除患者消息记录", "删除患者消息记录");
			refresh();
		}
	}

	/**
	 * 聊天新消息广播通知
	 * */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getStringExtra("from");
			intent.getStringExtra("msgid");
		}

	}

}
