/*
 * Collects a username and password as the last registration step, checks the username with the
 * server, submits the registration and then opens the login screen with the new credentials.
 * setUpView reads the phone, country code, check code and encrypt type passed by the previous
 * step, and wires the submit button and the username focus listener. Losing focus on the username
 * starts a background availability check. The submit button posts the registration from another
 * thread. Both threads report back only through the shared handler, which dismisses the progress
 * dialog, shows a toast and, on success, calls autoLogin.
 */
package com.norleto.start.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.NetUtil;
import com.norleto.start.utils.ToastUtil;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * 注册最后一步界面
 */
public class RegisterStepThreeActivity extends BaseActivity {

	private EditText et_regist_username;
	private EditText et_regist_pwd;
	private Button bt_regist_submit;

	/**
	 * mAccount, mAuthcode, countryCode and mEncryptType are filled by getIntentData; mPassword is
	 * read from the password field only when submitting.
	 */
	private String mAccount, mPassword, mAuthcode, countryCode, mEncryptType;
	private String userName = "";// 用户名

	/**
	 * Gate for submitFinalData: set true only by a server "0" answer or by a blur on a name that
	 * matches the last confirmed one, and reset to false whenever the username field gains focus.
	 */
	private boolean userNameAvailable = false;

	/**
	 * Last username the server reported as free, so leaving the field again with the same text
	 * skips a new request; cleared once any registration response arrives, forcing a fresh check
	 * afterwards.
	 */
	private String tempUserNameRecord = "";

	/**
	 * Message codes for the handler. REGISTER_OK (0) and CODE_ERROR (-3) also serve as the
	 * registration server's result values in submitFinalData's switch.
	 */
	private static final int REGISTER_OK = 0;
	private static final int NETWORK_ERROR = 10;
	private static final int PWD_OR_NAME_IS_EMPTY = 200;
	private static final int USER_NOT_EXSIT = 0;
	private static final int CODE_ERROR = -3;// 验证码错误
	private static final int USER_HAS_EXSIT = 100;
	private static final int USER_NAME_UNAVAILABLE =30;
	private static final int USER_NAME_AVAILABLE =20;

	private static final int DEFAULT_ERROR = 12;// 未知格式分析等的错误
	private static final int DEFAULT_REGISTER_ERROR = 13;// 服务器返回结果错误
	private static final int USER_NAME_IS_EMPTY = 300;// 用户名为空
	private static final int USERNAME_INPUT_REGULAR_TIPS = 400;// 用户名输入不规范提示

	/**
	 * Extra keys under which autoLogin hands the account, password and country code to the login
	 * screen.
	 */
	public static final String ACCOUNT = "account";
	public static final String PASSWORD = "password";
	public static final String COUNTRYCODE = "countrycode";

	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getContentViewID() {
		return R.layout.smt_register_layout;
	}

	@Override
	protected void findViewById() {
		et_regist_username = (EditText) findViewById(R.id.et_regist_username);
		et_regist_pwd = (EditText) findViewById(R.id.et_regist_pwd);

		bt_regist_submit = (Button) findViewById(R.id.bt_regist_submit);

	}

