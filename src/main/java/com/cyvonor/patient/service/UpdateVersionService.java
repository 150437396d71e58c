/*
 * Downloads an APK from the url extra of the start intent into external storage and shows its
 * progress in a custom notification. When the download finishes, tapping the notification opens
 * the package installer, and the saved path is broadcast. onStartCommand builds the notification,
 * the channel and the FinalHttp download. The download callbacks pass progress to mhandler, which
 * redraws the RemoteViews and re-posts notification 111. mNotification, mRemoteViews and
 * mNotificationManager are set only when a non-empty url arrives, so the callbacks and the handler
 * rely on that call having run first. isDarkNotificationTheme inspects the system's default
 * notification layout to decide whether the text should be white.
 */
package com.cyvonor.patient.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.PatientApplication;
import com.cyvonor.patient.activity.R;
import com.cyvonor.util.SystemUtils;

import java.io.File;
import java.util.LinkedList;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class UpdateVersionService extends Service {
    private NotificationManager mNotificationManager;
    private RemoteViews mRemoteViews;
    /**
     * One fixed id, so every notify call replaces the same notification instead of stacking new
     * ones.
     */
    private int NOTIFICATION_ID = 111;
    private Notification mNotification;
    private int currentProgress = 0;
    private String versionURL = "";
    private String versionName = "";
    /**
     * versionName is still empty at field initialisation, so this starts as the storage root plus
     * "/". The real path is set in onStartCommand.
     */
    private String apkFilePath =
            Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/" + versionName;
    private FinalHttp mFinalHttp;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Toast.makeText(this, "升级服务启动", Toast.LENGTH_SHORT).show();
        if (intent != null) {
            String url = intent.getStringExtra("url");
            if (!TextUtils.isEmpty(url)) {
                versionURL = url;
                versionName = versionURL.substring(versionURL.lastIndexOf("/") + 1);
                apkFilePath =
                        Environment.getExternalStorageDirectory().getAbsolutePath() +
                                "/" + versionName;
                mFinalHttp = new FinalHttp();
                mNotificationManager = (NotificationManager) PatientApplication.getContext().
                        getSystemService(NOTIFICATION_SERVICE);
                // The channel id is the package name, which matches the channel created below for
                // Android O and later.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(PatientApplication.getContext(), PatientApplication.getContext().getPackageName());
                mNotification = builder.setDefaults(8)
                        .setVibrate(new long[]{0})
                        .setSound(null)
                        .build();
                mNotification.icon = R.drawable.ic_launcher;//应用的图标
                mNotification.tickerText = "开始下载";//可不加
                mRemoteViews = new RemoteViews(getPackageName(), R.layout.notification);
                SystemUtils.getSystem();
                // When the system's notification text is light, the background is taken as dark,
                // so both text views are set to white.
                if (isDarkNotificationTheme()) {
                    mRemoteViews.setTextColor(R.id.tv_title, getResources().getColor(R.color.white));
                    mRemoteViews.setTextColor(R.id.tv_loading, getResources().getColor(R.color.white));
                }
                mNotification.contentView = mRemoteViews;
                // The bar's maximum is 100, so the percentage values from onLoading map straight
                // onto it.
                mNotification.contentView.setProgressBar(R.id.pb_loading, 100, 0, false);//后三个参数，指定进度条长度，进度值和进度条是否模糊
                mNotification.contentView.setTextViewText(R.id.tv_loading, "下载进度：" + currentProgress + "%");//动态更新text
                // From Android O a notification must use an existing channel. This one has lights,
                // vibration and sound turned off, to match the silent builder settings above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(PatientApplication.getContext().getPackageName(), "UpdateVersionService", NotificationManager.IMPORTANCE_DEFAULT);
                    //不显示呼吸灯
                    channel.enableLights(false);
                    //该通道上接收到的通知是否能够振动
                    channel.enableVibration(false);
                    channel.setVibrationPattern(new long[]{0});
                    channel.setSound(null, null);
                    mNotificationManager.createNotificationChannel(channel);
                }
                String state = Environment.getExternalStorageState();

                // Without mounted external storage nothing is downloaded or shown except the
                // toast, because apkFilePath points there.
                if (Environment.MEDIA_MOUNTED.equals(state)) {

                    mNotificationManager.notify(NOTIFICATION_ID, mNotification);
                    Log.e("versionURL", versionURL);
                    mFinalHttp.download(versionURL, this.apkFilePath, new AjaxCallBack<File>() {

                        @Override
                        public void onLoading(long count, long current) {
                            // Converts bytes into a whole percentage. For example, count 2,000,000
                            // and current 500,000 give 500,000 × 100 / 2,000,000 = 25; float math
                            // followed by the int cast drops any fraction.
                            currentProgress = (int) (current * 100.0F / count);
                            Log.d("UpdateVersionService", "currentProgress:" + currentProgress);
                            // 每隔5%的进度才update handler
                            if (currentProgress % 5 == 0) {
                                // The progress goes in as a boxed Integer in obj, and
                                // handleMessage casts it back. The what value 1 is not checked
                                // there.
                                mhandler.obtainMessage(1, currentProgress).sendToTarget();
                            }
                            super.onLoading(count, current);
                        }

                        @Override
                        public void onSuccess(File file) {
                            // On success the text changes without a progress message, so the bar
                            // keeps whatever value the last handler update set.
                            mNotification.contentView.setTextViewText(R.id.tv_loading, "下载完成,点击安装");

                            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
                            Intent it = new Intent();
                            it.setAction(Intent.ACTION_VIEW);
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                                it.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");// 处理结果
                            } else {
                                Uri uri = FileProvider.getUriForFile(UpdateVersionService.this, getPackageName() + ".fileprovider", file);
                                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                it.setDataAndType(uri, "application/vnd.android.package-archive");// 处理结果
                            }
                            // Request code 0 with FLAG_UPDATE_CURRENT replaces the data of any
                            // earlier pending intent with the same request code.
                            PendingIntent contentIntent = PendingIntent.getActivity(
                                    UpdateVersionService.this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
                            mNotification.contentIntent = contentIntent;
                            // The notification is posted again so that it carries the new
                            // contentIntent; the earlier notify only had the updated text.
                            mNotificationManager.notify(NOTIFICATION_ID, mNotification);//让点击有作用

                            Intent intent = new Intent();
                            intent.setAction("action.appUpdate");
                            // Receivers of "action.appUpdate" get the same path the file was
                            // downloaded to.
                            intent.putExtra("apkFilePath", apkFilePath);
                            sendBroadcast(intent);
                            super.onSuccess(file);


                        }

                        @Override
                        public void onFailure(Throwable t, int errorNo, String strMsg) {
                            // On failure only the text and a toast change. The bar stays at its
                            // last value, and no retry is started.
                            mNotification.contentView.setTextViewText(R.id.tv_loading, "下载失败");
                            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
                            Toast.makeText(UpdateVersionService.this, "下载出现异常情况，请重试!", Toast.LENGTH_SHORT).show();
                            super.onFailure(t, errorNo, strMsg);
                        }
                    });
                } else {
                    Toast.makeText(this, "外部存储卡出现异常，请检查!", Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Returns the base Service result whether or not a download was started.
        return super.onStartCommand(intent, flags, startId);
    }




    /**
     * Created when the service is constructed, so it runs on the main thread. Download callbacks
     * reach the notification through it.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 更新界面
            int progress = (Integer) msg.obj;
            // Both branches set the bar to the same progress value. Only the text differs, and at
            // 100 it reads as complete.
            if (progress == 100) {
                mNotification.contentView.setProgressBar(R.id.pb_loading, 100, progress, false);//后三个参数，指定进度条长度，进度值和进度条是否模糊
                mNotification.contentView.setTextViewText(R.id.tv_loading, "下载完成，点击安装");//动态更新text
            } else {
                mNotification.contentView.setProgressBar(R.id.pb_loading, 100, progress, false);//后三个参数，指定进度条长度，进度值和进度条是否模糊
                mNotification.contentView.setTextViewText(R.id.tv_loading, "下载进度：" + progress + "%");//动态更新text
            }
            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
            super.handleMessage(msg);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 判断两个颜色是否相近
     *
     * @param color1 背景颜色
     * @param color2 通知颜色
     * @return 颜色相近时为true
     */
    private boolean isSimilarColor(int color1, int color2) {
        // Forcing full alpha makes the comparison depend only on the red, green and blue channels.
        int baseColor = color1 | 0xFF000000;
        int notiColor = color2 | 0xFF000000;
        // Euclidean distance in RGB under a threshold of 180. Black against white is √(3×255²) ≈
        // 441.7, which is not similar; black against 0x333333 is √(3×51²) ≈ 88.3, which is
        // similar.
        return Math.sqrt(Math.pow(Color.red(baseColor) - Color.red(notiColor), 2)
                + Math.pow(Color.green(baseColor) - Color.green(notiColor), 2)
                + Math.pow(Color.blue(baseColor) - Color.blue(notiColor), 2))
                < 180.0;
    }
    public boolean isDarkNotificationTheme(){
        // A default text colour far from black means light text, which is taken as a dark theme.
        // If getNotificationColor returns 0, it becomes opaque black in isSimilarColor and the
        // result is false.
        return !isSimilarColor(Color.BLACK,getNotificationColor(this.getApplicationContext()));
    }
    /**
     * 通知栏颜色
     *
     * @return 颜色值
     */
    public static int getNotificationColor(Context context) {
        // Builds an empty default notification only to read the system layout it would use. When
        // no contentView is present, 0 is returned.
        Notification notification = new NotificationCompat.Builder(context).build();
        if (notification.contentView == null) return 0;
        int layoutId = notification.contentView.getLayoutId();
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(context).inflate(layoutId, null, false);
        // The platform title view is preferred. Otherwise every TextView in the tree is searched.
        if (viewGroup.findViewById(android.R.id.title) != null) {
            return ((TextView) viewGroup.findViewById(android.R.id.title)).getCurrentTextColor();
        }
        return findColor(viewGroup);
    }
    /**
     * Breadth-first walk over nested ViewGroups. Each TextView whose colour is not -1 (opaque
     * white) overwrites the result, so the last one visited wins; 0 is returned when none qualify.
     */
    private static int findColor(ViewGroup viewGroup) {
        int color = 0;
        LinkedList<ViewGroup> viewTree = new LinkedList<ViewGroup>();
        viewTree.add(viewGroup);
        while (viewTree.size() > 0) {
            ViewGroup viewGroupTemp = viewTree.getFirst();
            for (int i = 0; i < viewGroupTemp.getChildCount(); i++) {
                if (viewGroupTemp.getChildAt(i) instanceof ViewGroup) {
                    viewTree.add((ViewGroup) viewGroupTemp.getChildAt(i));

                } else if (viewGroupTemp.getChildAt(i) instanceof TextView) {
                    if (((TextView) viewGroupTemp.getChildAt(i)).getCurrentTextColor() != -1) {
                        color = ((TextView) viewGroupTemp.getChildAt(i)).getCurrentTextColor();
                    }
                }
            }
            // The head is removed only after all its children are queued, so the loop ends once
            // every nested group has been visited.
            viewTree.remove(viewGroupTemp);
        }
        return color;
    }
}
