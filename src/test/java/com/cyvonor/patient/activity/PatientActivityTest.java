/*
 * Drives the patient detail screen under Robolectric and reads back its views, started intents,
 * broadcasts and results through shadows. The screen is started either with a patient that Gson
 * parses from the gateway's fixture JSON or with only an account number. The helpers chain
 * together: seed builds the model, start launches the screen with one extra, returnFrom plays out
 * a child screen opened for result and feeds its result back, and confirmDelete walks the delete
 * dialog. Several tests log in with a doctor account first, and the outcome they expect differs
 * with that account. The gateway's recorded requests show whether a call was made, and how many
 * times.
 */
package com.cyvonor.patient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.AppTestCase;
import com.cyvonor.model.Patient;
import com.cyvonor.patient.listener.FinalDbUpdateListener;
import com.cyvonor.util.ImageCache;
import com.google.gson.Gson;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.ext.message.TIMManagerExt;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;

public class PatientActivityTest extends AppTestCase {

	/**
	 * Parses the gateway's fixture JSON for this account number, so each call returns a new
	 * Patient and changes in one test do not leak into another.
	 */
	private Patient seed(String accountNo) {
		return new Gson().fromJson(gateway.patient(accountNo), Patient.class);
	}

	/**
	 * Runs the screen through create, start and resume with a single extra. Tests pass either the
	 * key patient with a Patient, or patientAccountNo with a bare account number, and the two keys
	 * lead to different loading paths.
	 */
	private PatientActivity start(String extra, Serializable value) {
		Intent intent = new Intent(app, PatientActivity.class).putExtra(extra, value);
		return Robolectric.buildActivity(PatientActivity.class, intent).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the database by file name with version 4 and the upgrade listener, so the tests can
	 * query the rows the screen saved or removed.
	 */
	private FinalDb db() {
		return FinalDb.create(app, "ananjiayouhaoyi_forpatient.db", true, 4, new FinalDbUpdateListener());
	}

	/** Finishes the started activity for result and hands its result back to the patient screen. */
	private void returnFrom(PatientActivity a, Class<? extends Activity> target, int field, String value) {
		// Checks the target class before touching the child's views, so a wrong target fails on
		// this assertion rather than as a cast or lookup error.
		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(target.getName(), started.getComponent().getClassName());
		Activity t = Robolectric.buildActivity(target, started).setup().get();
		((EditText) t.findViewById(field)).setText(value);
		// The two editors have different save button ids, so the id is picked by target class; the
		// child's result code and intent are read only after save is clicked.
		t.findViewById(target == EditActivity.class ? R.id.edit_save : R.id.update_save).performClick();
		// Delivers the child's result to the patient screen as onActivityResult would, matched to
		// the request by the intent that was started.
		shadowOf(a).receiveResult(started, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
	}

	/**
	 * Opens the delete prompt, checks its message and presses one button (confirm or cancel); the
	 * dialog must be dismissed either way.
	 */
	private void confirmDelete(PatientActivity a, int button) {
		a.findViewById(R.id.account_button_remove).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("您确定要删除该患者吗？", ((TextView) d.findViewById(R.id.tv_dialog_msg)).getText().toString());
		d.findViewById(button).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void showsPatientAndGuestRows() throws Exception {
		PatientActivity a = start("patient", seed("p10003"));
		assertEquals("刘芳", text(a, R.id.tv_patient_name));
		assertEquals("刘芳", text(a, R.id.account_tv_name));
		assertEquals("p10003", text(a, R.id.account_tv_account_no));
		assertEquals("13800010003", text(a, R.id.account_tv_mobile));
		assertEquals("女", text(a, R.id.account_tv_sex));
		assertEquals("未婚", text(a, R.id.account_tv_marriage));
		assertEquals("26", text(a, R.id.account_tv_birthday));
		assertEquals("苏州", text(a, R.id.account_tv_location));
		// With a full patient the edit row stays hidden and the memo row is enabled; the p10002
		// fixture below expects the opposite of both.
		assertEquals(View.GONE, a.findViewById(R.id.rl_edit_patient).getVisibility());
		assertTrue(a.findViewById(R.id.rl_memo).isEnabled());
		// no pic, 女: the women's icon from the image host
		waitFor(() -> ImageCache.getInstance().getBitmap("httpsimageclinicappexamplemediaaccounticon_womenpng") != null);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(ImageCache.getInstance().getBitmap("httpsimageclinicappexamplemediaaccounticon_womenpng"),
				((BitmapDrawable) ((ImageView) a.findViewById(R.id.account_iv_pic)).getDrawable()).getBitmap());

		PatientActivity guest = start("patient", seed("p10002"));
		assertEquals(View.VISIBLE, guest.findViewById(R.id.rl_edit_patient).getVisibility());
		assertFalse(guest.findViewById(R.id.rl_memo).isEnabled());
	}

	@Test
	public void looksUpByAccountNoThenFromDatabase() throws Exception {
		// The login matters here: the lookup request must carry doctorAccountNo d20001, and the
		// saved row is found by both accounts.
		login("d20001");
		final PatientActivity a = start("patientAccountNo", "p10003");
		waitFor(() -> "刘芳".equals(text(a, R.id.account_tv_name)));
		assertEquals("d20001", gateway.requests("/gateway/getPatient.action").get(0).params.get("doctorAccountNo"));
		assertEquals(1, db().findAllByWhere(Patient.class, "accountNo='p10003' AND doctorAccountNo='d20001'").size());

		// A second start with the same number shows the name with no wait and the request count
		// stays at one, so the row saved by the first start serves it.
		PatientActivity again = start("patientAccountNo", "p10003");
		assertEquals("刘芳", text(again, R.id.account_tv_name));
		assertEquals(1, gateway.requests("/gateway/getPatient.action").size());
	}

	@Test
	public void deleteConfirmedRemovesPatient() throws Exception {
		login("d20001");
		// Saving the row beforehand lets the test see that confirming the delete also clears it
		// from the database.
		db().save(seed("p10003"));
		final PatientActivity a = start("patient", seed("p10003"));
		confirmDelete(a, R.id.rl_confirm);
		// The delete runs asynchronously and ends with the screen finishing. After that the link,
		// the row, a broadcast naming the account, and an OK result with finish and
		// deleteAccountNo are all checked.
		waitFor(a::isFinishing);
		assertFalse(gateway.linked("d20001", "p10003"));
		assertTrue(db().findAllByWhere(Patient.class, "accountNo='p10003'").isEmpty());
		Intent sent = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("action.deletePatient", sent.getAction());
		assertEquals("p10003", sent.getStringExtra("patient"));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("finish", false));
		assertEquals("p10003", shadowOf(a).getResultIntent().getStringExtra("deleteAccountNo"));
	}

	@Test
	public void deleteErrorPaths() throws Exception {
		login("d20002");
		PatientActivity a = start("patient", seed("p10003"));
		// Cancel must send nothing: after the confirm that follows, the request count is exactly
		// one.
		confirmDelete(a, R.id.rl_cancel);
		confirmDelete(a, R.id.rl_confirm);
		// Logged in as d20002, the gateway refuses the delete; the screen shows the message as a
		// toast and stays open.
		waitFor(() -> "该患者不在您的患者列表中".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals(1, gateway.requests("/gateway/delDoctorPatient.action").size());
		assertFalse(a.isFinishing());

		// With no active network the confirm stops before any request is made: the count stays at
		// one and a network error toast shows instead.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		confirmDelete(a, R.id.rl_confirm);
		assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
		assertEquals(1, gateway.requests("/gateway/delDoctorPatient.action").size());
	}

	@Test
	public void chatOpensPatientConversation() throws Exception {
		login("d20001");
		// Puts one incoming message in the C2C conversation with p10003, so the chat screen opened
		// later has exactly one list row.
		TIMManagerExt.getInstance().getConversation(TIMConversationType.C2C, "p10003")
				.putMessage("p10003", 1716170000L, new TIMTextElem() {{ setText("医生您好"); }});
		final PatientActivity a = start("patient", seed("p10003"));
		a.findViewById(R.id.doctor_detail_btn_chat).performClick();
		// Opening the chat is asynchronous and ends with this screen finishing.
		waitFor(a::isFinishing);
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals("com.cyvonor.patient.activity.chat", chat.getAction());
		assertEquals(String.valueOf(gateway.chats().get(1).get("chatId")), chat.getStringExtra("chatId"));
		assertEquals("p10003", chat.getStringExtra("userId"));
		assertEquals("p10003", ((Patient) chat.getSerializableExtra("patient")).getAccountNo());
		// The chat intent names an action rather than a component, so resolving it through the
		// package manager proves it reaches ChatActivity.
		assertEquals(ChatActivity.class.getName(), app.getPackageManager().resolveActivity(chat, 0).activityInfo.name);
		ChatActivity c = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
		assertEquals("p10003", text(c, R.id.tv_chat_title));
		assertEquals(1, ((ListView) c.findViewById(R.id.lv_chat)).getAdapter().getCount());

		// As d29999 the chat request is refused with an account error toast, and the screen stays
		// open.
		login("d29999");
		final PatientActivity refused = start("patient", seed("p10003"));
		refused.findViewById(R.id.doctor_detail_btn_chat).performClick();
		waitFor(() -> "账号不存在".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertFalse(refused.isFinishing());
	}

	@Test
	public void editInfoAndMemoReturnToScreen() {
		PatientActivity a = start("patient", seed("p10002"));
		a.findViewById(R.id.rl_edit_patient).performClick();
		// The new name from UpdatePatientInfoActivity must show in both name views, and leaving
		// through the back view then reports isUpdate.
		returnFrom(a, UpdatePatientInfoActivity.class, R.id.update_fullname, "王五");
		assertEquals("王五", text(a, R.id.account_tv_name));
		assertEquals("王五", text(a, R.id.tv_patient_name));
		a.findViewById(R.id.toback).performClick();
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("isUpdate", false));

		PatientActivity b = start("patient", seed("p10003"));
		b.findViewById(R.id.rl_memo).performClick();
		// The memo from EditActivity is not read from any view; it only comes back inside the
		// patient carried in the result.
		returnFrom(b, EditActivity.class, R.id.edit_content, "下周复查");
		b.findViewById(R.id.toback).performClick();
		assertEquals("下周复查", ((Patient) shadowOf(b).getResultIntent().getSerializableExtra("patient")).getMemo());
	}

	@Test
	public void backCarriesIsUpdateAndPatient() {
		PatientActivity a = start("patient", seed("p10003"));
		// A full press is sent, down then up, because Android's default back handling fires on the
		// up event.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent result = shadowOf(a).getResultIntent();
		// Reading with a true default makes this check fail if the extra is missing, not only if
		// it is true.
		assertFalse(result.getBooleanExtra("isUpdate", true));
		assertEquals("p10003", ((Patient) result.getSerializableExtra("patient")).getAccountNo());
	}
}
