/*
 * Shows the logged-in patient's display name and avatar, plus a menu of rows that open other
 * screens. onCreateView renders any patient JSON cached in SharedPreferences under "patientInfo"
 * plus the login name, then starts loadPatientThread to fetch fresh data. The thread hands the
 * response to MyHandler on the main thread, and afterLoadPatientSuccess parses it, rewrites the
 * cache and re-renders through initView and refreshPatientIcon. Row taps reach click through
 * annotation-based view injection; prescription lists are opened for result 27, and an OK result
 * from them is forwarded to ChatActivity.
 */
package com.cyvonor.patient.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.PatientApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Patient;
import com.cyvonor.patient.activity.AboutUsActivity;
import com.cyvonor.patient.activity.ActualPatientListActivity;
import com.cyvonor.patient.activity.AddressListActivity;
import com.cyvonor.patient.activity.AppSettingActivity;
import com.cyvonor.patient.activity.ChatActivity;
import com.cyvonor.patient.activity.CouponListActivity;
import com.cyvonor.patient.activity.PrescriptionHistoryActivity;
import com.cyvonor.patient.activity.R;
import com.cyvonor.patient.activity.VedioOrderListActivity;
import com.cyvonor.patient.activity.WebViewActivity;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyRoundImageView2;
import com.google.gson.Gson;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class AccountFragment extends Fragment {

    /**
     * Fields marked with ViewInject are bound in onCreateView by FinalActivity.initInjectedView;
     * those with click="click" route their taps to click(View).
     */
    @ViewInject(id = R.id.iv_pic)
    private MyRoundImageView2 iconIV;

    private ImageDownLoader mImageDownLoader;
    /**
     * Login name read from preferences; it is both the cache-key suffix and the account number
     * sent to the server.
     */
    private String accountNo;

    private SharedPreferences sharedata;
    private Patient patient;

    @ViewInject(id = R.id.tv_fullname)
    private TextView fullNameTV;

    @ViewInject(click = "click", id = R.id.aboutus_rl)
    private RelativeLayout aboutusRL;

    @ViewInject(click = "click", id = R.id.iv_partner)
    private ImageView partnerIV;

    @ViewInject(click = "click", id = R.id.iv_business_card)
    private RelativeLayout businessCardIV;

    @ViewInject(click = "click", id = R.id.account_rl)
    private LinearLayout mAccountRL;

    @ViewInject(click = "click", id = R.id.comments_rl)
    private RelativeLayout commentsRL;

    @ViewInject(click = "click", id = R.id.prescription_rl)
    private RelativeLayout mPrescriptionRL;

    @ViewInject(click = "click", id = R.id.address_rl)
    private RelativeLayout addressRL;

    @ViewInject(click = "click", id = R.id.rl_medical_service)
    private RelativeLayout medicalServiceRL;

    @ViewInject(click = "click", id = R.id.prescription_bypatient_rl)
    private RelativeLayout preByPatientRL;

    @ViewInject(click = "click", id = R.id.rl_coupon)
    private RelativeLayout couponRL;

    @ViewInject(click = "click", id = R.id.rl_setting)
    private RelativeLayout settingRL;

    @ViewInject(click = "click", id = R.id.rl_actual_patient)
    private RelativeLayout apRL;

    @ViewInject(click = "click", id = R.id.vedio_worktime_rl)
    private RelativeLayout worktimeRL;

    @ViewInject(click = "click", id = R.id.voice_comm_rl)
    private RelativeLayout voiceCommRL;

    /**
     * Set in onAttach and used as the Context for intents and web requests.
     */
    protected Activity mainActivity;
    private Doctor doctor;

    private Context context;

    private MyHandler handler;

    private String iconFilePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Context is taken before super.onCreate. The handler is built here on the main thread, so
        // results posted from the background thread are handled there.
        context = this.getActivity();

        super.onCreate(savedInstanceState);
        mImageDownLoader = new ImageDownLoader(context);

        handler = new MyHandler(this);


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        // Injection must run before initView, which writes to the injected views.
        FinalActivity.initInjectedView(this, view);

        sharedata = PatientApplication
                .getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
        this.accountNo = sharedata.getString("loginname", "");
        String patientJsonStr = sharedata
                .getString("patientInfo" + accountNo, "");

        // With no cached JSON the screen stays blank until the network result arrives; a parse
        // failure leaves patient null, and initView then does nothing.
        if (!patientJsonStr.equals("")) {
            Gson gson = new Gson();

            try {
                this.patient = gson.fromJson(patientJsonStr, Patient.class);
            } catch (Exception e) {
                e.printStackTrace();
            }

            initView();
        }

        // A fetch starts here and another starts in onResume, so the first display issues two
        // requests.
        loadPatient();

        return view;
    }

    /**
     * 下载患者信息线程
     */
    private class loadPatientThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();

                params.put("fromAccountType", "patient");
                params.put("fromAccountNo", accountNo);

                // Runs off the main thread and needs mainActivity and accountNo already set, so it
                // relies on onAttach and onCreateView having run.
                String resultJsonStr = WebRequestUtils.getInstance(mainActivity)
                        .synPost(
                                "https://m.patient-app.example/gateway/getPatient.action",
                                params);

                // Blank responses and exceptions are dropped; only a non-blank body reaches the
                // handler, as message 5 with the JSON under "resultJsonStr".
                if (!UtilString.isBlank(resultJsonStr)) {
                    Message message = handler.obtainMessage(5);
                    Bundle data = message.getData();
                    data.putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(message);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            super.run();
        }
    }


    @Override
    public void onResume() {
        // Refetches on every resume, so changes saved in other screens appear when the user
        // returns here.
        loadPatient();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        if (this.patient != null) {
            String nickName = this.patient.getNickName();

            // Nickname falls back to the full name; a null name is shown as empty text.
            if (UtilString.isBlank(nickName)) {
                nickName = this.patient.getFullName();
            }

            this.fullNameTV.setText(nickName == null ? "" : nickName);

            //图片存储
            String IMAGE_PATH = Environment.getExternalStorageDirectory() + "/.anan/account/icon/";

            File filePath = new File(IMAGE_PATH);

            if (!filePath.exists()) {
                filePath.mkdirs();
            }

            // The avatar is fetched only when the picture path contains a dot; otherwise the image
            // view keeps what it already shows.
            if (this.patient.getPic() != null && this.patient.getPic().contains(".")) {
                refreshPatientIcon();
            }
        }

    }

    private void loadPatient() {
        new loadPatientThread().start();
    }

    /**
     * 后台下载患者数据，显示
     *
     * @param resultJsonStr
     */
    private void afterLoadPatientSuccess(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }

        Log.e("===", "getPatient: " + resultJsonStr.length());
        Gson gson = new Gson();
        try {
            this.patient = gson.fromJson(resultJsonStr, Patient.class);

            // The cache is overwritten only when parsing yields a patient; on a parse exception
            // both the cache and the screen keep their previous contents.
            if (this.patient != null) {
                SharedPreferences.Editor edit = sharedata.edit();
                edit.putString("patientInfo" + accountNo,
                        resultJsonStr);
                edit.commit();
            }

            initView();

        } catch (Exception e) {
            // no doing
        }
    }

    private void refreshPatientIcon() {

        // An empty picture path is replaced with the default icon path before the URL is built;
        // initView never calls this with one, but handler message 1 can.
        if (TextUtils.isEmpty(this.patient.getPic())) {
            this.patient.setPic("/media/account/icon_man.png");
        }

        String url = "https://image.patient-app.example" + this.patient.getPic();

        String cacheURL = url.replaceAll("[^\\w]", "");

        // 内存中读
        Bitmap bitmap = mImageDownLoader.showCacheBitmap(cacheURL);
        if (bitmap == null) {
            final Bitmap defaultBitmap = BitmapUtil.ReadBitmapById(context, R.drawable.icon_man);

            final MyRoundImageView2 iv = this.iconIV;
            // Tagging the view with the URL lets the callback drop a download that finishes after
            // a newer URL was requested for the same view.
            iv.setTag(url);
            mImageDownLoader.downloadImage(url, defaultBitmap, new ImageDownLoader.onImageLoaderListener() {

                @Override
                public void onImageLoader(Bitmap bitmap, String url) {
                    if (iv != null && bitmap != null && iv.getTag().equals(url)) {
                        iv.setImageBitmap(bitmap);
                    }
                }
            });

        } else {
            this.iconIV.setImageBitmap(bitmap);
        }
    }

    static class MyHandler extends Handler {
        /**
         * Held weakly so a pending message does not keep the fragment alive; messages arriving
         * after it is collected are ignored.
         */
        WeakReference<AccountFragment> mActivity;

        MyHandler(AccountFragment activity) {
            mActivity = new WeakReference<AccountFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AccountFragment theActivity = mActivity.get();
            if (theActivity == null) return;
            // Code 5 carries the fetched JSON; 2 re-renders and 1 reloads the avatar from data
            // already held.
            switch (msg.what) {
                case 2:
                    theActivity.initView();
                    break;
                case 1:
                    theActivity.refreshPatientIcon();
                    break;
                case 5:
                    Bundle bundle = msg.getData();
                    String resultJsonStr = bundle.getString("resultJsonStr");
                    theActivity.afterLoadPatientSuccess(resultJsonStr);
                    break;
            }
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mainActivity = activity;
    }

    /**
     * Neither writes to outState nor calls super, so this fragment saves no instance state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * on manual create and click it
     */
    public void click(View view) {
        Intent intent = new Intent();
        // Injected rows without a case here, namely the partner icon, business card and comments
        // row, create the intent and do nothing else.
        switch (view.getId()) {
            case R.id.aboutus_rl:

                // Opens the about page in WebViewActivity, with needShare passed as true.
                Intent webIntent = new Intent(mainActivity, WebViewActivity.class);

                webIntent.putExtra("pageUrl", "https://about.patient-app.example/aboutus");
                webIntent.putExtra("needShare",true);

                startActivity(webIntent);

                break;

            case R.id.account_rl:
                intent.setClass(this.mainActivity, AppSettingActivity.class);
                // Passes the current patient, which is null if nothing has been loaded or parsed
                // yet.
                intent.putExtra("patient", this.patient);
                this.startActivity(intent);
                break;

            case R.id.address_rl:
                intent.setClass(mainActivity,AddressListActivity.class);
                startActivity(intent);
                break;

            // The three prescription rows differ only in subType: 0 here, 1 for
            // prescription_bypatient_rl and 4 for rl_medical_service. All use request code 27 so
            // onActivityResult can forward their result.
            case R.id.prescription_rl:
                    intent.setClass(mainActivity, PrescriptionHistoryActivity.class);
                    intent.putExtra("orderType", "prescription");
                    intent.putExtra("subType", "0");
                    intent.putExtra("searchStatus", "all");
                    startActivityForResult(intent, 27);
                    break;
            case R.id.prescription_bypatient_rl:
                intent.setClass(mainActivity, PrescriptionHistoryActivity.class);
                intent.putExtra("orderType", "prescription");
                intent.putExtra("subType", "1");
                intent.putExtra("searchStatus", "all");
                startActivityForResult(intent, 27);
                break;
            case R.id.rl_coupon:
                Intent couponIntent = new Intent(mainActivity,CouponListActivity.class);
                mainActivity.startActivity(couponIntent);
                break;
            case R.id.vedio_worktime_rl:

                intent.setClass(mainActivity, VedioOrderListActivity.class);
                // The video work-time list asks for all orders, while the voice row below asks for
                // "avail" only.
                intent.putExtra("orderType","vedioWorkTime");
                intent.putExtra("searchStatus","all");

                this.startActivity(intent);

                break;
            case R.id.voice_comm_rl:

                intent.setClass(mainActivity, VedioOrderListActivity.class);
                intent.putExtra("orderType","voiceComm");
                intent.putExtra("searchStatus","avail");

                this.startActivity(intent);

                break;
            case R.id.rl_medical_service:
                intent.setClass(mainActivity,PrescriptionHistoryActivity.class);
                intent.putExtra("orderType", "prescription");
                intent.putExtra("subType", "4");
                intent.putExtra("searchStatus", "all");
                startActivityForResult(intent, 27);
                break;

            case R.id.rl_actual_patient:
                Intent apIntent = new Intent(mainActivity,ActualPatientListActivity.class);
                mainActivity.startActivity(apIntent);
                break;

            // The settings row opens AboutUsActivity, while the account row opens
            // AppSettingActivity.
            case R.id.rl_setting:
                intent.setClass(mainActivity,AboutUsActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Non-OK results are ignored, and so is request code 1.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    break;
                case 27:
                    //跳转在线工作界面
                    if (data != null) {
                        // The Intent returned by the prescription list is reused: its extras are
                        // kept, its target becomes ChatActivity and sendPrescription is set, so
                        // whatever the list put in its result travels on to the chat screen.
                        data.setClass(mainActivity, ChatActivity.class);
                        data.putExtra("sendPrescription",true);

                        startActivity(data);
                    }
                    break;
            }
        } else {
            return;
        }

    }

}
