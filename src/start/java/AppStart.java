// Starts the app on Robolectric (the phone): the gateway stand-in on this machine, the preferences and the IM stand-in
// holding the seeded account as a login leaves them, IM data put in as the IM server would; prints what the screen shows.
// Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.patient.activity.IndexActivity;
import com.cyvonor.patient.activity.R;
import com.cyvonor.patient.activity.SplashActivity;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.ext.message.TIMManagerExt;
import com.tencent.imsdk.ext.sns.TIMFriendshipManagerExt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubs.gateway.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The gateway is started before any preference, IM data or screen is set up, and it is
		// stopped only after all output is printed.
		GatewayServer gateway = GatewayServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// commit, not apply, so the login name is written before the next line runs.
		app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("loginname", "p10001").commit();
		TIMManager.getInstance().login("p10001");
		// IM timestamps here are in seconds: the messages land two hours, one hour, 58 min 20 s
		// and one minute before now.
		long now = System.currentTimeMillis() / 1000;
		put("100123", "100123", now - 7200, text("欢迎使用在线问诊"));
		put("d20001", "d20001", now - 3600, text("您好，请问哪里不舒服？"));
		// Sent by p10001 into d20001's conversation, so this is the patient's own reply and the
		// latest message there.
		put("d20001", "p10001", now - 3500, text("最近总是头痛"));
		TIMCustomElem card = new TIMCustomElem();
		// The custom element carries its payload as UTF-8 JSON bytes in ext.
		card.setExt("{\"businessType\":\"DoctorWorktimeInfo\",\"content\":\"周三上午出诊\"}".getBytes("UTF-8"));
		put("d20002", "d20002", now - 60, card);
		// Both doctors go into the 医生 friend group.
		TIMFriendshipManagerExt.getInstance().putFriendGroup("医生", Arrays.asList("d20001", "d20002"));

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The index is built from the intent the splash started, so it gets whatever extras the
		// splash put in; that intent's short class name heads the output.
		Intent next = shadowOf(splash).getNextStartedActivity();
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class, next).setup().get();
		// This takes about 2 s in 50 ms steps; each round runs whatever worker threads have posted
		// to the main looper by then.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		System.out.println("==== " + next.getComponent().getShortClassName() + " ====");
		print(index.getWindow().getDecorView(), "");
		// The rows are read through the adapter because print stops at ListView, and rows that are
		// off screen are not its children.
		ListView list = (ListView) index.findViewById(R.id.lv_patient);
		System.out.println("---- 咨询 list ----");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println(text(row, R.id.tv_conversation_name) + " | " + text(row, R.id.tv_last_message) + " | "
					+ text(row, R.id.tv_message_time) + " | unread " + text(row, R.id.tv_unread_num));
		}
		Intent started;
		// Drains, in order, every activity the index asked to start while loading.
		while ((started = shadowOf(index).getNextStartedActivity()) != null) {
			System.out.println("started: " + started.getComponent().getShortClassName() + " " + started.getExtras());
		}
		gateway.stop();
	}

	private static void put(String peer, String sender, long time, TIMElem elem) {
		TIMManagerExt.getInstance().getConversation(TIMConversationType.C2C, peer).putMessage(sender, time, elem);
	}

	private static TIMTextElem text(String s) {
		TIMTextElem elem = new TIMTextElem();
		elem.setText(s);
		return elem;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Prints the non-empty text of every shown TextView, buttons included, depth first. indent is
	 * passed down unchanged, so all lines share it.
	 */
	private static void print(View view, String indent) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup && !(view instanceof ListView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
