package com.norleto.start.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * the head-picture source as AddNewContact, ContactDetail and MyProfile read it: "isLocal" with
 * the picked Uri, or the camera's photo at tmp.jpg in the external cache folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActionSheetTest {

	private ActionSheet open() {
		return Robolectric.buildActivity(ActionSheet.class,
				new Intent(Intent.ACTION_MAIN).putExtra("return-data", true)).setup().get();
	}

	@Test
	public void galleryPickReturnsTheLocalUri() {
		ActionSheet sheet = open();
		sheet.pickPhoto(null);
		ShadowActivity.IntentForResult pick = shadowOf(sheet).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(sheet).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertTrue(sheet.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(sheet).getResultCode());
		assertTrue(shadowOf(sheet).getResultIntent().getBooleanExtra("isLocal", false));
		assertEquals(picked, shadowOf(sheet).getResultIntent().getData());
	}

	@Test
	public void cameraWritesTmpJpgAndReturnsNotLocal() {
		ActionSheet sheet = open();
		sheet.takePhoto(null);
		ShadowActivity.IntentForResult shot = shadowOf(sheet).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(new File(sheet.getExternalCacheDir(), "tmp.jpg").getAbsolutePath(), output.getPath());

		shadowOf(sheet).receiveResult(shot.intent, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(sheet).getResultCode());
		assertFalse(shadowOf(sheet).getResultIntent().getBooleanExtra("isLocal", true));

		// a cancelled camera closes the sheet cancelled
		ActionSheet again = open();
		again.takePhoto(null);
		shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		assertTrue(again.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
	}
}
