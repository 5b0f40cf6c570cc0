/*
 * Runs the full-screen call screen for one call, which is either a SIP session from the bound
 * SipService or a McWiLL call. McWiLL calls are driven by AT-style strings sent and received as
 * broadcasts. onCreate reads the intent, binds the service and registers receivers. Once
 * onServiceConnected supplies the ISipService, call-state broadcasts become
 * UpdateUIFromCallRunnable instances that update the screen on the UI thread. isFirstCallMcWiLL
 * picks the path used to answer, hang up and send DTMF, and the isHangup, isAnswer and delayedQuit
 * flags keep those actions from repeating. Ending a call goes through delayedQuit, which finishes
 * the activity after a short timer; onDestroy then clears the service's call flags, logs a
 * McWiLL-first call and releases locks, receivers and the binding.
 */
package com.almefen.voip;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.normetix.api.ISipService;
import com.normetix.api.MediaState;
import com.normetix.api.SipCallSession;
import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.service.SipService;
import com.normetix.service.impl.SipCallSessionImpl;
import com.normetix.ui.incall.InCallMediaControl;
import com.normetix.utils.CallLogHelper;
import com.normetix.utils.keyguard.KeyguardWrapper;
import com.normetix.widgets.DoubleFlowBroadcastReceiver;
import com.easemob.user.CMTContactService;
import com.easemob.user.CMTContact_S;
import com.easemob.user.Document;
import com.easemob.user.service.NotificationCenter;
import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.utils.NetUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements three listener interfaces, so one object handles contact-name notifications, every
 * button click on the screen and proximity sensor events.
 */
@SuppressWarnings("deprecation")
public class CallInForSDCardActivity extends Activity implements NotificationCenter.NotificationCenterDelegate,View.OnClickListener,SensorEventListener {
	public ImageView mCallMute,mCallHandFree,showParam,mDialPad,mCallBlueTooth;
	private LinearLayout mDiaerpadLayout,showParamLayout;

	private static String TAG = CallInForSDCardActivity.class.getCanonicalName();
	private BluetoothAdapter bluetoothAdapter;
	private Button btnAnswer,btnReject;
	private LinearLayout lv_settings;
	private TextView mAccountName, mAccountNumber,mCallStateTips,countParamView;

	private Object callMutex = new Object();
	private Timer quitTimer;
	private Chronometer elapsedTime;
	private MediaState lastMediaState;
	private ISipService service;
	private PowerManager.WakeLock wakeLock;
	private PowerManager powerManager;
	private SensorManager sensorManager;
	private KeyguardWrapper keyguardManager;
	private PowerManager.WakeLock sensorWakeLock;
	/**
	 * isSpeakerOn is the toggle state of the mute button and isMuteOn that of the hands-free
	 * button, as onClick uses them. isBluetoothAvailable says a device is connected, and
	 * isBluetoothOn says audio is routed to it.
	 */
	private boolean isDialerShow = false,isShowParam = false;
	private boolean isSpeakerOn = false,isMuteOn = false ,isBluetoothOn = false,isBluetoothAvailable = false;
	/**
	 * Set once by rejectCall. It blocks a second hangup, stops NULL and DISCONNECTED updates from
	 * starting another quit, and together with isAnswer lets onDestroy decide whether an incoming
	 * McWiLL call was missed.
	 */
	private volatile boolean isHangup = false;	
	/**
	 * Set once by acceptCall, so a repeated tap does not send a second answer.
	 */
	private boolean isAnswer = false;

	private EditText keyboardEt;
	private View.OnClickListener secondCallListener;

	private CMTContact_S cMTContact;

	/**
	 * Guard inside delayedQuit, so the wake lock release and the quit timer happen once however
	 * many paths end the call.
	 */
	private volatile boolean delayedQuit = false;
	/**
	 * -1 means no SIP call is known. It is filled from the intent or from getActiveCallInfo on
	 * CALL_CHANGED, and reset to -1 when the SIP call disconnects.
	 */
	private int callId = -1;
	private boolean isFirstCallMcWiLL = false;
	/**
	 * Local record of the McWiLL call. Broadcast handlers replace it with fresh copies, and
	 * onDestroy logs it and may show a missed-call notification from it.
	 */
	SipCallSessionImpl mcwillCallInfo = new SipCallSessionImpl();

