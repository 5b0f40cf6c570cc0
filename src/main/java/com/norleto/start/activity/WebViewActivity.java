package com.norleto.start.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norleto.start.R;

/**
 * The terms of use page (R.string.terms_of_use_url), opened from the about screen.
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		setTitle(R.string.terms_of_use);

		WebView webView = (WebView) findViewById(R.id.webview);
		// Links open inside this screen, not in the browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getString(R.string.terms_of_use_url));
	}

}
