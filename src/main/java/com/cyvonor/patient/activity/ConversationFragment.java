/*
 * Shows the patient's instant-messaging conversation list, which is built from the Tencent IM SDK
 * through ConversationPresenter and kept current by presenter callbacks, app broadcasts and
 * background HTTP requests. Three lists hold conversations: conversationListAll and
 * conversationList track the known conversations, and conversationShowList is the one
 * ConversationAdapter draws, re-sorted with one fixed identifier pinned on top. Worker threads
 * fetch chats, information flows and error logs, then post codes to MyHandler so list and UI work
 * runs on the main thread. Local FinalDb rows fill doctorFriendMap and patientNameMap, which the
 * adapter and ChatStatusLoader read by reference. onAttach must set mainActivity before
 * onCreateView registers the receivers, and onDestroy unregisters them.
 */
package com.cyvonor.patient.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.PatientApplication;
import com.cyvonor.model.ChatRecord;
import com.cyvonor.model.ChatVO;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Patient;
import com.cyvonor.patient.listener.FinalDbUpdateListener;
import com.cyvonor.util.ChatStatusLoader;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.SystemUtils;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.TitleTextView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupCacheInfo;
import com.tencent.imsdk.ext.group.TIMGroupPendencyItem;
import com.tencent.imsdk.ext.message.TIMConversationExt;
import com.tencent.imsdk.ext.message.TIMManagerExt;
import com.tencent.imsdk.ext.message.TIMMessageExt;
import com.tencent.imsdk.ext.sns.TIMFriendFutureItem;
import com.tencent.imsdk.ext.sns.TIMFriendGroup;
import com.tencent.imsdk.ext.sns.TIMFriendshipManagerExt;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.presentation.presenter.ConversationPresenter;
import com.tencent.qcloud.presentation.presenter.FriendshipManagerPresenter;
import com.tencent.qcloud.presentation.viewfeatures.ConversationView;
import com.tencent.qcloud.presentation.viewfeatures.FriendshipMessageView;
import com.tencent.qcloud.presentation.viewfeatures.GroupManageMessageView;
import com.tencent.qcloud.timchat.adapters.ConversationAdapter;
import com.tencent.qcloud.timchat.model.Conversation;
import com.tencent.qcloud.timchat.model.FriendshipConversation;
import com.tencent.qcloud.timchat.model.FriendshipInfo;
import com.tencent.qcloud.timchat.model.GroupManageConversation;
import com.tencent.qcloud.timchat.model.Message;
import com.tencent.qcloud.timchat.model.MessageFactory;
import com.tencent.qcloud.timchat.model.NomalConversation;
import com.tencent.qcloud.timchat.utils.PushUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the three presenter view interfaces, so the IM presenters push conversation,
 * friendship and group-management updates into the callbacks further down.
 */
