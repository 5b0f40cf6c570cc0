package com.norleto.start.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.norleto.start.R;

/**
 * Confirms leaving a group, or dissolving it when the caller passes the warning as "deleteToast".
 * OK returns RESULT_OK; cancel or a touch closes it with the default cancelled result.
 */
public class ExitGroupRoomDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_dialog2);

		String deleteToast = getIntent().getStringExtra("deleteToast");
		((TextView) findViewById(R.id.msg)).setText(deleteToast != null ? deleteToast
				: getString(R.string.exit_group_hint));
	}

	public void ok(View v) {
		setResult(RESULT_OK);
		finish();
	}

	public void cancel(View v) {
		finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

}
