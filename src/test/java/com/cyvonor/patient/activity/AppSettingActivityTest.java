/*
 * Tests AppSettingActivity, the account screen, against the GatewayServer, always started from the
 * intent that the 我的 tab builds. The tests cover the shown and reloaded patient, the avatar flow
 * (permission request, option dialog, camera or gallery, crop, upload) and logout. Each hand-off
 * between activities is played by hand: next() takes the intent that settings started, the other
 * activity is built from it, and its result is fed back with receiveResult. The calls therefore
 * follow the order of the screens.
 */
package com.cyvonor.patient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.AppTestCase;
import com.cyvonor.thirdparty.icon.CropImageActivity;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.ext.sns.TIMFriendshipManagerExt;
import com.tencent.qcloud.presentation.event.MessageEvent;
import com.tencent.qcloud.timchat.model.FriendshipInfo;
import com.tencent.qcloud.timchat.model.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

public class AppSettingActivityTest extends AppTestCase {
	private AppSettingActivity settings;

	/** The intent the 我的 tab's account row starts this screen with, once the tab has the patient. */
	private Intent tabIntent() throws Exception {
		// Closing the seeded voice order keeps IndexActivity from starting VedioCallActivity on
		// resume.
		gateway.closeOrder(LOGIN, "d20001");
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		// Fragment 4 of the support manager is taken as the 我的 tab; its nickname 小张 shows once the
		// patient has loaded.
		View tab = index.getSupportFragmentManager().getFragments().get(4).getView();
		waitFor(() -> "小张".equals(((TextView) tab.findViewById(R.id.tv_fullname)).getText().toString()));
		tab.findViewById(R.id.account_rl).performClick();
		Intent i;
		// Skips any other activity the index started. If AppSettingActivity never starts, i ends
		// up null and the loop throws.
		do {
			i = shadowOf(index).getNextStartedActivity();
		} while (!AppSettingActivity.class.getName().equals(i.getComponent().getClassName()));
		return i;
	}

	private void start(Intent intent) {
		settings = Robolectric.buildActivity(AppSettingActivity.class, intent).setup().get();
	}

