/*
 * Opens IndexActivity and finishes at once, so back from the main screen does not return here.
 */
package com.cyvonor.patient.activity;

import android.content.Intent;
import android.os.Bundle;

/** 启动页: 直接进入主界面 */
public class SplashActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, IndexActivity.class));
		finish();
	}
}
