/*
 * Runs the first registration step, where the user picks a country code, enters a phone number and
 * asks for a verification code. A button click checks connectivity and input, shows a progress
 * dialog, and starts a worker thread. That thread asks the server whether the number exists and,
 * only if it does not, requests a code. Outcomes come back to the main-thread handler as "what"
 * codes, which dismisses the dialog and shows a toast or an alert. Once that alert returns
 * RESULT_OK, the number, built as PREFIX + code + "#" + number, is passed on to step two.
 */
package com.norleto.start.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.TextView;

import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.adapter.SpinnerAdapter;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.NetUtil;
import com.norleto.start.utils.SMTLog;
import com.norleto.start.utils.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这个类是发送验证码到号码界面
 * 
 * 
 */
public class RegisterStepOneActivity extends BaseActivity {
	private TextView mTvSelectCountry;
	/**
	 * 区号+手机号码的整体前面拼00
	 */
	public static String PREFIX = "00";
	private EditText et_regist_number;
	/**
	 * USER_HAS_EXSIT and USER_NOT_EXSIT double as the server's "result" values, because
	 * isExsituserPhoneNo returns that field unchanged.
	 */
	protected static final int DEFAULT_ERROR = -1;
	/**
	 * 用户已存在
	 */
	private static final int USER_HAS_EXSIT = 0;
	/**
	 * 用户不存在
	 */
	private static final int USER_NOT_EXSIT = 1;
	/**
	 * 网络连接错误
	 */
	private static final int NETWORK_ERROR = 3;
	/**
	 * 获取验证码成功
	 */
	private static final int VARICODE_OK = 4;
	/**
	 * 手机号码为空
	 */
	private static final int NUMBER_EMPTY = 5;
	/**
	 * Read from the field on the main thread; it may be trimmed of leading zeros on the worker
	 * thread before it is used again for the step-two extras.
	 */
	private String rawPhoneNumber;
	private static final String TAG = "RegisterStepOneActivity";
	private ProgressDialog progressDialog;
	private SpinnerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected int getContentViewID() {
		return R.layout.smt_check_tel_layout;
	}

	private String[] codesData;
	private String[] namesData;
	private String[] rawDatas;
	private Button bt_get_varify_code;

	@Override
	protected void findViewById() {
		mTvSelectCountry = (TextView) findViewById(R.id.tv_show);
		mTvSelectCountry.setVisibility(View.VISIBLE);
		mTvSelectCountry.setOnClickListener(this);
		et_regist_number = (EditText) findViewById(R.id.et_regist_number);
		bt_get_varify_code = (Button) findViewById(R.id.bt_get_varify_code);

	}

	/**
	 * 柬埔寨国别码的字符串对象
	 */
	private static String CAMBODIA_CONTRY_CODE = "855";
	/**
	 * Holds digits only, without "+": first codesData[0], then whatever the country picker
	 * returns.
	 */
	private String selectedCountryCode = "";

	@Override
	protected void setUpView() {
		// Each entry has the form "Name-code", and the code is the part after the first hyphen, so
		// "Name-855" yields "855".
		rawDatas = getResources().getStringArray(R.array.country_labels);
		if (rawDatas != null && rawDatas.length > 0) {
			codesData = new String[rawDatas.length];
			namesData = new String[rawDatas.length];
			for (int i = 0; i < rawDatas.length; i++) {
				namesData[i] = rawDatas[i].split("-")[0];
				codesData[i] = rawDatas[i].split("-")[1];
			}
		}
		/**
		 * 默认选中第一个国家区号
		 */
		selectedCountryCode = codesData[0];
		bt_get_varify_code.setOnClickListener(this);
	}

	@Override
	protected void loadAndShowData() {

	}

	/**
	 * Goes explicitly to CMTLoginActivity before closing, rather than returning to whatever screen
	 * is underneath.
	 */
	public void back(View view) {
		startActivity(new Intent(this, CMTLoginActivity.class));
		this.finish();
	}

