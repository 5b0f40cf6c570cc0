/*
 * Runs as a long-lived background service that links the chat connection to the SIP stack and the
 * contact data. onCreate starts a background HandlerThread, binds to SipService and schedules
 * SipService startup. It also registers a notification observer, a call-log broadcast receiver and
 * a chat connection listener, and onDestroy undoes each of these registrations. Start commands are
 * queued to the background handler, which either inserts a call log or logs out and then tears
 * down SIP. Chat connection events drive a throttled SIP login, and a login conflict triggers SIP
 * shutdown and app logout. A finished logout is reported on the main thread to a registered
 * Activity through the static listener list.
 */
package com.norleto.start;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.normetix.api.ISipService;
import com.normetix.api.SipManager;
import com.normetix.api.SipProfile;
import com.normetix.service.SipService;
import com.easemob.user.CMTContactService;
import com.easemob.user.ContactManager;
import com.easemob.user.EaseMobUserConfig;
import com.easemob.user.SharedPreferencesUtil;
import com.easemob.user.service.ITask;
import com.easemob.user.service.NotificationCenter;
import com.easemob.user.service.ThreadPoolManager;
import com.norleto.start.utils.PreferenceUtils;
import com.norleto.start.utils.UipBroadcastReceiver;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.almefen.tools.FtpUploadLogThread;
import com.ixsarex.chat.CallLogMsgManager;
import com.ixsarex.chat.ConnectionListener;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMGroupManager;
import com.ixsarex.exceptions.EaseMobException;

import java.util.concurrent.CopyOnWriteArrayList;

public class ContactService extends Service {

	/**
	 * Extra holding the intent delivered to a registered listener when a
	 * service call is completed.
	 */
	public static final String EXTRA_CALLBACK_INTENT = "callbackIntent";

	/** Value of the umeng "version" parameter that requests a forced update */
	private static final String UMENG_FORCE_UPDATE_BIT = "1";

	private static final int WHAT_INIT_RECORD = 1;
	
	private static final int WHAT_UPDATE_RECORD_FROMCONTACT = 2;
	
	private static final int WHAT_UPDATE_RECORD_FROMMSG = 3;

	/**
	 * Used to post work to the main thread
	 */
	private Handler mMainHandler;

	/** Looper to receive messages */
	private Looper mServiceLooper;

	/** Handler to receive messages */
	private ServiceHandler mServiceHandler;

	private PowerManager.WakeLock mWakeLock;

	public static final String TAG = ContactService.class.getSimpleName();

	/**
	 * Start id of the most recent start command, or -1 when none has arrived since creation or
	 * since onDestroy reset it.
	 */
	private int lastStartId = -1;

	/**
	 * List of listeners associated with this task
	 */
	private static final CopyOnWriteArrayList<Listener> sListeners = new CopyOnWriteArrayList<Listener>();

	private ContactLoadCompletedObserver loadCompletedObserver;
	
	private UipBroadcastReceiver mReceiver;

	private RemoteConnectionListener remoteConnectionListener;
	
	public static final String CAMTALK_CONFLICT = "conflict";
	public static final String CAMTALK_LOGOUT = "logout";

	/**
	 * Static and shared by every instance of this class. It is set when the SipService binding
	 * connects and cleared when it disconnects, so each SIP call first checks it for null.
	 */
	private static ISipService service;
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ISipService.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");

		mMainHandler = new Handler(Looper.getMainLooper());

