package com.norleto.start.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import com.norleto.start.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * the terms of use page opened from the about screen, served by the HTTP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebViewActivityTest {

	@Test
	public void termsPageLoadsFromTheStandIn() {
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.webview);
		assertEquals("http://127.0.0.1:8086/user_app/page/terms.html", shadowOf(webView).getLastLoadedUrl());
	}
}
