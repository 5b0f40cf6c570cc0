/*
 * Shows a personal-info web page whose URL comes from the PERSONAL_INFO_URL string resource, with
 * JavaScript enabled and link navigation kept inside the WebView so the back key can step through
 * its history.
 */
package com.norleto.start.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norleto.start.R;

/**
 * 个人信息
 *
 */
public class PersonalInfoActivity  extends Activity  {

	private WebView myWebView = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this call comes
		// first.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON,
		        WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		setContentView(R.layout.activity_web);
		getIntent().getStringExtra("account");
		
		myWebView = (WebView) findViewById(R.id.webview);
		myWebView.loadUrl(getString(R.string.PERSONAL_INFO_URL));
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// 拦截页面内的链接跳转
		myWebView.setWebViewClient(new MyWebViewClient());
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键优先在网页内后退
		if (keyCode == KeyEvent.KEYCODE_BACK && myWebView.canGoBack()) {
			myWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL in the same view and returning true keeps link clicks inside this
			// WebView instead of handing them to another app.
			view.loadUrl(url);
			return true;
		}
	}
}
