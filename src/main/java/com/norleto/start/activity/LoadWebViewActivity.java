/*
 * Shows a JsBridge web page, named by the "loadurl" intent extra, and answers named calls from its
 * script. The page can ask for the "username" extra, close the screen, close it and open
 * CMTLoginActivity, or set the appand-info flag in SharedPreferencesUtil and close. Each handler
 * sends its reply through the CallBackFunction before acting. Two static helpers build
 * query-string URLs: one for sub-account binding and one for submitting Wi-Fi details.
 */
package com.norleto.start.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;

import com.easemob.user.SharedPreferencesUtil;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.norleto.start.R;
import com.ixsarex.util.EMLog;

import org.apache.commons.codec.digest.DigestUtils;

public class LoadWebViewActivity extends Activity implements View.OnClickListener {

	private BridgeWebView webView;

	public static final String TAG = LoadWebViewActivity.class.getSimpleName();

	public static String FORGET_PWD_URL = "http://portal.example/user_app/page/userCenter/retrieve-password.html";
	public static String PERSONAL_INFO_COM_URL = "http://portal.example/user_app/page/userCenter/men-info.html";

	/**
	 * The two bases that end in '?' are the ones the static helpers below append parameters to.
	 */
	public static String BIND_SUBACCOUNT_COM_URL = "http://account.example/user/mobile/goto_bind-login.action?";
	public static String WIFI_INFO_COM_URL = "http://portal.example/user_app/autoLogin.jsp?";

	public static final String WIFI_SERVER_BIND_URL = "http://10.0.8.221:8088/";
	public static final String SERVER_URL = "http://portal.example/user_app/";
	public static final String TEST_SERVER_URL = "http://172.18.3.54:8080/user_app/";
	public static final String TEST_SERVER_BIND_URL = "http://account.example/user/mobile/";

	int RESULT_CODE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView; Android throws if a window feature
		// is requested after content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview_activity);
		// url and username are final because the anonymous bridge handlers below capture them.
		final String url = getIntent().getStringExtra("loadurl");

		webView = (BridgeWebView) findViewById(R.id.webView);
		// DefaultHandler answers bridge messages that name no registered handler.
		webView.setDefaultHandler(new DefaultHandler());
		final String username = getIntent().getStringExtra("username");
		webView.setWebChromeClient(new WebChromeClient());

		webView.loadUrl(url);

		webView.registerHandler("finish", new BridgeHandler() {
			@Override
			public void handler(String data, CallBackFunction function) {
				// The reply goes out first; finish() is posted through runOnUiThread so it runs on
				// the main thread, whichever thread delivers the call.
				function.onCallBack("finished success");
				// 接收JS的回调中，清除就是当前界面
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						EMLog.d(TAG, "js request finish load self ");
						finish();
					}
				});
			}
		});

		webView.registerHandler("username", new BridgeHandler() {
			@Override
			public void handler(String data, CallBackFunction function) {
				function.onCallBack(username);
				EMLog.d(TAG, "js request username result is " + username);
			}
		});

		webView.registerHandler("resultCode", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {
				function.onCallBack(username);
			}

		});

		webView.registerHandler("gotologin", new BridgeHandler() {
			@Override
			public void handler(String data, CallBackFunction function) {
				function.onCallBack("gotologin");

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// startActivity still works after finish(), because the activity stays a
						// valid context until it is destroyed.
						finish();
						EMLog.d(TAG, "js request gotologin..........");
						startActivity(new Intent(LoadWebViewActivity.this, CMTLoginActivity.class));
					}
				});

			}
		});

		webView.registerHandler("appandinfo", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction function) {
				function.onCallBack("appandinfo");
				EMLog.d(TAG, "js request appandinfo..........");
				// The flag is saved before closing, so the completed state persists even though
				// this screen goes away at once.
				SharedPreferencesUtil.getInstance().setAppandInfoCompleted(LoadWebViewActivity.this, true);
				finish();
			}
		});
		
		

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	@Override
	public void onClick(View v) {
	}

	

	@Override
	protected void onDestroy() {
		super.onDestroy();
      // The drawing cache is dropped before destroy(), after the activity's own teardown in
      // super.onDestroy().
      webView.destroyDrawingCache();
      webView.destroy();
	}

	/**
	 * Returns the base followed by userName, password and countryCode. The password value is the
	 * 32-character lowercase MD5 hex of passcode joined with a fixed suffix. Values are appended
	 * as given, without URL encoding.
	 */
	public static String createBindSubAccountUrl(String phone, String countrycode, String passcode) {
		StringBuffer sb = new StringBuffer();
		sb.append(BIND_SUBACCOUNT_COM_URL);
		sb.append("userName=").append(phone).append("&");
		sb.append("password=").append(DigestUtils.md5Hex(passcode + "McWiLL"));
		sb.append("&countryCode=").append(countrycode);
		return sb.toString();
	}

	public static String submitWifiInfoUrl(int type, String voipAccount, String countrycode, String password, String ipAddress) {
		StringBuffer sb = new StringBuffer();
		sb.append(WIFI_INFO_COM_URL);
		sb.append("type=").append(type).append("&");
		sb.append("userName=").append(voipAccount).append("&");
		sb.append("countryCode=").append(countrycode).append("&");
		sb.append("password=").append(password).append("&");
		sb.append("ipAddress=").append(ipAddress);
		sb.append("&countryCode=").append(countrycode);
		return sb.toString();
	}
}
