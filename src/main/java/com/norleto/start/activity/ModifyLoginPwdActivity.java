/*
 * Changes the signed-in user's password through a REST call and logs the user out when it
 * succeeds. onClickEvent checks that the three fields are filled and that the new password matches
 * its confirmation. It also checks the current password against the one the app holds and rejects
 * a new password equal to the old. ThreadModifyPwd then shows a progress dialog and runs runnable
 * on a new thread. runnable reports to mHandler with message 0 for success or 1 for failure, and
 * mHandler acts on the UI thread. strCurrentPwd and strNewPwd are written on click and read by the
 * worker, so they must be set before ThreadModifyPwd runs.
 */
package com.norleto.start.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.user.EMUserManager;
import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.utils.ApacheHttpClient;
import com.norleto.start.utils.SMTLog;
import com.norleto.start.utils.ToastUtil;
import com.ixsarex.chat.EMChatConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyLoginPwdActivity extends BaseActivity {
	private static final String TAG = ModifyLoginPwdActivity.class.getSimpleName();
	private EditText etCurrentPwd;
	private EditText etNewPwd;
	private EditText etSecondPwd;
	private Button btnCommit;
	private Button leftButton;
	private Button rightButton;
	private TextView txtTitle;
	private ProgressDialog dialog;
	private String strCurrentPwd;
	private String strNewPwd;
	/**
	 * Worker running the password request, kept so that the back key can interrupt it.
	 */
	private Thread thread;
	@Override
	protected void findViewById() {
		etCurrentPwd = (EditText) findViewById(R.id.et_current_pwd);
		etNewPwd = (EditText) findViewById(R.id.et_new_pwd);
		etSecondPwd = (EditText) findViewById(R.id.et_second_pwd);
		btnCommit = (Button) findViewById(R.id.btn_commit);
		leftButton = (Button) findViewById(R.id.left_button);
		rightButton = (Button) findViewById(R.id.right_button);
		txtTitle = (TextView) findViewById(R.id.message_title);

		leftButton.setText(R.string.back);
		// Only the left and commit buttons are used; the header's right button is hidden.
		rightButton.setVisibility(View.GONE);
		txtTitle.setText(R.string.modify_login_pwd);
		etCurrentPwd.setTextColor(Color.BLACK);
		etNewPwd.setTextColor(Color.BLACK);
		etSecondPwd.setTextColor(Color.BLACK);
		etCurrentPwd.requestFocus();

	}

	@Override
	protected void loadAndShowData() {
	}

	@Override
	protected int getContentViewID() {
		return R.layout.modify_pwd_activity;
	}

	@Override
	protected void setUpView() {
		btnCommit.setOnClickListener(this);
		leftButton.setOnClickListener(this);
	}

	@Override
	protected void onClickEvent(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			this.finish();
			break;
		case R.id.btn_commit:
			// Each empty field shows its own toast and takes focus. The break ends the click
			// without sending a request.
			if (TextUtils.isEmpty(etCurrentPwd.getText())) {
				Toast.makeText(CTX, R.string.current_pwd_not_null,
						Toast.LENGTH_SHORT).show();
				etCurrentPwd.requestFocus();
				break;
			}
			if (TextUtils.isEmpty(etNewPwd.getText())) {
				Toast.makeText(CTX, R.string.new_pwd_not_null,
						Toast.LENGTH_SHORT).show();
				etNewPwd.requestFocus();
				break;
			}
			if (TextUtils.isEmpty(etSecondPwd.getText())) {
				Toast.makeText(CTX, R.string.entrue_pwd_not_null,
						Toast.LENGTH_SHORT).show();
				etSecondPwd.requestFocus();
				break;
			} 
			strNewPwd = etNewPwd.getText().toString();
			String strSecondPwd = etSecondPwd.getText().toString();
			// On a mismatch both new-password fields are cleared, so the user types them again.
			if (!strNewPwd.equals(strSecondPwd)) {
				Toast.makeText(CTX, R.string.twice_input_not_match,
						Toast.LENGTH_SHORT).show();
				etNewPwd.setText("");
				etSecondPwd.setText("");
				etNewPwd.requestFocus();
				break;
			}
			//网络请求，修改密码
            strCurrentPwd = etCurrentPwd.getText().toString();
            // The current password is compared locally with the one MyApp holds, so a wrong one
            // never reaches the server.
            if(!MyApp.getInstance().getPassword().equals(strCurrentPwd)){
            	ToastUtil.showTest(CTX, getString(R.string.password_does_not_match));
            	break;
            }
            if(strCurrentPwd.equals(strNewPwd)){
            	ToastUtil.showShort(CTX, R.string.new_old_pwd_cannot_same);
            	break;
            }
			ThreadModifyPwd();
			break;
		default:
			break;
		}

	}
	 //请求修改密码
		private void ThreadModifyPwd() {
			// A new dialog and thread are created on every commit. The dialog is not closed by
			// touches outside it.
			dialog = new ProgressDialog(CTX);
			dialog.setTitle(R.string.info);
			dialog.setMessage(getString(R.string.procesing));
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			thread = new Thread(runnable);
			thread.start();
		}


	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message dismisses the dialog before its result is shown.
			if (dialog != null) {
				dialog.dismiss();
			}
			switch (msg.what) {
			case 0:
				Toast.makeText(CTX, R.string.pwd_modify_success,
						Toast.LENGTH_SHORT).show();
				//退出登录
				MyApp.getInstance().logout();
				// After success the session is ended and the login screen opened, so the user
				// signs in with the new password.
				startActivity(new Intent(CTX, CMTLoginActivity.class));
				finish();
				break;
			case 1:
				Toast.makeText(CTX, R.string.pwd_modify_fail,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}

	};
	
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			StringBuffer sb = new StringBuffer();
			sb.append(getString(com.normetix.R.string.REST_BASE_URL));
			// The app key's first '#' becomes a path separator. For example, key "org#app" and
			// user "u1" give the base URL followed by "org/app/users/u1/resetpwd".
			sb.append(EMChatConfig.getInstance().APPKEY.replaceFirst("#", "/"));
			sb.append("/users/");
			sb.append(EMUserManager.getInstance().getCurrentUserName());
			sb.append("/resetpwd");
			String strUrl= sb.toString();
			JSONObject paramJson = new JSONObject();
			try {
				paramJson.put("oldPassword", strCurrentPwd);
				paramJson.put("newPassword", strNewPwd);
			} catch (JSONException e1) {
				SMTLog.e(TAG,e1.getMessage());
			}
			try{
				Map<String,String> headers = new HashMap<String, String>();
				headers.put("Content-Type", "application/json");
				Map<String, Object> result = ApacheHttpClient.httpPut(strUrl, paramJson.toString(), headers);
				// The result map must hold a Boolean under "boolean". If it is missing, unboxing
				// throws, and the catch below reports failure as it does for any other exception.
				// On a false result the "result" entry is logged.
				boolean isSucess = (Boolean) result.get("boolean");
				if(isSucess){
					mHandler.sendEmptyMessage(0);
				}else{
					SMTLog.e(TAG,result.get("result").toString());
					mHandler.sendEmptyMessage(1);
				}
			}catch(Exception e){
				SMTLog.e(TAG,e.getMessage());
				mHandler.sendEmptyMessage(1);
			}
		}
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back while the dialog shows dismisses it and interrupts the worker. Back always finishes
		// the activity. The method returns false whatever super returned.
		super.onKeyDown(keyCode, event);
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (dialog != null) {
					if (dialog.isShowing()) {
						dialog.dismiss();
						if(thread!=null)
						{
							thread.interrupt();
							thread=null;
						}
					}
				}
				this.finish();
			}
		}
		return false;
	}
}
