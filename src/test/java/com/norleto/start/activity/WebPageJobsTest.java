package com.norleto.start.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.easemob.user.SharedPreferencesUtil;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.norleto.start.AppTestSupport;
import com.norleto.start.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hybrid page host and its bridge handlers, the personal-info page */
@RunWith(RobolectricTestRunner.class)
public class WebPageJobsTest {

	private static LoadWebViewActivity open(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoadWebViewActivity.class).putExtra("loadurl", url)
				.putExtra("username", "0085512345678");
		return Robolectric.buildActivity(LoadWebViewActivity.class, intent).setup().get();
	}

	@Test
	public void pageCallsTheBridgeHandlers() {
		LoadWebViewActivity page = open(LoadWebViewActivity.FORGET_PWD_URL);
		BridgeWebView web = (BridgeWebView) page.findViewById(R.id.webView);
		assertEquals("http://127.0.0.1:8086/user_app/page/userCenter/retrieve-password.html", shadowOf(web).getLastLoadedUrl());

		// the page asks for the user name and gets it through its callback
		web.send("username", "", "cb1");
		AppTestSupport.idle();
		assertEquals("javascript:WebViewJavascriptBridge._answer(\"cb1\",\"0085512345678\")", shadowOf(web).getLastLoadedUrl());
		// "gotologin" goes back to the login screen
		web.send("gotologin", "", "cb2");
		AppTestSupport.idle();
		assertTrue(page.isFinishing());
		assertEquals(CMTLoginActivity.class.getName(), AppTestSupport.nextStarted(0).getComponent().getClassName());

		// the personal-info page marks the info completed
		page = open(LoadWebViewActivity.PERSONAL_INFO_COM_URL);
		web = (BridgeWebView) page.findViewById(R.id.webView);
		SharedPreferencesUtil.getInstance().setAppandInfoCompleted(page, false);
		web.send("appandinfo", "", "");
		AppTestSupport.idle();
		assertTrue(SharedPreferencesUtil.getInstance().getAppandInfoCompleted(page));
		assertTrue(page.isFinishing());
	}

	@Test
	public void personalInfoPageLoadsFromTheStandInAndKeepsItsLinks() {
		PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
		WebView web = (WebView) info.findViewById(R.id.webview);
		assertEquals("http://127.0.0.1:8086/user_app/page/userCenter/men-info.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8086/elsewhere"));
	}
}
