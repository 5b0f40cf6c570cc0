/*
 * A modal dialog built from one inflated layout in two forms. One form shows a title, an optional
 * message and a confirm button that reports "true". The other form adds a text field and a cancel
 * button, and its confirm reports the typed text. The listener is attached after construction
 * through setListener. Both button handlers close the dialog through superDismiss, so onDimiss
 * reaches the listener only through other dismiss calls.
 */
package com.norleto.start.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norleto.start.R;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.CustomDialogListener;

public class CustomDialog extends Dialog {

	/**
	 * Attached after construction; dismiss checks it for null before calling it.
	 */
	private CustomDialogListener listener = null;
	/**
	 * Assigned only by the two-argument constructor; in the message form it stays null, so the
	 * hint and text setters do nothing there.
	 */
	EditText editText;
	
	/**
	 * 设置dialog中editText的提示文字
	 */
	public void setEditeTextHint(String editeTextHint){
		if(editText!=null){
			editText.setHint(editeTextHint);
		}
	}
	
	/**
	 * 给dialog中的editText初始化字符
	 */
	public void initEditeTextTxt(String txt){
		if(editText!=null){
			editText.setText(txt);
		}
	}
	
	/**
	 * 设置自定义dialog回调接口
	 * 
	 */
	public void setListener(CustomDialogListener listener) {
		this.listener = listener;
	}

	/**
	 * dialog构造方法
	 * 
	 * @param context
	 * @param title
	 * @param msg
	 * @param onlyOneBtn
	 */
	public CustomDialog(Context context, String title, String msg, boolean onlyOneBtn) {
		super(context, R.style.CustomDialog);

		LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
		setContentView(layout);
		// Touches outside the dialog do not close it.
		setCanceledOnTouchOutside(false);

		// 标题
		TextView textView = (TextView) layout.findViewById(R.id.title);
		textView.setText(title);
		// The title text is still set, but the view is hidden when the title is empty. The msg
		// view below appears only for a non-empty message.
		if (CommonUtils.isStrEmpty(title)) {
			textView.setVisibility(View.GONE);
		}

		// 内容
		if (!CommonUtils.isStrEmpty(msg)) {
			textView = (TextView) layout.findViewById(R.id.msg);
			textView.setText(msg);
			textView.setVisibility(View.VISIBLE);
		}

		// 按钮
		LinearLayout btnLayout = (LinearLayout) layout.findViewById(R.id.bottom_btns);
		btnLayout.setVisibility(View.VISIBLE);

		// 左边确定按钮
		textView = (TextView) layout.findViewById(R.id.bottom_left_btn);
		textView.setText(R.string.customdialog_btn_left);
		textView.setVisibility(View.VISIBLE);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onConfirmed("true");
				superDismiss();
			}
		});

	}

	/**
	 * dialog构造方法,实现可填信息的
	 * 
	 * @param context
	 * @param title
	 */
	public CustomDialog(final Context context, String title) {
		super(context, R.style.CustomDialog);

		LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
		setContentView(layout);
		setCanceledOnTouchOutside(false);

		// 标题
		TextView textView = (TextView) layout.findViewById(R.id.title);
		textView.setText(title);
		
		// 中间可填信息
				editText = (EditText) layout.findViewById(R.id.editText);
				editText.setVisibility(View.VISIBLE);
				editText.setFocusable(true);
				editText.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						
						
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						// afterTextChanged also fires for setText, so text from initEditeTextTxt
						// leaves the cursor at its end.
						editText.setSelection(s.length());//把光标定位到末尾
						Log.v("CustomDialog", "666666" + s.length());
						
					}
				});
				
				InputMethodManager imm = (InputMethodManager) context.getSystemService(
		                Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(2, 2); // 强制弹出软键盘

		// 按钮
		LinearLayout btnLayout = (LinearLayout) layout.findViewById(R.id.bottom_btns);
		btnLayout.setVisibility(View.VISIBLE);

		// 左边确定按钮
		textView = (TextView) layout.findViewById(R.id.bottom_left_btn);
		textView.setText(R.string.customdialog_btn_left);
		textView.setVisibility(View.VISIBLE);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reports the current text first, then hides the keyboard using the clicked view's
				// window token before closing.
				listener.onConfirmed(editText.getText().toString());
				InputMethodManager imm = (InputMethodManager) context.getSystemService(
		                Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				superDismiss();
			}
		});

		// 右边取消按钮
		textView = (TextView) layout.findViewById(R.id.bottom_right_btn);
		textView.setText(R.string.customdialog_btn_right);
		textView.setVisibility(View.VISIBLE);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(
		                Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				// Cancel sends nothing to the listener, not even onDimiss.
				superDismiss();
			}
		});

	}

	/**
	 * Every dismiss except the buttons' superDismiss notifies the listener first, when one is set.
	 */
	@Override
	public void dismiss() {
		if (listener != null)
			listener.onDimiss();
		super.dismiss();
	}

	/**
	 * Calls Dialog.dismiss directly and bypasses the override above, so the listener's onDimiss is
	 * not called.
	 */
	public void superDismiss() {
		super.dismiss();
	}

}
