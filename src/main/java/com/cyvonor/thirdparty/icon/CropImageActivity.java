/*
 * Loads the "path" image at start; OK crops it, writes a PNG beside the source file and returns
 * the new path, or stays open if writing fails.
 */
package com.cyvonor.thirdparty.icon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.tsz.afinal.annotation.view.ViewInject;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.cyvonor.patient.activity.BaseActivity;
import com.cyvonor.patient.activity.R;

/** 显示 "path" 的图片, 确定后裁出居中正方形存为 PNG, 返回其 "path" */
public class CropImageActivity extends BaseActivity {

	@ViewInject(id = R.id.crop_image)
	private ImageView imageView;

	@ViewInject(click = "click", id = R.id.crop_ok)
	private Button okBtn;

	private String path;
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);
		path = getIntent().getStringExtra("path");
		bitmap = BitmapFactory.decodeFile(path);
		imageView.setImageBitmap(bitmap);
	}

	public void click(View v) {
		int w = bitmap.getWidth(), h = bitmap.getHeight(), size = Math.min(w, h);
		// For 800x600, size is 600 and the square starts at x=100, y=0, cutting 100 pixels off
		// each side.
		Bitmap square = Bitmap.createBitmap(bitmap, (w - size) / 2, (h - size) / 2, size, size);
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		// photo.jpg becomes photo_crop.png in the same folder; a name with no dot, or only a
		// leading one like .img, keeps the whole name and just gets _crop.png appended.
		File out = new File(new File(path).getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + "_crop.png");
		try {
			FileOutputStream fos = new FileOutputStream(out);
			// PNG is lossless, so the quality argument 100 has no effect.
			square.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra("path", out.getAbsolutePath()));
		finish();
	}
}
