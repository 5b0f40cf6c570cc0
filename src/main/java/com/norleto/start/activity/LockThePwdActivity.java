/*
 * Guards the app with a six-character lock code and lets the user manage that lock. When
 * PreferenceUtils reports the lock on, onResume shows six one-character fields; focus moves
 * forward as characters are typed and back on delete. Next joins the fields and compares them with
 * the saved code. On a match, entrance decides between opening MainActivity and showing the
 * management panel; entrance changes only through the static handler. From the panel, the user
 * picks close (type 1) or modify (type 2), then taps the card image to confirm switching the lock
 * off or to open ModifyResetPwdActivity.
 */
package com.norleto.start.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norleto.start.R;
import com.norleto.start.utils.PreferenceUtils;

import java.util.Timer;
import java.util.TimerTask;

public class LockThePwdActivity extends Activity implements View.OnKeyListener {
	private EditText pwd1, pwd2, pwd3, pwd4, pwd5, pwd6;
	private Button next;
	private Button cancel;
	private Button back_setting;
	private LinearLayout input_pwd;
	private LinearLayout management_pwd_lock;
	private ImageView iv_slot_card;
	private LinearLayout ll_slot_card;
	private RelativeLayout close_pwd;
	private RelativeLayout modify_pwd;

	/**
	 * It starts at 0, which the card handler treats the same as 2, because it only tests for 1.
	 */
	private int type; // 当为1的时候为关闭密码,为2的时候为修改密码

	private TextView pwd_status;
	/**
	 * Created only in the card handler when closing an active lock; its two buttons are dispatched
	 * by the same ClickListener switch.
	 */
	private Dialog dialog;