public class ConversationFragment extends Fragment implements ConversationView,
		FriendshipMessageView, GroupManageMessageView {

	private final String TAG = "ConversationFragment";
	protected Activity mainActivity;
	private ListView listView;
	private MyHandler handler;
	private ConversationAdapter adapter;
	private TextWatcher watcher0;
	private TitleTextView pateTitle;
	private ConversationPresenter presenter;
	private FinalDb finalDb;
	private String nickName;
	private String doctorName;
	/**
	 * Every conversation the fragment knows about; search, delete-by-account and the total unread
	 * count all read this list.
	 */
	private List<Conversation> conversationListAll = new LinkedList<Conversation>();
	/**
	 * Rebuilt by initView with the pinned identifier first; updateGroupInfo and removeConversation
	 * search this list before conversationListAll.
	 */
	private List<Conversation> conversationList = new LinkedList<Conversation>();
	/**
	 * Backing list of the adapter, which keeps the same reference, so it is only cleared and
	 * refilled, never replaced, and each change needs notifyDataSetChanged.
	 */
	private List<Conversation> conversationShowList = new LinkedList<Conversation>();
	private List<String> avatarUrlList = new ArrayList<String>();
	private List<String> groupList;
	/**
	 * Visible row range handed to chatStatusLoader; onScroll sets mEnd to first plus count, while
	 * resume and search set it to the last visible position.
	 */
	private int mStart, mEnd;
	/**
	 * While true, the next onScroll that reports visible rows starts one status load and then
	 * clears the flag.
	 */
	private boolean mFirstIn = true;
	@ViewInject(id = R.id.rl_conn_fail)
	private RelativeLayout connFailRL;
	private FriendshipManagerPresenter friendshipManagerPresenter;
	private FriendshipConversation friendshipConversation;
	private GroupManageConversation groupManageConversation;
	private DialogMsgOpt forceDialog;
	private IMReloginSuccessBroadcastReceiver reloginSuccessBroadcastReceiver;
	private IMReloginConnectingBroadcastReceiver connectingBroadcastReceiver;
	private IMFriendProvileChangedReceiver frcReceiver = null;
	private DeletePatientBroadcastReceiver deletePatientBroadcastReceiver;
	private NetworkChangeReceiverV2 networkChangeReceiverV2;
	/**
	 * Both maps are keyed by account number and shared with the adapter; doctorFriendMap values
	 * can be null when no local Doctor row exists.
	 */
	private Map<String, Patient> patientNameMap = new HashMap<String, Patient>();
	private Map<String, Doctor> doctorFriendMap = new HashMap<String, Doctor>();
	private SharedPreferences sharedata = null;
	private String accountNo = null;
	@ViewInject(click = "click", id = R.id.rl_my_doctors)
	private RelativeLayout myDoctorsRL;
	private ChatStatusLoader chatStatusLoader;
	private int onSearch = 0;
	private PatientLoadSuccessReceiver patientLoadReceiver = null;
	private String appVersion;
	private int currentPage = 0;

	/**
	 * Holds the fragment only weakly, so queued messages do not keep a destroyed fragment alive;
	 * codes are 1 redraw, 2 parse information flow, 3 reload, 100 rebuild friends and 101 delete a
	 * conversation.
	 */
	static class MyHandler extends Handler {
		WeakReference<ConversationFragment> mActivity;

		MyHandler(ConversationFragment activity) {
			mActivity = new WeakReference<ConversationFragment>(activity);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			ConversationFragment ca = mActivity.get();
			// The fragment has been collected, so the message is dropped.
			if (ca == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				ca.refreshListView();
				break;
			case 3:
				ca.reloadConversation();
				break;
			case 100:
				ca.resetFriendList();
				break;
			case 101:
				ca.delConversationByAccountNo(msg.getData().getString(
						"deleteAccountNo"));
				break;
			case 2:
				ca.parseInformationFlow(msg.getData().getString("resultJsonStr"));
				break;
			}
		}
	}

	/**
	 * Writes nothing into outState, so on recreation the lists are rebuilt from the presenter
	 * rather than from the bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is cached in a field; if it is still attached to an earlier parent it
		// is detached here so it can be returned again.
		if (view != null) {
			if (view.getParent() != null) {
				ViewGroup parent = (ViewGroup) view.getParent();
				parent.removeAllViews();
			}
		}
		sharedata = PatientApplication.getContext().getSharedPreferences(
				"data", Context.MODE_PRIVATE);
		// An empty account number is used when nobody is logged in; every database query and
		// server request below uses this value.
		accountNo = sharedata.getString("loginname", "");
		// Opens or creates the local database at schema version 4, with FinalDbUpdateListener
		// handling upgrades.
		finalDb = FinalDb.create(PatientApplication.getInstance(),
				"ananjiayouhaoyi_forpatient.db", true, 4,
				new FinalDbUpdateListener());
		chatStatusLoader = ChatStatusLoader.getInstance(mainActivity);
		mFirstIn = true;
		handler = new MyHandler(this);
		// Inflation and listener wiring happen once; later calls reuse the view, the adapter and
		// the list references.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_conversation, container,
					false);
			FinalActivity.initInjectedView(this, view);
			pateTitle = (TitleTextView) view.findViewById(R.id.page_title);
			listView = (ListView) view.findViewById(R.id.lv_patient);
			adapter = new ConversationAdapter(mainActivity, R.layout.item_conversation,
					conversationShowList, patientNameMap, doctorFriendMap);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// The cast requires the tapped row to be a NomalConversation; initView and
					// updateMessage add only that type to the shown list.
					NomalConversation conversation = (NomalConversation) conversationShowList
							.get(position);
					ChatActivity.navToChat(mainActivity, conversation.getIdentify(),
							conversation.getType(), "");
				}
			});
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Status tags load only once scrolling stops; while the list moves, pending
					// tasks are cancelled so rows that scroll past start no work.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						chatStatusLoader.loadTagImageViewInListView(mStart, mEnd,
								conversationShowList, accountNo, listView, doctorFriendMap);
					} else {
						chatStatusLoader.cancelAllTask();
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// For example, first visible row 3 with 5 rows visible gives mStart 3 and mEnd
					// 8.
					mStart = firstVisibleItem;
					mEnd = firstVisibleItem + visibleItemCount;
					if (mFirstIn && visibleItemCount > 0) {
						chatStatusLoader.loadTagImageViewInListView(mStart, mEnd,
								conversationShowList, accountNo, listView,
								doctorFriendMap);
						mFirstIn = false;
					}
				}
			});
			registerForContextMenu(listView);
			if (conversationListAll.size() == 0) {
				pateTitle.setText("咨询");
			}
		}
		adapter.notifyDataSetChanged();
		// Each receiver is registered on the application context and guarded by a null check, so a
		// repeated onCreateView does not register it twice.
		if (frcReceiver == null) {
			frcReceiver = new IMFriendProvileChangedReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("action.im.friend.profile.changed");
			mainActivity.getApplicationContext().registerReceiver(frcReceiver,
					filter);
		}
		if (patientLoadReceiver == null) {
			patientLoadReceiver = new PatientLoadSuccessReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("activity.patient.load.success");
			mainActivity.getApplicationContext().registerReceiver(patientLoadReceiver,
					filter);
		}
		if (reloginSuccessBroadcastReceiver == null) {
			reloginSuccessBroadcastReceiver = new IMReloginSuccessBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("action.im.connected.success");
			mainActivity.getApplicationContext().registerReceiver(reloginSuccessBroadcastReceiver,
					filter);
		}
		if (connectingBroadcastReceiver == null) {
			connectingBroadcastReceiver = new IMReloginConnectingBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("action.im.connecting");
			mainActivity.getApplicationContext().registerReceiver(connectingBroadcastReceiver,
					filter);
		}
		if (deletePatientBroadcastReceiver == null) {
			deletePatientBroadcastReceiver = new DeletePatientBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("action.deletePatient");
			mainActivity.getApplicationContext().registerReceiver(deletePatientBroadcastReceiver,
					filter);
		}
		if (networkChangeReceiverV2 == null) {
			networkChangeReceiverV2 = new NetworkChangeReceiverV2();
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			mainActivity
					.getApplicationContext()
					.registerReceiver(networkChangeReceiverV2,
							filter);
		}
		// A new presenter is created each time; getConversation answers through initView, which
		// fills the three lists.
		presenter = new ConversationPresenter(this);
		presenter.getConversation();
		return view;
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) mainActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mainActivity.getWindow().getDecorView()
				.getWindowToken(), 0);
	}

	private EditText mSearchET;
	private TextView cancelSearchTV;

	private void initSearchView() {
	}

	/**
	 * Rebuilds the shown list from conversationListAll, keeping only doctors in doctorFriendMap
	 * whose name contains nickName; a blank nickName leaves the list empty. A null name is
	 * compared as "", so it never matches a non-blank nickName.
	 */
	private void searchConversations() {
		conversationShowList.clear();
		if (!UtilString.isBlank(nickName)) {
			for (Conversation conv : conversationListAll) {
				String identify = conv.getIdentify();
				if (doctorFriendMap.containsKey(identify)) {
					String name = conv.getName();
					name = name == null ? "" : name;
					if (name.indexOf(nickName) >= 0)
						conversationShowList.add(conv);
				}
			}
		}
		sortConversions();
		refreshListView();
		// The list content changed, so the visible range is re-read from the ListView and status
		// tags are reloaded for it.
		mFirstIn = true;
		mStart = listView.getFirstVisiblePosition();
		mEnd = listView.getLastVisiblePosition();
		chatStatusLoader.loadTagImageViewInListView(mStart, mEnd,
				conversationShowList, accountNo, listView, doctorFriendMap);
	}

	/**
	 * Doubles single quotes so a value can sit inside a quoted SQL literal.
	 */
	private static String escapeSql(String value) {
		// For example, O'Neil becomes O''Neil, so the quote does not end the literal.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns the first stored chat for this account between the two ids in either direction, so
	 * chatId1 A and chatId2 B match rows A to B and B to A; returns null when none match.
	 */
	private ChatVO getChatVO(String chatId1, String chatId2, String accountNo) {
		List<ChatVO> chats = finalDb
				.findAllByWhere(
						ChatVO.class,
						"accountNo='"
								+ escapeSql(accountNo)
								+ "' and ( ( fromAccountNo ='"
								+ escapeSql(chatId1)
								+ "' and toAccountNo='"
								+ escapeSql(chatId2)
								+ "') or (fromAccountNo ='"
								+ escapeSql(chatId2)
								+ "' and toAccountNo='" + escapeSql(chatId1) + "') )");
		if (chats != null && chats.size() > 0) {
			return chats.get(0);
		}
		return null;
	}

	/**
	 * Fills patientNameMap from local rows for this account, then posts code 1 so the redraw runs
	 * on the main thread even when called from getLocalPatientsThread. On an error, the entries
	 * already put stay in the map.
	 */
	private void loadPatientsFromLocal() {
		try {
			List<Patient> patients = finalDb.findAllByWhere(Patient.class,
					"doctorAccountNo = '" + escapeSql(this.accountNo) + "'");
			if (patients != null && patients.size() > 0) {
				for (Patient patient : patients) {
					patientNameMap.put(patient.getAccountNo(), patient);
				}
				handler.sendEmptyMessage(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first local Doctor whose accountNo matches, or null when there is none or the
	 * query throws.
	 */
	private Doctor getLocalDoctor(String doctorAccountNo) {
		try {
			List<Doctor> doctors = finalDb.findAllByWhere(Doctor.class,
					"accountNo = '" + escapeSql(doctorAccountNo) + "'");
			if (doctors != null && doctors.size() > 0) {
				return doctors.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Unregisters from the same application context used for registering; setting each field to
	 * null lets a later onCreateView register again.
	 */
	@Override
	public void onDestroy() {
		if (frcReceiver != null) {
			mainActivity.getApplicationContext().unregisterReceiver(frcReceiver);
			frcReceiver = null;
		}
		if (patientLoadReceiver != null) {
			mainActivity.getApplicationContext().unregisterReceiver(patientLoadReceiver);
			patientLoadReceiver = null;
		}
		if (reloginSuccessBroadcastReceiver != null) {
			mainActivity.getApplicationContext().unregisterReceiver(reloginSuccessBroadcastReceiver);
			reloginSuccessBroadcastReceiver = null;
		}
		if (connectingBroadcastReceiver != null) {
			mainActivity.getApplicationContext().unregisterReceiver(connectingBroadcastReceiver);
			connectingBroadcastReceiver = null;
		}
		if (deletePatientBroadcastReceiver != null) {
			mainActivity.getApplicationContext().unregisterReceiver(deletePatientBroadcastReceiver);
			deletePatientBroadcastReceiver = null;
		}
		if (networkChangeReceiverV2 != null) {
			mainActivity.getApplicationContext()
					.unregisterReceiver(
							networkChangeReceiverV2);
			networkChangeReceiverV2 = null;
		}
		super.onDestroy();
	}

	/**
	 * Asks the IM SDK for the single friend group named in names and maps every member account to
	 * its local Doctor row. It then refreshes FriendshipInfo and posts code 100 so resetFriendList
	 * runs on the main thread.
	 */
	private void syncLoadFriendGroup() {
		List<String> names = new ArrayList<String>();
		names.add("医生");
		TIMFriendshipManagerExt.getInstance().getFriendGroups(names,
				new TIMValueCallBack<List<TIMFriendGroup>>() {
					@Override
					public void onError(int i, String s) {
						Log.e(TAG, "get message error" + s);
					}

					@Override
					public void onSuccess(List<TIMFriendGroup> timFriendGroups) {
						if (timFriendGroups != null && timFriendGroups.size() > 0) {
							for (TIMFriendGroup group : timFriendGroups) {
								// Overwrites any entry syncFriendsGroup put for the same account,
								// with null when no local Doctor row has that accountNo.
								for (String accountNo : group.getUsers()) {
									doctorFriendMap.put(accountNo,
											getLocalDoctor(accountNo));
								}
							}
						}
						FriendshipInfo.getInstance().refresh();
						handler.sendEmptyMessage(100);
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts the information-flow request first, then rebuilds the list; the empty-list check
		// below reads the SDK's own conversation list, not the fragment's.
		new getInformationFlowThread().start();
		resumeConversation();
		try {
			List<TIMConversation> conversations = TIMManagerExt.getInstance()
					.getConversationList();
			if (conversations == null || conversations.size() <= 0) {
				// report an empty conversation list at most once a day
				if (NetworkUtil.isNetworkAvail(mainActivity)) {
					// The key is per account and holds today's date in DATE_EN format. When the
					// stored date equals today nothing happens; otherwise today is stored before
					// the report, so a failed report is not retried that day.
					String nowString = UtilDate.formateDateToString(new Date(),
							UtilDate.DATE_EN);
					String key = "systemErrorConverstionList_" + accountNo;
					String lastDateString = sharedata.getString(key, "");
					if (lastDateString == null
							|| !lastDateString.equals(nowString)) {
						sharedata.edit().putString(key, nowString).commit();
						addSystemError();
						gotoWelcomePage();
					}
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Needs listView, adapter and chatStatusLoader from onCreateView. It re-syncs doctors,
	 * re-sorts, resets push state, reloads status tags for the visible rows, and refetches chats
	 * in the background.
	 */
	private void resumeConversation() {
		syncLoadFriendGroup();
		refresh();
		PushUtil.getInstance().reset();
		mFirstIn = true;
		mStart = listView.getFirstVisiblePosition();
		mEnd = listView.getLastVisiblePosition();
		chatStatusLoader.loadTagImageViewInListView(mStart, mEnd,
				conversationShowList, accountNo, listView, doctorFriendMap);
		new loadMyChatsThread().start();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Posts this patient's account to the server and saves each returned chat locally with
	 * accountNo stamped on it. Code 1 is posted only when a response arrived, and a JSON error
	 * stops the remaining items.
	 */
	private class loadMyChatsThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", accountNo);
				params.put("fromAccountType", "patient");
				String result = WebRequestUtils.getInstance(mainActivity)
						.synPost("https://m.clinic.example/gateway/getMyChats.action", params);
				if (result != null) {
					JSONObject responseObject = new JSONObject(result);
					if (responseObject.has("chats")) {
						JSONArray array = responseObject.getJSONArray("chats");
						if (array != null && array.length() > 0) {
							for (int i = 0; i < array.length(); i++) {
								Gson gson = new Gson();
								String str = array.getString(i);
								// Blank array entries are skipped rather than handed to Gson.
								if (!Util.isEmpty(str)) {
									ChatVO vo = gson.fromJson(str,ChatVO.class);
									if (vo != null) {
										vo.setAccountNo(accountNo);
										// saveChatVO replaces any stored row with the same chatId
										// for this account.
										saveChatVO(vo);
									}
								}
							}
						}
					}
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	private View view;

	private class getLocalPatientsThread extends Thread {
		@Override
		public void run() {
			// Runs the database read off the main thread; the redraw comes back through the
			// handler.
			loadPatientsFromLocal();
			super.run();
		}
	}

	/**
	 * Sends the raw response to the handler as code 2, so parseInformationFlow and its
	 * startActivity calls run on the main thread.
	 */
	private class getInformationFlowThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "patient");
				params.put("fromAccountNo", accountNo);
				String result = WebRequestUtils.getInstance(mainActivity)
						.synPost("https://m.clinic.example/gateway/getInformationFlowsForPatient.action",
								params);
				if (!UtilString.isBlank(result)) {
					android.os.Message msg = handler.obtainMessage(2);
					msg.getData().putString("resultJsonStr", result);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * Acts only when VedioCallActivity is not already on top. A voiceOrderNo wins over a detailId,
	 * and the call screen opens only when the matching close-by field is blank. For example,
	 * voiceOrderNo V1, doctorAccountNo D1 and an empty voiceCloseBy open VedioCallActivity with
	 * orderNo V1. A missing key makes getString throw, which is caught, and nothing opens.
	 */
	private void parseInformationFlow(String resultJsonStr) {
		try {
			JSONObject responseObject = new JSONObject(resultJsonStr);
			if (!SystemUtils.isTopActivity(mainActivity,
					"com.cyvonor.patient.activity.VedioCallActivity")) {
				if (responseObject.has("vedioOrder")) {
					JSONObject vedioOrderObject = responseObject
							.getJSONObject("vedioOrder");
					String vedioOrderDetailId = vedioOrderObject
							.getString("vedioDetailId");
					String vedioTitle = vedioOrderObject.getString("vedioTitle");
				}
				if (responseObject.has("voiceOrderNo")) {
					String voiceOrderNo = responseObject
							.getString("voiceOrderNo");
					String doctorAccountNo = responseObject
							.getString("doctorAccountNo");
					String voiceCloseBy = responseObject
							.getString("voiceCloseBy");
					if (UtilString.isBlank(voiceCloseBy)) {
						Intent intent = new Intent(mainActivity,
								VedioCallActivity.class);
						intent.putExtra("orderNo", voiceOrderNo);
						intent.putExtra("doctorAccountNo", doctorAccountNo);
						startActivity(intent);
					}
				} else if (responseObject.has("detailId")) {
					String detailId = responseObject.getString("detailId");
					String orderNo = responseObject.getString("vedioOrderNo");
					String doctorAccountNo = responseObject
							.getString("vedioDoctorAccountNo");
					String vedioCloseBy = responseObject
							.getString("vedioCloseBy");
					if (UtilString.isBlank(vedioCloseBy)) {
						Intent intent = new Intent(mainActivity,
								VedioCallActivity.class);
						intent.putExtra("orderNo", orderNo);
						intent.putExtra("detailId", detailId == null ? ""
								: detailId);
						intent.putExtra("doctorAccountNo", doctorAccountNo);
						startActivity(intent);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both branches append, so conversationList ends as a copy of conversationListAll in the same
	 * order.
	 */
	private void resetFriendList() {
		conversationList.clear();
		Iterator<Conversation> iterator = conversationListAll.iterator();
		while (iterator.hasNext()) {
			Conversation info = iterator.next();
			String identify = info.getIdentify();
			if (identify.equals("100123")) {
				conversationList.add(info);
			} else {
				conversationList.add(info);
			}
		}
		return;
	}

	private void gotoWelcomePage() {}

	/**
	 * Posts one error-log entry with the app version read by addSystemError; the server's reply is
	 * not examined.
	 */
	private class addSystemErrorThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "patient");
				params.put("fromAccountNo", accountNo);
				params.put("content", "患者咨询窗口会话列表获取失败，空,版本号："
						+ appVersion);
				WebRequestUtils.getInstance(mainActivity)
						.synPost("https://m.clinic.example/gateway/addAppSystemErrorLog.action",
								params);
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * Reads versionName, or "" on failure, and the doctor name from the cached JSON under "doctor"
	 * plus the account number. appVersion is set before the thread starts, so the thread sees it.
	 */
	private void addSystemError() {
		try {
			PackageManager manager = mainActivity.getApplicationContext().getPackageManager();
			PackageInfo info = manager.getPackageInfo(mainActivity.getPackageName(), 0);
			appVersion = info.versionName;
		} catch (Exception e) {
		}
		appVersion = appVersion == null ? "" : appVersion;
		try {
			String doctorString = sharedata
					.getString("doctor" + accountNo, "");
			if (!doctorString.equals("")) {
				Doctor doctor = new Gson().fromJson(doctorString,
						Doctor.class);
				doctorName = doctor.getName();
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		doctorName = doctorName == null ? "" : doctorName;
		new addSystemErrorThread().start();
	}

	/**
	 * Reached through handler code 3 after a relogin broadcast; getConversation answers through
	 * initView, and any exception is swallowed.
	 */
	private void reloadConversation() {
		try {
			pateTitle.setText("咨询");
			presenter.getConversation();
			refreshListView();
			if (conversationListAll.size() == 0) {
				gotoWelcomePage();
			}
		} catch (Exception e) {}
	}

	private void refreshListView() {
		adapter.notifyDataSetChanged();
		checkUnReadNum();
	}

	/**
	 * Writes a raw IM message (JSON) into the local "message" table.
	 * Custom messages are stored as "J?*" + desc [+ "*" + data] + "?" + ext.
	 */
	private void initIMMsg(SQLiteDatabase db, String originalMessage, int id) {
		try {
			JSONObject msgObject = new JSONObject(originalMessage);
			long msgTime = msgObject.getLong("MsgTime");
			String fromAccount = msgObject.getString("From_Account");
			String sid = msgObject.getString("To_Account");
			// The stored sid is the other party: with accountNo P1, From P1 and To D1 give sid D1
			// and is_self 1, while From D1 gives sid D1 and is_self 0.
			int isSelf = fromAccount.equals(accountNo) ? 1 : 0;
			if (isSelf == 0) {
				sid = fromAccount;
			}
			String msgRandom = msgObject.getString("MsgRandom");
			String msgSeq = msgObject.getString("MsgSeq");
			JSONObject contentObject = msgObject.getJSONArray("MsgBody")
					.getJSONObject(0).getJSONObject("MsgContent");
			String content;
			// Custom messages are recognised by an Ext field. Desc a, Data b and Ext c give
			// J?*a*b?c; without Data the result is J?*a?c.
			if (contentObject.has("Ext")) {
				String custom = "J?*";
				if (contentObject.has("Desc")) {
					custom = "J?*" + contentObject.getString("Desc");
				}
				if (contentObject.has("Data")) {
					custom = custom + "*" + contentObject.getString("Data");
				}
				content = custom + "?" + contentObject.getString("Ext");
			} else {
				content = contentObject.getString("Text");
			}
			ContentValues values = new ContentValues();
			values.put("id", id);
			values.put("type", 1);
			values.put("sid", sid);
			values.put("time", msgTime);
			values.put("is_self", isSelf);
			values.put("is_read", 1);
			values.put("status", 2);
			values.put("seq", msgSeq);
			values.put("rand", msgRandom);
			values.put("flag", 0);
			values.put("sender", fromAccount);
			values.put("content", content);
			// The insert is attempted only on an open database, and the returned row id, or -1, is
			// logged.
			if (db.isOpen()) {
				Log.e("init", "num==" + db.insert("message", null, values));
			} else {
				Log.e("init", "emdb is not open");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds a TIMMessage from the stored JSON of a ChatRecord. It takes only the first body
	 * element, stamps the original time and sender, saves it into the conversation through the SDK
	 * and wraps it with MessageFactory. It returns null for an empty record, an unhandled type or
	 * malformed JSON.
	 */
	private Message parseMsgFromChatRecord(TIMConversationExt conversationExt,
			ChatRecord record) {
		try {
			String originalMessage = record.getOriginalMessage();
			if (Util.isEmpty(originalMessage)) {
				return null;
			}
			JSONObject msgObject = new JSONObject(originalMessage);
			long msgTime = msgObject.getLong("MsgTime");
			String fromAccount = msgObject.getString("From_Account");
			// The value is read only so that a record without To_Account throws and is rejected.
			msgObject.getString("To_Account");
			JSONObject bodyObject = msgObject.getJSONArray("MsgBody")
					.getJSONObject(0);
			String msgType = bodyObject.getString("MsgType");
			JSONObject contentObject = bodyObject.getJSONObject("MsgContent");
			// image messages are not restored
			TIMMessage timMessage = null;
			if (msgType.equals("TIMCustomElem")) {
				timMessage = initCustomMsg(contentObject.getString("Desc"),
						contentObject.getString("Data"),
						contentObject.getString("Ext"));
			} else if (msgType.equals("TIMTextElem")) {
				timMessage = initTextMsg(contentObject.getString("Text"));
			}
			if (timMessage == null) {
				return null;
			}
			TIMMessageExt messageExt = new TIMMessageExt(timMessage);
			messageExt.setTimestamp(msgTime);
			messageExt.setSender(fromAccount);
			conversationExt.saveMessage(timMessage, fromAccount, true);
			return MessageFactory.getMessage(timMessage);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Data is attached only when non-empty, while ext must be non-null because getBytes is called
	 * on it unconditionally.
	 */
	private TIMMessage initCustomMsg(String desc, String data, String ext) {
		TIMMessage timMessage = new TIMMessage();
		TIMCustomElem elem = new TIMCustomElem();
		if (data != null && !data.equals("")) {
			elem.setData(data.getBytes());
		}
		elem.setDesc(desc);
		elem.setExt(ext.getBytes());
		timMessage.addElement(elem);
		return timMessage;
	}

	private TIMMessage initTextMsg(String text) {
		TIMMessage timMessage = new TIMMessage();
		TIMTextElem elem = new TIMTextElem();
		elem.setText(text);
		timMessage.addElement(elem);
		return timMessage;
	}

	private TIMMessage initImageMsg(String path, boolean isOrigin) {
		TIMMessage timMessage = new TIMMessage();
		TIMImageElem elem = new TIMImageElem();
		elem.setPath(path);
		// isOrigin true sets level 0, otherwise level 1.
		elem.setLevel(isOrigin ? 0 : 1);
		timMessage.addElement(elem);
		return timMessage;
	}

	public class NetworkChangeReceiverV2 extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Shows the connection-failure bar whenever there is no available active network and
			// hides it otherwise; it needs the views from onCreateView.
			ConnectivityManager connectivityManager = (ConnectivityManager) mainActivity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isAvailable()) {
				connFailRL.setVisibility(View.GONE);
			} else {
				pateTitle.setText("咨询");
				connFailRL.setVisibility(View.VISIBLE);
			}
		}
	}

	public class IMReloginSuccessBroadcastReceiver extends BroadcastReceiver {
		private Context context;
		private final String TAG = "IMReloginSuccessBroadcastReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			this.context = context;
			pateTitle.setText("咨询");
			// The reload goes through handler code 3, which calls reloadConversation on the main
			// thread.
			handler.sendEmptyMessage(3);
		}
	}

	public class IMReloginConnectingBroadcastReceiver extends BroadcastReceiver {
		private Context context;
		private final String TAG = "IMReloginConnectingBroadcastReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			this.context = context;
			pateTitle.setText("咨询");
		}
	}

	private void checkUnReadNum() {
		long unreadNumAll = 0;
		for (Conversation conversation : conversationList) {
			unreadNumAll += conversation.getUnreadNum();
		}
	}

	/**
	 * With no conversations and an available network, broadcasts the offline action so another
	 * component can react; without a network it does nothing.
	 */
	private void checkConversationList() {
		if (conversationListAll == null || conversationListAll.size() <= 0) {
			if (!NetworkUtil.isNetworkAvail(mainActivity)) {
				return;
			}
			Intent intent = new Intent("action.im.disconnected.offline");
			getActivity().sendBroadcast(intent);
		}
	}

	public class DeletePatientBroadcastReceiver extends BroadcastReceiver {
		private Context context;
		private final String TAG = "DeletePatientBroadcastReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			this.context = context;
			// The account to remove comes from the patient extra and is handed to
			// delConversationByAccountNo through handler code 101.
			String deleteAccountNo = intent.getStringExtra("patient");
			android.os.Message msg = handler.obtainMessage(101);
			msg.getData().putString("deleteAccountNo", deleteAccountNo);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Finds the first conversation in conversationListAll with this identifier and removes it
	 * locally only after the presenter reports a successful delete. The re-sort and redraw at the
	 * end run for every call, including a blank account.
	 */
	public void delConversationByAccountNo(String deleteAccountNo) {
		if (!UtilString.isBlank(deleteAccountNo)) {
			Conversation delConversation = null;
			for (Conversation oldConversation : conversationListAll) {
				if (oldConversation.getIdentify() != null
						&& oldConversation.getIdentify().equals(
								deleteAccountNo)) {
					delConversation = oldConversation;
					break;
				}
			}
			if (delConversation != null) {
				NomalConversation nomalConversation = (NomalConversation) delConversation;
				if (presenter.delConversation(
						nomalConversation.getType(),
						nomalConversation.getIdentify())) {
					delLocalConversation(nomalConversation);
					adapter.notifyDataSetChanged();
				}
			}
		}
		refresh();
		refreshListView();
	}

	/**
	 * Removes the first element equal to delConversation from each of the three lists, using
	 * Conversation.equals. After the first list, the parameter is replaced by the stored instance,
	 * so later comparisons use the object that was actually held.
	 */
	private void delLocalConversation(Conversation delConversation) {
		Iterator<Conversation> iterator = conversationListAll.iterator();
		while (iterator.hasNext()) {
			Conversation conversationInfo = iterator.next();
			if (delConversation.equals(conversationInfo)) {
				delConversation = (NomalConversation) conversationInfo;
				iterator.remove();
				break;
			}
		}
		iterator = conversationList.iterator();
		while (iterator.hasNext()) {
			if (delConversation.equals(iterator.next())) {
				iterator.remove();
				break;
			}
		}
		iterator = conversationShowList.iterator();
		while (iterator.hasNext()) {
			if (delConversation.equals(iterator.next())) {
				iterator.remove();
				break;
			}
		}
	}

	/**
	 * A null message only redraws, and system conversations are ignored. Otherwise any existing
	 * entry for the conversation, matched by equals, is removed from all three lists and a fresh
	 * NomalConversation carrying the new last message is appended to each. refresh then re-sorts
	 * so it does not stay at the end.
	 */
	@Override
	public void updateMessage(TIMMessage message) {
		if (message == null) {
			adapter.notifyDataSetChanged();
			return;
		}
		if(message.getConversation().getType() == TIMConversationType.System){
			return;
		}
		NomalConversation conversation = new NomalConversation(message.getConversation());
		delLocalConversation(conversation);
		Message newMessage = MessageFactory.getMessage(message);
		Log.e(TAG, newMessage.toString());
		conversation.setLastMessage(newMessage);
		conversationShowList.add(conversation);
		conversationList.add(conversation);
		conversationListAll.add(conversation);
		refresh();
		refreshListView();
	}

	@Override
	public void updateFriendshipMessage()
	{
		friendshipManagerPresenter.getFriendshipLastMessage();
	}

	/**
	 * Redraws only when the updated group's id matches a conversation in conversationList.
	 */
	@Override
	public void updateGroupInfo(TIMGroupCacheInfo groupInfo)
	{
		for(Conversation conversation:conversationList){
			if(conversation.getIdentify() != null && conversation.getIdentify().equals(groupInfo.getGroupInfo().getGroupId())){
				adapter.notifyDataSetChanged();
				return;
			}
		}
	}

	/**
	 * A match in conversationList is removed from all three lists. Otherwise only
	 * conversationListAll is searched, and a match there is removed from that list alone.
	 */
	@Override
	public void removeConversation(String identify) {
		Iterator<Conversation> iterator = conversationList.iterator();
		while (iterator.hasNext()) {
			Conversation conversation = iterator.next();
			if (conversation.getIdentify() != null && conversation.getIdentify().equals(identify)) {
				delLocalConversation(conversation);
				adapter.notifyDataSetChanged();
				return;
			}
		}
		iterator = conversationListAll.iterator();
		while(iterator.hasNext()){
			Conversation conversation = iterator.next();
			if (conversation.getIdentify() != null && conversation.getIdentify().equals(identify)) {
				iterator.remove();
				return;
			}
		}
	}

	/**
	 * Re-sorts the shown list and pushes the total unread count to IndexActivity's badge. It does
	 * not redraw, so callers follow it with refreshListView or notifyDataSetChanged.
	 */
	@Override
	public void refresh() {
		sortConversions();
		if(mainActivity instanceof IndexActivity){
			((IndexActivity)mainActivity).setMsgUnread(getTotalUnreadNum());
		}
	}

	/**
	 * The friendship entry is created once and then updated in place. It is added to
	 * conversationList and conversationListAll but not to the shown list, so it counts toward
	 * unread totals without becoming a row.
	 */
	@Override
	public void onGetFriendshipLastMessage(TIMFriendFutureItem message, long unreadCount) {
		if(friendshipConversation == null){
			friendshipConversation = new FriendshipConversation(message);
			conversationList.add(friendshipConversation);
			conversationListAll.add(friendshipConversation);
		}else{
			friendshipConversation.setLastMessage(message);
		}
		friendshipConversation.setUnreadCount(unreadCount);
		sortConversions();
		refresh();
	}

	@Override
	public void onGetFriendshipMessage(List<TIMFriendFutureItem> messages)
	{
		friendshipManagerPresenter.getFriendshipLastMessage();
	}

	@Override
	public void onGetGroupManageLastMessage(TIMGroupPendencyItem message, long unreadCount)
	{
		// Same pattern as the friendship entry: created once, updated afterwards, counted in
		// unread totals but not shown.
		if(groupManageConversation == null)
		{
			groupManageConversation = new GroupManageConversation(message);
			conversationList.add(groupManageConversation);
			conversationListAll.add(groupManageConversation);
		}else{
			groupManageConversation.setLastMessage(message);
		}
		groupManageConversation.setUnreadCount(unreadCount);
		refresh();
	}

	@Override
	public void onGetGroupManageMessage(List<TIMGroupPendencyItem> messages) {
	}

	@Override
	public void initView(List<TIMConversation> conversationList) {
		// Loads local doctors first, so doctorFriendMap is filled before the adapter draws the
		// rows.
		syncFriendsGroup();
		this.conversationList.clear();
		avatarUrlList.clear();
		groupList = new ArrayList<String>();
		List<Conversation> tmpConversationList = new LinkedList<Conversation>();
		// Keeps only C2C and Group conversations. The pinned identifier goes first and the rest
		// follow in SDK order, then all three lists are set to the same contents and sorted.
		for (TIMConversation item : conversationList) {
			switch (item.getType()) {
			case C2C:
			case Group:
				NomalConversation conv = new NomalConversation(item);
				String avatarUrl = conv.getAvatarUrl();
				if (!TextUtils.isEmpty(avatarUrl)) {
					avatarUrlList.add(avatarUrl);
				}
				// The identifier must be non-null here, because equals is called on it directly.
				if (conv.getIdentify().equals("100123")) {
					this.conversationList.add(conv);
				} else {
					tmpConversationList.add(conv);
				}
				break;
			case System:
				break;
			default:
				break;
			}
		}
		this.conversationList.addAll(tmpConversationList);
		conversationShowList.clear();
		conversationShowList.addAll(this.conversationList);
		conversationListAll.clear();
		conversationListAll.addAll(this.conversationList);
		sortConversions();
		refreshListView();
	}

	/**
	 * Keeps the conversation "100123" pinned on top and sorts the rest.
	 */
	private void sortConversions() {
		List<Conversation> tmpList = new LinkedList<Conversation>();
		Conversation top = null;
		for (Conversation info : conversationShowList) {
			String identify = info.getIdentify();
			if (identify.equals("100123")) {
				top = info;
			} else {
				tmpList.add(info);
			}
		}
		// The rest are ordered by Conversation's own compareTo; for example, a shown list of A,
		// the pinned row and B becomes the pinned row followed by the sorted A and B. If more than
		// one row has the pinned identifier, only the last is kept.
		Collections.sort(tmpList);
		conversationShowList.clear();
		if (top != null) {
			conversationShowList.add(top);
		}

		conversationShowList.addAll(tmpList);
		return;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The delete entry is offered only for NomalConversation rows that are not the pinned
		// conversation.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Conversation conversation = conversationShowList.get(info.position);
		if (!(conversation instanceof NomalConversation)) {
			return;
		}
		if (!conversation.getIdentify().equals("100123")) {
			menu.add(0, 1, 0, getString(R.string.conversation_del));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Item id 1 is the delete entry added in onCreateContextMenu; the local lists change only
		// after the presenter reports success.
		NomalConversation conversation = (NomalConversation) conversationShowList
				.get(menuInfo.position);
		switch (item.getItemId()) {
		case 1:
			if (conversation != null) {
				if (presenter.delConversation(conversation.getType(),
						conversation.getIdentify())) {
					delLocalConversation(conversation);
					adapter.notifyDataSetChanged();
				}
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sums unread counts over conversationListAll and skips null entries, so friendship and
	 * group-management entries count even though they are not shown.
	 */
	private int getTotalUnreadNum() {
		int unread = 0;
		for (Conversation conversation : conversationListAll) {
			if (conversation != null) {
				unread += conversation.getUnreadNum();
			}
		}
		return unread;
	}

	/**
	 * Bound through the ViewInject click attribute on rl_my_doctors and opens the doctor list.
	 */
	public void click(View view) {
		if (view.getId() == R.id.rl_my_doctors) {
			Intent intent = new Intent(mainActivity, DoctorListActivity.class);
			mainActivity.startActivity(intent);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Every later use of mainActivity, including receiver registration in onCreateView,
		// depends on this being set first.
		this.mainActivity = activity;
	}

	private class IMFriendProvileChangedReceiver extends
			BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// A profile change re-syncs the doctor group, then re-sorts and redraws the list.
			syncLoadFriendGroup();
			refresh();
			refreshListView();
		}
	}

	/**
	 * Adds or overwrites doctorFriendMap entries from local Doctor rows linked to this patient,
	 * and never removes existing entries.
	 */
	private void syncFriendsGroup() {
		try {
			List<Doctor> doctors = finalDb.findAllByWhere(Doctor.class, "patientAccountNo = '" + escapeSql(accountNo) + "'");
			if (doctors != null && doctors.size() > 0) {
				for (Doctor doctor : doctors) {
					doctorFriendMap.put(doctor.getAccountNo(), doctor);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class PatientLoadSuccessReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("患者信息加载成功通知", "启动");
			// Reloads patientNameMap on the receiving thread, then re-sorts and updates the unread
			// badge.
			loadPatientsFromLocal();
			refresh();
		}
	}

	private void saveChatVO(ChatVO chatVO) {
		// Deleting by account and chatId before the save keeps at most one stored row per chat for
		// each account; chatId is numeric, so it is not quoted.
		finalDb.deleteByWhere(ChatVO.class, "accountNo='" + escapeSql(accountNo)
				+ "' and chatId=" + String.valueOf(chatVO.getChatId()));
		finalDb.save(chatVO);
	}
}
