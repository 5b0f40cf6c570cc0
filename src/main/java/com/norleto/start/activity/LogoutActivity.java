/*
 * Shows the logout action sheet. The logout button starts ContactService with a logout intent, and
 * when that service reports completion to this registered listener, the sheet closes and the login
 * screen opens. Cancel, or any touch the sheet's views do not consume, just closes it. The
 * listener is registered in onCreate and removed in onDestroy.
 */
package com.norleto.start.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.norleto.start.ContactService;
import com.norleto.start.R;

public class LogoutActivity extends Activity implements ContactService.Listener
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logout_actionsheet);
		ContactService.registerListener(this);
		
	}
	public void logout(View view)
	{
		startService(ContactService.createLogoutIntent(this,"logout",LogoutActivity.class));
	}
	public void cancel(View view)
	{
		finish();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches that no view handles reach here, so tapping outside the buttons dismisses the
		// sheet, and the event is reported as consumed.
		this.finish();
		return true;
	}
	@Override
	public void onServiceCompleted(Intent callbackIntent) {
		finish();
		startActivity(new Intent(this,CMTLoginActivity.class));
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ContactService.unregisterListener(this);
	}
}
