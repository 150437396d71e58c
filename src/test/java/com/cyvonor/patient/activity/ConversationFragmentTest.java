/*
 * Tests the 咨询 tab and ChatActivity on messages written straight into the IM SDK's conversation
 * store before IndexActivity is built. Each test puts messages and launches the index. It then
 * reads rows through the list adapter or the visible children and checks the order, last message,
 * time, unread badge and tab title. Later steps drive broadcasts, the lifecycle through the
 * controller, and the local FinalDb. Effects from other threads are awaited with waitFor; idle()
 * is enough for work already posted on the main looper.
 */
package com.cyvonor.patient.activity;

import static com.tencent.imsdk.TIMConversationType.C2C;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.AppTestCase;
import com.cyvonor.model.ChatVO;
import com.cyvonor.model.Doctor;
import com.cyvonor.patient.listener.FinalDbUpdateListener;
import com.google.gson.Gson;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.ext.message.TIMManagerExt;
import com.tencent.imsdk.ext.sns.TIMFriendshipManagerExt;
import com.tencent.qcloud.ui.DiagnosisMsg;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/** The 咨询 tab (ConversationFragment inside IndexActivity) and ChatActivity, on IM data put in as the IM server would. */
public class ConversationFragmentTest extends AppTestCase {
	private ActivityController<IndexActivity> ctl;
	private IndexActivity index;
	private ListView list;

	private static TIMElem text(String s) {
		TIMTextElem e = new TIMTextElem();
		e.setText(s);
		return e;
	}

	/**
	 * A custom element whose ext JSON has pushType patientDiagnosis; its desc is what the list
	 * shows as the last message.
	 */
	private static TIMElem diagnosis(String desc) throws Exception {
		TIMCustomElem e = new TIMCustomElem();
		e.setExt("{\"pushType\":\"patientDiagnosis\",\"disagnosis\":\"高血压\"}".getBytes("UTF-8"));
		e.setDesc(desc);
		return e;
	}

	private static void put(String peer, String sender, long time, TIMElem elem) {
		put(C2C, peer, sender, time, elem);
	}

	/**
	 * Timestamps are in seconds; with LOGIN as the sender, the message is the patient's own.
	 */
	private static void put(TIMConversationType type, String peer, String sender, long time, TIMElem elem) {
		TIMManagerExt.getInstance().getConversation(type, peer).putMessage(sender, time, elem);
	}

	/** Starts the app at its main screen, the 咨询 tab showing. */
	private void launch() {
		// setup runs create, start and resume; idle then runs what they posted.
		ctl = Robolectric.buildActivity(IndexActivity.class).setup();
		index = ctl.get();
		list = (ListView) index.findViewById(R.id.lv_patient);
		idle();
	}

	/** As launch, with the seeded voice order closed (else every resume opens VedioCallActivity). */
	private void start() {
		gateway.closeOrder(LOGIN, "d20001");
		launch();
	}

