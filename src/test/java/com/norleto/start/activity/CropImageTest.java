package com.norleto.start.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.norleto.start.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * the head picture crop as AddNewContact, ContactDetail and MyProfile read it: RESULT_OK with the
 * square picture in MyApp.myHeadBm.
 */
@RunWith(RobolectricTestRunner.class)
public class CropImageTest {

	@Test
	public void cropLeavesASquareHeadInMyApp() throws Exception {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		File photo = new File(app.getExternalCacheDir(), "tmp.jpg");
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", photo);

		CropImage crop = Robolectric.buildActivity(CropImage.class,
				new Intent(app, CropImage.class).putExtra("uri", Uri.fromFile(photo))).setup().get();
		crop.crop(null);
		assertTrue(crop.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		Bitmap head = app.myHeadBm;
		assertEquals(200, head.getWidth());
		assertEquals(200, head.getHeight());
	}

	@Test
	public void missingPictureLeavesItCancelled() {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		app.myHeadBm = null;
		CropImage crop = Robolectric.buildActivity(CropImage.class, new Intent(app, CropImage.class)
				.putExtra("uri", Uri.fromFile(new File(app.getCacheDir(), "none.jpg")))).setup().get();
		assertTrue(crop.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
		assertNull(app.myHeadBm);
	}
}