	/**
	 * AT string from the intent. The ring response marks an incoming McWiLL call; any other
	 * non-null value is treated as a dial command whose number follows the leading three
	 * characters.
	 */
	private String atExtend ="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {        
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.call_sdcard_pjsip);
		
		lv_settings = (LinearLayout) findViewById(R.id.lv_settings);
		btnAnswer = (Button) findViewById(R.id.btn_accept);
		btnReject = (Button) findViewById(R.id.btn_reject);
		mCallMute = (ImageView) findViewById(R.id.layout_callin_mute);
		mCallHandFree = (ImageView) findViewById(R.id.layout_callin_handfree);
		showParam = (ImageView) findViewById(R.id.layout_show_parameter);
		mDialPad = (ImageView) findViewById(R.id.layout_callin_dialpad);
		mCallBlueTooth = (ImageView) findViewById(R.id.layout_callin_switch_bluetooth);
		mDiaerpadLayout = (LinearLayout) findViewById(R.id.layout_diaerpad);
		showParamLayout = (LinearLayout) findViewById(R.id.layout_showParam);
		countParamView = (TextView) findViewById(R.id.layout_count_param);
		mCallStateTips = (TextView) findViewById(R.id.layout_callin_duration);
		elapsedTime = (Chronometer) findViewById(R.id.elapsedTime);
		elapsedTime.setVisibility(View.GONE);

		isFirstCallMcWiLL = getIntent().getBooleanExtra("isMcWiLLCall", false);
		atExtend = getIntent().getExtras().getString("recevierAT");

		SipCallSession initialSession = getIntent().getParcelableExtra(
				"call_info");

		// A SIP call keeps the service's call id and resets DSV mode. A McWiLL-first call keeps
		// callId at -1 and copies only state and direction into mcwillCallInfo, since its later
		// updates arrive as AT strings.
		if (!isFirstCallMcWiLL) {
			callId = initialSession.getCallId();
			DoubleFlowBroadcastReceiver.setDsvMode(this, "AT+DSVMODE=0"); 
		} else {
			mcwillCallInfo.setCallState(initialSession.getCallState());
			mcwillCallInfo.setIncoming(initialSession.isIncoming());
		}

		// Incoming calls show the answer button. Otherwise the connecting text is set only if the
		// layout left the tip empty.
		if (initialSession != null && initialSession.isIncoming()) {
			btnAnswer.setVisibility(View.VISIBLE);
			mCallStateTips.setText(R.string.voip_calling_incoming);
		} else {
			if (mCallStateTips.getText() == null
					|| "".equals(mCallStateTips.getText())) {
				mCallStateTips.setText(R.string.voip_call_connect);
			}
		}

		// Observer id 32 must match the id checked in didReceivedNotification and removed in
		// onDestroy. It delivers the result of the contact lookup requested further down.
		NotificationCenter.getInstance().addObserver(this,32);

		// Bind to Service
		bindService(new Intent(this, SipService.class), connection,
				Context.BIND_AUTO_CREATE);

		// The same receiver is registered once per action, and the single unregisterReceiver in
		// onDestroy removes all of these registrations.
		registerReceiver(callStateReceiver, new IntentFilter(
				"com.normetix.service.CALL_CHANGED"));
		registerReceiver(callStateReceiver, new IntentFilter(
				"com.normetix.service.REG_CHANGED"));
		registerReceiver(callStateReceiver, new IntentFilter(
				"com.normetix.service.NO_STREAM"));
		registerReceiver(callStateReceiver, new IntentFilter(
				"com.normetix.service.COUNT_PARAM"));
		registerReceiver(callStateReceiver, new IntentFilter(
				"com.ixsarex.mcwill.service.CALL_CHANGED"));

		//蓝牙设备侦听
		registerReceiver(bluetoothDeviceReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
		registerReceiver(bluetoothDeviceReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		registerReceiver(bluetoothDeviceReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));

		// Get power infos
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.ON_AFTER_RELEASE, TAG);

		// Not reference counted, so one release frees the lock however often it was acquired. The
		// CONNECTING state acquires it again if delayedQuit had released it.
		wakeLock.setReferenceCounted(false);

		wakeLock.acquire();
		//避免有些手机禁止按键
		takeKeyEvents(true);

		//初始化传感器
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);  

		// Proximity lock that turns the screen off while held. onSensorChanged acquires and
		// releases it.
		sensorWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);

		keyguardManager = KeyguardWrapper.getKeyguardManager(this);

		// The timer exists only to run QuitTimerTask after the call ends, and onDestroy cancels
		// it.
		if (quitTimer == null) {
			quitTimer = new Timer("Quit-timer");
		}

		String remoteUri = initialSession.getRemoteContact();
		SipUri.ParsedSipContactInfos uriInfos = SipUri.parseSipContact(remoteUri);

		// 显示拨出号码
		mAccountNumber = (TextView) findViewById(R.id.layout_callin_number);
		// A caller user name of "unavailable", in any letter case, is shown as the unknown-caller
		// string.
		if ("unavailable".equalsIgnoreCase(uriInfos.userName)) {
			mAccountNumber.setText(R.string.unknown);
		} else {
			mAccountNumber.setText(uriInfos.userName);
		}

		// 请求联系人显示名称
		CMTContactService.getInstance().doRequestContact(uriInfos.userName);

		// 显示拨出账号昵称
		mAccountName = (TextView) findViewById(R.id.layout_callin_name);
		// The account display name is read from the profile store only for a valid account id. The
		// contact lookup requested just above can later overwrite this text through
		// didReceivedNotification.
		if (initialSession.getAccId() != SipProfile.INVALID_ID) {
			SipProfile acc = SipProfile.getProfileFromDbId(this, initialSession.getAccId(), new String[] { SipProfile.FIELD_ID, SipProfile.FIELD_DISPLAY_NAME });
			if (acc != null && acc.display_name != null) {
				mAccountName.setText(acc.display_name);
			}
		} else {
			mAccountName.setText("");
		}

		/** 初始化拨号按键 **/
		initDialpadSecond();

		/** UI监听事件 **/
		mDialPad.setOnClickListener(this);
		showParam.setOnClickListener(this);
		btnAnswer.setOnClickListener(this);
		btnReject.setOnClickListener(this);
		mCallMute.setOnClickListener(this);
		mCallHandFree.setOnClickListener(this);
		mCallBlueTooth.setOnClickListener(this);
		lv_settings.setOnClickListener(this);
		
		if(Build.MODEL.equalsIgnoreCase("mi150") || Build.MODEL.equalsIgnoreCase("mi106")) {
        }  
	}

	@Override
	protected void onStart() {        
		Log.d(TAG,"Start in call, isFirstCallMcWiLL ---->" + isFirstCallMcWiLL);
		super.onStart();
		// The keyguard is unlocked while the activity is started and locked again in onStop, so
		// the call screen is usable over the lock screen.
		keyguardManager.unlock();
	}

	@Override
	protected void onStop() {
		super.onStop();
		keyguardManager.lock();

	}

	@Override
	protected void onResume() {
		// Proximity listening is registered on every resume and unregistered only in onDestroy.
		super.onResume();
		//注册传感器监听 
		sensorManager.registerListener(this,sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL); 
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG,"onDestroy in call, callId ---->" + callId);
		super.onDestroy();
		// Cancelling and nulling the timer drops any pending QuitTimerTask, since the activity is
		// already being destroyed.
		if (quitTimer != null) {
			quitTimer.cancel();
			quitTimer.purge();
			quitTimer = null;
		}

		// All service calls share one try. If the service is null or a call throws, the exception
		// is logged and the remaining resets, the call log and the missed-call check are skipped.
		try {
			service.stopRing();

			if(service.hasMcWillCall()) {
				service.closeMediaStream();
			} 

			service.setHasMcWillCall(false);
			service.setHasSipCall(false);
			service.setMcWillCallFirst(false);

			// Only a McWiLL-first call is logged here. An incoming one that was neither answered
			// nor hung up locally gets a missed-call notification; for example, if the remote side
			// ends the call before any tap, both flags are still false.
			if(isFirstCallMcWiLL) {
				CallLogHelper.logValuesForMcwillCall(CallInForSDCardActivity.this, this.mcwillCallInfo);
				if(mcwillCallInfo.isIncoming()) {
					if(!isHangup && !isAnswer) {
						service.showNotificationForMissedCall(this.mcwillCallInfo);	
					} 
				}
			} 
		} catch (Exception e) {

			Log.e(TAG, "onDestroy Call", e);
		}
		unbindService(connection);
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}

		// Wrapped because unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		try {
			unregisterReceiver(callStateReceiver);
		} catch (IllegalArgumentException e) {
			//NOP
		}

		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}

		if (sensorWakeLock != null && sensorWakeLock.isHeld()) {
			sensorWakeLock.release();
		}

		unregisterReceiver(bluetoothDeviceReceiver);
		// Uses the same id 32 as addObserver in onCreate.
		NotificationCenter.getInstance().removeObserver(this, 32);

		//通话结束检测是否符合窄带条件，防止因通话而中止随机等待
		MyApp.getInstance().mcwillDoubleStreamInfo();
	}

	//挂机
	public void rejectCall(){

		// Once isHangup is set, repeat taps and later NO_STREAM broadcasts are ignored.
		if (isHangup) {
			Log.e(TAG,"Can not repaet Hangup------->rejectCall");
		} else {	
			isHangup = true;

			mCallStateTips.setText(R.string.Hang_up);
			elapsedTime.stop();
			boolean mcwillCall = false;
			boolean sipCall = false;
			try {
				// If querying the service fails, both flags stay false and no leg is hung up, but
				// the screen still quits below.
				mcwillCall = service.hasMcWillCall();
				sipCall = service.hasSipCall();
			} catch (Exception e) {
				Log.e(TAG, "SIP service Exception ", e);
			}

			// A McWiLL leg is ended by broadcasting ATH, and a SIP leg by hanging up callId. With
			// both legs active, both are ended.
			if(mcwillCall) {
				mcwillCallInfo.setAnswer(true);
				Intent intent  = new Intent("android.intent.action.SEND_AT_EXTEND_REQ");
				intent.putExtra("data", "ATH"); 
				sendBroadcast(intent);
				Log.d(TAG, "MCWILL 挂机：ATH");
			} 

			if(sipCall) {
				try {
					service.hangup(callId, 0);
					Log.d(TAG,"-------> SIP 挂机>>>>>>>>>>>>>>>>CallId: " + callId);
				} catch (RemoteException e) {
					Log.e(TAG, "Release Call", e);
				}
			} 


			try {
				// delayedQuit sits in finally, so the screen closes even when cancelling the
				// notification throws.
				service.cancelNotification(2);
			} catch (RemoteException e) {
				Log.e(TAG, "cancelNotification", e);
			}finally {

				delayedQuit();
			}
		} 
	}
	//接听
	public void acceptCall(){

		// Guarded so that a double tap does not answer twice.
		if(isAnswer) {
			Log.e(TAG,"Can not repaet Answer------->acceptCall");
		} else {

			isAnswer = true;

			btnAnswer.setVisibility(View.GONE);
			mCallStateTips.setText(R.string.connecting_server);

			// The answer goes to the network that delivered the first call: ATA by broadcast for
			// McWiLL, or a SIP answer with status 200.
			if(isFirstCallMcWiLL) {
				mcwillCallInfo.setAnswer(true);
				Intent intent  = new Intent("android.intent.action.SEND_AT_EXTEND_REQ");
				intent.putExtra("data", "ATA"); 
				sendBroadcast(intent);
				Log.d(TAG, "接听mcwill：ATA");

			} else {
				try {
					service.answer(callId, 200);
					Log.d(TAG,"接听sip：>>>>>>>>>>>>>>>>>>>callId: " + callId);
				} catch (RemoteException e) {
					Log.e(TAG, "Answer Call", e);
				}
			}
		} 
	}


	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {

			// Until this runs, service is null. The CALL_CHANGED and MEDIA_CHANGED branches and
			// the speakerphone and mute helpers check for that.
			service = ISipService.Stub.asInterface(arg1);
			
			// For a McWiLL-first call, the service is told which network owns the call and opens
			// the media stream before ringing or showing the outgoing notification.
			if(isFirstCallMcWiLL) {
				try {
					service.setMcWillCallFirst(true);
					service.setHasMcWillCall(true);
					service.openMediaStream();
				} catch (RemoteException e) {
					Log.e(TAG, "SIP service Exception ", e);
				}

				// Example: atExtend "+EXTEND_RSP:RING" starts ringing. A value such as
				// "ATD5551234" instead takes everything after "ATD", here "5551234", shows it and
				// records it as the remote contact.
				if(atExtend != null && atExtend.equals("+EXTEND_RSP:RING")) {//被叫振铃（并从已接收到的+CLIP中解析号码）

					try {
						service.startRing("123456");
						Log.d(TAG, "----------->有新的来电进入，开始振铃");
					} catch (Exception e) {
						Log.e(TAG, "振铃异常",e);
					}
				} else if (atExtend != null) {//sip发起来电之后发起mcwill来电
					String number = atExtend.substring("ATD".length());
					mcwillCallInfo.setRemoteContact(number);
					mAccountNumber.setText(number);
					try {
						Log.d(TAG, "----------->mcwill去电，在通知栏显示呼叫信息");
						service.showNotificationForCall(mcwillCallInfo, true);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					
				}
			} else {
				// The SIP path marks the SIP call in the service and runs one UI update right away
				// from the service's current state for callId.
				try {
					Log.e(TAG, "----------->发起sip呼叫");
					service.setHasSipCall(true);
					runOnUiThread(new UpdateUIFromCallRunnable(true,null));
				} catch (RemoteException e) {
					Log.e(TAG, "Can't get back the call", e);
				}
			}

			// Audio moves to Bluetooth at connect time if any checked profile is already
			// connected.
			checkBluetoothDevices();
			if(isBluetoothAvailable) {
				switchCallToBluetooth();
			}

        }
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Log.d(TAG, "断开SipService连接。");
			service = null;
		}
	};



	private BroadcastReceiver callStateReceiver = new BroadcastReceiver() { 

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Offline CALL_CHANGED broadcasts are ignored. Otherwise, if no SIP call id is known
			// yet, the highest-priority call from the service supplies one before the UI update
			// reads state by callId.
			if (action.equals("com.normetix.service.CALL_CHANGED")) {

				if(service != null) {

					if (!intent.getBooleanExtra("ISOFFLINE", false)) {

						if(callId < 0 ){
							SipCallSession sipcall = getActiveCallInfo();
							if(sipcall != null) {
								callId = sipcall.getCallId();
							}
						}

						runOnUiThread(new UpdateUIFromCallRunnable(true,null));
						Log.d(TAG, "receieve call state>>>>>>>>>>>>>>>ACTION_SIP_CALL_CHANGED");
					} 
				}
			} else if (action.equals("com.normetix.service.MEDIA_CHANGED")) {
				if (service != null) {
					try {

						MediaState mediaState = service.getCurrentMediaState();
						Log.d(TAG, "Media update ...."+ mediaState.isSpeakerphoneOn);
						if (!mediaState.equals(lastMediaState)) {
							lastMediaState = mediaState;

						}

					} catch (RemoteException e) {
						Log.e(TAG, "Can't get the media state ", e);
					}
				} 
			} else if(action.equals("com.normetix.service.REG_CHANGED")) {
				MyApp.getInstance().mcwillDoubleStreamInfo(); //避免随机等待已经开始，注册却变成异常造成无法恢复窄带
			}  else if(action.equals("com.normetix.service.NO_STREAM")) { 
				Log.d(TAG, "no stream,rejectCall>>>>>>>>>");		
				// A missing media stream ends the call through the same path as the hang-up
				// button.
				rejectCall();
			} else if(action.equals("com.normetix.service.COUNT_PARAM")) {
				// The COUNT_PARAM extra is shown as-is in the parameter panel that showParamUI
				// toggles.
				String  countParam = intent.getStringExtra("COUNT_PARAM");
				countParamView .setText(countParam);
				Log.d(TAG, "out count param>>>>>>>>>" + countParam);
				
			} else if(action.equals("com.ixsarex.mcwill.service.CALL_CHANGED")) {//来自mcwill电话服务的广播

				Log.d(TAG, "<------------UI收到广播------>");
				String atString = intent.getStringExtra("data");

				if(atString != null) {
					Log.d(TAG, "通话UI收到广播------>" + atString);

					//mcwill 去电接通
					if(atString.equals("+EXTEND_RSP:CONNECT")) { 

						// A fresh session is built rather than changing mcwillCallInfo, carrying
						// over direction and contact. The second setConnectStart wins, using
						// elapsedRealtime, the clock a Chronometer base expects, so the timer
						// counts from this moment.
						SipCallSessionImpl callInfo = new SipCallSessionImpl();
						callInfo.setIncoming(mcwillCallInfo.isIncoming());
						callInfo.setCallStart(System.currentTimeMillis());
						callInfo.setConnectStart(mcwillCallInfo.getConnectStart());
						callInfo.setRemoteContact(mcwillCallInfo.getRemoteContact());
						callInfo.setCallState(5);
						callInfo.setConnectStart(SystemClock.elapsedRealtime());

						mcwillCallInfo =  callInfo;
						runOnUiThread(new UpdateUIFromCallRunnable(false,callInfo));
						try {
							service.stopRing();
							Log.d(TAG, "----------->呼叫建立，停止振铃");
						} catch (RemoteException e) {
							Log.e(TAG, "呼叫建立，停止振铃",e);
						}
					} else if(atString.equals("+EXTEND_RSP:NO CARRIER")) { //可以识别：主叫、被叫、远端挂机

						// The ended session keeps the earlier connect start and contact. It is
						// handed to the runnable with isSIP false, so the switch reads this object
						// instead of asking the service.
						SipCallSessionImpl callInfo = new SipCallSessionImpl();
						callInfo.setIncoming(mcwillCallInfo.isIncoming());
						callInfo.setConnectStart(mcwillCallInfo.getConnectStart());
						callInfo.setRemoteContact(mcwillCallInfo.getRemoteContact());
						callInfo.setCallState(6);

						mcwillCallInfo =  callInfo;


						runOnUiThread(new UpdateUIFromCallRunnable(false,callInfo));
						try {
							service.stopRing();
							Log.d(TAG, "----------->呼叫失败或者呼叫结束，停止振铃");
							// The call notification is cancelled here only when McWiLL was the
							// first call.
							if(isFirstCallMcWiLL) {
								try {
									service.cancelNotification(2);
								} catch (RemoteException e) {
									Log.e(TAG, "cancelNotification", e);
								}
							}
						} catch (RemoteException e) {
							Log.e(TAG, "呼叫失败或者呼叫结束，停止振铃",e);
						}
					} else if(atString.equals("+EXTEND_RSP:+CLIP")) { //mcwill 来电

						// The incoming McWiLL number arrives apart from the ring. It updates the
						// display, the local record and the incoming-call notification.
						String phone = intent.getStringExtra("incomingPhoneNumber");

						Log.d(TAG, "设置显示来电号码 ----->" + phone);
						mAccountNumber.setText(phone);

						mcwillCallInfo.setRemoteContact(phone);
						try {
							Log.d(TAG, "----------->mcwill来电，在通知栏显示来电信息");
							service.showNotificationForCall(mcwillCallInfo, false);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} 
				}  
			}  // end else if
		}//end onReceive
	}; 

	private BroadcastReceiver bluetoothDeviceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "bluetoothDeviceReceiver has recived broadCast");
			String action = intent.getAction();
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// A connection only marks a device as available. A disconnect or a disconnect request
			// also routes audio back through switchCallToSpeaker.
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				isBluetoothAvailable = true;
				Log.d(TAG, "Bluetooth devices:"+device.getName()+"is connected");

			} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
				isBluetoothAvailable = false;
				Log.d(TAG, "Bluetooth devices:"+device.getName()+"is disconnecting");
				switchCallToSpeaker();
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				isBluetoothAvailable = false;
				Log.d(TAG, "Bluetooth devices:"+device.getName()+"is disconnected");
				switchCallToSpeaker();
			}

		}
	};

	/**
	 * Queries the adapter's A2DP, headset and health profile states. It can only set
	 * isBluetoothAvailable to true, leaving clearing to bluetoothDeviceReceiver, and with no
	 * adapter it returns without touching the flag.
	 */
	private void checkBluetoothDevices(){

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			return;
		}
		int a2dp = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);            //获取蓝牙设备连接状态
		int headset = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);  
		int health = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);


		if(a2dp == BluetoothAdapter.STATE_CONNECTED){
			isBluetoothAvailable = true;
		} else if(headset == BluetoothAdapter.STATE_CONNECTED){
			isBluetoothAvailable = true;
		} else if(health == BluetoothAdapter.STATE_CONNECTED){
			isBluetoothAvailable = true;
		}
		
		if(isBluetoothAvailable){
			Log.d(TAG, "Bluetooth devices Found");
		}else{
			Log.d(TAG, "No Bluetooth devices Found");
		}
	}

	/**
	 * Refreshes availability if none is known, then picks one of three actions. It routes to
	 * Bluetooth when a device is available and off, back to the speaker when available and on, and
	 * shows a toast when nothing is connected.
	 */
	private void switchCallDevice() {
		Log.d(TAG, "switchCallDevice happen");
		if(!isBluetoothAvailable){
			checkBluetoothDevices();
		}
		if(isBluetoothAvailable && !isBluetoothOn){
			switchCallToBluetooth();
		}else if(!isBluetoothAvailable){
			Toast.makeText(getApplicationContext(), "No available devices", Toast.LENGTH_SHORT).show();
		}else if(isBluetoothAvailable && isBluetoothOn){
			switchCallToSpeaker();
		}
		

	}

	/**
	 * The flag and icon are updated after the try, whether or not the service call succeeded.
	 */
	private void switchCallToSpeaker() {
		try {
			service.setBluetoothOn(false);
			Log.d(TAG, "switchCallToSpeaker");
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		isBluetoothOn = false;
		mCallBlueTooth.setImageResource(R.drawable.icon_switch_bluetooth_normal);		
	}

	private void switchCallToBluetooth() {
		try {
			service.setBluetoothOn(true);
			Log.d(TAG, "switchCallToBluetooth");
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		isBluetoothOn = true;
		mCallBlueTooth.setImageResource(R.drawable.icon_switch_bluetooth);
	}


	/**
	 * Answers a SIP call that arrives while a McWiLL call came first. It is called from the
	 * CALLING, INCOMING and EARLY states of the runnable.
	 */
	private void sipBackAnswer(int callId) {
		try {
			service.answer(callId, 200);
			Log.d(TAG,"Backstage Answer Call：>>>>>>>>>>>>>>>>>>>" + callId);
		} catch (RemoteException e) {
			Log.e(TAG, "Backstage Answer Call", e);
		}
	}

	/**
	 * Sends the double-stream indication for the SIP call only if each check passes, in order: SIP
	 * UID registered, McWiLL service state 1, equal UIDs on both sides, and a WiFi or mobile data
	 * network. A failing network check also resets DSV mode. Example: sipUid "A1" against a stored
	 * "A2" stops at the third check.
	 */
	private void doubleStreamInfo() {

		try {
			int mcwillState = DoubleFlowBroadcastReceiver.getServiceState(this);
			String mcwillUid = PreferenceManager.getDefaultSharedPreferences(this).getString("UID", "");

			String sipUid = service.getUID();
			
			if(sipUid ==null || "".equals(sipUid.trim())) {
				Log.e(TAG, "SIP呼叫，SIP未注册，不发送双流指示：");
				return;
			}

			if(mcwillState != 1) {
				Log.e(TAG, "SIP呼叫，mcwill无网络，不发送双流指示：");
				return;
			}

			if(mcwillUid == null || (!mcwillUid.equals(sipUid))) {
				Log.e(TAG, "SIP呼叫，UID不一致，不发送双流指示：" + sipUid + " <> "+mcwillUid);
				return;
			} 

			if(!NetUtil.isWifi3g4gNetwork(this)){
				DoubleFlowBroadcastReceiver.setDsvMode(this, "AT+DSVMODE=0");
				Log.e(TAG, "SIP呼叫，当前网络不是2g3g4g或wifi，不发送双流指示："+sipUid+ " <> "+mcwillUid);
				return;
			} 

			service.doubleStreamInfo(callId,true);
			Log.d(TAG, "SIP呼叫，下发双流指示，UID:"+sipUid);


		} catch (RemoteException e) {
			Log.e(TAG, "双流指示下发异常 。", e);
		}
	}

	/**
	 * 	免提
	 */
	public void setSpeakerphoneOn(View view){
		if(service  != null) {
			try {
				service.setSpeakerphoneOn(true);
			} catch (RemoteException e) {
				Log.e(TAG, "setSpeakerphoneOn", e);
			}
		}
	}

	//静音 
	public void setMicrophoneMute(View view){
		if(service  != null) {
			try {
				service.setMicrophoneMute(true);
			} catch (RemoteException e) {
				Log.e(TAG, "setMicrophoneMute", e);
			}
		}

	}

	/**
	 * Synchronized and guarded by the delayedQuit flag, so only the first caller acts. It releases
	 * the screen wake lock, then schedules QuitTimerTask 1500 ms later; with no timer the activity
	 * finishes at once.
	 */
	private synchronized void delayedQuit() {
		if (!delayedQuit) {
			delayedQuit = true;
			if (wakeLock != null && wakeLock.isHeld()) {
				Log.d(TAG, "Releasing wake up lock");
				wakeLock.release();
			}

			Log.d(TAG, "Start quit timer");
			if(quitTimer != null) {
				quitTimer.schedule(new QuitTimerTask(), 1500);
			} else {
				finish();
			}


		}
	}

	// 取优先级最高的通话
	private SipCallSession getActiveCallInfo() {
		// Folds every session from the service through getPrioritaryCall. The result is null when
		// the service reports no calls, returns null or throws, because the catch swallows errors.
		SipCallSession currentCallInfo = null;
		try {
			SipCallSession[] callsInfo = service.getCalls();
			if (callsInfo != null) {
				for (SipCallSession callInfo : callsInfo) {
					currentCallInfo = getPrioritaryCall(callInfo, currentCallInfo);
				}
				return currentCallInfo;
			}
		} catch (Exception e) {
		}
		return currentCallInfo;
	}

	// 未结束、未保持的通话优先
	private SipCallSession getPrioritaryCall(SipCallSession call1, SipCallSession call2) {
		// Keeps call2 unless call1 is better: any call beats null, a live call beats an ended one,
		// and an unheld call beats a held one. Between two live unheld calls the earlier start
		// wins, returned as a copy. Example: call1 at 2000 and call2 at 1000 gives a copy of
		// call2; equal starts give a copy of call1.
		if (call1 != null) {
			if (call2 == null) {
				call2 = call1;
			} else if (!call1.isAfterEnded()) {
				if (call2.isAfterEnded()) {
					call2 = call1;
				} else if (!call1.isLocalHeld()) {
					if (call2.isLocalHeld()) {
						call2 = call1;
					} else {
						call2 = call1.getCallStart() > call2.getCallStart() ? new SipCallSession(call2)
								: new SipCallSession(call1);
					}
				}
			}
		}
		return call2;
	}

	//挂断后延时关闭界面
	private class QuitTimerTask extends TimerTask {
		/**
		 * Runs on the Timer thread 1500 ms after delayedQuit scheduled it.
		 */
		public void run() {

			Log.d(TAG, "Run quit timer");
			finish();

		}
	}

	//检查更新sip电话状态
	private class UpdateUIFromCallRunnable implements Runnable {

		/**
		 * True means the state is fetched from the service for callId. False means the supplied
		 * McWiLL session is used directly.
		 */
		private boolean isSIP;
		private SipCallSessionImpl mcwillCallInfo;

		public UpdateUIFromCallRunnable(boolean isSIP,SipCallSessionImpl mcwillCallInfo) {
			this.isSIP = isSIP;
			this.mcwillCallInfo = mcwillCallInfo;
		}
		public void run() {

			SipCallSession mainCallInfo = null;

			// Only the read of the call info is under callMutex; the UI updates below run outside
			// it.
			synchronized (callMutex) {
				if (isSIP) { 
					try {
						mainCallInfo = service.getCallInfo(callId);

					} catch (Exception e) {
						Log.e(TAG, "SIP service Exception ", e);
					}
				} else {
					mainCallInfo = mcwillCallInfo;
				}
			}

			if (mainCallInfo != null) {
				int state = mainCallInfo.getCallState();

				Log.d(TAG, "SIP msg----> callid is "+ mainCallInfo.getCallId() + " ----> call state is "+ state );

				switch (state) {

				case SipCallSession.InvState.NULL: {//状态为空
					Log.d(TAG, "SIP state----> NULL "); 

					// This test means isSIP differs from isFirstCallMcWiLL, so the screen's labels
					// follow only the call that opened it. Example: when McWiLL came first, a
					// McWiLL update (isSIP false) passes, while a SIP update fails and only leads
					// to sipBackAnswer or cleanup.
					if((isFirstCallMcWiLL && !isSIP)||  (!isFirstCallMcWiLL && isSIP)) {

						mCallStateTips.setText(R.string.voip_error);

						if(!isHangup) {
							delayedQuit();
						}
					} 
					break;
				}

				case SipCallSession.InvState.CALLING: {//呼叫中
					Log.d(TAG, "SIP state----> CALLING 呼叫中");

					if((isFirstCallMcWiLL && !isSIP)||  (!isFirstCallMcWiLL && isSIP)) {
						btnAnswer.setVisibility(View.GONE);
						mCallStateTips.setText(R.string.voip_call_connect);
					}

					// A SIP call arriving while McWiLL came first is answered automatically,
					// without user action.
					if(isFirstCallMcWiLL && isSIP) { //mcwill先通话 sip后来
						sipBackAnswer(callId);
					}
					break;
				}

				case SipCallSession.InvState.INCOMING: {  //来电响铃
					Log.d(TAG, "SIP state----> INCOMING 来电");

					if(isFirstCallMcWiLL && isSIP) { //mcwill先通话 sip后来
						sipBackAnswer(callId);
					} 
					break;
				}

				case SipCallSession.InvState.EARLY: {//另一方响铃

					Log.d(TAG, "SIP state----> EARLY 响铃中");

					if(((isFirstCallMcWiLL && !isSIP)||  (!isFirstCallMcWiLL && isSIP)) && !mainCallInfo.isIncoming()) {
						mCallStateTips.setText(R.string.voip_call_connect); //呼叫中
					} 

					if(isFirstCallMcWiLL && isSIP) { //mcwill先通话 sip后来
						sipBackAnswer(callId);
					}  

					break;
				}
				case SipCallSession.InvState.CONNECTING: {//连接中...

					Log.d(TAG, "SIP state----> CONNECTING 正在连接");

					// Acquires the screen wake lock again if it was released, keeping the screen
					// on while connecting.
					if(((isFirstCallMcWiLL && !isSIP)||  (!isFirstCallMcWiLL && isSIP)) && wakeLock != null && !wakeLock.isHeld()) {
						wakeLock.acquire();
					} 

					break;
				}    

				case SipCallSession.InvState.CONFIRMED: {//已经连接

					Log.d(TAG, "SIP state----> CONFIRMED 接听");

					if((isFirstCallMcWiLL && !isSIP)||  (!isFirstCallMcWiLL && isSIP)) {
						mCallStateTips.setText(R.string.on_calling);
						btnAnswer.setVisibility(View.GONE);

						// The Chronometer base comes from getConnectStart, which the McWiLL path
						// sets from elapsedRealtime. A locally held call stops and hides the
						// timer.
						if (mainCallInfo.isLocalHeld()) {

							elapsedTime.stop();
							elapsedTime.setVisibility(View.GONE);
						} else {
							elapsedTime.setBase(mainCallInfo.getConnectStart());
							elapsedTime.start();
							elapsedTime.setVisibility(View.VISIBLE);
						}
					}

					// The double-stream indication is tried only for a SIP-first call, once it is
					// confirmed.
					if(!isFirstCallMcWiLL && isSIP) {
						doubleStreamInfo(); //发送双流指示
					}

					break;
				}

				case SipCallSession.InvState.DISCONNECTED:
				// DISCONNECTED and the raw state 7 both end the call here.
				case 7:{
					Log.d(TAG, "SIP state----> DISCONNECTED 挂机或断开连接");

					// Only the screen's own call triggers the quit, and not after a local hangup,
					// since rejectCall has already started it.
					if((isFirstCallMcWiLL && !isSIP)||  (!isFirstCallMcWiLL && isSIP)) {
						mCallStateTips.setText(R.string.Hang_up);
						elapsedTime.stop();
						if(!isHangup) {
							delayedQuit();
						}
					}
					// Whatever call owns the screen, a SIP disconnect clears the SIP flag and
					// forgets callId, and a McWiLL disconnect closes its media stream once.
					try {
						if (isSIP) { 
							service.setHasSipCall(false);
							callId = -1;
						} else {
							if(service.hasMcWillCall()) {
								service.closeMediaStream();
								service.setHasMcWillCall(false);
							} 

						}
					} catch (Exception e) {
						Log.e(TAG, "SIP service Exception ", e);
					}

					break;
				} 
				default: {
					Log.d(TAG, "SIP state----> 未知状态 ");
				}
				} //End switch

			} //END If
		}  
	}//END Runnable



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_callin_mute://静音 
			try {
				// isSpeakerOn tracks the mute button. Each press passes the inverse of the flag to
				// setMicrophoneMute and then flips it, so the first press mutes and shows the on
				// icon. A RemoteException leaves flag and icon unchanged, because the flip comes
				// after the call.
				service.setMicrophoneMute(isSpeakerOn? false : true); 
				isSpeakerOn = isSpeakerOn? false : true;
				if(isSpeakerOn) {
					mCallMute.setImageResource(R.drawable.icon_mute_on);
				} else {
					mCallMute.setImageResource(R.drawable.icon_mute_normal);
				}
			} catch (RemoteException e) {
				Log.e(TAG, "setMicrophoneMute error.", e);
			}
			break;

		case R.id.layout_callin_handfree://免提
			try {
				// isMuteOn holds the hands-free state with the same flip-after-call pattern, so
				// the first press turns the speakerphone on.
				service.setSpeakerphoneOn(isMuteOn? false : true);
				isMuteOn =  isMuteOn? false : true;
				if(isMuteOn) {
					mCallHandFree.setImageResource(R.drawable.icon_speaker_on);
				} else {
					mCallHandFree.setImageResource(R.drawable.icon_speaker_normal);

				}
			} catch (RemoteException e) {
				Log.e(TAG, "setSpeakerphoneOn error.", e);
			}

			break;
		case R.id.layout_callin_dialpad://拨号盘

			setDialerpadUI();
			break;
		case R.id.btn_accept: //接听

			acceptCall();
			break;
		case R.id.btn_reject: //挂机

			rejectCall();
			break;
		case R.id.lv_settings: //通话设置
			// Opens a separate media settings screen, with this activity staying underneath.
			startActivity(new Intent(this, InCallMediaControl.class));
			break; 
		case R.id.layout_callin_switch_bluetooth://切换通话设备
			switchCallDevice();
			break;
		case R.id.layout_show_parameter://显示参数
			showParamUI();
			break;
		default:
			break;


		}    
	}

	/**
	 * Dialpad visibility and its icon switch together from isDialerShow, so they always agree.
	 */
	public void setDialerpadUI(){
		if(isDialerShow){
			mDialPad.setImageResource(R.drawable.icon_dialpad_normal);
			mDiaerpadLayout.setVisibility(View.GONE);
			isDialerShow = false;
		} else {
			mDialPad.setImageResource(R.drawable.icon_dialpad_on);
			mDiaerpadLayout.setVisibility(View.VISIBLE);
			isDialerShow=true;
		}
	}

	public void showParamUI(){
		if(isShowParam){
			showParam.setImageResource(R.drawable.call_interface_diaerpad);
			showParamLayout.setVisibility(View.GONE);
			isShowParam = false;
		} else {
			showParam.setImageResource(R.drawable.call_interface_diaerpad_on);
			showParamLayout.setVisibility(View.VISIBLE);
			isShowParam=true;
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	public void onSensorChanged(SensorEvent event) {
		// 传感器信息改变时执行该方法  
		float[] its = event.values;   
		Log.d(TAG, "its array:"+its+"sensor type :"+event.sensor.getType() +" proximity type:"+Sensor.TYPE_PROXIMITY);
		// A first value of exactly 0 counts as near, and any other reading as far. Near acquires
		// the proximity lock, which turns the screen off, and far releases it. Turning off
		// reference counting first lets one release undo any number of acquisitions.
		if (its != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY) {   

			if (its[0] == 0.0) {   
				// 靠近
				Log.d(TAG, "hands up in calling activity");
				if(!sensorWakeLock.isHeld()) {
					sensorWakeLock.acquire();  
				};
			} else {   
				// 远离
				Log.d(TAG, "hands moved in calling activity");
				if(sensorWakeLock.isHeld()) {
					sensorWakeLock.setReferenceCounted(false);
					sensorWakeLock.release();  
				};
			} 
		}   
	}   


	/**
	 * Routes all twelve keys to one listener that inserts the character and then sends it as DTMF.
	 * Exceptions from sending are logged, so the typed character stays even if sending fails.
	 */
	private void initDialpadSecond(){

		keyboardEt = (EditText) findViewById(R.id.dial_input_numer_TXT);

		secondCallListener = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					switch (arg0.getId()) {

					case R.id.one:
						// Inserts at the selection end, so a digit lands at the cursor rather than
						// always at the end.
						keyboardEt.getText().insert(
								keyboardEt.getSelectionEnd(), "1");
						sendDtmf(KeyEvent.KEYCODE_1);
						break;
					case R.id.two:
						keyboardEt.getText().insert(
								keyboardEt.getSelectionEnd(), "2");
						sendDtmf(KeyEvent.KEYCODE_2);

						break;
					case R.id.three:
						keyboardEt.getText().insert(
								keyboardEt.getSelectionEnd(), "3");
						sendDtmf(KeyEvent.KEYCODE_3);

						break;
					case R.id.four:
						keyboardEt.getText().insert(
								keyboardEt.getSelectionEnd(), "4");
						sendDtmf(KeyEvent.KEYCODE_4);

						break;
					case R.id.five:
						keyboardEt.getText().insert(
								keyboardEt.getSelectionEnd(), "5");
						sendDtmf(KeyEvent.KEYCODE_5);

						break;
					case R.id.six:
						keyboardEt.getText().insert(
								keyboardEt.getSelectionEnd(), "6");
						sendDtmf(KeyEvent.KEYCODE_6);

						break;
					case R.id.seven:
						keyboardEt.getText().insert(
								keyboardEt.getSelectionEnd(), "7");
						sendDtmf(KeyEvent.KEYCODE_7);

						break;
					case R.id.eight:
						keyboardEt.getText().insert(
								keyboardEt.getSelectionEnd(), "8");
						sendDtmf(KeyEvent.KEYCODE_8);
						break;
					case R.id.nine:
						keyboardEt.getText().insert(
								keyboardEt.getSelectionEnd(), "9");
						sendDtmf(KeyEvent.KEYCODE_9);
						Log.d(TAG, "DialpadSecond onclick nine");
						break;
					case R.id.star:
						keyboardEt.getText().insert(
								keyboardEt.getSelectionEnd(), "*");
						sendDtmf(KeyEvent.KEYCODE_STAR);

						break;
					case R.id.zero:
						keyboardEt.getText().insert(
								keyboardEt.getSelectionEnd(), "0");
						sendDtmf(KeyEvent.KEYCODE_0);
						break;

					case R.id.pound:
						keyboardEt.getText().insert(
								keyboardEt.getSelectionEnd(), "#");
						sendDtmf(KeyEvent.KEYCODE_POUND);

						break;

					default:
						break;
					}

				} catch (Exception e) {
					Log.e(TAG, "DialpadSecond sendDtmf ", e);

				}

			}
		};



		findViewById(R.id.zero).setOnClickListener(secondCallListener);
		findViewById(R.id.one).setOnClickListener(secondCallListener);
		findViewById(R.id.two).setOnClickListener(secondCallListener);
		findViewById(R.id.three).setOnClickListener(secondCallListener);
		findViewById(R.id.four).setOnClickListener(secondCallListener);
		findViewById(R.id.five).setOnClickListener(secondCallListener);
		findViewById(R.id.six).setOnClickListener(secondCallListener);
		findViewById(R.id.seven).setOnClickListener(secondCallListener);
		findViewById(R.id.eight).setOnClickListener(secondCallListener);
		findViewById(R.id.nine).setOnClickListener(secondCallListener);
		findViewById(R.id.star).setOnClickListener(secondCallListener);
		findViewById(R.id.pound).setOnClickListener(secondCallListener);
	}

	/**
	 * McWiLL-first calls send DTMF as an AT command by broadcast; other calls pass the raw key
	 * code to the service for callId. Digit codes are contiguous, so KEYCODE_7 minus KEYCODE_0
	 * gives 7 and the command "AT+EXTENDDATA=AT+VTS=7". Keys other than digits, star and pound
	 * send nothing.
	 */
	private void sendDtmf(int keyCode) throws RemoteException {

		if(isFirstCallMcWiLL) { //如果mcwill是第一路，则发送AT+EXTENDDATA=AT+VTS=*
			String  keyPressed;  
			if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
				keyPressed = Integer.toString(keyCode - KeyEvent.KEYCODE_0);  
			} else if (keyCode == KeyEvent.KEYCODE_POUND) {  
				keyPressed = "#";  
			} else if (keyCode == KeyEvent.KEYCODE_STAR) {
				keyPressed = "*"; 
			} else {  
				return;  
			} 
			Intent intent  = new Intent("android.intent.action.SEND_AT_EXTEND_REQ");
			intent.putExtra("data", "AT+EXTENDDATA=AT+VTS=" + keyPressed); 
			sendBroadcast(intent);
			Log.d(TAG, "sendDtmf：AT+EXTENDDATA=AT+VTS=" + keyPressed);

		} else {
			service.sendDtmf(callId, keyCode);
		}



	}
	@Override
	public void didReceivedNotification(int id, Object... args) {
		// Id 32 carries the looked-up contact as a Document. The name field is cleared first and
		// refilled only with a non-blank display name, so a failed lookup leaves it empty and
		// replaces any account name set in onCreate.
		if (id== 32) {

			mAccountName.setText("");
            Document doc = (Document) args[0];  
            cMTContact = (CMTContact_S) doc.getObject();
			
            if(cMTContact != null) {
				String name = cMTContact.getDisplayName();
				if(name !=null && (!"".equals(name.trim()))) {
					mAccountName.setText(name);
				}
			} 
        }  
		
	}


}
