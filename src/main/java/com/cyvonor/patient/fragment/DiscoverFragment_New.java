/*
 * Offers a medicine inquiry row and a picture purchase row, and first asks the server which doctor
 * and patient record belong to the logged-in patient. onCreate creates MyHandler and then starts a
 * thread that posts the stored login name with account type "patient". The thread hands a
 * non-empty reply to the handler as message 11. afterGetDoctorSuccess then parses the reply and
 * fills doctorAccountNo and actualPatientId. click passes these to PrescribeXYActivity, so until
 * the reply arrives the inquiry screen gets a null doctor account and an empty patient id.
 */
package com.cyvonor.patient.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyvonor.application.PatientApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.patient.activity.PrescribeXYActivity;
import com.cyvonor.patient.activity.R;
import com.cyvonor.patient.activity.SimplePicturePrescriptionActivity;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class DiscoverFragment_New extends Fragment {
	protected Activity mainActivity;
	private SharedPreferences sharedata;
	private String doctorAccountNo;
	private String accountNo;
	private Context context;

	@ViewInject(click = "click", id = R.id.account_rl)
	private LinearLayout mAccountRL;

	@ViewInject(click = "click", id = R.id.prescription_rl)
	private RelativeLayout mPrescriptionRL;

	@ViewInject(click = "click", id = R.id.rl_buy_drug_pic)
	private RelativeLayout buyDrugPicRL;

	/**
	 * The no-argument constructor used by the framework delegates with a null context; onCreate
	 * later sets context from the activity.
	 */
	public DiscoverFragment_New() {
		this(null);
	}
	
	@SuppressLint("ValidFragment")
	public DiscoverFragment_New(Context context) {
		this.context = context;
		sharedata = PatientApplication.getContext().getSharedPreferences(
				"data", Context.MODE_PRIVATE);
		// getActivity() returns null before the fragment is attached, so mainActivity gets its
		// real value from onAttach.
		mainActivity = getActivity();
		accountNo = sharedata.getString("loginname", "");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = getActivity();
		super.onCreate(savedInstanceState);
		// The handler must exist before the thread starts, because the thread posts its result
		// through it.
		handler = new MyHandler(this);
		//请求医生信息
		new getDoctorInfoThread().start();
	}

	private String actualPatientId; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_discover_new, container,
				false);
		FinalActivity.initInjectedView(this, view);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private MyHandler handler;
	
	private class getDoctorInfoThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String, String> postMap = new HashMap<String, String>();
				postMap.put("fromAccountNo", accountNo);
				postMap.put("fromAccountType", "patient");
				// mainActivity is set by onAttach, which runs before onCreate, so it is available
				// when the thread starts here.
				String resultJsonStr = WebRequestUtils.getInstance(mainActivity).synPost("https://m.service.example/gateway/getMedicalInquiryInfo.action", postMap);
				// The reply travels in the message bundle under "resultJsonStr", so the main
				// thread parses it rather than the worker.
				if (resultJsonStr != null) {
					Message msg = handler
							.obtainMessage(11);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
				} else {
					// MyHandler has no case for message 3, so a failed or empty request leaves
					// doctorAccountNo and actualPatientId unchanged.
					handler.sendEmptyMessage(3);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(3);
			}
			super.run();
		}
	}
	
	/**
	 * Being static and holding only a WeakReference, the handler does not keep the fragment
	 * reachable while a message waits; if the fragment has been collected the message is dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<DiscoverFragment_New> mActivity;
		MyHandler(DiscoverFragment_New activity) {
			mActivity = new WeakReference<DiscoverFragment_New>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			DiscoverFragment_New theFragment = mActivity.get();
			if (theFragment == null) return;
			switch (msg.what) {
			case 11:
				theFragment.afterGetDoctorSuccess(msg.getData().getString("resultJsonStr"));
				break;
			}
		}
	};

	/**
	 * Runs on the main thread. The reply must hold a "doctor" object, whose accountNo becomes
	 * doctorAccountNo. "actualPatientId" is read only when present. A missing "doctor" key throws
	 * inside the try, so that field is not read either.
	 */
	private void afterGetDoctorSuccess(String resultJsonStr) {
		if (TextUtils.isEmpty(resultJsonStr)) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			Gson gson = new Gson();
			JSONObject doctorJsonObject = jsonObject.getJSONObject("doctor");
			Doctor doctor = gson.fromJson(doctorJsonObject.toString(), Doctor.class);
			if (doctor != null) {
				doctorAccountNo = doctor.getAccountNo();
			}
			if (jsonObject.has("actualPatientId")) {
				actualPatientId = jsonObject.getString("actualPatientId");
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	private void initView() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Bound through the ViewInject annotations; the account row currently leads nowhere.
	 */
	public void click(View view) {
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.account_rl:
			
			break;
		case R.id.prescription_rl:
			intent.setClass(mainActivity, PrescribeXYActivity.class);
			intent.putExtra("doctorAccountNo", doctorAccountNo);
			// A null actualPatientId is sent as an empty string, so the next screen always gets a
			// string extra.
			intent.putExtra("actualPatientId", actualPatientId != null ? actualPatientId : "");
			intent.putExtra("fromPage", "medicineInquiry");
			startActivityForResult(intent, 27);
			break;
		case R.id.rl_buy_drug_pic:
			intent.setClass(mainActivity, SimplePicturePrescriptionActivity.class);
			// Request code 28 reaches onActivityResult, which is empty, so the result is ignored.
			startActivityForResult(intent, 28);
			break;
		default:
			break;
		}
	}


	/**
	 * Keeps mainActivity in step with the current host each time the fragment is attached.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = activity;
	}

}