	private String text(int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	private int picWidth() {
		// Width of the avatar bitmap: 16 for the gateway's image, 20 after a crop. It throws
		// unless the drawable is a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) settings.findViewById(R.id.iv_pic)).getDrawable()).getBitmap().getWidth();
	}

	private Intent next() {
		return shadowOf(settings).getNextStartedActivity();
	}

	/** Taps the avatar row with the permissions granted, picks the option in BottomSelectDialogActivity, returns what it leads to. */
	private Intent choose(String option) {
		// With storage mounted and both permissions granted, the tap opens the option dialog
		// rather than a permission request.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		settings.findViewById(R.id.rl_edit_pic).performClick();
		Intent select = next();
		List<String> options = select.getStringArrayListExtra("list");
		assertEquals(Arrays.asList("拍照", "从相册选择"), options);
		BottomSelectDialogActivity dialog = Robolectric.buildActivity(BottomSelectDialogActivity.class, select).setup().get();
		((ListView) dialog.findViewById(R.id.select_list)).performItemClick(null, options.indexOf(option), 0);
		shadowOf(settings).receiveResult(select, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		return next();
	}

	/** A 30x20 photo (the crop keeps its 20x20 centre). */
	private static void photo(File f) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Confirms the crop CropImageActivity was started for and hands its result back. */
	private void crop() {
		// The crop intent must be the next one settings started, so call this right after the
		// camera or gallery result.
		Intent intent = next();
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
		crop.findViewById(R.id.crop_ok).performClick();
		shadowOf(settings).receiveResult(intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}

	@Test
	public void showsPatientReloadsItOnResumeAndOpensRows() throws Exception {
		Intent intent = tabIntent();
		// The gateway now holds 大张 while the intent still carries 小张, so the two names tell the
		// intent's data apart from the reload.
		gateway.patient(LOGIN).addProperty("nickName", "大张");
		synchronized (gateway) { // the reload is answered after the intent's patient is shown
			start(intent);
			assertEquals("13800010001", text(R.id.tv_mobile));
			assertEquals("小张", text(R.id.tv_nickname));
		}
		waitFor(() -> "大张".equals(text(R.id.tv_nickname)) && picWidth() == 16); // p10001.png
		// The reloaded patient is also cached in preferences under patientInfo plus the login.
		assertTrue(app.getSharedPreferences("data", Context.MODE_PRIVATE).getString("patientInfo" + LOGIN, "").contains("大张"));
		settings.findViewById(R.id.rl_mobile).performClick();
		assertEquals(UpdateMobileActivity.class.getName(), next().getComponent().getClassName());
		settings.findViewById(R.id.rl_nickname).performClick();
		assertEquals(UpdateNicknameActivity.class.getName(), next().getComponent().getClassName());
		settings.findViewById(R.id.toback).performClick();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void avatarFromCameraIsCroppedUploadedAndShown() throws Exception {
		start(tabIntent());
		waitFor(() -> picWidth() == 16);
		// With nothing granted yet, the tap requests CAMERA instead, and the intent for the
		// permission screen is discarded.
		settings.findViewById(R.id.rl_edit_pic).performClick(); // no permission yet
		assertTrue(Arrays.asList(shadowOf(settings).getLastRequestedPermission().requestedPermissions)
				.contains(Manifest.permission.CAMERA));
		next(); // the permission screen
		ShadowContentResolver.registerProviderInternal("media", null); // a media store that takes _data (Android 9-)
		Intent camera = choose("拍照");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera's output path is the _data value of the first insert into the content
		// resolver; writing a PNG there plays the part of the camera.
		photo(new File(shadowOf(settings.getContentResolver()).getInsertStatements().get(0).getContentValues()
				.getAsString(MediaStore.Images.Media.DATA)));
		// There is no result data, because the photo already sits at the inserted path.
		shadowOf(settings).receiveResult(camera, Activity.RESULT_OK, null);
		crop();
		waitFor(() -> picWidth() == 20);
		// The cropped avatar is saved under external storage by login name, and the patient's pic
		// on the gateway now names an uploaded file other than the old one.
		assertTrue(new File(Environment.getExternalStorageDirectory(), ".anan/account/icon/p10001.png").isFile());
		String pic = gateway.patient(LOGIN).get("pic").getAsString();
		assertNotEquals("/media/account/p10001.png", pic);
		assertNotNull(gateway.uploaded(pic));
	}

	@Test
	public void galleryAvatarWhoseUpdateFailsShowsToast() throws Exception {
		start(tabIntent());
		waitFor(() -> picWidth() == 16);
		Intent pick = choose("从相册选择");
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The cursor has the _data column but no rows, so the path lookup finds nothing: a toast
		// shows and no crop starts.
		RoboCursor none = new RoboCursor();
		none.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		shadowOf(settings.getContentResolver()).setCursor(none); // the picked image is not in the gallery
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
		assertEquals("图片没找到", ShadowToast.getTextOfLatestToast());
		assertNull(next());
		File photo = new File(settings.getCacheDir(), "gallery.png");
		photo(photo);
		// A file URI to a real PNG gets past the lookup and on to the crop.
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		synchronized (gateway) { // the upload is answered only after this
			crop();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Waits at most 250 x 20 ms, 5 s, while the main looper stays idle.
		for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(20); // until the upload's answer waits on the main thread
		}
		gateway.stop(); // so the patient update fails
		// The patient update fails against the stopped gateway and shows this toast.
		waitFor(() -> "更新失败,请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
	}

	private void confirmLogout() {
		// Taps logout, confirms in the latest dialog and runs whatever that posts.
		settings.findViewById(R.id.rl_logout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void logoutClearsTheLoginAndRestarts() throws Exception {
		start(tabIntent());
		SharedPreferences prefs = app.getSharedPreferences("data", Context.MODE_PRIVATE);
		// Seeds each piece of login state that the successful logout below must clear.
		prefs.edit().putString("IMUserSig_" + LOGIN, "sig").commit();
		UserInfo.getInstance().setId(LOGIN);
		MessageEvent.getInstance().addObserver((o, arg) -> { });
		TIMFriendshipManagerExt.getInstance().putFriendGroup("医生", Arrays.asList("d20001"));
		FriendshipInfo.getInstance().refresh();
		TIMManager.getInstance().logout(new TIMCallBack() { // the IM side is logged out already
			public void onError(int code, String desc) { }
			public void onSuccess() { }
		});
		confirmLogout();
		// Logout fails while the IM is already logged out: a toast shows and the stored login
		// stays.
		assertEquals("退出失败", ShadowToast.getTextOfLatestToast());
		assertEquals(LOGIN, prefs.getString("loginname", ""));

		// After logging in again, the second confirm gets through.
		TIMManager.getInstance().login(LOGIN);
		confirmLogout();
		waitFor(() -> !gateway.requests("/gateway/appLogout.action").isEmpty());
		assertEquals(LOGIN, gateway.requests("/gateway/appLogout.action").get(0).params.get("fromAccountNo"));
		// The cleared entries read back as empty strings, not as the null default, so they are
		// overwritten rather than removed.
		assertEquals("", prefs.getString("loginname", null));
		assertEquals("", prefs.getString("IMUserSig_" + LOGIN, null));
		assertNull(UserInfo.getInstance().getId());
		assertEquals(0, MessageEvent.getInstance().countObservers());
		assertTrue(((List<?>) ReflectionHelpers.getField(FriendshipInfo.getInstance(), "friends")).isEmpty());
		Intent splash = next();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		// Masks the flags so only NEW_TASK and CLEAR_TASK are compared.
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		assertEquals(flags, splash.getFlags() & flags);
		assertTrue(settings.isFinishing());
	}
}
