/*
 * Stand-in for Umeng's update service (UmengUpdateAgent): every check answers "no update"
 * (status 1) to the listener on the main thread, so no dialog is ever shown.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
	private static final int STATUS_NO_UPDATE = 1;
	private static UmengUpdateListener updateListener;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	/** No dialog is ever shown, so the listener is never called. */
	public static void setDialogListener(UmengDialogButtonListener listener) {
	}

	public static void update(Context context) {
		final UmengUpdateListener listener = updateListener;
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onUpdateReturned(STATUS_NO_UPDATE, null);
			}
		});
	}

	public static void forceUpdate(Context context) {
		update(context);
	}

	/** There is never an update to show. */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
	}
}
