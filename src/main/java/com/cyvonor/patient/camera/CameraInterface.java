/*
 * Wraps a single process-wide android.hardware.Camera for a preview-and-capture screen. The
 * expected order is doOpenCamera, then doStartPreview with the display surface, then
 * doTakePicture, and finally doStopCamera; mCamera and isPreviewing are the state those calls
 * share. A capture flows through the JPEG callback, which decodes, rotates and saves the image and
 * reports the file path to the registered CameraListener.
 */
package com.cyvonor.patient.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import com.cyvonor.patient.listener.CameraListener;
import com.cyvonor.util.CamParaUtil;
import com.cyvonor.util.FileUtil;
import com.cyvonor.util.ImageUtil;

import java.io.IOException;
import java.util.List;

public class CameraInterface {
	
	private static final String TAG = "CameraInterface";

	private Camera mCamera;
	private Camera.Parameters mParams;
	/**
	 * True only between a successful startPreview and either a capture or doStopCamera;
	 * doTakePicture checks it before capturing.
	 */
	private boolean isPreviewing = false;
	private float mPreviwRate = -1f;
	private static CameraInterface mCameraInterface;

	private CameraListener cameraListener;

	public void setCameraListener(CameraListener cameraListener) {
		this.cameraListener = cameraListener;
	}

	public interface CamOpenOverCallback{
		public void cameraHasOpened();
	}
	
	private CameraInterface(){
		
	}
	
	/**
	 * Lazy singleton; synchronized so concurrent first calls still create one instance.
	 */
	public static synchronized CameraInterface getInstance(){
		if(mCameraInterface == null){
			mCameraInterface = new CameraInterface();
		}
		return mCameraInterface;
	}
	/**
	 * 打开Camera
	 * @param callback
	 */
	public void doOpenCamera(CamOpenOverCallback callback){
		Log.i(TAG, "Camera open....");
		// Opens the default camera only if none is held, then calls the callback synchronously on
		// the calling thread, even when the camera was already open.
		if(mCamera == null){
			mCamera = Camera.open();
		}
		Log.i(TAG, "Camera open over....");
		callback.cameraHasOpened();
	}
	/**
	 * 开启预览
	 * @param holder
	 * @param previewRate
	 */
	public void doStartPreview(SurfaceHolder holder, float previewRate, boolean isPreview){
		Log.i(TAG, "doStartPreview...");
		// Does nothing until doOpenCamera has obtained a camera.
		if(mCamera != null){
			mParams = mCamera.getParameters();
			mParams.setPictureFormat(ImageFormat.JPEG);//设置拍照后存储的图片格式
			CamParaUtil.getInstance().printSupportPictureSize(mParams);
			CamParaUtil.getInstance().printSupportPreviewSize(mParams);
			//设置PreviewSize和PictureSize
			Camera.Size pictureSize = CamParaUtil.getInstance().getPropPictureSize(mParams.getSupportedPictureSizes(),previewRate, 3264);
			mParams.setPictureSize(pictureSize.width, pictureSize.height);

			Camera.Size previewSize = CamParaUtil.getInstance().getPropPreviewSize(mParams.getSupportedPreviewSizes(), previewRate, 2592);
			mParams.setPreviewSize(previewSize.width, previewSize.height);


			// Rotates only the on-screen preview by 90 degrees; captured JPEGs are rotated
			// separately in mJpegPictureCallback.
			mCamera.setDisplayOrientation(90);

			//设置聚焦方式为感应视频，比较适用于摄像
			CamParaUtil.getInstance().printSupportFocusMode(mParams);
			List<String> focusModes = mParams.getSupportedFocusModes();
			if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)){
				mParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}


			mCamera.setParameters(mParams);
			// Blocks the calling thread for 500 ms between applying the parameters and attaching
			// the preview.
			SystemClock.sleep(500);
			try {
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();//开启预览
				mCamera.cancelAutoFocus();
				isPreviewing = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			mPreviwRate = previewRate;
			// Parameters are read back so the log shows the sizes the camera actually accepted.
			mParams = mCamera.getParameters();
			Log.i(TAG, "最终设置:PreviewSize--With = " + mParams.getPreviewSize().width
					+ "Height = " + mParams.getPreviewSize().height);
			Log.i(TAG, "最终设置:PictureSize--With = " + mParams.getPictureSize().width
					+ "Height = " + mParams.getPictureSize().height);
		}
	}
	/**
	 * 停止预览，释放Camera
	 */
	public void doStopCamera(){
		if(null != mCamera)
		{
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			isPreviewing = false;
			mPreviwRate = -1f;
			mCamera.release();
			// Clearing the reference lets a later doOpenCamera open the camera again.
			mCamera = null;
		}
	}
	
	/**
	 * 拍照
	 */
	public void doTakePicture(){
		if(isPreviewing && (mCamera != null)){
			mCamera.takePicture(mShutterCallback, null, mJpegPictureCallback);
		}
	}
	
	Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() 
	//快门按下的回调，在这里我们可以设置类似播放“咔嚓”声之类的操作。默认的就是咔嚓。
	{
		public void onShutter() {
			Log.i(TAG, "myShutterCallback:onShutter...");
		 }
	};
	Camera.PictureCallback mRawCallback = new Camera.PictureCallback() 
	//拍摄的未压缩原数据的回调,可以为null
	{
		public void onPictureTaken(byte[] data, Camera camera) {
			Log.i(TAG, "myRawCallback:onPictureTaken...");
		 }
	};
	Camera.PictureCallback mJpegPictureCallback = new Camera.PictureCallback() 
	//对jpeg图像数据的回调,最重要的一个回调
	{
		public void onPictureTaken(byte[] data, Camera camera) {
			Log.i(TAG, "myJpegCallback:onPictureTaken...");
			Bitmap b = null;
			if(null != data){
				b = BitmapFactory.decodeByteArray(data, 0, data.length);
				// Preview is stopped after a capture and isPreviewing is cleared, so another
				// doTakePicture does nothing until doStartPreview runs again.
				mCamera.stopPreview();
				isPreviewing = false;
			}
			//保存图片到sdcard
			if(null != b)
			{
				Bitmap rotaBitmap = ImageUtil.getRotateBitmap(b, 90.0f);

				// The listener is told only when saving returned a path; a null path or a failed
				// decode ends without a callback.
				String path = FileUtil.saveBitmap(rotaBitmap);

				if (path != null) {
					if (cameraListener != null) {
						cameraListener.onCall(path);
					}
				}
			}
		 }
	};
	
}
