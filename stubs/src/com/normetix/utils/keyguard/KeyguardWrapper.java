/*
 * Stand-in for the SIP library's KeyguardWrapper: lets the in-call screen show over the lock
 * screen while it is visible (unlock) and gives that up again (lock).
 */
package com.normetix.utils.keyguard;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

public class KeyguardWrapper {
	private static final int FLAGS = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
			| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
	private final Activity activity;

	private KeyguardWrapper(Activity activity) {
		this.activity = activity;
	}

	public static KeyguardWrapper getKeyguardManager(Activity activity) {
		return new KeyguardWrapper(activity);
	}

	public void unlock() {
		if (Build.VERSION.SDK_INT >= 27) {
			activity.setShowWhenLocked(true);
			activity.setTurnScreenOn(true);
		} else {
			activity.getWindow().addFlags(FLAGS);
		}
	}

	public void lock() {
		if (Build.VERSION.SDK_INT >= 27) {
			activity.setShowWhenLocked(false);
			activity.setTurnScreenOn(false);
		} else {
			activity.getWindow().clearFlags(FLAGS);
		}
	}
}
