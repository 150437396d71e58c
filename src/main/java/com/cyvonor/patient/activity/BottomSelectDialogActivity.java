/*
 * Shows the strings from the "list" extra in a ListView and returns the tapped one to the caller,
 * then closes.
 */
package com.cyvonor.patient.activity;

import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** 底部选项列表: 返回所点选项 "content" */
public class BottomSelectDialogActivity extends BaseActivity {

	@ViewInject(id = R.id.select_list)
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before listView is used, because the injection runs inside setContentView.
		setContentView(R.layout.activity_bottom_select);
		// Final so the click listener reads the tapped row from the same list the adapter shows.
		final List<String> list = getIntent().getStringArrayListExtra("list");
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResult(RESULT_OK, new Intent().putExtra("content", list.get(position)));
				finish();
			}
		});
	}
}
