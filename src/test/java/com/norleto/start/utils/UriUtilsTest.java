package com.norleto.start.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * the number an outgoing call intent asks for (OutGoingCallChooserActivity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UriUtilsTest {

	@Test
	public void numberIsReadFromTelAndSipIntents() {
		Context ctx = RuntimeEnvironment.getApplication();
		assertEquals("+8613800001111", UriUtils.extractNumberFromIntent(
				new Intent(Intent.ACTION_CALL, Uri.parse("tel:%2B86%20138-0000-1111")), ctx));
		assertEquals("13800001111", UriUtils.extractNumberFromIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("tel:13800001111")), ctx));
		assertEquals("alice", UriUtils.extractNumberFromIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("sip:alice@localhost")), ctx));
		assertEquals("8613800001111", UriUtils.extractNumberFromIntent(
				new Intent(Intent.ACTION_CALL, Uri.parse("sip:8613800001111")), ctx));

		assertNull(UriUtils.extractNumberFromIntent(new Intent(Intent.ACTION_CALL), ctx));
		assertNull(UriUtils.extractNumberFromIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/13800001111")), ctx));
		assertNull(UriUtils.extractNumberFromIntent(null, ctx));
	}
}
