/*
 * Runs the camera singleton through a full cycle on Robolectric's shadow camera. It opens with a
 * callback, previews on a surface, takes a picture that is saved under external storage and
 * reported through the listener, then stops and releases.
 */
package com.cyvonor.patient.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.view.SurfaceView;

import com.cyvonor.AppTestCase;
import com.cyvonor.patient.listener.CameraListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

public class CameraInterfaceTest extends AppTestCase {

	@Test
	public void previewsTakesRotatedPictureAndReleases() {
		CameraInterface ci = CameraInterface.getInstance();
		// Slot 0 receives the saved path from the listener and slot 1 marks that the open callback
		// ran; the anonymous callbacks can only write into an effectively final array.
		final String[] got = new String[2];
		ci.setCameraListener(new CameraListener() {
			public void onCall(String path) {
				got[0] = path;
			}
		});
		ci.doOpenCamera(new CameraInterface.CamOpenOverCallback() {
			public void cameraHasOpened() {
				got[1] = "opened";
			}
		});
		assertEquals("opened", got[1]);
		// The camera field is private, so it is read by name to reach its shadow.
		Camera camera = ReflectionHelpers.getField(ci, "mCamera");
		ShadowCamera shadow = shadowOf(camera);
		SurfaceView surface = new SurfaceView(app);
		// Robolectric's camera offers pictures 320x240, 640x480, 800x600 and previews 320x240, 640x480
		ci.doStartPreview(surface.getHolder(), 4f / 3, true);
		assertTrue(shadow.isPreviewing());
		assertEquals(surface.getHolder(), shadow.getPreviewDisplay());
		assertEquals(90, shadow.getDisplayOrientation());
		assertEquals(800, camera.getParameters().getPictureSize().width);
		assertEquals(640, camera.getParameters().getPreviewSize().width);

		// the camera hands over 0 bytes (text ""): make them a 640x480 shot
		ShadowBitmapFactory.provideWidthAndHeightHints(Uri.EMPTY, 640, 480);
		ci.doTakePicture();
		// Taking the picture stops the preview.
		assertFalse(shadow.isPreviewing());
		assertTrue(got[0].startsWith(Environment.getExternalStorageDirectory() + "/.anan/image/"));
		Bitmap saved = BitmapFactory.decodeFile(got[0]);
		// The file decodes as 480x640, so the 640x480 shot was turned a quarter turn before being
		// written.
		assertEquals(480, saved.getWidth());
		assertEquals(640, saved.getHeight());

		ci.doStopCamera();
		assertTrue(shadow.isReleased());
	}
}
