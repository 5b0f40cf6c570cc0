/*
 * Device-type picker that returns "device_type" "1" for the SD key button and "2" for the NFC
 * button with RESULT_OK. Cancelling or touching elsewhere closes it without a result.
 */
package com.norleto.start.activity;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.norleto.start.R;

public class DeviceSelectListActivity extends BaseActivity {
	
	@Override
	protected int getContentViewID() {
		return R.layout.activity_device_select_list;
	} 
	
	@Override
	protected void findViewById() {
		
	}

	@Override
	protected void setUpView() {
		
	}

	@Override
	protected void onClickEvent(View v) {
		
	}

	@Override
	protected void loadAndShowData() {
		
	}
	
	public void selectSDkey(View v){
		setResult(RESULT_OK, new Intent().putExtra("device_type", "1"));
		finish();
	}
	
	public void selectNFC(View v){
		setResult(RESULT_OK, new Intent().putExtra("device_type", "2"));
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
		// A touch that reaches the activity closes it without setting a result, which counts as a
		// cancel.
		finish();
		return true;
	}

}
