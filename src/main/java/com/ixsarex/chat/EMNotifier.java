package com.ixsarex.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import com.norleto.start.utils.PreferenceUtils;

/**
 * the status-bar notification, sound and vibration of new messages
 */
public class EMNotifier {

	private static final int NOTIFY_ID = 341;
	private static final String CHANNEL_ID = "chat_messages";
	private static EMNotifier instance = null;
	private final Context appContext;
	private long lastNotifyTime = 0;

	private EMNotifier(Context context) {
		appContext = context.getApplicationContext();
	}

	public static synchronized EMNotifier getInstance(Context context) {
		if (instance == null) {
			instance = new EMNotifier(context);
		}
		return instance;
	}

	public void notifyOnNewMsg() {
		NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages",
					NotificationManager.IMPORTANCE_DEFAULT));
		}
		Intent launch = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
		if (launch == null) {
			launch = new Intent();
		}
		PendingIntent pi = PendingIntent.getActivity(appContext, NOTIFY_ID, launch,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		int icon = appContext.getApplicationInfo().icon;
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(appContext, CHANNEL_ID)
				: new Notification.Builder(appContext);
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
				.setContentTitle(appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()))
				.setContentText("New message").setContentIntent(pi).setAutoCancel(true)
				.setWhen(System.currentTimeMillis());
		nm.notify(NOTIFY_ID, builder.build());
		// sound and vibration at most once in two seconds
		if (System.currentTimeMillis() - lastNotifyTime > 2000) {
			lastNotifyTime = System.currentTimeMillis();
			// the tone picked in Settings, or the default one
			String picked = PreferenceUtils.getInstance(appContext).getAllRingUri();
			Ringtone ringtone = RingtoneManager.getRingtone(appContext, picked != null ? Uri.parse(picked)
					: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			if (ringtone != null) {
				ringtone.play();
			}
			Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) {
				vibrator.vibrate(new long[] { 0, 180, 80, 120 }, -1);
			}
		}
	}

	public void cancelNotification() {
		NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFY_ID);
	}
}