	/**
	 * Setting the field to null makes later calls no-ops, including from handler messages sent
	 * before any dialog exists.
	 */
	public void dismisssDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}

	protected void InteractWithServerThread() {
		// The connectivity and empty-number checks run on the main thread; only the server calls
		// go to the worker, since Android forbids network access on the main thread.
		if (!CommonUtils.isNetWorkConnected(CTX)) {
			handler.sendEmptyMessage(NETWORK_ERROR);
		} else {
			rawPhoneNumber = et_regist_number.getText().toString();
			if (TextUtils.isEmpty(rawPhoneNumber)) {
				handler.sendEmptyMessage(NUMBER_EMPTY);
			} else {
				dismisssDialog();
				progressDialog = ProgressDialog.show(
						RegisterStepOneActivity.this,
						"",
						getString(R.string.process_dialog_tips));
				// 在子线程中请求服务端接口
				new Thread() {
					@Override
					public void run() {
						// 3 and 0 go straight to the handler, 1 leads to the code request on this
						// same thread, and any other server value becomes DEFAULT_ERROR.
						int result = isExsituserPhoneNo();
						if (result == NETWORK_ERROR) {
							handler.sendEmptyMessage(NETWORK_ERROR);
						} else if (result == USER_HAS_EXSIT) {
							handler.sendEmptyMessage(USER_HAS_EXSIT);
						} else if (result == USER_NOT_EXSIT) {
							getVarifyCode();
						} else {
							handler.sendEmptyMessage(DEFAULT_ERROR);
						}

					}

				}.start();
			}

		}

	}

	/**
	 * Returns NETWORK_ERROR for an empty reply, the server's "result" value when present, and
	 * DEFAULT_ERROR when the field is missing or the JSON fails.
	 */
	private int isExsituserPhoneNo() {
		int result = DEFAULT_ERROR;
		try {
			if (selectedCountryCode
					.equals(CAMBODIA_CONTRY_CODE)) {
				// For code 855, every leading zero is removed, so "012345" becomes "12345"; other
				// countries keep the number as typed.
				while (rawPhoneNumber.startsWith("0")) {
					rawPhoneNumber = rawPhoneNumber.substring(1);
				}
			}
			String userPhoneNo = PREFIX + selectedCountryCode + "#"
					+ rawPhoneNumber;
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("userPhoneNo", userPhoneNo);
			int utalk = 2;
			jsonObj.put("utalk", utalk);
			String rep = NetUtil.exchange(MyApp.REGISTER_ADDRESS
					+ "/ucenter/isUserNameExist", jsonObj.toString());
			Log.i("哈哈", "验证手机号码是否可用返回结果===" + rep);
			if (TextUtils.isEmpty(rep)) {
				result = NETWORK_ERROR;
			} else {
				JSONObject resultObj = new JSONObject(rep);
				if (resultObj.has("result")) {
					result = resultObj.getInt("result");
					return result;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void getVarifyCode() {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("userPhoneNo", PREFIX + selectedCountryCode
					+ "#" + rawPhoneNumber);
			jsonObj.put("encryptType", "1");
			jsonObj.put("flag", "0");
			String rep = NetUtil.exchange(MyApp.REGISTER_ADDRESS
					+ "/ucenter/beforeRegisterForInternetUser",
					jsonObj.toString());
			Log.i("哈哈", "获取验证码返回结果===" + rep);
			// A reply that does not parse throws JSONException, which the catch turns into
			// DEFAULT_ERROR.
			JSONObject resultObj = new JSONObject(rep);
			if (resultObj.has("result") && resultObj.getInt("result") == 0) {
				String result = resultObj.getString("result");
				Message msg = new Message();
				// Only result 0 (code sent) leads to VARICODE_OK, as for resendCheckCode in step two.
				// The value is carried in msg.obj, and the handler does not read it.
				msg.obj = result;
				msg.what = VARICODE_OK;
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(DEFAULT_ERROR);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(DEFAULT_ERROR);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismisssDialog();
			switch (msg.what) {
			case NETWORK_ERROR:
				ToastUtil.showShort(getApplicationContext(),
						getString(R.string.net_error_tips));
				break;
			case USER_HAS_EXSIT:
				ToastUtil.showShort(getApplicationContext(),
						getString(R.string.phone_number_hasbeen_registed));
				break;
			case VARICODE_OK:
				// Success does not open step two directly; it shows an alert whose result is
				// handled in onActivityResult under request code 0.
				start2Verify();
				break;
			case DEFAULT_ERROR:
				ToastUtil.showShort(getApplicationContext(),
						getString(R.string.server_reback_error));
				break;
			case NUMBER_EMPTY:
				ToastUtil.showShort(getApplicationContext(),
						getString(R.string.phone_number_empty_tips));
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onClickEvent(View v) {
		switch (v.getId()) {
		case R.id.bt_get_varify_code:
			InteractWithServerThread();
			break;
		case R.id.tv_show:
			Intent intent = new Intent();
			intent.setClass(RegisterStepOneActivity.this,
					SelectCountryActivity.class);
			// Request code 9 is matched in onActivityResult to read the chosen country.
			startActivityForResult(intent, 9);
			break;

		default:
			break;
		}

	}

	protected void start2Verify() {
		// 弹出框告诉用户告诉验证码已发送成功
		String successTips = getString(R.string.get_success_verify_code_tips);
		Intent intentDialog = new Intent(this, MAlertDialog.class)
				.putExtra("msg", successTips);
		startActivityForResult(intentDialog, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the success alert, requested with code 0, leads here; the extras rebuild the same
		// "00" + code + "#" + number string sent to the server.
		if (resultCode == Activity.RESULT_OK && requestCode == 0) {
			/**
			 * 传递手机号码给StepTwo界面
			 */
			Intent okIntent = new Intent(this, RegisterStepTwoActivity.class);
			okIntent.putExtra("userPhoneNo", PREFIX + selectedCountryCode
					+ "#" + rawPhoneNumber);
			okIntent.putExtra("encryptType", "1");
			okIntent.putExtra("flag", 0);
			okIntent.putExtra("countryCode", selectedCountryCode);
			startActivity(okIntent);
			this.finish();
		}
		// Picker results arrive only with data; for example, "+855 " becomes "855" after removing
		// "+" and trimming.
		if (data != null) {
			switch (requestCode) {
			case 9:
				/**
				 * 去掉国家区号前带的+符号
				 */
				selectedCountryCode = data.getStringExtra("country_code")
						.replace("+", "").trim();
				SMTLog.d(TAG, selectedCountryCode);
				mTvSelectCountry.setText(data.getStringExtra("country_name"));
				break;
			}
		}

	}

}
