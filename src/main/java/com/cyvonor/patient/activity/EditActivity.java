/*
 * Edits a text prefilled from the "content" extra; the save button returns the current text under
 * "memo" and closes.
 */
package com.cyvonor.patient.activity;

import net.tsz.afinal.annotation.view.ViewInject;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/** 编辑备注: 返回 "memo" */
public class EditActivity extends BaseActivity {

	@ViewInject(id = R.id.edit_content)
	private EditText contentET;

	@ViewInject(click = "click", id = R.id.edit_save)
	private Button saveBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		contentET.setText(getIntent().getStringExtra("content"));
	}

	public void click(View v) {
		setResult(RESULT_OK, new Intent().putExtra("memo", contentET.getText().toString()));
		finish();
	}
}
