package com.norleto.start.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.easemob.user.CMTContactService;
import com.easemob.user.SharedPreferencesUtil;
import com.norleto.start.utils.NetUtil;
import com.easemob.user.FileLog;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("alarm", "Alarm fired!");
		// Runs on every alarm. Uploading happens only on Wi-Fi, and the switch status is set to
		// true then, false otherwise.
		if(NetUtil.isConnectedToWiFi(context)){
			FileLog.e(AlarmBroadcastReceiver.class.getSimpleName(), "alarm trigger contact upload");
			CMTContactService.getInstance().doUploadContact();
			SharedPreferencesUtil.getInstance().setSwitchWifiUploadContactStatus(context, true);
		}else{
			SharedPreferencesUtil.getInstance().setSwitchWifiUploadContactStatus(context, false);
		}
		
	}
}