	@Override
	protected void setUpView() {

		getIntentData();

		bt_regist_submit.setOnClickListener(this);

		et_regist_username
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							// Any edit must be checked again, so focusing the field revokes an
							// earlier approval.
							userNameAvailable = false;
						} else {
							userName = et_regist_username.getText().toString();
							// Only ASCII letters, digits and underscore pass: "tom_1" is accepted,
							// "tom-1" shows the format tip. An empty name skips this test and
							// reaches getUserNameExistThread, which reports it as empty.
							if (!TextUtils.isEmpty(userName)&& !userName.matches("[A-Za-z0-9_]+")) {
								handler.sendEmptyMessage(USERNAME_INPUT_REGULAR_TIPS);
							} else {
								// Cache hit on the last confirmed name approves it again without a
								// network request.
								if (!TextUtils.isEmpty(tempUserNameRecord)&&tempUserNameRecord.equals(userName)) {
									userNameAvailable = true;
								} else {
									getUserNameExistThread();
								}
							}
						}
					}
				});

	}

	/**
	 * 中间层界面获取传递的数据
	 */
	public void getIntentData() {
		// 获取前一个界面的输入的帐号
		mAccount = getIntent().getStringExtra("phone").trim();
		countryCode = getIntent().getStringExtra("countryCode");
		mAuthcode = getIntent().getStringExtra("check_code");
		mEncryptType = getIntent().getStringExtra("encryptType");
	}

	protected void getUserNameExistThread() {
		if (!CommonUtils.isNetWorkConnected(CTX)) {
			handler.sendEmptyMessage(NETWORK_ERROR);
		} else {
			userName = et_regist_username.getText().toString();
			if (TextUtils.isEmpty(userName)) {
				handler.sendEmptyMessage(USER_NAME_IS_EMPTY);
			} else {
				// Any earlier dialog is closed first so the field holds the only one on screen.
				dismisssDialog();
				progressDialog = ProgressDialog.show(this, "", getString(R.string.process_dialog_tips));
				new Thread() {
					@Override
					public void run() {
						try {
							if (!TextUtils.isEmpty(userName)) {
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("utalk", 2);
								jsonObject.put("userName", userName);
								
								String repstr = NetUtil.exchange(MyApp.REGISTER_ADDRESS + "/ucenter/isUserNameExist",jsonObject.toString());
								Log.i("哈哈", "用户名是否可用返回结果===="+ repstr);
								if (TextUtils.isEmpty(repstr)) {
									handler.sendEmptyMessage(NETWORK_ERROR);
								} else {
									if (new JSONObject(repstr).has("result")) {
										int retCode = new JSONObject(repstr)
												.getInt("result");
										// Server result 10 is treated as a network failure, 100 as
										// taken and 0 as free; anything else shows the generic
										// error.
										if (retCode == 10) {
											handler.sendEmptyMessage(NETWORK_ERROR);
										} else if (retCode == 100) {
											handler.sendEmptyMessage(USER_HAS_EXSIT);
										} else if (retCode == 0) {
											userNameAvailable = true;
											// Recorded before the message is sent because the
											// handler's focus change reads this record.
											tempUserNameRecord = userName;
											// 提示用户名可用
											handler.sendEmptyMessage(USER_NAME_AVAILABLE);
										} else {
											handler.sendEmptyMessage(DEFAULT_ERROR);
										}
									} else {
										handler.sendEmptyMessage(NETWORK_ERROR);
									}
								}
							} else {
								handler.sendEmptyMessage(USER_NAME_IS_EMPTY);
							}
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(DEFAULT_ERROR);
						}
					}
				}.start();
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every message, success or error, closes the progress dialog and returns focus to the
			// username field.
			dismisssDialog();
			et_regist_username.requestFocus();
			switch (msg.what) {
			case NETWORK_ERROR:
				// 提示网络错误
				ToastUtil.showShort(getApplicationContext(), getString(R.string.net_error_tips));
				break;
			case PWD_OR_NAME_IS_EMPTY:
				// 用户名或者密码为空提示
				ToastUtil.showShort(getApplicationContext(), getString(R.string.username_pwd_empty_tips));
				break;
			case USER_HAS_EXSIT:
				// 用户名已经存在
				ToastUtil.showShort(getApplicationContext(), getString(R.string.username_hasbeen_registed));
				break;
			case USER_NAME_UNAVAILABLE:
				// 用户名不可用
				ToastUtil.showShort(getApplicationContext(), getString(R.string.username_hasbeen_registed));
				break;
			case USER_NAME_AVAILABLE:
				// 用户名可用
				ToastUtil.showShort(getApplicationContext(), getString(R.string.username_can_been_used));
				// Moving focus here makes the username field lose focus; its listener finds the
				// name equal to tempUserNameRecord and sets userNameAvailable true again, undoing
				// the reset caused by the requestFocus call above.
				et_regist_pwd.requestFocus();
				break;
			case REGISTER_OK:
				// 提示注册成功并自动登录
				ToastUtil.showShort(getApplicationContext(), getString(R.string.regist_success_tips));
				autoLogin();
				break;
			case CODE_ERROR:
				// 提示验证码错误
				ToastUtil.showShort(getApplicationContext(), getString(R.string.verify_code_timeout));
				break;
			case DEFAULT_ERROR:
				// 提示网络错误
				ToastUtil.showShort(getApplicationContext(), getString(R.string.net_error_tips));
				break;
			case DEFAULT_REGISTER_ERROR:
				// 提示服务器错误
				ToastUtil.showShort(getApplicationContext(),getString(R.string.server_reback_error));
				break;
			case USER_NAME_IS_EMPTY:
				ToastUtil.showShort(getApplicationContext(), getString(R.string.username_empty_tips));
				break;
			case USERNAME_INPUT_REGULAR_TIPS:
				ToastUtil.showShort(getApplicationContext(), getString(R.string.username_regular_tips));
				break;
			default:
				break;
			}
		}
	};

	private void submitFinalData() {
		if (!CommonUtils.isNetWorkConnected(CTX)) {
			handler.sendEmptyMessage(NETWORK_ERROR);
		} else {
			userName = et_regist_username.getText().toString();
			mPassword = et_regist_pwd.getText().toString();
			// Empty fields are caught on the UI thread before any dialog or thread is started.
			if ((TextUtils.isEmpty(userName) || TextUtils.isEmpty(mPassword))) {
				handler.sendEmptyMessage(PWD_OR_NAME_IS_EMPTY);
			} else {
				dismisssDialog();
				progressDialog = ProgressDialog.show(this, "", getString(R.string.process_dialog_tips));
				new Thread() {
					@Override
					public void run() {
						try {
							// Without a confirmed username the request is not sent and the
							// "already registered" toast is shown.
							if (userNameAvailable) {
								JSONObject jsonObj = new JSONObject();
								jsonObj.put("userPhoneNo", mAccount);
								jsonObj.put("encryptPwd", mPassword);
								jsonObj.put("userName", userName);
								jsonObj.put("encryptType", mEncryptType);
								jsonObj.put("flag", 0);
								jsonObj.put("countryCode", countryCode);
								
								// The check code from step two goes URL-encoded in the query
								// string, while the remaining fields travel as the JSON body.
								String rect = NetUtil.exchange(MyApp.REGISTER_ADDRESS + "/ucenter/registerForInternetUser?utalk=2&checkcode=" + URLEncoder.encode(String.valueOf(mAuthcode), "UTF-8"),jsonObj.toString());
								Log.i("哈哈", "最终提交的数据返回的结果===="+ rect);
								tempUserNameRecord = "";
								if (TextUtils.isEmpty(rect)) {
									handler.sendEmptyMessage(NETWORK_ERROR);
								} else {
									JSONObject finalResult = new JSONObject(rect);
									// A response without "result" keeps 12, which matches neither
									// case below and ends as DEFAULT_REGISTER_ERROR.
									int registerRet = DEFAULT_ERROR;
									if (finalResult.has("result")) {
										registerRet = finalResult.getInt("result");
									}
									switch (registerRet) {
									case REGISTER_OK:
										// Only a successful result is handed to the application
										// object for parsing, before the success message triggers
										// autoLogin.
										MyApp.getInstance().parseActivationResultData(rect);
										handler.sendEmptyMessage(REGISTER_OK);
										break;
									case CODE_ERROR:
										handler.sendEmptyMessage(CODE_ERROR);
										break;
									default:
										handler.sendEmptyMessage(DEFAULT_REGISTER_ERROR);
										break;
									}
								}
							} else {
								handler.sendEmptyMessage(USER_NAME_UNAVAILABLE);
							}
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(NETWORK_ERROR);
						}
					}
				}.start();
			}
		}
	}

	@Override
	protected void onClickEvent(View view) {
		switch (view.getId()) {
		case R.id.bt_regist_submit:
			submitFinalData();
			break;
		}
	}

	@Override
	protected void loadAndShowData() {

	}

	// 自动登录
	protected void autoLogin() {
		Intent intent =  new Intent(RegisterStepThreeActivity.this, CMTLoginActivity.class);
		// For an account "ab12#345", index is 4, so ACCOUNT gets "345" and COUNTRYCODE gets "12"
		// (characters 2 to 3). Without '#', index is -1 and the whole account is passed with no
		// country code.
		int index = mAccount.indexOf("#");
		intent.putExtra(ACCOUNT, mAccount.substring(index+1));
		intent.putExtra(PASSWORD, mPassword);
		if(mAccount.contains("#")){
			intent.putExtra(COUNTRYCODE, mAccount.substring(2, mAccount.indexOf("#")));
		}
		startActivity(intent);
		finish();
	}
	
	/**
	 * 顶部后退按钮
	 * 
	 * @param view
	 */
	public void back(View view) {
		startActivity(new Intent(RegisterStepThreeActivity.this, CMTLoginActivity.class));
		finish();
	}
	
	/**
	 * 消除dialog的方法
	 */
	public void dismisssDialog() {
		// Nulling the field after dismissing lets later calls and the handler call this repeatedly
		// without effect.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}
}
