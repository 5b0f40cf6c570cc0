/*
 * Confirmation dialog that asks whether to delete a single message or clear a whole list, based on
 * the "isSingleMsg" and "clear" extras. Confirming returns RESULT_OK, and in single-message mode
 * it also returns the "position" it was given. Cancelling or touching the activity closes it
 * without a result.
 */
package com.norleto.start.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.norleto.start.R;

public class ConfirmDialog extends Activity {
	private TextView tvMsg;
	private boolean isSingleMsg = false;
	private boolean isClear = false;
	private int position = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_dialog2);

		isSingleMsg = getIntent().getBooleanExtra("isSingleMsg", false);
		isClear = getIntent().getBooleanExtra("clear", false);
		tvMsg = (TextView) findViewById(R.id.msg);

		if (isSingleMsg) {
			position = getIntent().getIntExtra("position", -1);
			tvMsg.setText(R.string.clear_single_msg);
		}

		// Checked after the single-message case, so if both flags are set the clear-all text is
		// shown, while ok() still returns the position.
		if (isClear) {
			tvMsg.setText(R.string.clear_all_list);
		}

	}

	public void ok(View v) {
		if (isSingleMsg) {
			// The launching intent is sent back as the result, so all its extras return along with
			// the position.
			Intent data = getIntent();
			data.putExtra("position", position);
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_OK);
		}
		finish();
	}

	public void cancel(View v) {
		finish();
	}

	/**
	 * 触摸事件
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity closes the dialog as a cancel.
		finish();
		return true;
	}

}