	/** What the list's adapter shows at row i (not all rows fit on the screen). */
	private String row(int i, int id) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
	}

	private String tab() {
		return ((TextView) index.findViewById(R.id.tab_conversation)).getText().toString();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsConversationsPinnedFirstThenNewestWithUnreadOnTab() throws Exception {
		put("d20001", "d20001", 2000, text("请按时服药"));
		put(TIMConversationType.Group, "g30001", "d20002", 3000, diagnosis("[诊断结果]"));
		put("100123", LOGIN, 1000, text("你好"));
		put("d20002", "d20002", 1500, text("在吗"));
		put("d20002", "d20002", 1600, text("检查结果出来了"));
		start();
		assertEquals(4, list.getCount());
		String[] names = { "100123", "g30001", "d20001", "d20002" };
		for (int i = 0; i < 4; i++) {
			assertEquals(names[i], row(i, R.id.tv_conversation_name));
		}
		assertEquals("[诊断结果]", row(1, R.id.tv_last_message));
		assertEquals("检查结果出来了", row(3, R.id.tv_last_message));
		// Seconds become milliseconds: 3000 s is 3000000 ms, formatted in the default time zone.
		assertEquals(new SimpleDateFormat("MM-dd HH:mm").format(new Date(3000000L)), row(1, R.id.tv_message_time));
		// d20002 has two incoming messages; 100123 holds only the patient's own, so its badge is
		// hidden.
		assertEquals("2", row(3, R.id.tv_unread_num));
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.tv_unread_num).getVisibility());
		// Here 4 equals both the row count and the number of incoming messages, 1 + 1 + 2.
		assertEquals("咨询(4)", tab());
	}

	@Test
	public void tapOpensChatShowingTextBubblesAndCards() throws Exception {
		put("d20001", "d20001", 100, text("请按时服药"));
		put("d20001", "d20001", 200, diagnosis("[诊断结果]"));
		put("d20001", LOGIN, 300, text("好的"));
		start();
		// Row 0 is d20001, the only conversation; its chat is built from the intent the tap
		// started.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = shadowOf(index).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		ListView lv = (ListView) chat.findViewById(R.id.lv_chat);
		assertEquals(3, lv.getCount());
		View[] rows = new View[3];
		for (int i = 0; i < 3; i++) {
			rows[i] = lv.getAdapter().getView(i, null, lv);
		}
		// The incoming text and the card sit in left_message; the patient's own reply hides
		// left_panel and shows in right_message.
		assertEquals("请按时服药", ((TextView) ((ViewGroup) rows[0].findViewById(R.id.left_message)).getChildAt(0)).getText().toString());
		assertTrue(((ViewGroup) rows[1].findViewById(R.id.left_message)).getChildAt(0) instanceof DiagnosisMsg);
		assertEquals(View.GONE, rows[2].findViewById(R.id.left_panel).getVisibility());
		assertEquals("好的", ((TextView) ((ViewGroup) rows[2].findViewById(R.id.right_message)).getChildAt(0)).getText().toString());
	}

	@Test
	public void longPressDeletesConversationExceptPinned() throws Exception {
		put("100123", LOGIN, 1000, text("你好"));
		put("d20001", "d20001", 2000, text("请按时服药"));
		start();
		// The pinned row gets no menu; any other row offers only 删除会话, which removes it from both
		// the list and the IM store.
		list.showContextMenuForChild(list.getChildAt(0));
		assertNull(ShadowDialog.getLatestDialog());
		list.showContextMenuForChild(list.getChildAt(1));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, menu.getListView().getCount());
		assertEquals("删除会话", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu.getListView()).performItemClick(0);
		idle();
		assertEquals(1, list.getCount());
		assertEquals(1, TIMManagerExt.getInstance().getConversationList().size());
		assertEquals("100123", TIMManagerExt.getInstance().getConversationList().get(0).getPeer());
	}

	@Test
	public void arrivingMessageBringsItsConversationUp() throws Exception {
		put("100123", LOGIN, 1000, text("你好"));
		put("d20001", "d20001", 2000, text("请按时服药"));
		put("d20002", "d20002", 1500, text("在吗"));
		start();
		assertEquals("d20002", row(2, R.id.tv_conversation_name));
		// A message newer than all others lifts d20002 to row 1, still below the pinned row;
		// arrival is asynchronous, hence waitFor.
		put("d20002", "d20002", 3000, text("胸口有点闷"));
		waitFor(() -> "d20002".equals(row(1, R.id.tv_conversation_name)));
		assertEquals("胸口有点闷", row(1, R.id.tv_last_message));
		assertEquals("100123", row(0, R.id.tv_conversation_name));
		assertEquals("咨询(3)", tab());
	}

	@Test
	public void broadcastsConnectionBarReloginAndMyDoctors() throws Exception {
		put("d20001", "d20001", 2000, text("请按时服药"));
		put("d20002", "d20002", 1500, text("在吗"));
		start();
		// The deletePatient broadcast removes the conversation whose peer is named in the patient
		// extra.
		app.sendBroadcast(new Intent("action.deletePatient").putExtra("patient", "d20002"));
		waitFor(() -> list.getCount() == 1);
		assertEquals(1, TIMManagerExt.getInstance().getConversationList().size());

		ConnectivityManager cm = (ConnectivityManager) index.getSystemService(Context.CONNECTIVITY_SERVICE);
		View bar = index.findViewById(R.id.rl_conn_fail);
		// With no active network the connection bar shows; a connected Wi-Fi network hides it
		// again.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(View.VISIBLE, bar.getVisibility());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(View.GONE, bar.getVisibility());

		// a conversation the IM server made while the app was reconnecting shows after the relogin
		TIMManagerExt.getInstance().getConversation(C2C, "d20003");
		app.sendBroadcast(new Intent("action.im.connected.success"));
		waitFor(() -> list.getCount() == 2);

		index.findViewById(R.id.rl_my_doctors).performClick();
		assertEquals(DoctorListActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void resumeMapsDoctorGroupSavesChatsAndTagsRows() throws Exception {
		// Uses the same database name and version as the app, so the doctors saved here are the
		// ones whose names show in the rows.
		final FinalDb db = FinalDb.create(app, "ananjiayouhaoyi_forpatient.db", true, 4, new FinalDbUpdateListener());
		db.save(new Gson().fromJson("{'accountNo':'d20001','name':'王建国'}", Doctor.class));
		db.save(new Gson().fromJson("{'accountNo':'d20002','name':'李秀英'}", Doctor.class));
		// Only d20001 is in the 医生 group, so only its row gets the tag and the saved doctor name;
		// d20002 keeps its account.
		TIMFriendshipManagerExt.getInstance().putFriendGroup("医生", Arrays.asList("d20001"));
		put("d20001", "d20001", 2000, text("请按时服药"));
		put("d20002", "d20002", 1500, text("在吗"));
		start();
		// Waits until the app has saved a ChatVO for this login with chatId 30001.
		waitFor(() -> !db.findAllByWhere(ChatVO.class, "accountNo='p10001' and chatId=30001").isEmpty());
		// Pause and resume run the resume path again, now with the chat saved, before the tag is
		// awaited.
		ctl.pause().resume();
		waitFor(() -> list.getChildAt(0).findViewById(R.id.iv_chat_tag).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.iv_chat_tag).getVisibility());
		assertEquals("王建国", row(0, R.id.tv_conversation_name));
		assertEquals("d20002", row(1, R.id.tv_conversation_name)); // not in the 医生 group
		// a new message moves d20002 up: each row's tag follows its own conversation
		put("d20002", "d20002", 3000, text("胸口有点闷"));
		waitFor(() -> "d20002".equals(((TextView) list.getChildAt(0).findViewById(R.id.tv_conversation_name)).getText()
				.toString()));
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.iv_chat_tag).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.iv_chat_tag).getVisibility());
		// AppTestCase does not reset friend groups, so this group is emptied for later tests.
		TIMFriendshipManagerExt.getInstance().putFriendGroup("医生", Arrays.<String>asList());
	}

	@Test
	public void openVoiceOrderOpensCallOnEveryResumeUntilClosed() throws Exception {
		put("d20001", "d20001", 2000, text("请按时服药"));
		// launch is used, not start, so the seeded voice order stays open and the index starts
		// VedioCallActivity with its order number and doctor.
		launch();
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(index).getNextStartedActivity()) != null);
		assertEquals(VedioCallActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals("VO70001", next[0].getStringExtra("orderNo"));
		assertEquals("d20001", next[0].getStringExtra("doctorAccountNo"));
		gateway.closeOrder(LOGIN, "d20001");
		ctl.pause().resume();
		// There is one information-flows request per resume; the extra 500 ms and idle give a late
		// start the chance to appear.
		waitFor(() -> gateway.requests("/gateway/getInformationFlowsForPatient.action").size() == 2);
		Thread.sleep(500);
		idle();
		assertNull(shadowOf(index).getNextStartedActivity());
	}

	@Test
	public void emptyListReportsErrorAtMostOnceADay() throws Exception {
		// With no conversations at all, one error report goes to the gateway carrying the login
		// and a fixed content prefix.
		start();
		waitFor(() -> gateway.errorLogs().size() == 1);
		Map<String, String> log = gateway.errorLogs().get(0);
		assertEquals(LOGIN, log.get("fromAccountNo"));
		assertTrue(log.get("content").startsWith("患者咨询窗口会话列表获取失败"));
		// Another resume on the same day adds no report.
		ctl.pause().resume();
		Thread.sleep(500);
		assertEquals(1, gateway.errorLogs().size());
		// The preference holds the date of the last report; an older date allows one more.
		app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("systemErrorConverstionList_" + LOGIN, "2000-01-01").commit();
		ctl.pause().resume();
		waitFor(() -> gateway.errorLogs().size() == 2);
	}
}
