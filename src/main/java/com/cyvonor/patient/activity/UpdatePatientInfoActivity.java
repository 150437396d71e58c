/*
 * Edits the name and mobile of the Patient passed in the "patient" extra and returns the same
 * object, with both fields updated, under "patient".
 */
package com.cyvonor.patient.activity;

import net.tsz.afinal.annotation.view.ViewInject;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cyvonor.model.Patient;

/** 修改患者姓名和手机号: 返回 "patient" */
public class UpdatePatientInfoActivity extends BaseActivity {

	@ViewInject(id = R.id.update_fullname)
	private EditText fullNameET;

	@ViewInject(id = R.id.update_mobile)
	private EditText mobileET;

	@ViewInject(click = "click", id = R.id.update_save)
	private Button saveBtn;

	private Patient patient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_patient_info);
		// The caller must supply a Patient here; without one the next line throws
		// NullPointerException.
		patient = (Patient) getIntent().getSerializableExtra("patient");
		fullNameET.setText(patient.getFullName());
		mobileET.setText(patient.getMobile());
	}

	public void click(View v) {
		// Other fields of the patient pass through unchanged.
		patient.setFullName(fullNameET.getText().toString());
		patient.setMobile(mobileET.getText().toString());
		setResult(RESULT_OK, new Intent().putExtra("patient", patient));
		finish();
	}
}
