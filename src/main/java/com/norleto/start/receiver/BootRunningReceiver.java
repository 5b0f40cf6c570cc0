package com.norleto.start.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norleto.start.ContactService;

public class BootRunningReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any failure to start ContactService at boot is printed and otherwise ignored.
		try {
			Intent i = new Intent(context, ContactService.class);
			context.startService(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
