/*
 * Follows app start-up: the splash screen hands off to the main screen and finishes. The main
 * screen must hold five tab fragments in a fixed order, each added with a view, and the
 * conversation tab label must show an unread count. The main screen is then re-created as on
 * rotation, and the test checks that the fragments are not doubled and exactly one is visible. It
 * also checks that the inquiry tab posts its request again with the logged-in account.
 */
package com.cyvonor.patient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.cyvonor.AppTestCase;
import com.cyvonor.patient.fragment.AccountFragment;
import com.cyvonor.patient.fragment.ChatListFragment;
import com.cyvonor.patient.fragment.DiscoverFragment;
import com.cyvonor.patient.fragment.DiscoverFragment_New;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class StartTest extends AppTestCase {

	@Test
	public void splashOpensIndexWithFiveFragments() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// The splash's own intent is reused, so the main screen starts exactly as the splash
		// launched it.
		ActivityController<IndexActivity> ctl = Robolectric.buildActivity(IndexActivity.class, next).setup();
		IndexActivity index = ctl.get();
		List<Fragment> fragments = index.getSupportFragmentManager().getFragments();
		assertEquals(5, fragments.size());
		assertTrue(fragments.get(0) instanceof ConversationFragment);
		assertTrue(fragments.get(1) instanceof ChatListFragment);
		assertTrue(fragments.get(2) instanceof DiscoverFragment);
		assertTrue(fragments.get(3) instanceof DiscoverFragment_New);
		assertTrue(fragments.get(4) instanceof AccountFragment);
		for (Fragment f : fragments) {
			assertTrue(f.isAdded() && f.getView() != null);
		}
		assertEquals("咨询", ((TextView) index.findViewById(R.id.tab_conversation)).getText().toString());
		// Three unread messages are appended to the label in parentheses, turning 咨询 into 咨询(3).
		index.setMsgUnread(3);
		assertEquals("咨询(3)", ((TextView) index.findViewById(R.id.tab_conversation)).getText().toString());

		// re-created (rotation): still five tabs, one shown, the 问诊 tab posting the account
		ctl.recreate();
		fragments = ctl.get().getSupportFragmentManager().getFragments();
		assertEquals(5, fragments.size());
		int shown = 0;
		for (Fragment f : fragments) {
			shown += f.isHidden() ? 0 : 1;
		}
		assertEquals(1, shown);
		// The first request comes from the initial launch, so after re-creation a second one is
		// awaited and its account is checked.
		waitFor(() -> gateway.requests("/gateway/getMedicalInquiryInfo.action").size() == 2);
		assertEquals(LOGIN, gateway.requests("/gateway/getMedicalInquiryInfo.action").get(1).params.get("fromAccountNo"));
	}
}
