/*
 * Shows the verification-code step of registration: the user enters the code sent to their phone,
 * the server checks it, and on success the next registration screen opens with the phone, code,
 * country code and encrypt type. A resend button is locked behind a 30-second countdown, both at
 * start and after each resend, and stops working after a fixed number of resends. Network calls
 * run on plain threads and report back only through the handler, which closes the progress dialog
 * and shows toasts or advances the flow. getIntentData runs after the first countdown starts in
 * setUpView.
 */
package com.norleto.start.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * 验证码界面
 */
public class RegisterStepTwoActivity extends BaseActivity {

	private EditText et_verify_code;
	private Button bt_vefify_resend;
	private Button bt_verify_next;

	/**
	 * Number of resends requested by the user; checked before each countdown to cap resends.
	 */
	private int resendCount = 0;
	/**
	 * Countdown length and tick in milliseconds: 30 seconds, updated once a second.
	 */
	private final static int MILLIS_INFUTURE = 30000;
	private final static int COUNTDOWN_INTERVAL = 1000;
	private String verifyCode = "";
	private String phone;
	private String countryCode;
	private String encryptType;
	
	private static final int GET_CODE_FAIL = 2;
	private static final int GET_CODE_SUCESS = 6;
	private static final int NETWORK_ERROR = 12;
	private static final int CODE_EMPTY = 10;
	private static final int VERIFY_SUCCESS = 0;
	private static final int VERIFY_ERROR = -3;
	private static final int SERVER_ERROR = -2;

	private ProgressDialog progressDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getContentViewID() {
		return R.layout.smt_input_code_layout;
	}

	@Override
	protected void findViewById() {
		et_verify_code = (EditText) findViewById(R.id.et_verify_code);
		bt_vefify_resend = (Button) findViewById(R.id.bt_vefify_resend);
		bt_verify_next = (Button) findViewById(R.id.bt_verify_next);

	}

