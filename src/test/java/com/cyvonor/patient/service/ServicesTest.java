/*
 * Robolectric tests for three services: KillSelfService relaunching the app after a delay,
 * OfflineMessagePushService looping on a thread and broadcasting a video-call intent, and
 * UpdateVersionService downloading an APK behind a progress notification. Work the services post
 * to the main looper is driven by its shadow clock. Work on background threads is awaited in real
 * time through waitFor, which is inherited from AppTestCase. The update tests read notification
 * 111 and inflate its RemoteViews to inspect the progress text.
 */
package com.cyvonor.patient.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvonor.AppTestCase;
import com.cyvonor.patient.activity.R;
import com.cyvonor.patient.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ServicesTest extends AppTestCase {

	@Test
	public void killSelfStartsLaunchActivityAfterDelay() {
		Intent start = new Intent(app, KillSelfService.class).putExtra("Delayed", 3000L);
		KillSelfService service = Robolectric.buildService(KillSelfService.class, start).create().startCommand(0, 1).get();
		// Idling 2999 ms and then 1 ms pins the launch to exactly the 3000 ms given in the Delayed
		// extra: nothing has started a millisecond early.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// The service must stop itself once it has started the launch activity.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void offlinePushBroadcastsVideoCallAfterTenSeconds() throws Exception {
		final List<Intent> got = new ArrayList<Intent>();
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter("com.cyvonor.vedio.call"));
		long started = System.currentTimeMillis();
		// Starting the service twice tests its guard against a second loop. The scan below counts
		// live MessageThread instances across the whole JVM, so exactly one must exist.
		ServiceController<OfflineMessagePushService> service = Robolectric.buildService(OfflineMessagePushService.class)
				.create().startCommand(0, 1).startCommand(0, 2); // started again: still one loop
		List<Thread> loops = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof OfflineMessagePushService.MessageThread && t.isAlive()) loops.add(t);
		}
		assertEquals(1, loops.size());
		try {
			// Broadcast receivers run on the main looper, so it is idled each pass for the intent
			// to reach got. The 15 s cap stops a silent service from hanging the test.
			while (got.isEmpty() && System.currentTimeMillis() - started < 15000) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
		} finally {
			service.destroy(); // ends the loop
		}
		// join gives the loop thread up to a second to notice the destroy and end.
		loops.get(0).join(1000);
		assertFalse(loops.get(0).isAlive());
		// At least 10000 ms of real time must pass before the first broadcast, and exactly one
		// broadcast is expected.
		assertTrue(System.currentTimeMillis() - started >= 10000);
		assertEquals(1, got.size());
		assertEquals("", got.get(0).getStringExtra("extJson"));
	}

	@Test
	public void updateDownloadsApkThenOffersInstall() throws Exception {
		startUpdate("patient_v2.1.apk");
		// Before any bytes arrive, the notification text shows 0% progress.
		assertEquals("下载进度：0%", loading().getText().toString());
		// The download runs off the main thread, so the test waits in real time for the completion
		// broadcast.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !shadowOf(app).getBroadcastIntents().isEmpty();
			}
		});
		String apk = Environment.getExternalStorageDirectory() + "/patient_v2.1.apk";
		Intent done = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("action.appUpdate", done.getAction());
		assertEquals(apk, done.getStringExtra("apkFilePath"));
		// 1216 is the length of the file served for this download path, so the whole body must
		// have been written.
		assertEquals(1216, new File(apk).length());
		// the 100% progress message lands after onSuccess and writes the text again with a full-width comma
		assertTrue(loading().getText().toString().matches("下载完成[,，]点击安装"));
		View shown = (View) loading().getParent();
		assertEquals(100, ((ProgressBar) shown.findViewById(R.id.pb_loading)).getProgress());
		// getSavedIntent unwraps the notification's PendingIntent, so the install intent can be
		// checked as the user would fire it.
		Intent install = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The APK is exposed through the app's FileProvider authority under the apk path instead
		// of a file URI, which is why read permission is granted.
		assertEquals("content://com.cyvonor.patient.activity.fileprovider/apk/patient_v2.1.apk", install.getData().toString());
	}

	@Test
	public void updateFromFailingUrlShowsFailure() throws Exception {
		// No file of this name is served, so the request gets a 404 and the service must report
		// failure.
		startUpdate("patient_v9.apk");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "下载出现异常情况，请重试!".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("下载失败", loading().getText().toString());
		// A failed download must not send the completion broadcast.
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	private void startUpdate(String apk) {
		// Without a mounted state, the shadow environment reports no external storage for the APK
		// to be saved to.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent start = new Intent().putExtra("url", "https://m.patient-app.example/download/" + apk);
		Robolectric.buildService(UpdateVersionService.class, start).create().startCommand(0, 1);
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(111);
	}

	private TextView loading() {
		// apply inflates the RemoteViews into real views, which is the only way the test can read
		// the text the service set.
		return notification().contentView.apply(app, new FrameLayout(app)).findViewById(R.id.tv_loading);
	}
}
