/*
 * Login screen that turns the selected dial code and the typed phone number into one account name,
 * checks the input, and passes it to EMUserManager.login with a callback. The callback either
 * saves the VoIP credentials from the returned user and opens MainActivity, or opens MAlertDialog
 * with a message chosen by exception type. The dial code is shown on two buttons: onResume fills
 * them from PreferenceUtils, and a SelectCountryActivity result updates both the buttons and the
 * preferences. If a registration screen passes account, password and country code extras,
 * setUpView fills the form and starts login at once.
 */
package com.norleto.start.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.easemob.user.CMTContactService;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.callbacks.LoginCallBack;
import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.receiver.HSContentObservers;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.PreferenceUtils;
import com.norleto.start.utils.SMTLog;
import com.norleto.start.utils.ToastUtil;
import com.ixsarex.exceptions.EMAuthenticationException;
import com.ixsarex.exceptions.EMNetworkUnconnectedException;
import com.ixsarex.exceptions.EMResourceNotExistException;
import com.ixsarex.exceptions.EaseMobException;

/**
 * 登陆页面
 */
public class CMTLoginActivity extends BaseActivity {
	private static final String TAG = CMTLoginActivity.class.getSimpleName();// 类名
	public static final String DEFAULT_COUNTRY_CODE_855 = "+855";
	private Button bt_smt_login_regist;// 注册
	private Button bt_smt_login;// 登入
	private EditText et_smt_login_number;
	private EditText et_smt_login_pwd;
	private ProgressDialog progressDialog;
	private Button mBtnSelectCode;
	private Button mBtnShow;
	/**
	 * Request code that onActivityResult uses to recognise the reply from SelectCountryActivity.
	 */
	private static final int SELECT_CODE = 6;
	private InputMethodManager manager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}

	// ===================方法定义================================
	@Override
	protected int getContentViewID() {
		return R.layout.smt_login_layout;
	}

	@Override
	protected void findViewById() {
		et_smt_login_number = (EditText) findViewById(R.id.et_smt_login_number);// 电话号码
		et_smt_login_pwd = (EditText) findViewById(R.id.et_smt_login_pwd);// 密码
		bt_smt_login_regist = (Button) findViewById(R.id.bt_smt_login_regist);// 注册
		bt_smt_login = (Button) findViewById(R.id.bt_smt_login);// 登入
		mBtnSelectCode = (Button) findViewById(R.id.btn_select_code);
		mBtnShow = (Button) findViewById(R.id.btn_show);
		TextView forget_pwd = (TextView) findViewById(R.id.forget_pwd);// 忘记密码
		forget_pwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoPersonalInfoSetting();
			}
		});
	}

	@Override
	protected void setUpView() {

		// The saved user name was stored by login() as dial code plus number, so cutting off the
		// code's length gives the bare number back. For example, code "00855" and name
		// "00855123456" give "123456". With no saved code the fallback "+855" cuts four
		// characters.
		String countryCode = TextUtils.isEmpty(MyApp.getInstance().getCountryCode()) ? DEFAULT_COUNTRY_CODE_855 : MyApp.getInstance().getCountryCode();
		String userName = MyApp.getInstance().getUserName();
		bt_smt_login_regist.setOnClickListener(this);
		bt_smt_login.setOnClickListener(this);
		if (!TextUtils.isEmpty(userName)) {
			et_smt_login_number.setText(userName.substring(countryCode.length(), userName.length()));
		}
		mBtnSelectCode.setOnClickListener(this);
		mBtnShow.setOnClickListener(this);

		// 获取前面注册界面传过来的用户名密码
		getRegistSuccessIntent();
	}

	@Override
	protected void onResume() {
		String countryname = PreferenceUtils.getInstance(CMTLoginActivity.this).getCountryName();
		String countryCode2nd = PreferenceUtils.getInstance(CMTLoginActivity.this).getCountryCode();

		// If either preference is empty, both buttons fall back to Cambodia and +855 so the name
		// and code never disagree.
		if (countryname.length() == 0 || countryCode2nd.length() == 0) {

			mBtnShow.setText(getString(R.string.Cambodia1));
			mBtnSelectCode.setText(DEFAULT_COUNTRY_CODE_855);

		} else {
			// Shows the country name with its code in parentheses, while the select button keeps
			// only the code that login() reads.
			mBtnShow.setText(new StringBuilder(countryname).append("(").append(countryCode2nd).append(")").toString());
			mBtnSelectCode.setText(countryCode2nd);
		}
		super.onResume();
	}

	public void getRegistSuccessIntent() {
		// 获取前面注册界面传过来的用户名密码
		Intent intent = getIntent();
		if (intent != null) {
			String account = intent.getStringExtra("account");
			String pwd = intent.getStringExtra("password");
			String countryCode = intent.getStringExtra("countrycode");
			// Login starts only when all three extras are present; otherwise the form keeps what
			// setUpView put there.
			if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(pwd) && !TextUtils.isEmpty(countryCode)) {
				et_smt_login_number.setText(account);
				et_smt_login_pwd.setText(pwd);
				et_smt_login_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				// The extra has no plus sign, so one is added to match the button format; login()
				// then turns it into "00". For example, "855" becomes "+855" and then "00855".
				mBtnSelectCode.setText("+" + countryCode);
				login();
			}
		}
	}

	// ===============================被点击的监听方法=============================================
	/**
	 * 忘记密码
	 */
	private void gotoPersonalInfoSetting() {
		Intent intent = getIntent();
		String username = et_smt_login_number.getText().toString().trim();
		// Builds the account name the same way as login(): "+" becomes "00" and one leading zero
		// of the number is dropped. For example, "+855" and "0123" give "00855123".
		String countryCode = mBtnSelectCode.getText().toString().replace("+", "00");
		if (username.startsWith("0")) {
			username = username.substring(1, username.length());
		}
		String usernameCountryCode = new StringBuilder(countryCode).append(username).toString();
		intent.setClass(this, LoadWebViewActivity.class);
		intent.putExtra("username", usernameCountryCode);
		intent.putExtra("loadurl", LoadWebViewActivity.FORGET_PWD_URL);
		startActivity(intent);

	};

	@Override
	protected void onClickEvent(View v) {
		switch (v.getId()) {
		// 注册
		case R.id.bt_smt_login_regist:
			goActRegister();
			break;
		// 登入
		case R.id.bt_smt_login:
			login();
			// This runs right after login() returns, before the asynchronous callback, and also
			// when login() stopped early on a failed check.
			MyApp.MAIN_ACTIVITY_FRAGMENT_INDEX = 0;
			break;
		case R.id.btn_show:
			Intent selectIntent = new Intent();
			selectIntent.setClass(CMTLoginActivity.this, SelectCountryActivity.class);
			startActivityForResult(selectIntent, SELECT_CODE);
			break;

		default:
			break;
		}
	}

	// 跳转到注册页面
	public void goActRegister() {
		Intent intent = new Intent(this, RegisterStepOneActivity.class);
		startActivity(intent);
		this.finish();
	}

	// 登陆
	private void login() {
		try {
			hideKeyboard();
		} catch (Exception e) {
		}

		// The network check comes before the field checks, so an empty form on a disconnected
		// device only shows the network message.
		if (!CommonUtils.isNetWorkConnected(CTX)) {
			ToastUtil.showShort(CTX, R.string.network_not_connection);
			return;
		}

		String username = et_smt_login_number.getText().toString().trim();// 登陆名(电话号码)
		final String password = et_smt_login_pwd.getText().toString().trim();// 密码

		// ===================登陆校验===================================

		if (TextUtils.isEmpty(username)) {
			ToastUtil.showShort(CTX, R.string.phone_number_not_null);
			return;
		}

		if (TextUtils.isEmpty(password)) {
			ToastUtil.showShort(CTX, R.string.password_not_null);
			return;
		}

		// ===============登陆校验========================

		showLoginDialog();// 显示登陆中对话框

		// The same conversion as in the forget-password path: "+855" with "012345" becomes "00855"
		// plus "12345", giving "0085512345".
		String countryCode = mBtnSelectCode.getText().toString().replace("+", "00");
		if (username.startsWith("0")) {
			username = username.substring(1, username.length());
		}

		final String usernameCountryCode = new StringBuilder(countryCode).append(username).toString();

		// These values are stored before the server answers, so they persist even if login fails;
		// setUpView reads the name and code back on the next visit.
		MyApp.getInstance().setUserName(usernameCountryCode);
		MyApp.getInstance().setCountryCode(countryCode);
		MyApp.getInstance().setPassword(password);
		// ===============================EMUserManager login 登陆
		EMUserManager.getInstance().login(usernameCountryCode, password, new LoginCallBack() {

			@Override
			public void onSuccess(Object obj) {
				// ===============================登陆中成功==============================
				closeLogingDialog();// 关闭进度框
				// A null result skips saving the credentials and setting up contacts, but the code
				// below still opens MainActivity. Any exception during that setup is swallowed for
				// the same reason.
				if (obj != null) {
					try {
						EMUser user = (EMUser) obj;
						PreferenceUtils prefrenceUtils = PreferenceUtils.getInstance(CMTLoginActivity.this);
						prefrenceUtils.setVoipAccount(user.getStringProperty("voipAccount"));
						prefrenceUtils.setVoipPwd(user.getStringProperty("voippwd"));
						prefrenceUtils.setSubVoipAccount(user.getStringProperty("subAccountSid"));
						prefrenceUtils.setSubVoipPwd(user.getStringProperty("subToken"));
						prefrenceUtils.setIsActivation(true);
						prefrenceUtils.setAutoChangeCall(true);
						// 初始化联系人表
						CMTContactService.getInstance().doInitContactsManager();
						HSContentObservers.getInstance(getApplicationContext()).initContentObserver();
					} catch (Exception e) {
					}
				}

				MyApp.getInstance().setPassword(password);
				startActivity(new Intent(CMTLoginActivity.this, MainActivity.class).putExtra("loggedin", true));

				// 关闭此页面, 防止返回时返回到这个页面
				finish();

			}

			@Override
			public void onProgress(String progress) {
				// The progress text is posted to the UI thread because the dialog is a view and
				// may only be changed there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.setMessage(progress);
					}
				});

			}

			@Override
			public void onFailure(EaseMobException e) {
				// ===============================登陆中失败==============================
				SMTLog.e(TAG, "login: " + e.getMessage());
				closeLogingDialog();
				// A wrong password and a missing network get their own messages; a missing
				// resource and any other exception share the generic failure text.
				if (e instanceof EMAuthenticationException) {
					startActivity(new Intent(CMTLoginActivity.this, MAlertDialog.class).putExtra("msg", getString(R.string.login_failure) + ": " + getString(R.string.login_failuer_pswerror)));
				} else if (e instanceof EMNetworkUnconnectedException) {
					startActivity(new Intent(CMTLoginActivity.this, MAlertDialog.class).putExtra("msg", getString(R.string.login_failure) + ": " + getString(R.string.login_failuer_network_unconnected)));
				} else if (e instanceof EMResourceNotExistException) {
					startActivity(new Intent(CMTLoginActivity.this, MAlertDialog.class).putExtra("msg", getString(R.string.login_failure) + ": " + getString(R.string.login_failuer_toast)));
				} else {

					startActivity(new Intent(CMTLoginActivity.this, MAlertDialog.class).putExtra("msg", getString(R.string.login_failure) + ": " + getString(R.string.login_failuer_toast)));
				}

			}
		});
	}

	/**
	 * 隐藏虚拟键盘
	 */
	private void hideKeyboard() {
		// The keyboard is hidden only when the window's input mode is not already hidden and some
		// view has focus, because that view's window token is required.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/***
	 * 显示加载对话框(登陆中)
	 */
	protected void showLoginDialog() {
		// An existing dialog is reused across attempts, and a new one is created only while the
		// activity is not finishing.
		if (!isFinishing() && progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setMessage(getString(R.string.logining));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	protected void closeLogingDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void loadAndShowData() {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled country picker returns no data, so the buttons and preferences stay as they
		// were.
		if (data == null) {
			return;
		}
		if (requestCode == SELECT_CODE) {
			String countrycode = data.getStringExtra("country_code");
			String countryname = data.getStringExtra("country_name");

			// Saving both name and code means onResume, which runs after this result, shows the
			// same selection instead of the Cambodia default.
			mBtnShow.setText(new StringBuilder(countryname).append("(").append(countrycode).append(")").toString());
			PreferenceUtils prefrenceUtils = PreferenceUtils.getInstance(CMTLoginActivity.this);
			prefrenceUtils.setCountryName(countryname);
			prefrenceUtils.setCountryCode(countrycode);
			mBtnSelectCode.setText(countrycode);
			SMTLog.d(TAG, countrycode);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Dismisses a dialog that is still showing before the activity is destroyed, so it does
		// not outlive its window.
		closeLogingDialog();
		super.onDestroy();
	}
}
