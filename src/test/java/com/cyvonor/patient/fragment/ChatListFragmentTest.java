/*
 * Exercises the chat-list tab, the fragment at index 1 of the main screen. The offline tip follows
 * connectivity at creation time. The search row swaps its label for an edit field that takes focus
 * and gets the keyboard after a delay. The fragment consumes the ordered prescriptionSended
 * broadcast. chatList builds a new main screen on each call, so each network state is seen from
 * creation.
 */
package com.cyvonor.patient.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.cyvonor.AppTestCase;
import com.cyvonor.patient.activity.IndexActivity;
import com.cyvonor.patient.activity.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class ChatListFragmentTest extends AppTestCase {

	private View chatList() {
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		index.findViewById(R.id.tab_chatlist).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return index.getSupportFragmentManager().getFragments().get(1).getView();
	}

	@Test
	public void networkTipSearchFieldAndPrescriptionBroadcast() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The online network info is kept so it can be restored after the offline check.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(View.VISIBLE, chatList().findViewById(R.id.ll_network_unavailable_tip).getVisibility());
		shadowOf(cm).setActiveNetworkInfo(online);
		View view = chatList();
		assertEquals(View.GONE, view.findViewById(R.id.ll_network_unavailable_tip).getVisibility());

		// the search row swaps in the edit field and opens the keyboard; losing focus swaps back
		View label = view.findViewById(R.id.doctorlist_tv_select_name), edit = view.findViewById(R.id.doctorlist_et_select_name);
		view.findViewById(R.id.doctorlist_ll_select_name).performClick();
		assertTrue(edit.isShown() && edit.hasFocus() && label.getVisibility() == View.GONE);
		InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is not shown at once; advancing the main looper by 500 ms lets the delayed
		// request run.
		assertFalse(shadowOf(imm).isSoftInputVisible());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shadowOf(imm).isSoftInputVisible());
		// Clearing focus alone must bring the label back and hide the field.
		edit.clearFocus();
		assertTrue(label.isShown() && edit.getVisibility() == View.GONE);

		// the fragment takes an ordered prescriptionSended broadcast before lower-priority receivers
		boolean[] passedOn = {false};
		// This receiver has default priority, and it is never called if the fragment aborts the
		// broadcast; the final assertion checks that.
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				passedOn[0] = true;
			}
		}, new IntentFilter("prescriptionSended"));
		app.sendOrderedBroadcast(new Intent("prescriptionSended"), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(passedOn[0]);
	}
}
