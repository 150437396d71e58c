/*
 * Shows and edits the signed-in patient's account settings (mobile, nickname, avatar) and handles
 * logout. Each time the screen resumes, a worker thread fetches the patient record and hands the
 * JSON to MyHandler, which caches it in preferences and refreshes the views. Changing the avatar
 * runs a chain of activity results: a permission check, a bottom option dialog, then camera or
 * gallery, then the crop screen. After cropping, the image is saved as a local file, uploaded,
 * recorded on the server through a field update, and the patient is reloaded. Logout asks for
 * confirmation, logs out of the instant-messaging manager, then clears session preferences and
 * restarts at the splash screen. Worker threads never touch views; they post numbered messages to
 * the handler, which runs on the main thread.
 */
package com.cyvonor.patient.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Result;
import com.cyvonor.thirdparty.icon.CropImageActivity;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;
import com.tencent.qcloud.presentation.event.MessageEvent;
import com.tencent.qcloud.timchat.model.FriendshipInfo;
import com.tencent.qcloud.timchat.model.UserInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network call runs on its own short-lived thread, and the outcome comes back through
 * MyHandler as a message code.
 */
public class AppSettingActivity extends BaseActivity {
    /**
     * Holds the activity itself so that intents, toasts and the worker threads share one context.
     */
    private Context context;

    /**
     * Views are bound from activity_setting through ViewInject; for fields that set the click
     * attribute, taps are routed by name to click(View).
     */
    @ViewInject(id = R.id.iv_pic)    private ImageView iconIV;
    @ViewInject(id = R.id.tv_mobile) private TextView mobileTV;
    @ViewInject(id = R.id.tv_nickname) private TextView nickNameTV;

    @ViewInject(click = "click", id = R.id.aboutus_rl) private RelativeLayout aboutusRL;
    @ViewInject(click = "click", id = R.id.blacklist_rl) private RelativeLayout blackListRL;
    @ViewInject(click = "click", id = R.id.rl_nickname) private RelativeLayout nicknameRL;
    @ViewInject(click = "click", id = R.id.rl_mobile) private RelativeLayout mobileRL;
    @ViewInject(click = "click", id = R.id.rl_edit_pic) private RelativeLayout editPicRL;
    @ViewInject(click = "click", id = R.id.toback) private ImageView goBackIV;
    @ViewInject(click = "click", id = R.id.rl_logout) private RelativeLayout rlLogout;

    private DialogSelect existDialog;
    /**
     * Kept in a field so the confirm listener can dismiss it and onDestroy can close it if it is
     * still open.
     */
    private DialogSelect logoutDialog;
    /**
     * Starts as the "patient" intent extra so the screen can fill in before the network load; it
     * may be null until afterLoadPatientSuccess replaces it.
     */
    private Patient patient;
    /**
     * Login name read from preferences, empty when absent; it keys the server requests, the cached
     * JSON, the image cache entry and the uploaded file name.
     */
    private String accountNo;
    private FinalDb finalDb;
    private MyHandler handler;
    private String today;
    private SharedPreferences sharedata;

