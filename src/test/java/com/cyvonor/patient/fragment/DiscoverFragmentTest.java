/*
 * Covers two tabs of the main screen. The discover tab (fragment 2) has an unread community count,
 * rows that open screens, and result handling. The inquiry tab (fragment 3) has rows that carry
 * the doctor returned by the gateway. start builds a fresh main screen, opens a tab, idles the
 * looper and clears start-up intents. open taps a view, checks the next started screen and its
 * extras, and returns the intent so result tests can answer it. Lifecycle steps stand in for the
 * user leaving and returning, after which the count is expected to be re-read.
 */
package com.cyvonor.patient.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.cyvonor.AppTestCase;
import com.cyvonor.patient.activity.IndexActivity;
import com.cyvonor.patient.activity.R;
import com.qq.xg.common.NotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

public class DiscoverFragmentTest extends AppTestCase {

	private ActivityController<IndexActivity> ctl;
	private IndexActivity index;
	private View screen;

	/** Builds the app's main screen (its conversation tab's open order closed) and shows the tab's fragment. */
	private void start(int tab, int fragment) {
		gateway.closeOrder(LOGIN, "d20001");
		ctl = Robolectric.buildActivity(IndexActivity.class).setup();
		index = ctl.get();
		index.findViewById(tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(index).clearNextStartedActivities();
		screen = index.getSupportFragmentManager().getFragments().get(fragment).getView();
	}

	/** Taps the view and checks the screen it opens and the extras (key, value, ...). */
	private Intent open(int id, String screen, Object... extras) {
		this.screen.findViewById(id).performClick();
		Intent i = shadowOf(index).getNextStartedActivity();
		// Strips everything up to the last dot, so only the simple class name is compared.
		assertEquals(screen, i.getComponent().getShortClassName().replaceAll(".*\\.", ""));
		// Extras come as key, value pairs compared with equals, so a boxed true matches a boolean
		// extra.
		for (int k = 0; k < extras.length; k += 2) {
			assertEquals(extras[k + 1], i.getExtras().get((String) extras[k]));
		}
		return i;
	}

	@Test
	public void discoverRowsNotificationsAndResults() {
		// The store is cleared first so that the two added notifications give exactly 2条新消息.
		NotificationService.getInstance(app).deleteAll();
		NotificationService.getInstance(app).add("社区", "有人回复了你");
		NotificationService.getInstance(app).add("社区", "有人赞了你");
		app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("communityContent", "张医生发布了新帖").commit();
		start(R.id.tab_discover, 2);

		View newMsg = screen.findViewById(R.id.new_message_rl);
		assertTrue(newMsg.isShown());
		assertEquals("2条新消息", ((TextView) screen.findViewById(R.id.new_msg_tv)).getText().toString());
		assertEquals("张医生发布了新帖", ((TextView) screen.findViewById(R.id.community_message)).getText().toString());

		open(R.id.information_rl, "WebViewActivity", "pageUrl",
				"http://m.service.example/cms/recommendList.action?fromAccountType=doctor&pageNumber=0&pageSize=10");
		open(R.id.community_rl, "ForumListActivity");
		open(R.id.writes_rl, "WritePrescriptionActivity");
		open(R.id.simple_broadcast_rl, "NameEditActivity", "broadcast", true, "title", "门诊通知");
		open(R.id.upload_prescription_rl, "PatientListActivity", "pickPatient", true, "isFirst", true, "isPic", true);
		open(R.id.simple_picture_prescription_rl, "PatientListActivity", "pickPatient", true);
		open(R.id.message_tv, "ForumMessageActivity");
		NotificationService.getInstance(app).add("社区", "新回复");
		ctl.pause().stop().restart().start().resume(); // back from the message screen
		// After the resume the count shows 1, so only the notification added since is counted.
		assertEquals("1条新消息", ((TextView) screen.findViewById(R.id.new_msg_tv)).getText().toString());
		open(R.id.new_message_rl, "ForumMessageActivity");
		// Opening the new-message row empties the store, and after the next resume the row is
		// hidden.
		assertEquals(0, NotificationService.getInstance(app).getCount());
		ctl.pause().stop().restart().start().resume();
		assertEquals(View.GONE, newMsg.getVisibility());

		// the prescription screen answers request 27: with chat it goes on to the chat
		Intent request = open(R.id.prescription_rl, "SimplePicturePrescriptionActivity", "isFirst", true, "isPic", true);
		shadowOf(index).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("chat", true).putExtra("userId", "d20001"));
		Intent chat = shadowOf(index).getNextStartedActivity();
		assertEquals("com.cyvonor.patient.activity.ChatActivity", chat.getComponent().getClassName());
		assertEquals("d20001", chat.getStringExtra("userId"));
		request = open(R.id.prescription_rl, "SimplePicturePrescriptionActivity");
		// With chat false, no further screen is started.
		shadowOf(index).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("chat", false));
		assertNull(shadowOf(index).getNextStartedActivity());

		// request 1 goes on to the login screen and closes the main screen
		index.getSupportFragmentManager().getFragments().get(2)
				.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("loginname", ""));
		assertEquals("com.cyvonor.patient.activity.LoginActivity",
				shadowOf(index).getNextStartedActivity().getComponent().getClassName());
		assertTrue(index.isFinishing());
	}

	@Test
	public void inquiryRowsCarryTheDoctorFromTheGateway() throws Exception {
		start(R.id.tab_inquiry, 3);
		Intent[] out = new Intent[1];
		// The doctor loads asynchronously, so the row is tapped again until the intent carries
		// d20001; out keeps the last intent for the checks below.
		waitFor(() -> "d20001".equals((out[0] = open(R.id.prescription_rl, "PrescribeXYActivity"))
				.getStringExtra("doctorAccountNo")));
		assertEquals("AP10001", out[0].getStringExtra("actualPatientId"));
		assertEquals("medicineInquiry", out[0].getStringExtra("fromPage"));
		Map<String, String> posted = gateway.requests("/gateway/getMedicalInquiryInfo.action").get(0).params;
		assertEquals("p10001 patient", posted.get("fromAccountNo") + " " + posted.get("fromAccountType"));
		open(R.id.rl_buy_drug_pic, "SimplePicturePrescriptionActivity");
		// made again by the system, through the no-argument constructor
		index.getSupportFragmentManager().beginTransaction()
				.add(Fragment.instantiate(index, DiscoverFragment_New.class.getName()), "restored").commitNow();
		waitFor(() -> gateway.requests("/gateway/getMedicalInquiryInfo.action").size() == 2);
		assertEquals(LOGIN, gateway.requests("/gateway/getMedicalInquiryInfo.action").get(1).params.get("fromAccountNo"));
	}
}