	@Override
	protected void setUpView() {
		bt_vefify_resend.setOnClickListener(this);
		bt_verify_next.setOnClickListener(this);
		// The first countdown passes false, so it blocks the button without sending a code or
		// counting as a resend.
		resendBTCountDownTimer(bt_vefify_resend, false);
		getIntentData();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			dismisssDialog();
			switch (msg.what) {
			case GET_CODE_SUCESS:
				ToastUtil.showShort(getApplicationContext(), getString(R.string.reget_verify_code_success));
				break;
			case GET_CODE_FAIL:
				ToastUtil.showShort(getApplicationContext(), getString(R.string.reget_verify_code_fail));
				break;
			case NETWORK_ERROR:
				ToastUtil.showShort(getApplicationContext(), getString(R.string.net_error_tips));
				break;
			case VERIFY_ERROR:
				ToastUtil.showShort(getApplicationContext(),getString(R.string.server_reback_error));
				break;
			case CODE_EMPTY:
				ToastUtil.showShort(getApplicationContext(), getString(R.string.verify_code_empty));
				break;
			case VERIFY_SUCCESS:
				start2FinalStep();
				break;
			case SERVER_ERROR:
				ToastUtil.showShort(getApplicationContext(), getString(R.string.server_reback_error));
				break;
			default:
				break;
			}
		}
	};

	private void getIntentData() {
		phone = getIntent().getStringExtra("userPhoneNo");
		countryCode = getIntent().getStringExtra("countryCode");
		encryptType = getIntent().getStringExtra("encryptType");
	}
	
	/**
	 * 重新发送验证码
	 */
	private void resendVerifyCode() {
		// Resend shows no progress dialog; only the toast from the handler reports the outcome.
		if (!CommonUtils.isNetWorkConnected(CTX)) {
			handler.sendEmptyMessage(NETWORK_ERROR);
		} else {
			new Thread() {
				@Override
				public void run() {
					// A missing phone number is reported as a failed resend rather than sent to
					// the server.
					if (!TextUtils.isEmpty(phone)) {
						try {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("phoneNo", phone);
							
							String repstr = NetUtil.exchange(MyApp.REGISTER_ADDRESS + "/ucenter/resendCheckCode", jsonObject.toString());
							Log.i("哈哈", "重发验证码返回结果===" + repstr);
							if (!TextUtils.isEmpty(repstr)) {
								JSONObject regetResult = new JSONObject(repstr);
								// Only an explicit result of 0 counts as success; a missing or
								// other result, or unparsable JSON, shows the failure toast.
								if (regetResult.has("result")
										&& regetResult.getInt("result") == 0) {
									handler.sendEmptyMessage(GET_CODE_SUCESS);
								} else {
									handler.sendEmptyMessage(GET_CODE_FAIL);
								}
							} else {
								handler.sendEmptyMessage(NETWORK_ERROR);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(GET_CODE_FAIL);
						}
					} else {
						handler.sendEmptyMessage(GET_CODE_FAIL);
					}
				}
			}.start();
		}
	}

	private void verifyCode2Next() {
		if (!CommonUtils.isNetWorkConnected(CTX)) {
			handler.sendEmptyMessage(NETWORK_ERROR);
		} else {
			// Trimmed so surrounding spaces are neither treated as input nor sent to the server.
			verifyCode = et_verify_code.getText().toString().trim();
			if (TextUtils.isEmpty(verifyCode)) {
				handler.sendEmptyMessage(CODE_EMPTY);
			} else {
				dismisssDialog();
				progressDialog = ProgressDialog.show(this, "",getString(R.string.process_dialog_tips));
				new Thread() {
					@Override
					public void run() {
						try {
							JSONObject paramsJson = new JSONObject();
							paramsJson.put("userPhoneNo", phone);
							
							String repstr = NetUtil.exchange(MyApp.REGISTER_ADDRESS + "/ucenter/authCheckCode?utalk=2&checkcode=" + URLEncoder.encode(verifyCode, "UTF-8"),paramsJson.toString());
							Log.i("哈哈", "验证码验证是否正确返回结果====" + repstr);
							if (TextUtils.isEmpty(repstr)) {
								handler.sendEmptyMessage(NETWORK_ERROR);
							} else {
								JSONObject resultJson = new JSONObject(repstr);
								if(resultJson.has("result")){
									// The server's result is used directly as the message code, so
									// its numbering must match the constants above: 0 moves on to
									// the next step, -3 and -2 show the server-error toast, and
									// values with no handler case are ignored.
									handler.sendEmptyMessage(resultJson.getInt("result"));
								}else{
									handler.sendEmptyMessage(NETWORK_ERROR);
								}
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
		case R.id.bt_vefify_resend:
			resendBTCountDownTimer(bt_vefify_resend, true);
			break;
		case R.id.bt_verify_next:
			verifyCode2Next();
			break;
		}
	}

	/**
	 * 验证验证码成功，中间层，跳转到最终的注册界面
	 */
	protected void start2FinalStep() {
		Intent intent = new Intent(this, RegisterStepThreeActivity.class);
		// These extras carry the keys RegisterStepThreeActivity reads in its getIntentData; this
		// step's phone value is passed on as "phone".
		intent.putExtra("check_code", verifyCode);
		intent.putExtra("phone", phone);
		intent.putExtra("countryCode", countryCode);
		intent.putExtra("encryptType", encryptType);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void loadAndShowData() {
	}


	/**
	 * 带倒计时更新重发按钮的效果
	 * 
	 * @param resendBtn
	 *            需要控制的按钮
	 * @param resendCode
	 *            重发验证码
	 */
	public void resendBTCountDownTimer(final Button resendBtn,
			final boolean resendCode) {
		// The count is tested before it is increased, so resends happen at counts 0 to 5, six in
		// all. The seventh press finds 6 and disables the button for good.
		if (resendCount > 5) {
			resendBtn
					.setText(getString(R.string.reget_verify_code_more_times_tips));
			resendBtn.setEnabled(false);
			resendBtn.setBackgroundResource(R.drawable.button_no_cliable);
		} else {
			new CountDownTimer(MILLIS_INFUTURE, COUNTDOWN_INTERVAL) {
				@Override
				public void onTick(long millisUntilFinished) {// 剩余时间
					resendBtn.setEnabled(false);
					resendBtn.setBackgroundResource(R.drawable.button_no_cliable);
					// Integer division gives whole seconds, so 29,500 ms remaining shows 29.
					resendBtn.setText(getString(R.string.count_time_for_reget_code,millisUntilFinished / 1000));
				}

				public void onFinish() {
					resendBtn.setText(getString(R.string.reget_verify_code));
					resendBtn.setEnabled(true);
					resendBtn.setBackgroundResource(R.drawable.btn_selector);
				}
			}.start();
			// The countdown starts even when no code is sent; only user presses increase the count
			// and call the server.
			if (resendCode) {
				resendCount++;
				resendVerifyCode();
			}
		}
	}

	/**
	 * 顶部后退按钮
	 * 
	 * @param view
	 */
	public void back(View view) {
		startActivity(new Intent(RegisterStepTwoActivity.this, CMTLoginActivity.class));
		finish();
	}

	
	/**
	 * 消除dialog的方法
	 */
	public void dismisssDialog() {
		// Safe to call when no dialog exists, which the handler depends on because resend messages
		// arrive with no dialog shown.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}
}
