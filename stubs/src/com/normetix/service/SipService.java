/*
 * Stand-in for the SIP library's SipService. No SIP stack or media runs here: registration and
 * calls are kept in memory. An outgoing call opens the app's in-call screen and a stand-in peer
 * takes it through CALLING -> EARLY -> CONFIRMED; an incoming call (ACTION_INCOMING, standing in
 * for the network's INVITE) rings until answered, hung up or timed out. Each change is sent as
 * CALL_CHANGED, and each ended call goes to the app's call log through CallLogHelper.
 */
package com.normetix.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.normetix.api.ISipService;
import com.normetix.api.MediaState;
import com.normetix.api.SipCallSession;
import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.service.impl.SipCallSessionImpl;
import com.normetix.utils.CallLogHelper;
import com.norleto.start.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SipService extends Service {
	public static final String ACTION_SIP_CALL_CHANGED = "com.normetix.service.CALL_CHANGED";
	public static final String ACTION_SIP_REGISTRATION_CHANGED = "com.normetix.service.REG_CHANGED";
	public static final String ACTION_SIP_COUNT_PARAM = "com.normetix.service.COUNT_PARAM";
	/** An incoming call from "number" (extra). */
	public static final String ACTION_INCOMING = "com.normetix.service.INCOMING";

	private static final String CALL_UI = "com.almefen.voip.CallInForSDCardActivity";
	private static final String CHANNEL = "sip_calls";
	private static final int NOTIF_CALL = 2;
	private static final int NOTIF_MISSED = 3;
	static final long EARLY_DELAY = 1000;
	static final long CONFIRM_DELAY = 3000;
	static final long NO_ANSWER_TIMEOUT = 30000;

	private final Map<Integer, SipCallSessionImpl> calls = new ConcurrentHashMap<Integer, SipCallSessionImpl>();
	private int nextCallId = 1;
	private String uid;
	private String server;
	private long accId = SipProfile.INVALID_ID;
	private final StringBuilder dtmf = new StringBuilder();
	private final MediaState media = new MediaState();
	private boolean hasSipCall, hasMcWillCall, mcWillCallFirst, mediaStreamOpen, doubleStream;
	private long mcuaRxChars;
	private Ringtone ringtone;
	private Handler handler;
	private AudioManager audio;
	private NotificationManager notifications;

	public static Intent buildCallUiIntent(Context ctx, SipCallSession info) {
		Intent intent = new Intent();
		intent.setClassName(ctx.getPackageName(), CALL_UI);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("call_info", new SipCallSession(info));
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		notifications = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			notifications.createNotificationChannel(new NotificationChannel(CHANNEL, "Calls", NotificationManager.IMPORTANCE_DEFAULT));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_INCOMING.equals(intent.getAction())) {
			incomingCall(intent.getStringExtra("number"));
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		stopRinging();
		super.onDestroy();
	}

	private void send(Intent intent) {
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private void callChanged() {
		send(new Intent(ACTION_SIP_CALL_CHANGED).putExtra("ISOFFLINE", false));
	}

	private SipCallSessionImpl newCall(String number, boolean incoming, int state) {
		for (SipCallSessionImpl c : calls.values()) {
			if (c.isAfterEnded()) {
				calls.remove(c.getCallId());
			}
		}
		dtmf.setLength(0);
		SipCallSessionImpl call = new SipCallSessionImpl();
		call.setCallId(nextCallId++);
		call.setCallState(state);
		call.setIncoming(incoming);
		call.setRemoteContact("<sip:" + number + "@" + server + ">");
		call.setAccId(accId);
		call.setCallStart(System.currentTimeMillis());
		calls.put(call.getCallId(), call);
		showCall(call);
		return call;
	}

	// Moves a live call forward to state; calls already past it, or ended, stay as they are.
	private void progress(int callId, int state) {
		SipCallSessionImpl call = calls.get(callId);
		if (call == null || call.isAfterEnded() || call.getCallState() >= state) {
			return;
		}
		call.setCallState(state);
		if (state == SipCallSession.InvState.CONFIRMED) {
			call.setConnectStart(SystemClock.elapsedRealtime());
			handler.post(new CountParam(callId));
		}
		callChanged();
	}

	private void endCall(SipCallSessionImpl call) {
		call.setCallState(SipCallSession.InvState.DISCONNECTED);
		stopRinging();
		notifications.cancel(NOTIF_CALL);
		callChanged();
		if (call.isIncoming() && !call.isAnswer()) {
			showMissed(call);
		}
		CallLogHelper.logValuesForCall(this, call);
	}

	private void incomingCall(String number) {
		if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(number)) {
			return;
		}
		final SipCallSessionImpl call = newCall(number, true, SipCallSession.InvState.INCOMING);
		startRinging();
		// A McWill call that came first takes the SIP leg in its own screen.
		if (!(mcWillCallFirst && hasMcWillCall)) {
			startActivity(buildCallUiIntent(this, call));
		}
		callChanged();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (call.getCallState() == SipCallSession.InvState.INCOMING) {
					endCall(call);
				}
			}
		}, NO_ANSWER_TIMEOUT);
	}

	private void startRinging() {
		stopRinging();
		ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		if (ringtone != null) {
			ringtone.play();
		}
	}

	private void stopRinging() {
		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}
	}

	private void post(int id, SipCallSession call, String text, boolean ongoing) {
		Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
		b.setSmallIcon(ongoing ? android.R.drawable.stat_sys_phone_call : android.R.drawable.stat_notify_missed_call)
				.setContentTitle(SipUri.parseSipContact(call.getRemoteContact()).userName)
				.setContentText(text).setOngoing(ongoing).setAutoCancel(!ongoing);
		notifications.notify(id, b.build());
	}

	private void showCall(SipCallSession call) {
		post(NOTIF_CALL, call, call.isIncoming() ? "Incoming call" : "Outgoing call", true);
	}

	private void showMissed(SipCallSession call) {
		post(NOTIF_MISSED, call, "Missed call", false);
	}

	// Call statistics for the in-call screen's parameters panel, once a second while connected.
	private class CountParam implements Runnable {
		private final int callId;

		CountParam(int callId) {
			this.callId = callId;
		}

		@Override
		public void run() {
			SipCallSessionImpl call = calls.get(callId);
			if (call == null || call.getCallState() != SipCallSession.InvState.CONFIRMED) {
				return;
			}
			long secs = (SystemClock.elapsedRealtime() - call.getConnectStart()) / 1000;
			send(new Intent(ACTION_SIP_COUNT_PARAM).putExtra("COUNT_PARAM", "duration: " + secs + " s\nDTMF: " + dtmf));
			handler.postDelayed(this, 1000);
		}
	}

	private final ISipService.Stub binder = new ISipService.Stub() {

		@Override
		public void sipLogin(String user, String pwd, String ip) {
			if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pwd) || TextUtils.isEmpty(ip)) {
				return;
			}
			ContentValues cv = new ContentValues();
			cv.put(SipProfile.FIELD_ACTIVE, true);
			cv.put(SipProfile.FIELD_DISPLAY_NAME, user);
			cv.put(SipProfile.FIELD_USERNAME, user);
			cv.put(SipProfile.FIELD_PASSWORD, pwd);
			cv.put(SipProfile.FIELD_SERVER, ip);
			Cursor c = getContentResolver().query(SipProfile.ACCOUNT_ID_URI_BASE, new String[] { SipProfile.FIELD_ID },
					SipProfile.FIELD_USERNAME + "=?", new String[] { user }, null);
			try {
				if (c != null && c.moveToFirst()) {
					accId = c.getLong(0);
					getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, accId), cv, null, null);
				} else {
					accId = ContentUris.parseId(getContentResolver().insert(SipProfile.ACCOUNT_ID_URI_BASE, cv));
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
			uid = user;
			server = ip;
			send(new Intent(ACTION_SIP_REGISTRATION_CHANGED));
		}

		@Override
		public void sipStop(int reason) {
			for (SipCallSessionImpl call : calls.values()) {
				if (!call.isAfterEnded()) {
					endCall(call);
				}
			}
			uid = null;
			send(new Intent(ACTION_SIP_REGISTRATION_CHANGED));
		}

		@Override
		public void removeAllAccounts() {
			uid = null;
			accId = SipProfile.INVALID_ID;
		}

		@Override
		public void cancelNotification(int id) {
			notifications.cancel(id);
		}

		@Override
		public void makeCall(String number) {
			if (TextUtils.isEmpty(uid)) {
				Toast.makeText(SipService.this, R.string.sip_call_unlogin_faile, Toast.LENGTH_SHORT).show();
				return;
			}
			final int callId = newCall(number, false, SipCallSession.InvState.CALLING).getCallId();
			startActivity(buildCallUiIntent(SipService.this, calls.get(callId)));
			callChanged();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					progress(callId, SipCallSession.InvState.EARLY);
				}
			}, EARLY_DELAY);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					progress(callId, SipCallSession.InvState.CONFIRMED);
				}
			}, CONFIRM_DELAY);
		}

		@Override
		public int answer(int callId, int code) {
			SipCallSessionImpl call = calls.get(callId);
			if (call == null || call.isAfterEnded()) {
				return -1;
			}
			stopRinging();
			call.setAnswer(true);
			progress(callId, SipCallSession.InvState.CONNECTING);
			progress(callId, SipCallSession.InvState.CONFIRMED);
			return 0;
		}

		@Override
		public int hangup(int callId, int code) {
			SipCallSessionImpl call = calls.get(callId);
			if (call == null || call.isAfterEnded()) {
				return -1;
			}
			// Hung up by the user: an incoming call so ended is not a missed one.
			call.setAnswer(true);
			endCall(call);
			return 0;
		}

		@Override
		public int sendDtmf(int callId, int keyCode) {
			SipCallSessionImpl call = calls.get(callId);
			if (call == null || call.isAfterEnded()) {
				return -1;
			}
			if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
				dtmf.append((char) ('0' + keyCode - KeyEvent.KEYCODE_0));
			} else if (keyCode == KeyEvent.KEYCODE_STAR) {
				dtmf.append('*');
			} else if (keyCode == KeyEvent.KEYCODE_POUND) {
				dtmf.append('#');
			} else {
				return -1;
			}
			return 0;
		}

		@Override
		public SipCallSession getCallInfo(int callId) {
			SipCallSessionImpl call = calls.get(callId);
			return call == null ? null : new SipCallSession(call);
		}

		@Override
		public SipCallSession[] getCalls() {
			SipCallSession[] result = new SipCallSession[calls.size()];
			int i = 0;
			for (SipCallSessionImpl call : calls.values()) {
				if (i < result.length) {
					result[i++] = new SipCallSession(call);
				}
			}
			return result;
		}

		@Override
		public MediaState getCurrentMediaState() {
			MediaState m = new MediaState();
			m.isMicrophoneMute = media.isMicrophoneMute;
			m.isSpeakerphoneOn = media.isSpeakerphoneOn;
			m.isBluetoothScoOn = media.isBluetoothScoOn;
			return m;
		}

		@Override
		public void setMicrophoneMute(boolean on) {
			media.isMicrophoneMute = on;
			audio.setMicrophoneMute(on);
		}

		@Override
		public void setSpeakerphoneOn(boolean on) {
			media.isSpeakerphoneOn = on;
			audio.setSpeakerphoneOn(on);
		}

		@Override
		public void setBluetoothOn(boolean on) {
			media.isBluetoothScoOn = on;
			if (on) {
				audio.startBluetoothSco();
			} else {
				audio.stopBluetoothSco();
			}
			audio.setBluetoothScoOn(on);
		}

		@Override
		public String getUID() {
			return uid;
		}

		@Override
		public boolean hasSipCall() {
			return hasSipCall;
		}

		@Override
		public void setHasSipCall(boolean has) {
			hasSipCall = has;
		}

		@Override
		public boolean hasMcWillCall() {
			return hasMcWillCall;
		}

		@Override
		public void setHasMcWillCall(boolean has) {
			hasMcWillCall = has;
		}

		@Override
		public boolean mcWillCallFirst() {
			return mcWillCallFirst;
		}

		@Override
		public void setMcWillCallFirst(boolean first) {
			mcWillCallFirst = first;
		}

		// The McWill radio's media is not bridged here: the stream is only marked open or closed.
		@Override
		public void openMediaStream() {
			mediaStreamOpen = true;
		}

		@Override
		public void closeMediaStream() {
			mediaStreamOpen = false;
		}

		@Override
		public void onMcuaRx(String data) {
			if (mediaStreamOpen && data != null) {
				mcuaRxChars += data.length();
			}
		}

		@Override
		public void doubleStreamInfo(int callId, boolean on) {
			doubleStream = on;
		}

		@Override
		public void startRing(String number) {
			startRinging();
		}

		@Override
		public void stopRing() {
			stopRinging();
		}

		@Override
		public void showNotificationForCall(SipCallSession call, boolean outgoing) {
			post(NOTIF_CALL, call, outgoing ? "Outgoing call" : "Incoming call", true);
		}

		@Override
		public void showNotificationForMissedCall(SipCallSession call) {
			showMissed(call);
		}
	};
}
