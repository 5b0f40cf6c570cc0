/*
 * Collects a six-digit PIN through six one-character boxes, entered twice, and on a match stores
 * it through PreferenceUtils and turns the password lock on. One shared TextWatcher drives
 * everything: it moves focus forward when a box gets a character and back when a box empties,
 * deciding by which box holds focus rather than which box changed. The step field tracks whether a
 * filled sixth box completes the first entry or the confirmation, and a mismatch resets to the
 * first entry. The intent's flag extra only picks the title and prompt strings.
 */
package com.norleto.start.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norleto.start.R;
import com.norleto.start.utils.PreferenceUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 重置密码页面
 *
 */
public class ModifyResetPwdActivity extends Activity {
	/**
	 * Each box holds one character; afterTextChanged treats a length of exactly 1 as input and any
	 * other length as a deletion.
	 */
	private EditText pwd1;
	private EditText pwd2;
	private EditText pwd3;
	private EditText pwd4;
	private EditText pwd5;
	private EditText pwd6;
	private InputMethodManager inputManager;
	private TextView setting_pwd_lock;
	// 专程执行步骤
	private int step;
	/**
	 * Digits of the first entry, kept between the two passes so the confirmation can be compared
	 * box by box.
	 */
	private String savedPwd1;
	private String savedPwd2;
	private String savedPwd3;
	private String savedPwd4;
	private String savedPwd5;
	private String savedPwd6;
	private Button modify_cancel;
	/**
	 * Read once from the intent extras; 100 selects the modify-password strings, any other value
	 * the enable-lock strings.
	 */
	private int flag;
	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_pwd);
		findViewByid();
		setUpView();
	}

	private void findViewByid() {
		pwd1 = (EditText) findViewById(R.id.et_pwd11);
		pwd2 = (EditText) findViewById(R.id.et_pwd12);
		pwd3 = (EditText) findViewById(R.id.et_pwd13);
		pwd4 = (EditText) findViewById(R.id.et_pwd14);
		pwd5 = (EditText) findViewById(R.id.et_pwd15);
		pwd6 = (EditText) findViewById(R.id.et_pwd16);
		setting_pwd_lock = (TextView) findViewById(R.id.tv_setting_pwd_lock);
		modify_cancel = (Button) findViewById(R.id.btn_modify_cancel);
		title=(TextView) findViewById(R.id.message_title);
	}

	/**
	 * 设置界面 设置监听
	 */
	private void setUpView() {
		// 获取intent 内容 当编辑框内数据满足个数 改变一下本文然后跳转输入下一个
		flag=getIntent().getExtras().getInt("flag");
		if (flag==100) {
			setting_pwd_lock.setText(R.string.input_new_pwd);
			 title.setText(R.string.modify_pwd);
		}else {
			title.setText(R.string.open_pwd);
			setting_pwd_lock.setText(R.string.setting_pwd_lock);
		}
		
		pwd1.addTextChangedListener(textWatcher);
		pwd2.addTextChangedListener(textWatcher);
		pwd3.addTextChangedListener(textWatcher);
		pwd4.addTextChangedListener(textWatcher);
		pwd5.addTextChangedListener(textWatcher);
		pwd6.addTextChangedListener(textWatcher);
		modify_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Fetched here because afterTextChanged also uses inputManager to hide the keyboard after
		// a successful save.
		inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Toggles the soft keyboard once, 300 ms after each resume; the task runs on the Timer's
		// own thread and cancels the timer so that thread ends.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				inputManager.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
				timer.cancel();
			}
		}, 300);

	}
	/**
	 * 编辑框 监听器 当数据满足个数时 设置焦点到下个编辑框 并改变本文
	 */
	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The watcher is shared by all six boxes and never checks which one changed; it
			// branches on which box currently has focus.
			if (s.toString().length() == 1) {
				if (pwd1.isFocused()) {
					pwd1.clearFocus();
					pwd2.requestFocus();
				} else if (pwd2.isFocused()) {
					pwd2.clearFocus();
					pwd3.requestFocus();
				} else if (pwd3.isFocused()) {
					pwd3.clearFocus();
					pwd4.requestFocus();
				} else if (pwd4.isFocused()) {
					pwd4.clearFocus();
					pwd5.requestFocus();
				} else if (pwd5.isFocused()) {
					pwd5.clearFocus();
					pwd6.requestFocus();
				} else if (pwd6.isFocused()) {
					// First pass (step 0): keep the digits and clear the boxes. Clearing fires
					// this watcher again with empty text while focus walks back: with pwd6
					// focused, clearing pwd1 moves focus to pwd5, pwd2 to pwd4, and so on until
					// pwd1 holds focus, ready for the confirmation.
					if (step < 1) {
						// 将输入的密码保存起来
						savedPwd1 = pwd1.getText().toString();
						savedPwd2 = pwd2.getText().toString();
						savedPwd3 = pwd3.getText().toString();
						savedPwd4 = pwd4.getText().toString();
						savedPwd5 = pwd5.getText().toString();
						savedPwd6 = pwd6.getText().toString();
						// 重输密码时清空密码框
						pwd1.setText(null);
						pwd2.setText(null);
						pwd3.setText(null);
						pwd4.setText(null);
						pwd5.setText(null);
						pwd6.setText(null);
					}

					if(flag==100){
						setting_pwd_lock.setText(R.string.input_new_pwd_again);
					}else {
						setting_pwd_lock.setText(R.string.setting_pwd_lock_again);
					}

					// Second pass (step 1): the boxes now hold the confirmation. On a match the
					// six single-character strings are concatenated, for example 1,2,3,4,5,6 into
					// 123456, stored, and the lock flag set before the activity finishes.
					if (step == 1) {
						if (pwd1.getText().toString().equals(savedPwd1)
								&& pwd2.getText().toString().equals(savedPwd2)
								&& pwd3.getText().toString().equals(savedPwd3)
								&& pwd4.getText().toString().equals(savedPwd4)
								&& pwd5.getText().toString().equals(savedPwd5)
								&& pwd6.getText().toString().equals(savedPwd6)) {
							Toast.makeText(ModifyResetPwdActivity.this, "setting password success!", Toast.LENGTH_SHORT).show();
							PreferenceUtils.getInstance(ModifyResetPwdActivity.this).setSavePwd(savedPwd1+savedPwd2+savedPwd3+savedPwd4+savedPwd5+savedPwd6);
							PreferenceUtils.getInstance(ModifyResetPwdActivity.this).setPwdLock(true);
							// 密码匹配成功后清空输入框结束输入
							pwd1.setText(null);
							pwd2.setText(null);
							pwd3.setText(null);
							pwd4.setText(null);
							pwd5.setText(null);
							pwd6.setText(null);

							inputManager.hideSoftInputFromWindow(
									pwd6.getWindowToken(), 2);
							finish();
						}

						else {
							Toast.makeText(ModifyResetPwdActivity.this, "setting password error! ", Toast.LENGTH_SHORT).show();
							pwd1.setText(null);
							pwd2.setText(null);
							pwd3.setText(null);
							pwd4.setText(null);
							pwd5.setText(null);
							pwd6.setText(null);
							setting_pwd_lock.setText(flag == 100 ? R.string.input_new_pwd : R.string.setting_pwd_lock);
							// Set to -1 so the step++ below brings it back to 0, making the next
							// full entry a fresh first pass under the original prompt.
							step = -1;
						}
					}
					// Runs after every filled sixth box: 0 becomes 1 after the first pass, a
					// mismatch goes from -1 to 0, and a match goes to 2 as the activity finishes.
					step++;
				}
				// 删除
			} else {
				// Empty text, from a deletion or from programmatic clearing, moves focus one box
				// back; pwd1 has no box before it, so its branch is empty.
				if (pwd1.isFocused()) {
				} else if (pwd2.isFocused()) {
					pwd2.clearFocus();
					pwd1.requestFocus();
				} else if (pwd3.isFocused()) {
					pwd3.clearFocus();
					pwd2.requestFocus();
				} else if (pwd4.isFocused()) {
					pwd4.clearFocus();
					pwd3.requestFocus();
				} else if (pwd5.isFocused()) {
					pwd5.clearFocus();
					pwd4.requestFocus();
				} else if (pwd6.isFocused()) {
					pwd6.clearFocus();
					pwd5.requestFocus();
				}

			}
		}
	};

	
	
	
}