    /**
     * Set when the camera is launched and read again when its result arrives, so the temporary
     * file path can be rebuilt; being static, it outlives this instance.
     */
    private static String localTempImageFileName = "";
    /**
     * Server path of the uploaded avatar, written by the upload thread before it sends message 1,
     * which is what starts the thread that reads it.
     */
    private String pic;
    private ImageDownLoader mImageDownLoader;
    /**
     * Request codes for startActivityForResult; each must differ from the inherited
     * ACTIVITY_REQUEST_TAKE_PICTRUE so onActivityResult can tell the results apart.
     */
    private final static int FLAG_CHOOSE_IMG = 5;
    private final static int FLAG_CHOOSE_PHONE = 6;
    private final static int FLAG_MODIFY_FINISH = 7;
    private final static int FLAG_PICK_LOCATION = 8;
    private final static int FLAG_PICK_MARRIAGE = 9;
    private final static int FLAG_PICK_GENDER = 10;
    private final static int FLAG_PICK_DATE = 11;
    private final static int FLAG_CROP = 12;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_setting);
        // Created on the main thread, so it processes messages on the UI thread; the worker
        // threads rely on this to update views.
        handler = new MyHandler(this);
        mImageDownLoader = new ImageDownLoader(context);
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        patient = (Patient) getIntent().getSerializableExtra("patient");
        initView();
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so changes made in the nickname or mobile screens show up on
        // return.
        loadPatient(); // 此处刷新 patient 信息
        super.onResume();
    }

    private void initView() {
        // Guards the case where the activity was started without the extra and no load has
        // finished yet.
        if (patient != null) {
            mobileTV.setText(patient.getMobile());
            nickNameTV.setText(patient.getNickName());
            refreshPatientIcon();
        }
    }

    private void afterLoadPatientSuccess(String resultJsonStr) {

        // An empty response leaves the current patient and views unchanged.
        if (TextUtils.isEmpty(resultJsonStr)) return;
        Log.e("===", "getPatient: " + resultJsonStr.length());
        try {
            Gson gson = new Gson();
            // Malformed JSON throws inside the try and is swallowed, so the previous patient stays
            // in place.
            patient = gson.fromJson(resultJsonStr, Patient.class);
            if(patient != null){
                Editor editor = sharedata.edit();
                // Stores the raw JSON per account, e.g. account "abc" gives the key
                // "patientInfoabc"; commit writes synchronously.
                editor.putString("patientInfo" + accountNo, resultJsonStr);
                editor.commit();
            }
            initView();
        } catch (Exception e) {
        }

    }

    private void loadPatient() {
        // A new thread on each call, so quick repeated resumes can start several loads, each
        // posting its own message 3.
        new loadPatientThread().start();
    }

    /**
     * 更新 patient 头像
     */
    private void updatePatientPic() {
        // Started by handler message 1 once the file upload has been acknowledged.
        new updatePatientPicThread().start();
    }

    /**
     * Opens LogoutActivity with the same slide-up animation used by the option dialogs.
     */
    private void logoutDialog() {
        Intent intent = new Intent();
        intent.setClass(AppSettingActivity.this, LogoutActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
    }

    /**
     * Reached through handler message 5 after the instant-messaging logout succeeds.
     */
    private void logoutSuccess() {

        // The server logout runs in the background and its response is ignored; it still reads the
        // accountNo field, which is not cleared here.
        new appLogoutThread().start();// 消息推送退出

        // Resets the chat user, events and friendship singletons so the next login does not see
        // this account's data.
        UserInfo.getInstance().setId(null);
        MessageEvent.getInstance().clear();
        FriendshipInfo.getInstance().clear();

        SharedPreferences sharedPreferences = getSharedPreferences();
        Editor editor = sharedPreferences.edit();

        // Blanks the login name and this account's chat signature keys, e.g. "IMUserSig_abc", and
        // sets the first-use flag back to true.
        editor.putString("loginname", "");
        editor.putString("IMUserSig_" + accountNo, "");
        editor.putString("IMUserSigExpireTime_" + accountNo, "");
        editor.putBoolean("emchatfirstuse" + accountNo, true);
        editor.commit();
        Intent intent = new Intent(this, SplashActivity.class);
        // Clears the whole task so Back cannot return to screens from the logged-out session.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        manager.killBackgroundProcesses(getPackageName());
    }


    /**
     * Receives taps from every view whose ViewInject declares click = "click"; the about-us and
     * blacklist rows have no case here, so tapping them does nothing.
     */
    public void click(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.toback: // 返回
                finish();
                break;
            case R.id.rl_mobile: // 手机号
                intent.setClass(context, UpdateMobileActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_nickname:  // 修改昵称
                intent.setClass(context, UpdateNicknameActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_edit_pic:
                showTakePictureSelect();
                break;
            case R.id.rl_logout:
                showLogoutDialog();
                break;
        }
    }

    /**
     * dialog 显示,选择相册或拍照
     */
    protected void showTakePictureSelect() {
        // Runtime permissions apply only from API 23; on older devices they are granted at install
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// 6.0才用动态权限
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The option dialog is not opened on this tap; it returns right after asking for
                // the permissions.
                requestCameraPermission();
                return;
            }
        }
        Intent it = new Intent();
        // onActivityResult compares the returned "content" to these exact labels, so the two
        // places must stay in step.
        ArrayList<String> list = new ArrayList<String>();
        list.add("拍照");
        list.add("从相册选择");

        it.putStringArrayListExtra("list", list);
        it.setClass(this, BottomSelectDialogActivity.class);
        startActivityForResult(it, ACTIVITY_REQUEST_TAKE_PICTRUE);
        overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);

    }

    /**
     * 提示是否要确定退出
     */
    private void showLogoutDialog() {

        // The dialog reports taps by view id; only the confirm button starts the logout.
        logoutDialog = new DialogSelect(context, "您确定退出登录吗？", "", null, null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel: // 取消
                        logoutDialog.dismiss();
                        break;
                    case R.id.rl_confirm: // 退出
                        logoutDialog.dismiss();
                        // The logout result is relayed as message 5 or 6, so logoutSuccess and the
                        // failure toast both run through the handler.
                        TIMManager.getInstance().logout(new TIMCallBack() {//登出操作
                            @Override
                            public void onError(int i, String s) {
                                Log.e("", "MI PUSH REGISTER FAILURE");
                                handler.sendEmptyMessage(6);
                            }

                            @Override
                            public void onSuccess() {
                                Log.e("", "MI PUSH REGISTER SUCCESS");
                                handler.sendEmptyMessage(5);
                            }
                        });
                        break;
                }
            }
        });

        logoutDialog.show();

    }

    /**
     * 选择微信操作，包括：更改绑定，解绑
     */
    private void showWeixinOptSelect() {
        Intent intent = new Intent();
        intent.putExtra("title", "解除绑定");
        intent.putExtra("options", genWeixinOptions());
        intent.setClass(AppSettingActivity.this, BottomSelectDialogActivity.class);
        startActivityForResult(intent, FLAG_PICK_DATE);
        overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
    }

    /**
     * Passed under "options" as OptionVO entries, unlike the plain string list that
     * showTakePictureSelect sends under "list".
     */
    private ArrayList<OptionVO> genWeixinOptions() {
        ArrayList<OptionVO> list = new ArrayList<OptionVO>();
        list.add(new OptionVO("更改绑定", null));
        list.add(new OptionVO("解绑", null));
        return list;
    }

    private void gotoBindWeixin() {
    }

    private void initWeixin() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results stop here, so a cancelled camera leaves the stored temp name
        // in place.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == FLAG_PICK_DATE) { // 直接返回，不需要处理

        }
        else if (requestCode == FLAG_CHOOSE_IMG) { // 头像选择相册图片
            if (data != null) {
                Uri selectedImage = data.getData();
                // Content URIs have an authority and are resolved to a file path through the
                // MediaStore DATA column; URIs without one have their path used directly.
                if (!TextUtils.isEmpty(selectedImage.getAuthority())) {
                    Cursor cursor = context.getContentResolver().query(selectedImage, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
                    if (cursor == null) {
                        Toast.makeText(context, "图片没找到", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        // Yields null when the cursor is empty or the column is missing, and that
                        // case is reported as image not found.
                        String path = cursor.moveToFirst() && column != -1 ? cursor.getString(column) : null;
                        cursor.close();
                        if (path == null) {
                            Toast.makeText(context, "图片没找到", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Log.i("iamge path", "path=" + path);
                        Intent intent2 = new Intent(context, CropImageActivity.class);
                        intent2.putExtra("path", path);
                        // The crop screen reports back under FLAG_MODIFY_FINISH with the cropped
                        // file's path.
                        startActivityForResult(intent2, FLAG_MODIFY_FINISH);
                    }
                } else {
                    Log.i("iamge path", "path=" + selectedImage.getPath());
                    Intent intent2 = new Intent(context, CropImageActivity.class);
                    intent2.putExtra("path", selectedImage.getPath());
                    startActivityForResult(intent2, FLAG_MODIFY_FINISH);
                }

            }
        }
        else if (requestCode == FLAG_CHOOSE_PHONE) { // 拍照
            // The camera result is not read; the photo's file is rebuilt from the directory and
            // the static name saved when the camera was launched.
            File tempFile = new File(FILE_PIC_SCREENSHOT, localTempImageFileName);
            Intent intent2 = new Intent(context, CropImageActivity.class);
            intent2.putExtra("path", tempFile.getAbsolutePath());
            startActivityForResult(intent2, FLAG_MODIFY_FINISH);
        }
        else if (requestCode == FLAG_MODIFY_FINISH) { // 截取图片

            if (data != null) {
                String path = data.getStringExtra("path");
                if (UtilString.isBlank(path)) return;
                Log.i("image path", "截取到的图片路径是 = " + path);
                File file = new File(path);
                if (file.exists()) {

                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    // Caches the bitmap under the account number, so the avatar is available
                    // locally before the upload finishes.
                    ImageCache.getInstance().save(accountNo, bitmap);

                    // Takes the extension with its dot, e.g. "/d/crop.jpg" gives ".jpg" and, for
                    // account "abc", the file name "abc.jpg"; the path is expected to contain a
                    // dot.
                    String fileType = path.substring(path.lastIndexOf(".")); // 获取文件类型（扩展名）
                    String dir = Environment.getExternalStorageDirectory() + "/.anan/account/icon/";
                    String fileName = accountNo + fileType;
                    // Returns an empty string when external storage is not mounted.
                    String savePath = savePhotoToSDCard(dir, fileName, bitmap);
                    Log.e("上传图片路径", savePath);
                    this.uploadFile(savePath, fileName);
                }
            }
        }
        else if(requestCode == ACTIVITY_REQUEST_TAKE_PICTRUE) {
            // The label the user chose in the option dialog; null is treated as empty, so neither
            // branch below runs.
            String content = data.getStringExtra("content");
            if(content == null) content = "";

            if(content.equals("拍照")){
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // 判断SD卡是否已挂载
                    // 拍照
                    try {
                        // Named by epoch milliseconds, so each capture gets a new file name.
                        localTempImageFileName = String.valueOf(new Date().getTime()) + ".png";

                        File dirFile = FILE_PIC_SCREENSHOT;
                          if (!dirFile.exists()) {
                            dirFile.mkdirs(); // 创建文件夹
                        }

                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File file = new File(dirFile, localTempImageFileName);
                        intent.putExtra("orientation", 0);

                        // From Android 7.0, passing a file URI to another app throws, so a
                        // MediaStore row holding the file path is inserted and its content URI is
                        // handed to the camera.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {  // 7.0以下可直接使用文件Uri
                            intent.putExtra("output", Uri.fromFile(file));
                        } else {
                            ContentValues contentValues = new ContentValues(1);
                            contentValues.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        }

                        // The result returns under FLAG_CHOOSE_PHONE, where the static file name
                        // is used to find the photo.
                        startActivityForResult(intent, FLAG_CHOOSE_PHONE);
                    }catch (ActivityNotFoundException e) {
                        Toast.makeText(context, "没有找到相机", Toast.LENGTH_SHORT).show();
                }
                }
            }
            else if (content.equals("从相册选择")) {
                // 选择相册
                Intent intent = new Intent();
                // Any image type can be chosen; the result returns under FLAG_CHOOSE_IMG.
                intent.setAction(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, FLAG_CHOOSE_IMG);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing a dialog that is still showing avoids leaking its window when the activity goes
        // away.
        if (logoutDialog != null) {
            logoutDialog.dismiss();
        }
    }


    /**
     * Posts message 3 with the JSON in the message bundle; a blank response or any exception posts
     * nothing, so the screen keeps its previous data.
     */
    private class loadPatientThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "patient");
                params.put("fromAccountNo", accountNo);

                String resultJsonStr = WebRequestUtils.getInstance(context).synPost("https://m.patient-app.example/gateway/getPatient.action", params);

                if (!UtilString.isBlank(resultJsonStr)) {
                    Message message = handler.obtainMessage(3);
                    message.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }

    }

    /**
     * Asks the server to set only the "pic" field to the uploaded path; only errorCode "ACK"
     * counts as success.
     */
    private class updatePatientPicThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "patient");
                params.put("fromAccountNo", accountNo);
                params.put("pic", pic);
                params.put("fieldName", "pic");
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.patient-app.example/gateway/updatePatientByField.action", params);
                Log.e("请求返回",resultJsonStr);
                try {
                    JSONObject resultJSONObj = new JSONObject(resultJsonStr);

                    if (resultJSONObj.has("errorCode") && "ACK".equals(resultJSONObj.getString("errorCode"))) {
                        // 成功
                        handler.sendEmptyMessage(4);
                        // Returns so the failure message below is sent only when the request, the
                        // JSON parse or the ACK check fails.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Code 100 carries its text in the bundle, and the handler shows that text in a toast.
            Message message = handler.obtainMessage(100);
            message.getData().putString("errorMsg", "更新失败,请稍后再试");
            handler.sendMessage(message);

            super.run();
        }

    }

    /**
     * Server logout for this account and device type; it does not wait on or act on any reply.
     */
    private class appLogoutThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "patient");
                params.put("fromAccountNo", accountNo);
                params.put("roleType", "xingge");
                params.put("deviceType", "android");
                WebRequestUtils.getInstance(context).synPost("https://m.patient-app.example/gateway/appLogout.action", params);

            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }

    }


    /**
     * Uses a default icon path when the patient has none, then builds the image URL from that
     * path.
     */
    private void refreshPatientIcon(){

        // 先查找本地是否有
        if(TextUtils.isEmpty(patient.getPic())) patient.setPic("/media/account/icon_man.png");
        final String logoUrl = "https://image.patient-app.example" + patient.getPic();

        // 清理非法需要下载的图片URL,
        String cacheURL = logoUrl.replaceAll("[^\\w]", "");
        Bitmap bmp = mImageDownLoader.showCacheBitmap(cacheURL);
        if( bmp == null){
            Bitmap def = BitmapUtil.ReadBitmapById(this, R.drawable.icon_man3x);
            // The tag records which URL this view is waiting for; the callback draws only when the
            // tag still matches, so a slow, outdated download cannot replace a newer icon.
            iconIV.setTag(logoUrl);
            // The default drawable is handed to the downloader along with the URL.
            mImageDownLoader.downloadImage(logoUrl, def,
                    new ImageDownLoader.onImageLoaderListener() {
                        @Override
                        public void onImageLoader(Bitmap bitmap, String url) {
                            if (iconIV != null && bitmap != null && iconIV.getTag().equals(url)) {
                                iconIV.setImageBitmap(bitmap);
                            }
                        }

                    });
        }
        else {
            iconIV.setImageBitmap(bmp);
        }
    }

    /*
     * 上传文件到服务器
     */
    public void uploadFile(final String filePath, final String fileName) {

        try {
            showLoadingDialog("更新中");
            final String requestUrl = "https://upload.patient-app.example/uploadServlet?fromAccountNo=" + accountNo;
            new Thread(new Runnable() {
                @Override
                public void run() {

                    String responseData = FileUploadUtil.uploadFile(requestUrl, filePath, fileName);

                    if (responseData != null && !responseData.equals("")) {

                        Result result = new Gson().fromJson(responseData, Result.class);

                        // On ACK, pic is taken from the result only when non-empty, and message 1
                        // starts the server field update; any other reply sends message 2, which
                        // redraws from the current patient.
                        if (result != null && result.getErrorCode() != null && "ACK".equals(result.getErrorCode())) {

                            if (!TextUtils.isEmpty(result.getResult())) {
                                pic = result.getResult();
                            }

                            handler.sendEmptyMessage(1);

                        } else {
                            handler.sendEmptyMessage(2);
                        }
                    } else {
                        handler.sendEmptyMessage(2);
                    }
                }
            }).start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 保存图片到SD卡。
     *
     * @param dir 保存目录
     * @param fileName 文件名
     * @param bitmap 要保存的bitmap
     * @return 文件的绝对路径，SD卡不可用时为空字符串
     */
    public String savePhotoToSDCard(String dir, String fileName, Bitmap bitmap) {
        String path = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File dirfile = new File(dir);
            if (!dirfile.exists()) {
                dirfile.mkdirs();
            }

            File myCaptureFile = new File(dir, fileName);
            path = myCaptureFile.getAbsolutePath();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(myCaptureFile);
                if(bitmap != null) {
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                        fos.flush();
                    }
                }
            } catch (FileNotFoundException e) {
                myCaptureFile.delete();
                e.printStackTrace();
            } catch (IOException e) {
                myCaptureFile.delete();
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return path;
    }



    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * alive; messages that arrive after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<AppSettingActivity> mActivity;

         MyHandler(AppSettingActivity activity) {
            mActivity = new WeakReference<AppSettingActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            final AppSettingActivity theActivity = mActivity.get();
            if(theActivity == null){
                return;
            }
            if(theActivity != null){
                // Runs before every message code, including ones whose path never showed the
                // loading dialog.
                theActivity.hideLoadingDialog();
            }
            // Codes: 1 upload acknowledged, 2 upload failed, 3 patient loaded, 4 avatar field
            // updated, 5 chat logout succeeded, 6 chat logout failed, 100 error text.
            switch (msg.what) {
                case 1:  // 图片上传成功
                    theActivity.updatePatientPic();
                    break;
                case 2:
                    theActivity.initView();
                    break;
                case 3: // 加载患者信息成功
                    theActivity.afterLoadPatientSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 4: // 更新头像成功
                    theActivity.loadPatient();
                    break;
                case 5:
                    theActivity.logoutSuccess();
                    break;
                case 6:
                    Toast.makeText(theActivity, "退出失败", Toast.LENGTH_SHORT).show();
                    break;
                case 100:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }


}
