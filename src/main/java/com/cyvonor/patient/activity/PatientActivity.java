/*
 * Shows one patient's profile to the logged-in doctor and runs three server actions on it: loading
 * the record, opening a chat and removing the patient. The patient comes from the launching
 * intent, else from the local FinalDb table by account number, else from the getPatient request,
 * and each source ends in initView. Clicks start asynchronous posts whose replies arrive in
 * onSuccess, which picks a branch by comparing the request URL and hands screen changes to the
 * handler by message code. On back navigation the current patient and the isUpdate flag go back to
 * the caller through setResult.
 */
package com.cyvonor.patient.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.PatientApplication;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Result;
import com.cyvonor.patient.listener.FinalDbUpdateListener;
import com.cyvonor.util.DisplayUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyRoundImageView2;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

public class PatientActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

	/**
	 * Request codes for the two edit screens; onActivityResult tells their replies apart by these
	 * values.
	 */
	private static final int UPDATE_PATIENT_INFO = 1;
	private static final int UPDATE_PATIENT_MEMO = 2;
	@ViewInject(click = "click", id = R.id.account_button_remove)
	private Button btnRemove;

	/**
	 * Set by initView: false when the patient's guest value is 1 or 2, true for any other value.
	 */
	private boolean isRealPatient = false;

	@ViewInject(click = "click", id = R.id.account_iv_pic)
	private MyRoundImageView2 accountIconIV;

	@ViewInject(id = R.id.account_tv_name)
	private TextView nameTV;

	@ViewInject(id = R.id.account_tv_fullname)
	private TextView fullNameTV;

	@ViewInject(id = R.id.account_tv_account_no)
	private TextView accountNoTV;

	@ViewInject(id = R.id.account_tv_memo_hint)
	private TextView memoHintTV;

	@ViewInject(id = R.id.account_tv_mobile)
	private TextView mobileTV;

	@ViewInject(id = R.id.account_tv_sex)
	private TextView sexTV;

	@ViewInject(id = R.id.account_tv_marriage)
	private TextView mgeTV;

	@ViewInject(id = R.id.account_tv_birthday)
	private TextView birthdayTV;

	@ViewInject(id = R.id.account_tv_location)
	private TextView locationTV;

	@ViewInject(id = R.id.account_iv_8)
	private ImageView iv8;

	@ViewInject(click = "click", id = R.id.doctor_detail_btn_chat)
	private Button chatBtn;

	@ViewInject(id = R.id.tv_patient_name)
	private TextView tvPatientName;

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIv;

	@ViewInject(click = "click", id = R.id.rl_edit_patient)
	private RelativeLayout editPatientBtn;

	@ViewInject(click = "click", id = R.id.rl_memo)
	private RelativeLayout rlMemo;

	private Context context;

	private String patientAccountNo;

	/**
	 * Login name from the private "data" preferences, empty if absent; sent with the fetch and
	 * delete requests and stamped on patients saved locally.
	 */
	private String doctorAccountNo;

	private SharedPreferences sharedata;

	private Patient patient;

	private FinalDb finalDb;

	/**
	 * Becomes true only when the info edit screen returns RESULT_OK; memo edits leave it
	 * unchanged.
	 */
	private boolean isUpdate = false;

	private DialogSelect dialog;

	/**
	 * Filled from an acknowledged addChat reply and read by handler message 1 when the chat screen
	 * opens.
	 */
	private String chatId;

	private String newFriend;

	// 转义 SQL 字符串中的单引号
	private static String escapeSql(String value) {
		// Doubling each quote keeps the value inside the quoted literal of a where clause, e.g.
		// O'Neil becomes O''Neil, giving accountNo='O''Neil'; null passes through as null.
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		 context = PatientActivity.this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The database must be open before the account lookup below; the delete and save calls
		// later in this class use the same instance.
		finalDb = FinalDb.create(PatientApplication.getInstance(), "ananjiayouhaoyi_forpatient.db",
				true, 4, new FinalDbUpdateListener());
		setContentView(R.layout.activity_patient);
		sharedata = getSharedPreferences("data", PatientActivity.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		// A full patient object in the extras skips both the database and the network lookup.
		patient = (Patient) getIntent().getSerializableExtra("patient");
		if (patient != null) {
			initView();
		} else {
			patientAccountNo = getIntent().getStringExtra("patientAccountNo");
			if (patientAccountNo != null) {
				Log.e("patientAccountNo!=null", patientAccountNo);
				 try {
				 // An empty result makes get(0) throw IndexOutOfBoundsException, which the catch
				 // prints, leaving patient null so the network branch runs.
				 List<Patient> patientList =
				 finalDb.findAllByWhere(Patient.class, "accountNo="
				 + "'" + escapeSql(patientAccountNo) + "'");
				 Log.e("patientList", patientList.size()+"");
				 patient = patientList.get(0);
				 } catch (Exception e) {
				 e.printStackTrace();
				 }
				// With no stored row and no network, no request is made and the views keep their
				// layout defaults.
				if (patient != null) {
					Log.e("patient!=null", "来自数据库");
					initView();
				} else if (NetworkUtil
						.isNetworkAvail(PatientApplication.getInstance())) {
					// The reply is handled by the getPatient branch of onSuccess.
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("fromAccountNo", patientAccountNo);
					map.put("doctorAccountNo", doctorAccountNo);
					 WebRequestUtils.getInstance(getApplicationContext())
					 .asynPost(
					 "https://m.clinic-app.example/gateway/getPatient.action", map,
					 this);
				}
				
			}
		}

	}

	private void initView() {

		try {
			patient.getMemo();
			accountNoTV.setText(patient.getAccountNo());
			mobileTV.setText(patient.getMobile());

			sexTV.setText(patient.getSex());
			mgeTV.setText(patient.getMarriage());
			// A null age shows as empty text rather than the word null.
			birthdayTV.setText(patient.getAge() != null ? patient.getAge()
					+ "" : "");
			locationTV.setText(patient.getCityName());
			nameTV.setText(patient.getFullName());
			tvPatientName.setText(patient.getFullName());
			// For guest values 1 or 2 the memo row is disabled and the arrow icon shrunk to 0 by 0
			// and hidden, while the edit row stays; other values hide the edit row and give the
			// icon a 25dp right margin converted to pixels.
			if (patient.getGuest() == 1 || patient.getGuest() == 2) {
				isRealPatient = false;
				memoHintTV.setText("备注");
				rlMemo.setEnabled(false);
				if (iv8 != null) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iv8
							.getLayoutParams();
					layoutParams.width = 0;
					layoutParams.height = 0;
					iv8.setLayoutParams(layoutParams);
					iv8.setVisibility(View.GONE);
				}
			} else {
				editPatientBtn.setVisibility(View.GONE);
				isRealPatient = true;
				if (iv8 != null) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iv8
							.getLayoutParams();
					layoutParams.rightMargin = DisplayUtil.dip2px(this, 25);
					iv8.setLayoutParams(layoutParams);
				}
			}

			// 加载患者头像
			String url = patient.getPic();

			// Without a picture path a default icon is picked by sex; an empty sex counts as "男",
			// so it gets the man icon, and any sex other than the two known values leaves url as
			// it was.
			if (TextUtils.isEmpty(url)) {
				String sex = patient.getSex();
				sex = TextUtils.isEmpty(sex) ? "男" : sex;
				if (sex.equals("男")) {
					url = "/media/account/icon_man.png";
				} else if (sex.equals("女")) {
					url = "/media/account/icon_women.png";
				}
			}

			// Stored paths are relative and are appended to the image host.
			String patientPicUrl = "https://image.clinic-app.example" + url;
			// 处理头像加载
			refreshImageView(accountIconIV, patientPicUrl);

		} catch (Exception e) {
			// Any exception while filling views is printed, and views already set keep their
			// values.
			e.printStackTrace();
		}
	}

	/**
	 * Message 1 follows an acknowledged addChat reply, 3 follows an acknowledged delete, and 2
	 * shows the bitmap cached under the patient's account number.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				 // Opens the chat screen by implicit action with the patient and chatId, then
				 // finishes so back from the chat does not return to this profile.
				 Intent intent = new Intent();
				 intent.setAction("com.cyvonor.patient.activity.chat");
				 Bundle bundle1 = new Bundle();
				 bundle1.putSerializable("patient", patient);
				 intent.putExtras(bundle1);
				 intent.putExtra("chatId", chatId);
				 intent.putExtra("fromAccountNoNotify", patient.getAccountNo());
				 intent.putExtra("userId", patient.getAccountNo());
				 intent.putExtra("fromView", "patientRecord");
				 startActivity(intent);
				 finish();
				break;
			case 2:
				ImageCache cache = ImageCache.getInstance();
				Bitmap bitmap = cache.getBitmap(patient.getAccountNo());
				accountIconIV.setImageBitmap(bitmap);
				break;

			case 3:

				// 删除患者
				Log.e("删除患者", "删除患者");
				String deleteAccountNo = patient.getAccountNo();
				// The local row is removed only after the server has acknowledged the delete.
				finalDb.deleteByWhere(Patient.class, "accountNo="+"'"+escapeSql(patient.getAccountNo())+"'");
				Intent intentDelete = new Intent();
				intentDelete.putExtra("patient",deleteAccountNo);
				intentDelete.setAction("action.deletePatient");
				// Receivers registered for action.deletePatient get the removed account number in
				// the "patient" extra.
				PatientActivity.this.sendBroadcast(intentDelete);
				// 删除患者后，返回结果并关闭页面
				Intent intent3 = new Intent();
				intent3.putExtra("finish", true);
				intent3.putExtra("deleteAccountNo", deleteAccountNo);
				setResult(RESULT_OK, intent3);
				finish();
				break;
			
			default:
				break;
			}

		}
	};

	/**
	 * Bound through the ViewInject click attribute on the five clickable views and dispatched by
	 * view id.
	 */
	public void click(View v) {

		switch (v.getId()) {
		case R.id.account_button_remove:

			showDeleteConfirmDialog();
			break;

		case R.id.rl_edit_patient:
			Intent intent = new Intent(this, UpdatePatientInfoActivity.class);
			intent.putExtra("patient", patient);
			intent.putExtra("account", patient.getAccountNo());
			startActivityForResult(intent, UPDATE_PATIENT_INFO);
			break;

		case R.id.rl_memo:
			Intent intent2 = new Intent(this, EditActivity.class);
			intent2.putExtra("number", false);
			intent2.putExtra("isWide", false);
			intent2.putExtra("content", patient.getMemo());
			intent2.putExtra("patient", patient);
			startActivityForResult(intent2, UPDATE_PATIENT_MEMO);
			break;

		// Returns the same result as onBackPressed: the isUpdate flag and the possibly edited
		// patient.
		case R.id.toback:
			Intent i = new Intent();
			i.putExtra("isUpdate", isUpdate);
			i.putExtra("patient", patient);
			setResult(RESULT_OK,i);
			finish();
			break;

		case R.id.doctor_detail_btn_chat:
			GoToChat(this);
			break;

		default:
			break;
		}

	}

	private void showDeleteConfirmDialog() {
		// Only the confirm button starts removal; the dialog is dismissed on either button.
		dialog = new DialogSelect(context, "您确定要删除该患者吗？", "", "确定", null,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.rl_cancel:
							dialog.dismiss();
							break;

						case R.id.rl_confirm:
							removePatient(PatientActivity.this);
							dialog.dismiss();
							break;

						}

					}
				});

		dialog.show();

	}

	private void removePatient(Context context2) {

		// Without network the user gets a toast and nothing is removed.
		if (!NetworkUtil.isNetworkAvail(PatientApplication.getInstance())) {
			Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
			return;
		}

		Map<String, String> map = new HashMap<String, String>();
		map.put("doctorAccountNo", doctorAccountNo);
		Log.e("doctorAccountNo", doctorAccountNo);
		map.put("patientAccountNo", patient.getAccountNo());
		Log.e("patientAccountNo", patient.getAccountNo());
		// The local delete waits for an ACK in onSuccess, which then posts handler message 3.
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.clinic-app.example/gateway/delDoctorPatient.action",
				map, this);

	}

	private void GoToChat(Context context2) {

		// The login name is read from preferences again here rather than from doctorAccountNo.
		SharedPreferences preferences = context2.getSharedPreferences("data", Context.MODE_PRIVATE); // 私有数据
		String fromAccountNo = preferences.getString("loginname", "");
		// Without network the method returns silently, with no request and no message.
		if (!NetworkUtil.isNetworkAvail(PatientApplication.getInstance())) {

			return;
		}

		Map<String, String> map = new HashMap<String, String>();
		map.put("fromAccountNo", fromAccountNo);

		Log.e("fromAccountNo", fromAccountNo);
		map.put("toAccountNo", patient.getAccountNo());
		Log.e("toAccountNo", patient.getAccountNo());
		map.put("fromAccountType", "doctor");
		map.put("toAccountType", "patient");
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.clinic-app.example/gateway/addChat.action", map, this);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == UPDATE_PATIENT_INFO && resultCode == RESULT_OK) {
			// The edited patient replaces the current one wholesale and the views are redrawn.
			patient = (Patient) data.getSerializableExtra("patient");
			isUpdate = true;
			initView();
		} else if (requestCode == UPDATE_PATIENT_MEMO && resultCode == RESULT_OK) {
			String memo = data.getStringExtra("memo");
			// An empty memo is ignored, so clearing the memo in the editor keeps the old value; no
			// redraw follows because initView sets no memo text.
			if (!TextUtils.isEmpty(memo)) {
				patient.setMemo(memo);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("isUpdate", isUpdate);
		intent.putExtra("patient", patient);
		setResult(RESULT_OK, intent);
		// The result must be set before super.onBackPressed finishes the activity, or the caller
		// would not receive it.
		super.onBackPressed();
	}

	@Override
	public void onSuccess(String url, String t) {
		if (TextUtils.equals(url, "https://m.clinic-app.example/gateway/getPatient.action")) {
			Gson gsonP=new Gson();
			Result error = gsonP.fromJson(t, Result.class);
			Log.e("收到患者信息", t);
			if (error != null && error.getErrorCode() != null
					&& "ACK".equals(error.getErrorCode())) {
				// The same JSON is parsed a second time, now as a Patient.
				patient = gsonP.fromJson(t, Patient.class);
				
				if (patient != null) {
					Log.e("patient!=null", "来自网络");
					initView();
					// Delete-then-save keeps a single stored row per account, tagged with the
					// current doctor.
					finalDb.deleteByWhere(Patient.class, "accountNo="+"'"+escapeSql(patient.getAccountNo())+"'");
					patient.setDoctorAccountNo(doctorAccountNo);
					finalDb.save(patient);
				}

			}

		} else if (TextUtils.equals(url, "https://m.clinic-app.example/gateway/addChat.action")) {
			// newFriend is set to "N" below on an acknowledged reply.
			Gson gson_chat = new Gson();
			Result error = gson_chat.fromJson(t, Result.class);

			if (error != null && error.getErrorCode() != null
					&& "ACK".equals(error.getErrorCode())) {

				chatId = error.getChatId();
				newFriend = "N";
				handler.sendEmptyMessage(1);

			} else if (error != null) {

				Toast.makeText(getApplicationContext(), error.getMessage(),
						Toast.LENGTH_SHORT).show();

			}
		} else if (TextUtils.equals(url, "https://m.clinic-app.example/gateway/delDoctorPatient.action")) {

			Log.e("删除患者成功", "删除患者成功");

			Gson gson_del = new Gson();
			Result error = gson_del.fromJson(t, Result.class);

			if (error != null && error.getErrorCode() != null
					&& "ACK".equals(error.getErrorCode())) {

				handler.sendEmptyMessage(3);

			} else if (error != null) {

				Toast.makeText(getApplicationContext(), error.getMessage(),
						Toast.LENGTH_SHORT).show();

			}

		}

	}

	@Override
	public void onLoading(long count, long current) {
	}

	@Override
	public void onFailure(String t) {

	}

}
