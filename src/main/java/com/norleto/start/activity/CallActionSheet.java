/*
 * Action sheet that lists the phone numbers passed in the "phoneList" extra and returns the tapped
 * number as "selectedPhone" with RESULT_OK. The "selectedType" extra is only echoed back unchanged
 * so the caller can tell which request this was. A new intent sent to a running instance replaces
 * the list and type.
 */
package com.norleto.start.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norleto.start.R;

import java.util.ArrayList;

public class CallActionSheet extends BaseActivity {
	
	private ListView mListView;
	private ArrayList<String> phoneList;
	private PhoneAdapter adapter;
	private int type;// 选择类型

	@Override
	protected int getContentViewID() {
		return R.layout.call_actionsheet;
	}

	@Override
	protected void findViewById() {
		mListView = (ListView) findViewById(R.id.lv_tel);

		Intent intent = getIntent();
		phoneList = intent.getStringArrayListExtra("phoneList");
		// When the caller gives no type, 0 is returned with the chosen number.
		type = getIntent().getIntExtra("selectedType",0);
		setData();
	}

	/**
	 * 设置数据
	 */
	private void setData() {
		adapter = new PhoneAdapter();
		mListView.setAdapter(adapter);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		phoneList = intent.getStringArrayListExtra("phoneList");
		type = intent.getIntExtra("selectedType",0);
		// A fresh adapter is built so the list shows the new phoneList instead of the old one.
		setData();
		super.onNewIntent(intent);
	}

	private class PhoneAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A missing list extra gives an empty sheet instead of a crash.
			return phoneList == null? 0 : phoneList.size();
		}

		@Override
		public Object getItem(int position) {
			return phoneList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = (TextView) View.inflate(CallActionSheet.this,
					R.layout.call_tel_item, null);
			textView.setText(phoneList.get(position));
			return textView;
		}
	}

	@Override
	protected void setUpView() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the number through the list's current adapter, which is the one built by
				// the latest setData call.
				PhoneAdapter adapter = (PhoneAdapter) parent.getAdapter();
				String phoneNum = (String) adapter.getItem(position);
				Intent data = new Intent();
				data.putExtra("selectedPhone", phoneNum);
				data.putExtra("selectedType", type);
				setResult(RESULT_OK, data);
				finish();
			}
		});

	}

	@Override
	protected void onClickEvent(View v) {

	}

	/**
	 * Finishing without setResult gives the caller RESULT_CANCELED.
	 */
	public void cancel(View v) {
		finish();
	}

	@Override
	protected void loadAndShowData() {
		
	}
}
