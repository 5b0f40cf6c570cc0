package com.norleto.start.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.norleto.start.R;

/**
 * Message dialog: "msg", an optional "title" (left out when "titleIsCancel" is set) and a cancel
 * button when "cancel" is true. OK returns RESULT_OK with the launching intent, so extras such as
 * "position" come back to the caller; cancel or a touch closes it with the default cancelled
 * result.
 */
public class MAlertDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.malert_dialog);

		String title = getIntent().getStringExtra("title");
		if (!TextUtils.isEmpty(title) && !getIntent().getBooleanExtra("titleIsCancel", false)) {
			TextView tvTitle = (TextView) findViewById(R.id.alert_title);
			tvTitle.setText(title);
			tvTitle.setVisibility(View.VISIBLE);
		}
		((TextView) findViewById(R.id.alert_message)).setText(getIntent().getStringExtra("msg"));
		if (getIntent().getBooleanExtra("cancel", false)) {
			findViewById(R.id.btn_alert_cancel).setVisibility(View.VISIBLE);
		}
	}

	public void ok(View v) {
		setResult(RESULT_OK, getIntent());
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
