package com.norleto.start.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.easemob.user.CMTContactService;
import com.easemob.user.SharedPreferencesUtil;
import com.norleto.start.ContactService;

public class UipBroadcastReceiver extends BroadcastReceiver {
	
	 static PowerManager.WakeLock mStartingService ;
	 final static Object mStartingServiceSync = new Object();
	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		// This is a custom action string sent within the app.
		if (intentAction.equals("UipConnectionClosed")) {

			CharSequence message = intent.getCharSequenceExtra("message"); 
			 // The message is logged only when the Facebook login flag is 1.
			 if(PreferenceUtils.getInstance(context).getFacebookLoginFlag() == 1){
				 System.out.println("---UipBroadcastReceiver-----onReceive--message--"+message);

			}
			if (intentAction
					.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				boolean noConnectivity = intent.getBooleanExtra(
						ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

				if (!noConnectivity) {
					if (!SharedPreferencesUtil.getInstance().getSwitchWifiUploadContactStatus(
							context)) {
						ConnectivityManager connectivityManager = (ConnectivityManager) context
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo info = connectivityManager
								.getActiveNetworkInfo();
						if (info != null
								&& info.getType() == ConnectivityManager.TYPE_WIFI) {
							CMTContactService.getInstance().doUploadContact();
						}
					}
				}
			}

		} else if (intentAction.equals("de.ub0r.android.callmeter.INSERT_CALLLOG")) {			
			// The incoming intent is reused, so ContactService receives the original action and
			// extras.
			intent.setClass(context, ContactService.class);
			context.startService(intent);
			// This only takes effect for ordered broadcasts. It keeps lower-priority receivers
			// from getting this one.
			abortBroadcast();
		}
	}
}
