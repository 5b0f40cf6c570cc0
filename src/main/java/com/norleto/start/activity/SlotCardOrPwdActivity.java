/*
 * Routes the first screen after launch by saved preferences: on first run it clears the first-run
 * flag and shows the password form; with a password lock on it opens LockThePwdActivity, sends its
 * handler a message with arg1 0 and closes; otherwise it goes straight to MainActivity. Public
 * view handlers then either skip to MainActivity with the lock off or save a confirmed password
 * with the lock on.
 */
package com.norleto.start.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norleto.start.R;
import com.norleto.start.utils.PreferenceUtils;

public class SlotCardOrPwdActivity extends Activity {

	private LinearLayout slot_card;
	private LinearLayout setting_pwd;
	private EditText et_pwd;
	private EditText et_confirm_pwd;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_or_pwd);
		findViewByid();
		setUpView();
	}
	
	private void findViewByid() {
		slot_card = (LinearLayout)findViewById(R.id.ll_slot_card);
		setting_pwd = (LinearLayout)findViewById(R.id.ll_setting_pwd);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		et_confirm_pwd = (EditText) findViewById(R.id.et_confirm_pwd);

	}
	
	/**
	 * 功能描述:第一次进入设置密码界面以及后续处理界面
	 */
	private void setUpView() {
		//刚装软件的时候需要设置密码
		if (PreferenceUtils.getInstance(this).getIsFirst()) {
			// The flag is cleared at once, so the next launch takes the lock or main branch even
			// if no password was saved.
			PreferenceUtils.getInstance(this).setIsFirst(false);
			slot_card.setVisibility(View.GONE);
			setting_pwd.setVisibility(View.VISIBLE);
			//true的时候需要锁屏密码
		 }else if (PreferenceUtils.getInstance(this).getPwdLock()) {
			Intent intent = new Intent(this, LockThePwdActivity.class);
			startActivity(intent);
			Message msg = new Message();
			msg.arg1 = 0;
			// The message goes to LockThePwdActivity's static handler right after startActivity.
			LockThePwdActivity.handler.sendMessage(msg);
			finish();
			//没有锁屏密码的时候
		}else{
			//直接跳转到主界面
		    Intent intent = new Intent(this, MainActivity.class).putExtra("loggedin", true);
		    startActivity(intent);
		    finish();
			
		}
	}
	
	public void slotCardCancel(View v) {

		finish();
	}


	public void skip(View v) {
		//刷卡成功之后的跳转按钮
		PreferenceUtils.getInstance(this).setPwdLock(false);
		Intent intent = new Intent(this, MainActivity.class).putExtra("loggedin", true);
		startActivity(intent);
		PreferenceUtils.getInstance(this).setPwdLock(false);
		finish();
	}

	public void image(View v) {
		//手动设置密码按钮
		slot_card.setVisibility(View.GONE);
		setting_pwd.setVisibility(View.VISIBLE);
		et_pwd.requestFocus();
	}

	public void confirm(View v) {
		// Needs a non-empty password equal to its confirmation; e.g. "1234" and "1234" saves it
		// and turns the lock on, "1234" and "123" only shows the error toast.
		if (et_pwd.getText().toString().length() > 0 && et_pwd.getText().toString().equals(et_confirm_pwd.getText().toString())) {
			PreferenceUtils.getInstance(this).setSavePwd(et_pwd.getText().toString());
			PreferenceUtils.getInstance(this).setPwdLock(true);
			Intent intent = new Intent(this, MainActivity.class).putExtra("loggedin", true);
			startActivity(intent);
			Toast.makeText(this, "setting password success!", Toast.LENGTH_SHORT).show();
			finish();
		}else{
			Toast.makeText(this, "setting password error,passwords don't match!", Toast.LENGTH_SHORT).show();
		}
		
		
	}



}
