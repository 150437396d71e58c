/*
 * Tests the 我的 tab, the fragment at index 4 of the main screen. The tab first shows the patient
 * cached in shared preferences with its cached picture, then replaces them with the patient loaded
 * from the gateway and writes that back. Each menu row must open its screen with the expected
 * extras. accountTab first closes the order between the logged-in account and d20001 at the
 * gateway, then starts the main screen and switches to the tab.
 */
package com.cyvonor.patient.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.AppTestCase;
import com.cyvonor.model.Patient;
import com.cyvonor.patient.activity.IndexActivity;
import com.cyvonor.patient.activity.R;
import com.cyvonor.util.ImageCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class AccountFragmentTest extends AppTestCase {
	/**
	 * Kept from accountTab so that the tests can read the intents the main screen started through
	 * its shadow.
	 */
	private IndexActivity index;

	/** The 我的 tab of the app's main screen. */
	private View accountTab() {
		gateway.closeOrder(LOGIN, "d20001");
		index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		index.findViewById(R.id.tab_account).performClick();
		return index.getSupportFragmentManager().getFragments().get(4).getView();
	}

	private static String name(View v) {
		return ((TextView) v.findViewById(R.id.tv_fullname)).getText().toString();
	}

	private static Bitmap pic(View v) {
		return ((BitmapDrawable) ((ImageView) v.findViewById(R.id.iv_pic)).getDrawable()).getBitmap();
	}

	@Test
	public void showsCachedPatientThenLoadedOne() throws Exception {
		app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("patientInfo" + LOGIN,
				"{\"nickName\":\"\",\"fullName\":\"缓存名\",\"pic\":\"/media/account/icon_women.png\"}").commit();
		Bitmap cached = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
		// A 5x5 bitmap under the cache key the test expects for the cached pic; its size tells it
		// apart from the 16-pixel picture loaded later.
		ImageCache.getInstance().save("httpsimagepatientappexamplemediaaccounticon_womenpng", cached);
		final View v;
		synchronized (gateway) { // the gateway answers once the cached patient is shown
			v = accountTab();
			assertEquals("缓存名", name(v));
			assertSame(cached, pic(v));
		}
		// Both the name and the picture must change, since the loaded picture comes from the image
		// host and not from the cache.
		waitFor(() -> "小张".equals(name(v)) && pic(v).getWidth() == 16); // p10001.png from the image host
		// The loaded patient replaces the cached JSON under the same preference key.
		assertTrue(app.getSharedPreferences("data", Context.MODE_PRIVATE).getString("patientInfo" + LOGIN, "").contains("小张"));
	}

	@Test
	public void menuRowsOpenTheirScreens() throws Exception {
		View v = accountTab();
		waitFor(() -> "小张".equals(name(v)));
		ShadowActivity shadow = shadowOf(index);
		// Drains the intents started while the tab loaded, so each click below is matched with its
		// own intent.
		while (shadow.getNextStartedActivity() != null) {
		}
		// Each row holds a view id, the screen's short class name, an extra key to check or null,
		// and that extra's expected string.
		Object[][] rows = { { R.id.aboutus_rl, "WebViewActivity", "pageUrl", "https://about.patient-app.example/aboutus" },
				{ R.id.account_rl, "AppSettingActivity", null, null }, { R.id.address_rl, "AddressListActivity", null, null },
				{ R.id.prescription_rl, "PrescriptionHistoryActivity", "subType", "0" },
				{ R.id.prescription_bypatient_rl, "PrescriptionHistoryActivity", "subType", "1" },
				{ R.id.rl_medical_service, "PrescriptionHistoryActivity", "subType", "4" },
				{ R.id.rl_coupon, "CouponListActivity", null, null },
				{ R.id.vedio_worktime_rl, "VedioOrderListActivity", "orderType", "vedioWorkTime" },
				{ R.id.voice_comm_rl, "VedioOrderListActivity", "orderType", "voiceComm" },
				{ R.id.rl_actual_patient, "ActualPatientListActivity", null, null },
				{ R.id.rl_setting, "AboutUsActivity", null, null } };
		for (Object[] row : rows) {
			v.findViewById((Integer) row[0]).performClick();
			Intent i = shadow.getNextStartedActivity();
			assertEquals("com.cyvonor.patient.activity." + row[1], i.getComponent().getClassName());
			if (row[2] != null) {
				assertEquals(row[3], i.getStringExtra((String) row[2]));
			}
			if (row[0].equals(R.id.aboutus_rl)) {
				assertTrue(i.getBooleanExtra("needShare", false));
			} else if (row[0].equals(R.id.account_rl)) {
				assertEquals("小张", ((Patient) i.getSerializableExtra("patient")).getNickName());
			} else if (row[0].equals(R.id.prescription_rl)) {
				// An OK result from the prescription history with a userId must lead on to a chat
				// for that user, flagged to send a prescription.
				shadow.receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("userId", "d20001"));
				Intent chat = shadow.getNextStartedActivity();
				assertEquals("com.cyvonor.patient.activity.ChatActivity", chat.getComponent().getClassName());
				assertTrue(chat.getBooleanExtra("sendPrescription", false));
				assertEquals("d20001", chat.getStringExtra("userId"));
			}
		}
	}
}