		// The background thread has to be running before its looper is taken for ServiceHandler,
		// or getLooper would have nothing to return.
		HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				getClass().getName());
		// With reference counting off, a single release frees the lock no matter how many times it
		// was acquired.
		mWakeLock.setReferenceCounted(false);

		
		loadCompletedObserver = new ContactLoadCompletedObserver();
		
		initUmengSdk();
		
		//绑定SipService
		Intent sipintent = new Intent(this, SipService.class);
		// Binding is asynchronous, so the static service field stays null until onServiceConnected
		// runs; anything called before that skips its SIP calls.
		bindService(sipintent, connection, Context.BIND_AUTO_CREATE);

		// Runs SipRunnable on the pool, which starts SipService as a started service in addition
		// to the binding above.
		ThreadPoolManager.getInstance().addTask(new SipRunnable());

		ThreadPoolManager.getInstance().executeTask(new FtpUploadLogThread());
		
		/**
		 * 通讯录更新以后的通知接收
		 */
		NotificationCenter.getInstance().addObserver(loadCompletedObserver, 41);	
		NotificationCenter.getInstance().addObserver(loadCompletedObserver, 42);		
		NotificationCenter.getInstance().addObserver(loadCompletedObserver, 6);
		NotificationCenter.getInstance().addObserver(loadCompletedObserver, 38);
		
		
		mReceiver = new UipBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter("de.ub0r.android.callmeter.INSERT_CALLLOG");
		// Broadcasts with the call-log insert action reach UipBroadcastReceiver. ServiceHandler
		// handles the same action when it arrives as a start command.
		registerReceiver(mReceiver,intentFilter);
		
		isLoginSuccess();
		
		remoteConnectionListener = new RemoteConnectionListener();
		EMChatManager.getInstance().addConnectionListener(remoteConnectionListener);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent arrives when the system restarts this START_STICKY service, and there is
		// no command to queue.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}

		// Hand the start command over to the service thread.
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;

		// msg.what stays 0 here; the handler routes on the intent's action, not on what.
		mServiceHandler.sendMessage(msg);

		/*
		 * Stop the previous start ID once a newer start command arrives.
		 */
		if (lastStartId != -1) {
			stopSelfResult(lastStartId);
		}

		// Remembered so the next start command can pass it to stopSelfResult.
		lastStartId = startId;
		/*
		 * Tell the system to restart the service if it is killed after this
		 * point without delivering a start command.
		 */
		return START_STICKY;
	}
	
	public boolean isLoginSuccess(){
		if(EaseMobUserConfig.getInstance().getCurrentUser()!=null){
			return true;
		} else{
			return false;
		}
		
	}
	
	private void initUmengSdk() {
		if (MyApp.getInstance().isUmeng()) {
			// umeng update 自动升级SDK
			MobclickAgent.updateOnlineConfig(MyApp.getInstance());

			MobclickAgent.setCatchUncaughtExceptions(true);

			// The remote "version" value is split on ';'. Element 0 chooses a forced update and
			// element 1 chooses auto popup.
			String values[] = MobclickAgent.getConfigParams(MyApp.getInstance(), "version").split(";");
			UmengUpdateAgent.setUpdateOnlyWifi(true); // 是否仅在wifi下升级
			if (values.length >= 2) {
				// For example "1;0" gives values ["1","0"]: auto popup is off and, further down,
				// forceUpdate runs. A value "0" has length 1, so auto popup falls back to false.
				UmengUpdateAgent.setUpdateAutoPopup(UMENG_FORCE_UPDATE_BIT.equals(values[1])); // 是否提醒升级
			} else {
				UmengUpdateAgent.setUpdateAutoPopup(false);
			}
			UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() {
				@Override
				public void onClick(int status) {
					switch (status) {
					case 5:
						break;
					default:
						if (UMENG_FORCE_UPDATE_BIT.equals(values[0])) {
						}
						break;
					}
				}
			});

			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
				@Override
				public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
					switch (updateStatus) {
					default:
						return;
					}
				}
			});

			// Only the exact string "1" in the first field forces the update; any other value
			// takes the normal update path.
			if (UMENG_FORCE_UPDATE_BIT.equals(values[0])) {
				UmengUpdateAgent.forceUpdate(MyApp.getInstance());
			} else {
				UmengUpdateAgent.update(MyApp.getInstance());
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void registerListener(Listener listener) {
		// deliverCallbackOnUiThread casts every listener to Activity, so any other kind of
		// listener is rejected here rather than failing later during delivery.
		if (!(listener instanceof Activity)) {
			throw new ClassCastException("Only activities can be registered to receive callback from "
					+ ContactService.class.getName());
		}

		// Inserting at index 0 puts the newest listener first, so when several activities match,
		// the most recently registered one gets the callback.
		sListeners.add(0, listener);
	}

	public static void unregisterListener(Listener listener) {
		sListeners.remove(listener);
	}

	/**
	 * Falls back to the application context when the service lookup returns
	 * null.
	 */
	@Override
	public Object getSystemService(String name) {

		Object service = super.getSystemService(name);
		// onCreate asks for POWER_SERVICE through this override, so a null from the service
		// context falls back to the application context.
		if (service == null) {
			service = getApplicationContext().getSystemService(name);
		}
		return service;
	}

	public void showToast(final int message) {
		mMainHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(ContactService.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Posts a runnable to the main thread in order to invoke a client callback.
	 * 
	 * @param callbackIntent
	 *            The intent associated with this service call
	 */
	public void deliverCallback(final Intent callbackIntent) {
		mMainHandler.post(new Runnable() {

			@Override
			public void run() {
				deliverCallbackOnUiThread(callbackIntent);
			}
		});
	}

	/**
	 * This method is posted an executed on the main thread to invoke a client
	 * callback upon completing a service call.
	 * 
	 * @param callbackIntent
	 *            The callback intent to deliver.
	 */
	void deliverCallbackOnUiThread(Intent callbackIntent) {
		for (Listener listener : sListeners) {
			// Matches on component. createLogoutIntent builds the callback as new Intent(context,
			// callbackActivity), so it reaches a listener only if that activity was started with
			// an intent naming the same class. The loop stops at the first match.
			if (callbackIntent.getComponent().equals(((Activity) listener).getIntent().getComponent())) {
				listener.onServiceCompleted(callbackIntent);
				break;
			}
		}
	}

	/**
	 * Callbacks for long running tasks
	 */
	public interface Listener {

		void onServiceCompleted(Intent intent);
	}

	private final class ServiceHandler extends Handler {

		public ServiceHandler(Looper looper) {

			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs on the background HandlerThread, so call-log insertion and logout never block
			// the main thread.
			Intent intent = (Intent) msg.obj;
			final int what = msg.what;
			
			if (intent != null) {
		
				String action = intent.getAction();	
				if("de.ub0r.android.callmeter.INSERT_CALLLOG".equals(action)) {
					insertCallLog(intent);
				}else if(CAMTALK_LOGOUT.equals(action)) {
					logout(intent);
					// Runs after logout, passing false, which removes every SIP account before
					// stopping the SIP stack.
					disconnectSip(false);
				}
			}
		}
	}
	
	private void insertCallLog(Intent intent) {
		String phonenumber = intent.getStringExtra("number");
		int direct = intent.getIntExtra("direct", -1);
		int duration = intent.getIntExtra("duration", 0);
		int calltype = intent.getIntExtra("calltype", -1);
		Log.i(TAG, "phonenumber : " + phonenumber+ "direct is " + direct + " duration is " + duration + " calltype is "+calltype);
		// The number is mapped to its main phone, and that result serves as the message thread id
		// the call log is added under. A missing "number" extra passes null to the lookup.
		String threadid  = ContactManager.getInstance().getMainPhoneBysubPhone(phonenumber);
		CallLogMsgManager.getInstance().addCallLogToMessage(threadid, phonenumber, direct, duration,calltype);
	}

	private void logout(Intent intent) {
		// The callback intent is read before logging out; it is posted to the main thread only
		// after the logout broadcast has been sent.
		Intent callbackIntent = intent.getParcelableExtra(EXTRA_CALLBACK_INTENT);
		MyApp.getInstance().logout();
		PreferenceUtils.getInstance(getApplicationContext()).setIsFirst(true);
		sendBroadcast(new Intent(CAMTALK_LOGOUT));
		deliverCallback(callbackIntent);
	}
	
	@Override
	public void onDestroy() {
		lastStartId = -1;
		super.onDestroy();
		if (loadCompletedObserver != null) {
			NotificationCenter.getInstance().removeObserver(loadCompletedObserver, 41);
			NotificationCenter.getInstance().removeObserver(loadCompletedObserver, 42);
			NotificationCenter.getInstance().removeObserver(loadCompletedObserver, 38);
			NotificationCenter.getInstance().removeObserver(loadCompletedObserver, 6);
		}
		unregisterReceiver(mReceiver);
		unbindService(connection);
		// quit discards any messages still queued for the background thread, so pending commands
		// are dropped rather than run after the service is gone.
		mServiceLooper.quit();
		EMChatManager.getInstance().removeConnectionListener(remoteConnectionListener);
	}
	
	public static Intent createLogoutIntent(final Context context, String callbackAction, Class<?> callbackActivity) {
		final Intent intent = new Intent(context, ContactService.class);
		intent.setAction(CAMTALK_LOGOUT);
		// Explicit intent targeting callbackActivity, carried as an extra so that
		// deliverCallbackOnUiThread can match it against a registered activity's component.
		final Intent callbackIntent = new Intent(context, callbackActivity);
		callbackIntent.setAction(callbackAction);
		intent.putExtra(EXTRA_CALLBACK_INTENT, callbackIntent);
		return intent;
	}
	
	/**
	 * 通讯录加载完毕后，重建EaseMobIdPhoneMap、PhoneMainMap
	 *
	 */
	private class ContactLoadCompletedObserver implements NotificationCenter.NotificationCenterDelegate {

		@Override
		public void didReceivedNotification(int id, Object... args) {
			Log.i(TAG, "ContactService receiver notification" + id);
			// Ids 41 and 6 rebuild the map synchronously on the notifying thread. Id 42 is handed
			// to the service thread, and any other id is only logged.
			if (id == 41) {
				Log.i(TAG, "ContactService receiver notification start" + System.currentTimeMillis());
				CMTContactService.getInstance().doReBuildPhoneNumberIdMap();
			} else if (id == 42) {
				Log.i(TAG, "ContactService receiver notification2 end" + System.currentTimeMillis());
				mServiceHandler.sendEmptyMessage(WHAT_UPDATE_RECORD_FROMCONTACT);
			} else if (id == 6) {
				CMTContactService.getInstance().doReBuildPhoneNumberIdMap();
			}
		}

	}
	
	private class RemoteConnectionListener implements ConnectionListener {
		
		/**
		 * Minimum gap in milliseconds between two SIP logins triggered by onConnected.
		 */
		private long timeout = 3000;
		private long curtime = 0;
		
		@Override
		public void onDisConnected(String errorString) {
			// Only a disconnect whose error text contains "conflict" is acted on. It stops SIP
			// without removing accounts, logs out, resets the first-run flag and broadcasts the
			// conflict action; other disconnects are ignored.
			if (errorString != null && errorString.contains(CAMTALK_CONFLICT)) {
				disconnectSip(true);
				SharedPreferencesUtil.getInstance().setCancelOrSure(getApplicationContext(), true);
				MyApp.getInstance().logout();
				PreferenceUtils.getInstance(getApplicationContext()).setIsFirst(true);
				sendBroadcast(new Intent(CAMTALK_CONFLICT));
			}
		}

		@Override
		public void onReConnected() {
		}

		@Override
		public void onReConnecting() {
		}

		@Override
		public void onConnecting(String progress) {
		}

		@Override
		public void onConnected() {
			// Log in to SIP at most once per timeout window
			if(System.currentTimeMillis() - curtime > timeout) {
				// curtime starts at 0, so the first connection always logs in. If a login happens
				// at t=10000, a reconnect at 12000 (gap 2000) is skipped and one at 13500 (gap
				// 3500) logs in again.
				curtime = System.currentTimeMillis();
				loginSip();
			}


			// The group fetch runs on every connect, even when the login is throttled, on its own
			// thread so the listener callback is not held up by the server call.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						EMGroupManager.getInstance().getGroupsFromServer();
					} catch (EaseMobException e1) {
						e1.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	private void disconnectSip(boolean isConflict) {
		try {
			ContentValues cv = new ContentValues();
			cv.put(SipProfile.FIELD_ACTIVE, false);
			// A null selection marks every SIP profile row inactive. This happens even when the
			// binding is not connected.
			getContentResolver().update(SipProfile.ACCOUNT_ID_URI_BASE, cv, null, null);
			if (service != null) {
				// The conflict path stops with code 3 and keeps the accounts; a normal logout
				// removes the accounts and stops with code 0. Notification 3 is cancelled on both
				// paths.
				if(isConflict) {
					service.sipStop(3);
				}else {
					service.removeAllAccounts();
					service.sipStop(0);
				}
				service.cancelNotification(3);
			}
		} catch (RemoteException e) {
			Log.d(TAG, "disconnectSip",e);
		}
		// Runs even after a RemoteException, so SipService is started again after each teardown.
		ThreadPoolManager.getInstance().addTask(new SipRunnable());
	}
	
	private void loginSip() {
		String voipAccount = MyApp.getInstance().getUserName();
		String password = MyApp.getInstance().getPassword();
		try {
			Log.e(TAG, "begin sip login>>>>>>>" + "voipAccount:" + voipAccount);
			// Without a connected binding the login is skipped with no log entry or retry.
			if (service != null) {
				service.sipLogin(voipAccount, password, SipManager.getServerIP());
				// as MyApp.loginSip: the McWiLL dual-stream receiver on the McWiLL phones
				if (Build.MODEL.equalsIgnoreCase("mi150") || Build.MODEL.equalsIgnoreCase("mi106")) {
					MyApp.getInstance().registerReceiverAT();
				}
			}
		} catch (RemoteException e) {
			Log.e(TAG, "Sip login error.", e);
		}
	}
	
	private class SipRunnable implements ITask{

		@Override
		public void run() {
			Intent serviceIntent = new Intent("com.normetix.service.SipService");
			// Optional, but here we bundle so just ensure we are using normetix package
			serviceIntent.setPackage(getPackageName());
			// The ComponentName extra tells SipService which component to name under
			// "outgoing_activity".
			serviceIntent.putExtra("outgoing_activity", new ComponentName(ContactService.this, ContactService.class));
			startService(serviceIntent);
		}

		@Override
		public String getName() {
			return "task_sip";
		}

		@Override
		public int getState() {
			return 0;
		}

		@Override
		public void cancel() {
			
		}

		@Override
		public void released() {
			
		}
		
	}
}
