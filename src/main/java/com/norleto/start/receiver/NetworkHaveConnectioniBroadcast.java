package com.norleto.start.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.easemob.user.CMTContactService;
import com.easemob.user.SharedPreferencesUtil;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.SMTLog;

public class NetworkHaveConnectioniBroadcast extends BroadcastReceiver {
	private static final String TAG = "NetworkHaveConnectioniBroadcast";

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isOk = SharedPreferencesUtil.getInstance().getUpLoadStatus(context);
		boolean isFirstInstall = SharedPreferencesUtil.getInstance().isFirstInstall(context);
		SMTLog.d(TAG, "Network onReceive " + isOk
						+ "isFirstInstall" + isFirstInstall);
		// An upload is requested only when the stored upload status is false, a network is
		// connected, and this is not the first broadcast after install.
		if (!isOk && CommonUtils.isNetWorkConnected(context)
				&& !isFirstInstall) {
			CMTContactService.getInstance().doRequestNewUploadContacts();
		}
		// The flag is cleared on every broadcast, so the first one never uploads.
		SharedPreferencesUtil.getInstance().setFirstInstall(context, false);
	}
}
