/*
 * Main screen that adds all five tab fragments to one container at start, shows the first and
 * hides the rest, then switches by hiding the current fragment and showing the tapped one.
 * Resuming asks the discover fragment to refresh its unread state, and setMsgUnread writes a count
 * into the first tab's label.
 */
package com.cyvonor.patient.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.cyvonor.patient.fragment.AccountFragment;
import com.cyvonor.patient.fragment.ChatListFragment;
import com.cyvonor.patient.fragment.DiscoverFragment;
import com.cyvonor.patient.fragment.DiscoverFragment_New;

/** 主界面: 底部五个标签切换 fragment */
public class IndexActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Index i names the tab that shows fragments[i], so both arrays must keep the same order and
	 * length.
	 */
	private static final int[] TAB_IDS = { R.id.tab_conversation, R.id.tab_chatlist, R.id.tab_discover,
			R.id.tab_inquiry, R.id.tab_account };

	public boolean isConflict = false;

	private Fragment[] fragments;
	private TextView conversationTab;
	private DiscoverFragment discoverFragment;
	/**
	 * Starts at 0, matching the first fragment, which is the only one left visible after onCreate.
	 */
	private int current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// the tabs are made anew below: restoring the old ones would add a second set
		super.onCreate(null);
		setContentView(R.layout.activity_index);
		discoverFragment = new DiscoverFragment();
		fragments = new Fragment[] { new ConversationFragment(), new ChatListFragment(), discoverFragment,
				new DiscoverFragment_New(this), new AccountFragment() };
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			findViewById(TAB_IDS[i]).setOnClickListener(this);
			ft.add(R.id.fragment_container, fragments[i]);
			if (i > 0) {
				ft.hide(fragments[i]);
			}
		}
		ft.commit();
		conversationTab = (TextView) findViewById(R.id.tab_conversation);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateUnread();
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			// Tapping the tab already showing does nothing.
			if (TAB_IDS[i] == v.getId() && i != current) {
				getSupportFragmentManager().beginTransaction().hide(fragments[current]).show(fragments[i]).commit();
				current = i;
				break;
			}
		}
	}

	/** 咨询标签上显示未读数 */
	public void setMsgUnread(int count) {
		// A count of 3 shows "咨询(3)"; zero or less shows plain "咨询".
		conversationTab.setText(count > 0 ? "咨询(" + count + ")" : "咨询");
	}

	public void updateUnread() {
		discoverFragment.updateUnread();
	}
}
