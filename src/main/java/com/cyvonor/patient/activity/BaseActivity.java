/*
 * Base for the app's activities: it wires @ViewInject fields once a layout is set, owns one
 * reusable non-cancelable loading dialog, opens the private "data" preferences, asks for camera
 * and storage permissions, and fills an ImageView from the memory cache or, failing that, from
 * ImageDownLoader. Subclasses rely on setContentView running the injection before they touch
 * injected views.
 */
package com.cyvonor.patient.activity;

import java.io.File;

import net.tsz.afinal.FinalActivity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.cyvonor.util.ImageDownLoader;

public class BaseActivity extends FragmentActivity {

	/**
	 * Lives under the same .anan folder on external storage that FileUtil uses for its
	 * directories.
	 */
	public static final File FILE_PIC_SCREENSHOT = new File(Environment.getExternalStorageDirectory(), ".anan/screenshot");
	public static final int ACTIVITY_REQUEST_TAKE_PICTRUE = 100;
	private static final int REQUEST_CAMERA_PERMISSION = 101;

	private ProgressDialog loadingDialog;

	/**
	 * Injection has to follow super.setContentView, since the views exist only after inflation; a
	 * subclass that reads an injected field before calling this sees null.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		FinalActivity.initInjectedView(this, getWindow().getDecorView());
	}

	public SharedPreferences getSharedPreferences() {
		return getSharedPreferences("data", MODE_PRIVATE);
	}

	public void showLoadingDialog(String msg) {
		if (loadingDialog == null) {
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setCancelable(false);
		}
		loadingDialog.setMessage(msg);
		loadingDialog.show();
	}

	public void hideLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	public void requestCameraPermission() {
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_CAMERA_PERMISSION);
	}

	/** 显示缓存的图片，没有则下载后显示 */
	public void refreshImageView(final ImageView imageView, String url) {
		ImageDownLoader loader = new ImageDownLoader(this);
		Bitmap bitmap = loader.showCacheBitmap(url.replaceAll("[^\\w]", ""));
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		loader.downloadImage(url, null, new ImageDownLoader.onImageLoaderListener() {
			@Override
			public void onImageLoader(Bitmap bitmap, String url) {
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		});
	}
}