	/**
	 * Obtained in onResume before the timer and the Next handler use it.
	 */
	public InputMethodManager im;
	/**
	 * Static, so the value is shared by every instance of this screen and outlives any single one.
	 * Its default of 0 sends a correct code to MainActivity.
	 */
	private static int entrance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_pwd);

		findViewByid();
		setUpView();

	}

	private void findViewByid() {
		input_pwd = (LinearLayout) findViewById(R.id.ll_input_pwd);
		management_pwd_lock = (LinearLayout) findViewById(R.id.ll_management_pwd_lock);
		pwd1 = (EditText) findViewById(R.id.et_pwd1);
		pwd2 = (EditText) findViewById(R.id.et_pwd2);
		pwd3 = (EditText) findViewById(R.id.et_pwd3);
		pwd4 = (EditText) findViewById(R.id.et_pwd4);
		pwd5 = (EditText) findViewById(R.id.et_pwd5);
		pwd6 = (EditText) findViewById(R.id.et_pwd6);

		next = (Button) findViewById(R.id.btn_next);
		cancel = (Button) findViewById(R.id.btn_cancel);
		close_pwd = (RelativeLayout) findViewById(R.id.rl_close_pwd);

		modify_pwd = (RelativeLayout) findViewById(R.id.rl_modify_pwd);
		back_setting = (Button) findViewById(R.id.btn_back_setting);
		pwd_status = (TextView) findViewById(R.id.tv_pwd_status);

		ll_slot_card = (LinearLayout) findViewById(R.id.ll_slot_card);
		iv_slot_card = (ImageView) findViewById(R.id.iv_slot_card);
	}

	private void setUpView() {
		pwd1.addTextChangedListener(textWatcher);
		pwd2.addTextChangedListener(textWatcher);
		pwd3.addTextChangedListener(textWatcher);
		pwd4.addTextChangedListener(textWatcher);
		pwd5.addTextChangedListener(textWatcher);
		pwd6.addTextChangedListener(textWatcher);
		pwd1.setOnKeyListener(this);
		pwd2.setOnKeyListener(this);
		pwd3.setOnKeyListener(this);
		pwd4.setOnKeyListener(this);
		pwd5.setOnKeyListener(this);
		pwd6.setOnKeyListener(this);

		// Every view gets its own ClickListener, but all dispatch on view id, so one shared
		// instance would behave the same.
		next.setOnClickListener(new ClickListener());
		cancel.setOnClickListener(new ClickListener());
		close_pwd.setOnClickListener(new ClickListener());
		modify_pwd.setOnClickListener(new ClickListener());
		back_setting.setOnClickListener(new ClickListener());
		iv_slot_card.setOnClickListener(new ClickListener());
	}

	@Override
	protected void onResume() {
		super.onResume();

		im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		if (PreferenceUtils.getInstance(this).getPwdLock()) {
				input_pwd.setVisibility(View.VISIBLE);
				management_pwd_lock.setVisibility(View.GONE);
				ll_slot_card.setVisibility(View.GONE);
				// The one-shot timer fires after 300 ms on a background thread. toggleSoftInput
				// flips the keyboard's state, so it opens the keyboard only if it is hidden then.
				// Cancelling the timer ends its thread.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						im.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						timer.cancel();
					}
				}, 300);
			pwd_status.setText(R.string.close_pwd);
		} else {
			input_pwd.setVisibility(View.GONE);
			management_pwd_lock.setVisibility(View.VISIBLE);
			ll_slot_card.setVisibility(View.GONE);
			pwd_status.setText(R.string.open_pwd);
		}


	}


	/**
	 * One watcher serves all six fields. It decides what to do from which field holds focus, not
	 * from which Editable changed.
	 */
	TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Only a length of exactly one moves focus forward, so a field holding two pasted
			// characters keeps focus. pwd6 has no next field; the user then taps Next.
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
				}
			}
		}
	};

	/**
	 * Delete in any field but pwd1 moves focus one field back and empties that field: with focus
	 * in pwd4, pwd3 is cleared and focused. Returning false lets the field that received the key
	 * still process it.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_DEL) {
				if (!pwd1.isFocused()) {
					if (pwd2.isFocused()) {
						pwd2.clearFocus();
						pwd1.requestFocus();
						pwd1.getText().clear();
					} else if (pwd3.isFocused()) {
						pwd3.clearFocus();
						pwd2.requestFocus();
						pwd2.getText().clear();
					} else if (pwd4.isFocused()) {
						pwd4.clearFocus();
						pwd3.requestFocus();
						pwd3.getText().clear();
					} else if (pwd5.isFocused()) {
						pwd5.clearFocus();
						pwd4.requestFocus();
						pwd4.getText().clear();
					} else if (pwd6.isFocused()) {
						pwd6.clearFocus();
						pwd5.requestFocus();
						pwd5.getText().clear();
					}
				}
			}
		}
		return false;
	}

	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_next:
				// Empty fields add nothing, so a partly filled entry yields a shorter string and
				// fails the match unless the saved code has that same length.
				String password = pwd1.getText().toString() + pwd2.getText().toString() + pwd3.getText().toString() + pwd4.getText().toString() + pwd5.getText().toString()
						+ pwd6.getText().toString();
				if (password.equals(PreferenceUtils.getInstance(LockThePwdActivity.this).getSavePwd())) {

					// Any entrance other than 0, such as 2, keeps this screen open, switches to
					// the management panel and hides the keyboard.
					if (entrance == 0) {
						Intent intent = new Intent(LockThePwdActivity.this, MainActivity.class);
						startActivity(intent);
						finish();
					} else {
						input_pwd.setVisibility(View.GONE);
						management_pwd_lock.setVisibility(View.VISIBLE);
						ll_slot_card.setVisibility(View.GONE);
						im.hideSoftInputFromWindow(pwd6.getWindowToken(), 0);
					}

				} else {
					Toast.makeText(LockThePwdActivity.this, "password error!", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.btn_cancel:
				finish();
				break;
			case R.id.btn_back_setting:
				finish();
				break;
			case R.id.rl_close_pwd:
				input_pwd.setVisibility(View.GONE);
				management_pwd_lock.setVisibility(View.GONE);
				ll_slot_card.setVisibility(View.VISIBLE);
				type = 1;
				break;
			case R.id.rl_modify_pwd:
				// type becomes 2 even when the lock is off and the card view stays hidden, so a
				// later card tap just repeats the "no lock!" toast.
				if (PreferenceUtils.getInstance(LockThePwdActivity.this).getPwdLock()) {
					input_pwd.setVisibility(View.GONE);
					management_pwd_lock.setVisibility(View.GONE);
					ll_slot_card.setVisibility(View.VISIBLE);
				} else {
					Toast.makeText(LockThePwdActivity.this, "no lock!", Toast.LENGTH_SHORT).show();
				}
				type = 2;
				break;
			case R.id.iv_slot_card:
				// With type 1 and the lock on, a confirm dialog opens. With type 1 and the lock
				// off, ModifyResetPwdActivity opens with flag 200. Otherwise, with the lock on, it
				// opens with flag 100.
				if (type == 1) {
					if (PreferenceUtils.getInstance(LockThePwdActivity.this).getPwdLock()) {
						dialog = new Dialog(LockThePwdActivity.this, R.style.MyDialogShow);
						dialog.setContentView(R.layout.dialog_lock_pwd);

						Button ok = (Button) dialog.findViewById(R.id.btn_lock_pwd_ok);
						Button l_cancel = (Button) dialog.findViewById(R.id.btn_lock_pwd_cancle);

						ok.setOnClickListener(new ClickListener());
						l_cancel.setOnClickListener(new ClickListener());

						// The management panel is restored behind the dialog, so cancelling
						// returns the user to it.
						input_pwd.setVisibility(View.GONE);
						management_pwd_lock.setVisibility(View.VISIBLE);
						ll_slot_card.setVisibility(View.GONE);

						dialog.show();
					} else {
						Intent intent = new Intent(LockThePwdActivity.this, ModifyResetPwdActivity.class);
						intent.putExtra("flag", 200);
						startActivity(intent);
						finish();
					}
				} else {
					if (PreferenceUtils.getInstance(LockThePwdActivity.this).getPwdLock()) {
						Intent intent = new Intent(LockThePwdActivity.this, ModifyResetPwdActivity.class);
						intent.putExtra("flag", 100);
						startActivity(intent);
						finish();
					} else {
						Toast.makeText(LockThePwdActivity.this, "no lock!", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.btn_lock_pwd_cancle:
				dialog.dismiss();
				break;
			case R.id.btn_lock_pwd_ok:
				// Clears the lock flag and updates the label. dismiss() runs after finish() is
				// requested, while the dialog's window still exists.
				PreferenceUtils.getInstance(LockThePwdActivity.this).setPwdLock(false);
				pwd_status.setText(R.string.open_pwd);
				finish();
				dialog.dismiss();
				break;
			}
		}
	}
	
	/**
	 * A static Handler made with the no-argument constructor, so it is bound to the Looper of the
	 * thread that loads this class. arg1 of 0 or 2 sets entrance; any other value leaves it
	 * unchanged.
	 */
	public static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 0:
				entrance = 0;
				
				break;
			case 2:
				entrance = 2;
				break;
			default:
				break;
			}
		}
	};
}
