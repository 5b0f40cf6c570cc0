package com.norleto.start.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.user.CMTContactService;
import com.easemob.user.Document;
import com.easemob.user.EMUserManager;
import com.easemob.user.SharedPreferencesUtil;
import com.easemob.user.service.NotificationCenter;
import com.norleto.start.R;
import com.norleto.start.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Two prompts in one dialog. With "from" = 1 it lists the "invite_list" numbers of the contact
 * "name"; the tapped number gets the SMS invitation and the answer (notification 37) is shown as a
 * toast. Otherwise it asks the user to complete the personal information: the page opens in
 * LoadWebViewActivity, or the prompt is switched off for good.
 */
public class DialogActivity extends Activity implements NotificationCenter.NotificationCenterDelegate {
	private ProgressDialog mPdialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_activity);
		TextView tvMsg = (TextView) findViewById(R.id.dialog_message);

		if (getIntent().getIntExtra("from", 0) == 1) {
			tvMsg.setText(R.string.invite_choose_number);
			final String name = getIntent().getStringExtra("name");
			ArrayList<String> numbers = getIntent().getStringArrayListExtra("invite_list");
			ListView lvNumbers = (ListView) findViewById(R.id.lv_invite_numbers);
			lvNumbers.setVisibility(View.VISIBLE);
			lvNumbers.setAdapter(new ArrayAdapter<String>(this, R.layout.call_tel_item,
					numbers == null ? new ArrayList<String>() : numbers));
			lvNumbers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					invite((String) parent.getItemAtPosition(position), name);
				}
			});
		} else {
			tvMsg.setText(R.string.personal_info_incomplete);
			findViewById(R.id.ll_personal_info).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.btn_dialog_cancel)).setText(R.string.personal_info_later);
		}
	}

	private void invite(String number, String name) {
		HashMap<String, String> friends = new HashMap<String, String>();
		friends.put(number, name);
		NotificationCenter.getInstance().addObserver(this, 37);
		CMTContactService.getInstance().doSMSInviteUser(friends);
		mPdialog = new ProgressDialog(this);
		mPdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mPdialog.setMessage(getString(R.string.smsprocessing));
		mPdialog.setCanceledOnTouchOutside(false);
		mPdialog.show();
	}

	@Override
	public void didReceivedNotification(int id, Object... args) {
		if (id != 37) {
			return;
		}
		// The flag is the server's result; an answer with a result the handler doesn't know leaves
		// it null, and the toast then says the invitation is on its way.
		Integer flag = (Integer) ((Document) args[0]).getObject();
		if (flag == null) {
			ToastUtil.showShort(this, getString(R.string.smsprocessing));
		} else if (flag == 0) {
			ToastUtil.showShort(this, getString(R.string.sms_invite_success));
		} else if (flag == -1) {
			ToastUtil.showShort(this, getString(R.string.sms_invite_exception));
		} else {
			ToastUtil.showShort(this, getString(R.string.sms_invite_fail));
		}
		finish();
	}

	public void completeNow(View v) {
		Intent intent = new Intent(this, LoadWebViewActivity.class);
		intent.putExtra("loadurl", LoadWebViewActivity.PERSONAL_INFO_COM_URL);
		intent.putExtra("username", EMUserManager.getInstance().getCurrentUserName());
		startActivity(intent);
		setResult(RESULT_OK);
		finish();
	}

	public void noRemind(View v) {
		SharedPreferencesUtil.getInstance().setAppandInfoRemind(this, false);
		finish();
	}

	public void cancel(View v) {
		finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// An invitation on its way keeps the dialog until its answer comes.
		if (mPdialog == null) {
			finish();
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		NotificationCenter.getInstance().removeObserver(this, 37);
		if (mPdialog != null) {
			mPdialog.dismiss();
		}
		super.onDestroy();
	}

}
