/*
 * Android Application subclass that starts the app's services when the process starts, then serves
 * as a shared hub for the rest of the app. It holds the singleton instance, screen metrics, a list
 * of live activities, login data cached from default SharedPreferences, and a bound remote SIP
 * service. onCreate stops early unless getAppName resolves the current process, so the chat, user,
 * SIP binding and log-service setup run only in such a process. The SIP binder arrives later
 * through the ServiceConnection, so every SIP-facing method must handle a null service. The
 * remaining methods are screen helpers: JSON-to-preference parsing, avatar paths, index letters
 * and contact search filters that append matches to a caller's list.
 */
package com.norleto.start;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.normetix.utils.log.LogService;
import com.normetix.widgets.DoubleFlowBroadcastReceiver;
import com.easemob.user.CMTContact;
import com.easemob.user.CMTContactService;
import com.easemob.user.CMTContact_S;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.EaseMobUser;
import com.easemob.user.EaseMobUserConfig;
import com.easemob.user.UserUtil;
import com.easemob.user.domain.DialModel;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.L;
import com.norleto.start.activity.LoadWebViewActivity;
import com.norleto.start.activity.MainActivity;
import com.norleto.start.dao.MyCmdProcessor;
import com.norleto.start.receiver.HSContentObservers;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.NetUtil;
import com.norleto.start.utils.PreferenceUtils;
import com.norleto.start.utils.SMTLog;
import com.norleto.start.utils.ToastUtil;
import com.ixsarex.chat.ConnectionListener;
import com.ixsarex.chat.EMChat;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMChatOptions;
import com.ixsarex.chat.EMCmdManager;
import com.ixsarex.chat.EMContact;
import com.ixsarex.util.PinYin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApp extends Application {
	/**
	 * Assigned as the first step of onCreate, so getInstance returns null only before the
	 * framework has created the application object.
	 */
	public static MyApp instance = null;

	private final static String TAG = "MyApp";
	public static int MAIN_ACTIVITY_FRAGMENT_INDEX = 0;
	public static boolean IS_SHOW = false;

	/**
	 * Filled from manifest meta-data in onCreate. They stay empty in a process where onCreate
	 * returns at the process-name check.
	 */
	public static String APPKEY = "";
	public static String USER_SERVER = "";

	public static boolean isOutgoingCall = false;
	public static boolean isCalling = false;
	public static String REGISTER_ADDRESS = "";
	public static SparseBooleanArray checkboxStatus = new SparseBooleanArray();
	
	
	public final String PREF_USERNAME = "username";
	public static boolean isAvaiablegetGate = false;
	public static byte[] key = new byte[16];

	/** 我的最新头像 */
	public Bitmap myHeadBm;

	public static List<String> destroyMsg = new ArrayList<String>();
	/**
	 * Keys in the default SharedPreferences, used together with PREF_USERNAME. Setters write under
	 * these keys and getters read them back lazily.
	 */
	private static final String PREF_PWD = "pwd";
	private static final String COUNTRY_CODE = "country_code";

	/**
	 * In-memory copies of the stored credentials. null means not loaded yet, and the getters then
	 * read the preference.
	 */
	private String userName = null;
	private String password = null;

	public int TabMainActivity = 0;
	public boolean isOnChat = false;

	/**
	 * Created on the main looper in onCreate and passed to EaseMobUserConfig as its uiHandler.
	 * getSipService posts its toast through this handler, so that call needs onCreate to have run
	 * in this process. It is volatile so other threads see the assignment.
	 */
	public static volatile Handler applicationHandler = null;
	/**
	 * Copied from the display metrics by getDensity during onCreate. All four are zero until then
	 * and are not updated afterwards.
	 */
	public static float density;
	public static int densityDpi;
	public static int width;
	public static int height;

	public String countryCode = "";
	/**
	 * Activities add and remove themselves through addActivity and removeActivity. exitAllActivity
	 * and clearAllActivity finish entries from this list.
	 */
	public static List<Activity> runingActivities = new ArrayList<Activity>();
	
	//mcwill 双流接口
	private DoubleFlowBroadcastReceiver doubleFlowBroadcastReceiver;
	
	public static final String ACTION_CAMTALK_CONNECT_ERROR = "UipConnectionClosed";		
	
	//拨号模式参数
	public static final String VALUE_DIAL_MODE = "mode";
	public static final String VALUE_DIAL_MODE_DIRECT = "direct_talk";
	public static final String VALUE_DIAL_MODE_BACK = "back_talk";
	public static final String VALUE_DIAL_MODE_FREE = "voip_talk";
	public static final String VALUE_DIAL_SOURCE_PHONE = "srcPhone";
	public static final String VALUE_DIAL_VOIP_INPUT = "VoIPInput";
	
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Set first because later steps, such as getMetaDataValue(instance, ...) and
		// getInstance(), read it.
		instance = this;
		SDKInitializer.initialize(this);
		
		// 初始化图片缓存参数
		initImageLoader(getApplicationContext());
		// The map SDK and the image loader above are initialised in every process. Everything
		// below runs only when the pid resolves to a non-empty process name.
		int pid = android.os.Process.myPid();
		String processAppName = getAppName(pid);
		// 仅在主进程中初始化
		if (processAppName == null || processAppName.equals("")) {
			return;
		}

		Intent intent = new Intent(this, ContactService.class);
		startService(intent);
		// Each lookup passes "" as its default, so a missing meta-data key leaves the field empty.
		// APPKEY is then copied into EaseMobUserConfig.
		APPKEY = CommonUtils.getMetaDataValue(instance, "EASEMOB_APPKEY", "");
		USER_SERVER = CommonUtils.getMetaDataValue(instance, "EASEMOB_API_URL", "");
		REGISTER_ADDRESS = CommonUtils.getMetaDataValue(instance, "EASEMOB_REGISTER", "");
		// the web pages' addresses are settings (res/values/servers.xml)
		LoadWebViewActivity.FORGET_PWD_URL = getString(R.string.FORGET_PWD_URL);
		LoadWebViewActivity.PERSONAL_INFO_COM_URL = getString(R.string.PERSONAL_INFO_COM_URL);
		LoadWebViewActivity.BIND_SUBACCOUNT_COM_URL = getString(R.string.BIND_SUBACCOUNT_COM_URL);
		// Built before it is handed to EaseMobUserConfig as uiHandler two lines down.
		applicationHandler = new Handler(this.getMainLooper());
		EaseMobUserConfig.getInstance().APPKEY = APPKEY;
		EaseMobUserConfig.getInstance().uiHandler = applicationHandler;
		getDensity();
		
		//init ixsarex
		EMChat.getInstance().setDebugMode(false);
		// EMChat is initialised before EaseMobUser and before the chat options below are read and
		// changed.
		EMChat.getInstance().init(getInstance().getApplicationContext());
		
		
		// init easemob user
		EaseMobUser.getInstance().init(getInstance().getApplicationContext());
		
		// 已有登录用户时初始化联系人监听和联系人管理
		if (!TextUtils.isEmpty(EaseMobUserConfig.getInstance().getLastLoginUser())) {
			HSContentObservers.getInstance(this).initContentObserver();
			CMTContactService.getInstance().doInitContactsManager();
		}
		EaseMobUserConfig.getInstance().loadConfig();
	
		
		// The options object is read, changed and written back with setChatOptions. Encryption is
		// turned off for both transport and the message database, server acknowledgement is
		// required, and notifications are shown even in the background.
		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		options.setUseEncryption(false);
		options.setMsgdbEncrypt(false);
		options.setRequireServerAck(true);
		
		options.setNotificationEnable(true);
		options.setShowNotificationOnBackgroud(true);
		EMChatManager.getInstance().setChatOptions(options);
		
		EMCmdManager.getInstance().addCmdProcessor(new MyCmdProcessor());
		EMChatManager.getInstance().addConnectionListener(new MyConnectionListener());// 添加监听

		// The SIP service is bound by action name, limited to this package with setPackage.
		// BIND_AUTO_CREATE creates the service if it is not running. The binder reaches connection
		// asynchronously, so sipservice is still null when onCreate returns.
		Intent ssintent = new Intent("com.normetix.service.SipService");
		ssintent.setPackage(getPackageName());
		this.bindService(ssintent, connection, Context.BIND_AUTO_CREATE); // 绑定服务

		Intent logintent = new Intent(this, LogService.class);
		logintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(logintent);
	}

	/**
	 * 初始化ImageLoader
	 * 
	 * @param context
	 */
	public static void initImageLoader(Context context) {
		// Loader threads run at NORM_PRIORITY - 2, which is 5 - 2 = 3. Only one size of each image
		// is kept in memory, and disk cache files are named by an MD5 hash.
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		// 50 * 1024 * 1024 = 52,428,800 bytes. With LIFO order, the most recently queued image
		// loads first.
		config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
		config.tasksProcessingOrder(QueueProcessingType.LIFO);

		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config.build());
		// 关闭日志输出
		L.writeDebugLogs(false);
		L.writeLogs(false);
	}

	/**
	 * 获取屏幕缩放的比例密度和分辨率
	 */
	public void getDensity() {
		DisplayMetrics dm = new DisplayMetrics();
		// The new DisplayMetrics object is replaced at once by the resources' own metrics. Values
		// reflect the configuration at call time, and onConfigurationChanged does not call this
		// method again.
		dm = getApplicationContext().getResources().getDisplayMetrics();
		width = dm.widthPixels;
		height = dm.heightPixels;
		density = dm.density;
		densityDpi = dm.densityDpi;
	}

	/**
	 * 判断是否配置了umeng appkey
	 * 
	 */
	public boolean isUmeng() {
		// True only when the manifest meta-data holds a non-empty UMENG_APPKEY string. If the
		// package lookup fails, the stack trace is printed and false is returned.
		boolean hasUmengKey = false;
		String appPackageName = getApplicationContext().getPackageName();
		try {
			ApplicationInfo ai = getApplicationContext().getPackageManager().getApplicationInfo(appPackageName,
					PackageManager.GET_META_DATA);
			String appKeyFromConfig = ai.metaData.getString("UMENG_APPKEY");
			// 判断是否集成了umeng
			if (!TextUtils.isEmpty(appKeyFromConfig)) {
				hasUmengKey = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return hasUmengKey;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public boolean isRunningForeground(Context context) {
		// Only the single top task is examined. Its top activity's package is compared with this
		// package, and an empty package name counts as not foreground.
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		String currentPackageName = cn.getPackageName();
		if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(getPackageName())) {
			return true;
		}
		return false;
	}

	public static void addActivity(Activity activity) {
		runingActivities.add(activity);
	}

	public static void removeActivity(Activity activity) {
		runingActivities.remove(activity);
	}

	/**
	 * 退出所有界面
	 *
	 * @param context
	 */
	public static void exitAllActivity(Context context) {
		// Each pass finishes and removes element 0; i goes down and back up, so it stays 0. The
		// loop ends when the list is empty. System.exit(0) then ends the whole process, including
		// anything else running in it.
		if (runingActivities != null) {
			int i = 0;
			while (runingActivities.size() > 0) {
				Activity item = runingActivities.get(i);
				item.finish();
				runingActivities.remove(item);
				i--;
				i = i + 1;
			}
		}
		System.exit(0);
	}

	/**
	 * 清除其它activity
	 *
	 * @param context
	 */
	public static void clearAllActivity(Activity context) {
		// Keeps every activity whose class simple name equals the caller's, including other
		// instances of that class. i-- makes up for the shift after a removal. Example: with [A,
		// B, C] and a call from B, A is finished and removed and i goes from -1 to 0. B is kept,
		// then C is finished.
		for (int i = 0; i < runingActivities.size(); i++) {
			Activity item = runingActivities.get(i);
			if (!context.getClass().getSimpleName().equals(item.getClass().getSimpleName())) {
				item.finish();
				runingActivities.remove(item);
				i--;
			}
		}
	}

	public static MyApp getInstance() {
		return instance;
	}

	public void logout() {
		// Order of logout: chat logout, then the stored password is cleared through
		// setPassword(null), then user manager logout, the loggedin flag and the contact observer.
		EMChatManager.getInstance().logout();
		setPassword(null);
		// 重置IM配置
		EMUserManager.getInstance().logout();
		// The flag key is prefixed with APPKEY, so each app key keeps its own logged-in state.
		// commit writes synchronously.
		PreferenceManager.getDefaultSharedPreferences(instance).edit()
				.putBoolean(APPKEY + "loggedin", false).commit();
		// uninstall contentobserver
		HSContentObservers.getInstance(instance).uninstallContactObserver();
		// If the SIP service is unbound, getSipService shows a toast and throws. The two call
		// flags are then skipped, but the earlier logout steps have already run.
		try {
			getSipService().setHasMcWillCall(false);
			getSipService().setHasSipCall(false);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取消注册at命令接收器
	 */
	public void unregisterReceiverAT(){
		try {
			Log.d(TAG, ">>>>>>>>>unregister ReceiverAT");
			// Acts only while a receiver is registered. It sends the three AT strings,
			// unregisters, and then clears the field. An exception is logged, and if it happens
			// before the null assignment the field stays set.
			if(doubleFlowBroadcastReceiver != null){
				DoubleFlowBroadcastReceiver.setDsvcapMode(this, "AT+DSVCAP=0,5,50");
				DoubleFlowBroadcastReceiver.setDsvMode(this, "AT+DSVMODE=0");
				DoubleFlowBroadcastReceiver.setSignalMode(this, "AT+SIGNALMODE=0");
				unregisterReceiver(doubleFlowBroadcastReceiver);
				doubleFlowBroadcastReceiver = null;
			}
		} catch (Exception e) {
			Log.e(TAG, ">>>>>>>>>unregister ReceiverAT Exception", e);
		}
	}
	
	public void registerReceiverAT(){
		try {
			Log.d(TAG, ">>>>>>>>>register ReceiverAT");
			// A previously registered receiver is released first, so repeated calls do not stack
			// registrations. After registering for the two actions, it sends AT+SIGNALMODE=1,
			// which unregisterReceiverAT later sets back with AT+SIGNALMODE=0.
			unregisterReceiverAT();
			final IntentFilter intentfilter = new IntentFilter();
			intentfilter.addAction("android.intent.action.SEND_AT_EXTEND_RSP");
			intentfilter.addAction("android.intent.action.MCWILL_SERVICE_STATE");
			doubleFlowBroadcastReceiver = DoubleFlowBroadcastReceiver.getDoubleFlowInstance(this);
			registerReceiver(doubleFlowBroadcastReceiver, intentfilter);
			DoubleFlowBroadcastReceiver.setSignalMode(this, "AT+SIGNALMODE=1");
		} catch (Exception e) {
			Log.e(TAG, ">>>>>>>>>register ReceiverAT Exception", e);
		}
	}
	
	public void mcwillDoubleStreamInfo(){
		try {
			// AT+DSVMODE=1 is sent only when all of these hold: the SIP service is bound with no
			// SIP call in progress, the SIP UID is not blank, getServiceState returns 1, the
			// stored "UID" preference equals the SIP UID, and isWifi3g4gNetwork is true. Every
			// other path sends AT+DSVMODE=0 and logs why. Example: with UID "123" in both places,
			// state 1 and Wi-Fi, it sends =1; with state 0 it sends =0.
			final int state = DoubleFlowBroadcastReceiver.getServiceState(this);
			final String mcwillUid = PreferenceManager.getDefaultSharedPreferences(this).getString("UID", "");
			// A null sipservice gives a null UID, so an unbound service takes the "not registered"
			// branch. A RemoteException from any remote call is logged, and no command is sent.
			final String sipUid = sipservice == null ? null : sipservice.getUID();
			//SIP呼叫中不发双流
			if(sipservice != null && sipservice.hasSipCall()){
				DoubleFlowBroadcastReceiver.setDsvMode(this, "AT+DSVMODE=0");
				Log.e(TAG, "SIP呼叫中，不能发mcwill双流能力指令：");
			}else if(sipUid == null || "".equals(sipUid.trim())){
				DoubleFlowBroadcastReceiver.setDsvMode(this, "AT+DSVMODE=0");
				Log.e(TAG, "SIP未注册，不发mcwill双流能力指令："); 
			}else{
				if(state != 1){
					DoubleFlowBroadcastReceiver.setDsvMode(this, "AT+DSVMODE=0");
					Log.e(TAG, "mcwill无网络，不发mcwill双流能力指令：");
				}else{
					if(mcwillUid != null && mcwillUid.equals(sipUid)){
						if(!NetUtil.isWifi3g4gNetwork(this)){
							DoubleFlowBroadcastReceiver.setDsvMode(this, "AT+DSVMODE=0");
							Log.e(TAG, "当前网络不是2g3g4g或wifi，不发mcwill双流能力指令："+sipUid+" <> "+mcwillUid);
						}else{
							DoubleFlowBroadcastReceiver.setDsvMode(this, "AT+DSVMODE=1");
							Log.d(TAG, "下发mcwill双流能力指令，UID:"+sipUid);
						}
					}else{
						DoubleFlowBroadcastReceiver.setDsvMode(this, "AT+DSVMODE=0");
						Log.e(TAG, "UID不一致，不发mcwill双流能力指令："+sipUid+" <> "+mcwillUid);
					}
				}
			}
		} catch (RemoteException e) {
			Log.e(TAG, "mcwill双流指示下发异常 。", e);
		}
	}

	public String getUserName() {
		// Loaded lazily. If the stored value is null, the cache stays null, so each call reads
		// preferences again until a name is saved.
		if (userName == null) {
			userName = PreferenceManager.getDefaultSharedPreferences(instance).getString(PREF_USERNAME, null);
		}
		return userName;
	}

	public String getPassword() {
		if (password == null) {
			password = PreferenceManager.getDefaultSharedPreferences(instance).getString(PREF_PWD, null);
		}
		return password;
	}

	public void setUserName(String username) {
		// Skips null and a name equal to the cache. The cache changes only after commit succeeds,
		// so the cache never holds a value the preference lacks. Since the comparison is with the
		// cache, a call before the first getUserName rewrites the preference even if the name is
		// unchanged.
		if (username != null && !username.equals(userName)) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(instance);
			if (preferences.edit().putString(PREF_USERNAME, username).commit()) {
				userName = username;
			}
		}
	}

	public void setPassword(String pwd) {
		// Unlike setUserName, null is accepted. logout relies on this, and a null string removes
		// the key from SharedPreferences.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(instance);
		if (preferences.edit().putString(PREF_PWD, pwd).commit()) {
			password = pwd;
		}
	}

	/**
	 * Keeps the static sipservice in step with the binding. It is nulled when the service process
	 * goes away and set again when the binding reconnects.
	 */
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			sipservice = null;
		}

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			sipservice = ISipService.Stub.asInterface(arg1);
		}
	};
	private static ISipService sipservice;

	/**
	 * 设置国家代码
	 *
	 * @param countryCode
	 */
	public void setCountryCode(String countryCode) {
		// Uses the same commit-then-cache pattern as setUserName, but has no null or equality
		// check.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(instance);
		if (preferences.edit().putString(COUNTRY_CODE, countryCode).commit()) {
			this.countryCode = countryCode;
		}
	}

	/**
	 * 得到国家代码
	 *
	 * 
	 */
	public String getCountryCode() {
		// An empty cache triggers a preference read on each call. A missing key gives "".
		if (TextUtils.isEmpty(countryCode)) {
			countryCode = PreferenceManager.getDefaultSharedPreferences(instance).getString(COUNTRY_CODE, "");
		}

		return countryCode;
	}

	/**
	 * 从资源文件获取显示字符串
	 *
	 * @param resId
	 * 
	 */
	public void showToast(int resId) {
		Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 得到设备IMEI
	 *
	 * 
	 */
	public String getDeviceId_2() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		// Turns a null or empty device id into "", so callers never receive null.
		if (TextUtils.isEmpty(imei)) {
			imei = "";
		}
		return imei;
	}

	/**
	 * 得到MacAddress
	 *
	 * 
	 */
	public String getMacAddress() {
		// Colons are removed: "00:11:22:AA:BB:CC" becomes "001122AABBCC". Returns "" when there is
		// no Wi-Fi service, no connection info or no address.
		WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wifiMan != null) {
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			if (wifiInf != null && wifiInf.getMacAddress() != null) {
				return wifiInf.getMacAddress().replaceAll(":", "");
			}
		}
		return "";
	}

	/**
	 * 得到设备型号
	 *
	 * 
	 */
	public String getDevice() {
		return android.os.Build.MODEL;
	}

	/**
	 * 得到厂商
	 *
	 * 
	 */
	public String getVendor() {
		return android.os.Build.BRAND;
	}

	/**
	 * 得到SDK的版本号
	 *
	 * 
	 */
	public int getSDKVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * 得到OS的版本号
	 *
	 * 
	 */
	public String getOSVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * 获取当前程序的版本名称
	 *
	 * 
	 */

	public String getVersion() {
		// Stays "0.0.0" when the package lookup throws.
		String version = "0.0.0";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}

	/**
	 * 获取当前程序的版本号
	 *
	 * 
	 */
	public int getVersionCode() {
		// Stays 1 when the package lookup throws.
		int code = 1;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			code = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return code;
	}

	/**
	 * 退出程序
	 *
	 * 
	 */
	public void quitApp() {
		// Ends the process directly without finishing the activities in runingActivities, unlike
		// exitAllActivity.
		System.exit(0);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	private String getAppName(int pID) {
		String processName = null;
		ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		// Scans the running processes for the given pid. On a match, the process name is resolved
		// as a package, and the label result is discarded because the calls serve only as a check.
		// Exceptions are swallowed and the scan continues. The method returns null when nothing
		// matches or resolves.
		List l = am.getRunningAppProcesses();
		Iterator i = l.iterator();
		PackageManager pm = this.getPackageManager();
		while (i.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i.next());
			try {
				if (info.pid == pID) {
					// 非主进程的进程名取不到应用信息，会抛出异常
					pm.getApplicationLabel(
							pm.getApplicationInfo(info.processName, PackageManager.GET_META_DATA));
					processName = info.processName;
					return processName;
				}
			} catch (Exception e) {
			}
		}
		return processName;
	}

	public void parseJsonMethodForStranger(Context context, String content) {
		JSONArray jsonArr;
		try {
			// Expects a JSON array of objects. Each element's mobile and picture, or "" when a key
			// is missing, go to addStranger. A malformed array or a non-object element throws;
			// processing stops, elements already added stay, and the error is only logged.
			jsonArr = new JSONArray(content);
			if (jsonArr.length() != 0) {
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jsonobj = jsonArr.getJSONObject(i);
					String mobile = getJSONString(jsonobj, "mobile");
					String picture = getJSONString(jsonobj, "picture");
					EMUserManager.getInstance().addStranger(context, mobile, picture);
				}
			}
		} catch (JSONException e) {
			SMTLog.e("parseJsonMethodForStranger", e.getMessage());
		}
	}

	public String getJSONString(JSONObject obj, String methodname) {
		// Returns "" when the key is absent or when getString throws.
		String content = "";
		if (obj.has(methodname)) {
			try {
				content = obj.getString(methodname);
			} catch (JSONException e) {
			}
		}
		return content;
	}

	public void parseActivationResultData(String jsonData) {
		PreferenceUtils prefrenceUtils = PreferenceUtils.getInstance(instance);
		try {
			// Each key present is stored through PreferenceUtils, and absent keys leave their
			// stored values untouched. Keys are handled in order, so a type mismatch, such as a
			// non-numeric "result", skips every later key and setAutoChangeCall. The exception is
			// only printed.
			JSONObject jsonObject = new JSONObject(jsonData);
			if (jsonObject.has("activated")) {
				prefrenceUtils.setIsActivation(jsonObject.getBoolean("activated"));
			}
			if (jsonObject.has("result")) {
				prefrenceUtils.setActResult(jsonObject.getInt("result"));
			}
			if (jsonObject.has("statusCode")) {
				prefrenceUtils.setActStatusCode(jsonObject.getString("statusCode"));
				
			}
			if (jsonObject.has("statusMsg")) {
				prefrenceUtils.setActStatusMsg(jsonObject.getString("statusMsg"));
			}
			if (jsonObject.has("dateCreated")) {
				prefrenceUtils.setCertDateCreated(jsonObject.getString("dateCreated"));
			}
			if (jsonObject.has("voipAccount")) {
				prefrenceUtils.setVoipAccount(jsonObject.getString("voipAccount"));
			}
			if (jsonObject.has("voipPwd")) {
				prefrenceUtils.setVoipPwd(jsonObject.getString("voipPwd"));
			}
			if (jsonObject.has("subAccountSid")) {
				prefrenceUtils.setSubVoipAccount(jsonObject.getString("subAccountSid"));
			}
			if (jsonObject.has("subToken")) {
				prefrenceUtils.setSubVoipPwd(jsonObject.getString("subToken"));
			}
			if (jsonObject.has("mobile")) {
				prefrenceUtils.setMobile(jsonObject.getString("mobile"));
			}
			if (jsonObject.has("pinCode")) {
				prefrenceUtils.setPinCode(jsonObject.getString("pinCode"));
			}
			if(jsonObject.has("subscriberId")){
				prefrenceUtils.setSubscriberId(jsonObject.getInt("subscriberId"));
			}
			// Reached only when every present key parsed. It is set to true whatever the content
			// was.
			prefrenceUtils.setAutoChangeCall(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 已有该用户时返回其头像路径，否则返回图片目录下的文件路径
	 *
	 * @param userName
	 * @param remoteFilePath
	 *            文件名
	 * @return
	 */
	public String getDownloadedImagePath(String userName, String remoteFilePath) {
		String localFilePath;
		// A known user maps to their avatar file, and remoteFilePath is then ignored. Otherwise
		// only the last path segment is kept: "a/b/c.jpg" and "c.jpg" both become <image
		// dir>/c.jpg.
		if (EMUserManager.getInstance().hasUser(userName)) {
			localFilePath = UserUtil.getAvatorPath(userName).getAbsolutePath();
		} else {
			if (remoteFilePath.contains("/")) {
				localFilePath = UserUtil.getImagePath().getAbsolutePath() + "/"
						+ remoteFilePath.substring(remoteFilePath.lastIndexOf("/") + 1);
			} else {
				localFilePath = UserUtil.getImagePath().getAbsolutePath() + "/" + remoteFilePath;
			}

		}
		return localFilePath;
	}

	public void setUserHeader(EMUser user) {
		String headerName = null;
		String strUserNote = null;
		// The name used for indexing is nick first, then note, then username. This order differs
		// from getNameText, where the note wins. A failing property read leaves the note null.
		try {
			strUserNote = user.getStringProperty("CONTACT_NOTE");
		} catch (Exception ex) {
		}

		if (!TextUtils.isEmpty(user.getNick())) {
			headerName = user.getNick();
		} else if (!TextUtils.isEmpty(strUserNote)) {
			headerName = strUserNote;
		} else {
			headerName = user.getUsername();
		}

		// An empty name or one starting with a digit gets "#". Otherwise the header comes from
		// getPinYinFirstChar; if its lowercased first character falls outside a–z, or pinyin
		// conversion throws, the header is "#".
		if (!TextUtils.isEmpty(headerName) && !Character.isDigit(headerName.charAt(0))) {
			try {
				user.setHeader(PinYin.getPinYinFirstChar(headerName.trim()));
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
				user.setHeader("#");
			}

			char header = user.getHeader().toLowerCase().charAt(0);
			if (header < 'a' || header > 'z') {
				user.setHeader("#");
			}
		} else {
			user.setHeader("#");
		}
	}

	public void filterCallRecorderUser(DialModel value, ArrayList<DialModel> newValues, String prefixString) {

		// Adds value at most once, at the first hit in this order: name, pinyin name, head
		// characters, and then, for a digits-only keyword, telnum or any entry of phones. If
		// nothing matches, nothing is added. An empty keyword matches any record with a non-empty
		// name, because every string contains "".
		final String s = prefixString.trim().toLowerCase();
		final String display = value.name;

		if (!TextUtils.isEmpty(display) && display.contains(s)) {
			newValues.add(value);
			return;
		} else if (!TextUtils.isEmpty(value.pyname) && value.pyname.toLowerCase().contains(s)) {
			// 拼音匹配
			newValues.add(value);
			return;
		} else if (!TextUtils.isEmpty(value.headChar) && value.headChar.toLowerCase().contains(s)) {
			// 汉字首字母匹配
			newValues.add(value);
			return;
		}
		// 纯数字的时候
		else if (TextUtils.isDigitsOnly(s)) {
			if (!TextUtils.isEmpty(value.telnum) && value.telnum.contains(s)) {
				newValues.add(value);
				return;
			} else {
				List<String> phones = value.phones;
				for (String p : phones) {
					if (!TextUtils.isEmpty(p) && p.contains(s)) {
						newValues.add(value);
						return;
					}
				}
				return;
			}
		}
	}
	
	public void filterAllUser(CMTContact value, ArrayList<Object> newValues, String prefixString) {
		
		// A keyword longer than two characters loses its leading zeros: "00861" becomes "861",
		// while "01" stays "01".
		String s = prefixString.trim().toLowerCase();
		
		if (s.length() > 2) {
			s = s.replaceFirst("^0+", "");
		}

		// Phone numbers are checked first and are compared without lowercasing.
		List<CMTContact.Phone> phones = value.phones;
		for (CMTContact.Phone p : phones) {
				
			if (p.phoneNumber.contains(s)) {
				newValues.add(value);
				return;
			}
		}
		
		//if name contain prefix String
		String display = value.getDisplayName().toLowerCase();
		if (display.contains(s)) {
			newValues.add(value);
			return;
		} else {
			//fullname match
			String[] splitedNames = display.split("\\s+");
			if (splitedNames.length > 1) {
				String keyword = s.replaceAll("\\s+", "");
				if ((splitedNames[1]+splitedNames[0]).contains(keyword)) {
					newValues.add(value);
					return;
				} else if ((splitedNames[0]+splitedNames[1]).contains(keyword)) {
					newValues.add(value);
					return;
				}
			}
		}
		
		// For user type 1 the value is cast to CMTContact_S. A two-word keyword matches when its
		// halves fall in the first and last names in either order, or when both halves fall in one
		// name. Example: first "wei", last "li", keyword "li wei" matches on the second test. A
		// one-word keyword is checked against first+last and last+first.
		if (value.getUserType() == 1) {
			//first name, last name or combination of first name and last name
			String[] names = s.split("\\s+");
			CMTContact_S contactS = (CMTContact_S)value;
			String first = contactS.firstName.toLowerCase();
			String last = contactS.lastName.toLowerCase();
			if (names.length > 1) {
				//first half with first name, second half with last name
				if (first.contains(names[0]) && last.contains(names[1])) {
					newValues.add(value);
					return;
				}
				
				if (first.contains(names[1]) && last.contains(names[0])) {
					newValues.add(value);
					return;
				}
				
				//both half are first name or last name
				if (first.contains(names[0]) && first.contains(names[1])) {
					newValues.add(value);
					return;
				}
				
				if (last.contains(names[0]) && last.contains(names[1])) {
					newValues.add(value);
					return;
				}
				
			} else {
				//use raw string
				if ((first+last).contains(s)) {
					newValues.add(value);
					return;
				}
				
				//use reversed string
				if ((last+first).contains(s)) {
					newValues.add(value);
					return;
				}
			}
		}
		
		// The pinyin is the last field checked. Failing it leaves newValues unchanged.
		if (value.getPinyin().toLowerCase().contains(s)) {
			newValues.add(value);
			return;
		}
		
	}
	
	/**
	 * 联系人过滤
	 * @param value
	 * @param newValues
	 * @param prefixString
	 */
	public void filterUser(EMUser value, ArrayList<EMUser> newValues, String prefixString) {
		// Fields are checked in a fixed order: pinyin, nick, username, note, pinyin head, then
		// mobile. The first hit adds value, unless newValues already contains it, and returns.
		String s = prefixString.trim().toLowerCase();
		String valueText = null;
		// 备注
		String strNote = null;
		strNote = value.getStringProperty("CONTACT_NOTE", "");

		/***************** 同时支持关键字和汉字首字符模糊匹配 *********************/

		// 拼音
		if (!TextUtils.isEmpty(value.getPingyin())) {
			valueText = value.getPingyin().toLowerCase();
			if (!TextUtils.isEmpty(valueText) && valueText.contains(s)) {
				if (!newValues.contains(value)) {
					newValues.add(value);
				}
				return;
			}
		}
		// 昵称
		if (!TextUtils.isEmpty(value.getNick())) {
			valueText = value.getNick().toLowerCase();
			if (!TextUtils.isEmpty(valueText) && valueText.contains(s)) {
				if (!newValues.contains(value)) {
					newValues.add(value);
				}
				return;
			}
		}
		// 用户名
		if (!TextUtils.isEmpty(value.getUsername())) {
			valueText = value.getUsername().toLowerCase();
			if (!TextUtils.isEmpty(valueText) && valueText.contains(s)) {
				if (!newValues.contains(value)) {
					newValues.add(value);
				}
				return;
			}
		}
		// 备注
		if (!TextUtils.isEmpty(strNote)) {
			valueText = strNote.toLowerCase();
			if (!TextUtils.isEmpty(valueText) && valueText.contains(s)) {
				if (!newValues.contains(value)) {
					newValues.add(value);
				}
				return;
			}
		}
	
		// 首字母
		String simpleHead = value.getPinyinHead();
		if (!TextUtils.isEmpty(simpleHead)) {
			valueText = simpleHead.toLowerCase();
			if (!TextUtils.isEmpty(valueText) && valueText.contains(s)) {
				if (!newValues.contains(value)) {
					newValues.add(value);
				}
				return;
			}
		}
	
		
		final String valueNum = TextUtils.isEmpty(value.getMobile()) ? "" : value.getMobile();
		if (!TextUtils.isEmpty(valueNum) && valueNum.contains(s)) {
			if (!newValues.contains(value)) {
				newValues.add(value);
			}
			return;
		}

		// valueText holds the last non-empty text field examined before the mobile number. For
		// example, it is the pinyin head when that was set. This loop adds value when any
		// space-separated word of it starts with the keyword.
		String[] words = valueText.split(" ");
		final int wordCount = words.length;
		for (int k = 0; k < wordCount; k++) {
			if (words[k].startsWith(s)) {
				if (!newValues.contains(value)) {
					newValues.add(value);
				}
				return;
			}
		}

	}
	
	/**
	 * 联系人过滤，关键字为空时全部保留
	 * @param value
	 * @param newValues
	 * @param prefixString
	 */
	public void filterEMContact(EMUser value, ArrayList<EMContact> newValues, String prefixString) {
		String s = prefixString.trim().toLowerCase();
		// An empty trimmed keyword adds value at once without the duplicate check. Otherwise the
		// fields are checked in the same order and under the same rules as filterUser.
		if (TextUtils.isEmpty(s)) {
			newValues.add(value);
		} else {
			String valueText = null;
			// 备注
			String strNote = null;
			strNote = value.getStringProperty("CONTACT_NOTE", "");

			/***************** 同时支持关键字和汉字首字符模糊匹配 *********************/

			// 拼音
			if (!TextUtils.isEmpty(value.getPingyin())) {
				valueText = value.getPingyin().toLowerCase();
				if (!TextUtils.isEmpty(valueText) && valueText.contains(s)) {
					if (!newValues.contains(value)) {
						newValues.add(value);
					}
					return;
				}
			}
			// 昵称
			if (!TextUtils.isEmpty(value.getNick())) {
				valueText = value.getNick().toLowerCase();
				if (!TextUtils.isEmpty(valueText) && valueText.contains(s)) {
					if (!newValues.contains(value)) {
						newValues.add(value);
					}
					return;
				}
			}
			// 用户名
			if (!TextUtils.isEmpty(value.getUsername())) {
				valueText = value.getUsername().toLowerCase();
				if (!TextUtils.isEmpty(valueText) && valueText.contains(s)) {
					if (!newValues.contains(value)) {
						newValues.add(value);
					}
					return;
				}
			}
			// 备注
			if (!TextUtils.isEmpty(strNote)) {
				valueText = strNote.toLowerCase();
				if (!TextUtils.isEmpty(valueText) && valueText.contains(s)) {
					if (!newValues.contains(value)) {
						newValues.add(value);
					}
					return;
				}
			}

			// 首字母
			String simpleHead = value.getPinyinHead();
			if (!TextUtils.isEmpty(simpleHead)) {
				valueText = simpleHead.toLowerCase();
				if (!TextUtils.isEmpty(valueText) && valueText.contains(s)) {
					if (!newValues.contains(value)) {
						newValues.add(value);
					}
					return;
				}
			}

			final String valueNum = TextUtils.isEmpty(value.getMobile()) ? "" : value.getMobile();
			if (!TextUtils.isEmpty(valueNum) && valueNum.contains(s)) {
				if (!newValues.contains(value)) {
					newValues.add(value);
				}
				return;
			}

			String[] words = valueText.split(" ");
			final int wordCount = words.length;
			for (int k = 0; k < wordCount; k++) {
				if (words[k].startsWith(s)) {
					if (!newValues.contains(value)) {
						newValues.add(value);
					}
					return;
				}
			}
		}
	}
	

	/**
	 *用户名显示优先级: note > nick > username
	 *
	 * @param user
	 * @return
	 */
	public String getNameText(EMUser user) {
		String nameText;
		String userNote = null;
		// Order is note, then nick, then username. An exception from the property read is ignored,
		// so the nick is tried next. The result is null only if username is null.
		try {
			userNote = user.getStringProperty("CONTACT_NOTE");
		} catch (Exception ex) {
		}
		if (!TextUtils.isEmpty(userNote)) {
			nameText = userNote;
		} else if (!TextUtils.isEmpty(user.getNick())) {
			nameText = user.getNick();
		} else {
			nameText = user.getUsername();
		}
		return nameText;
	}

	public ISipService getSipService() throws RemoteException {
		// When unbound, a toast is posted to the main looper, so it appears even when the caller
		// is on another thread. A bare RemoteException is then thrown. Callers such as logout and
		// loginSip catch it, and each failed call shows another toast.
		if (sipservice == null) {
			applicationHandler.post(new Runnable() {
				@Override
				public void run() {
					ToastUtil.showShort(MyApp.this.getApplicationContext(), R.string.failed_to_connect_sip_server);

				}
			});

			throw new RemoteException();
		}
		return sipservice;
	}

	public void disconnectSip(boolean conflict) {
		try {
			// Marks SIP account rows under ACCOUNT_ID_URI_BASE inactive with no selection, even
			// when the service is unbound. If bound, a normal disconnect removes all accounts and
			// calls sipStop(0). A conflict calls sipStop(3) and keeps the accounts. Both cancel
			// notification 3.
			ContentValues cv = new ContentValues();
			cv.put("active", false);
			getContentResolver().update(SipProfile.ACCOUNT_ID_URI_BASE, cv, null, null);
			if (null != sipservice) {
				if (!conflict) {
					sipservice.removeAllAccounts();
					sipservice.sipStop(0);
				} else {
					sipservice.sipStop(3);
				}
				sipservice.cancelNotification(3);
			}
		} catch (RemoteException e) {
			android.util.Log.d(TAG, "disconnectSip", e);
		}
	}

	public void loginSip() {
		// Uses the cached username and password as SIP credentials, with the server address from
		// SipManager. Only the account is logged.
		String voipAccount = MyApp.getInstance().getUserName();
		String password = MyApp.getInstance().getPassword();

		try {
			Log.e(TAG, "begin sip login>>>>>>>voipAccount:"+voipAccount);
			getSipService().sipLogin(voipAccount, password, com.normetix.api.SipManager.getServerIP());
			// The double-stream receiver is registered only when Build.MODEL equals mi150 or
			// mi106, ignoring case. It is skipped when the login throws.
			if (Build.MODEL.equalsIgnoreCase("mi150") || Build.MODEL.equalsIgnoreCase("mi106")) {
				MyApp.getInstance().registerReceiverAT(); //注册mcwill双流接受AT返回结果的广播接收器
			}
		} catch (RemoteException e) {
			android.util.Log.e(TAG, "Sip login error.", e);
		}
	}

	public DoubleFlowBroadcastReceiver getDoubleFlowBroadcastReceiver() {
		// null unless registerReceiverAT has registered a receiver that has not been unregistered
		// since.
		return doubleFlowBroadcastReceiver;
	}	
	
	//监听网络连接情况
	class MyConnectionListener implements ConnectionListener {
        @Override
        public void onReConnecting() {
        	
        }

        @Override
        public void onReConnected() {
        	
        }

        @Override
        public void onDisConnected(String errorString) {
            // Only a disconnect whose error text contains "conflict" reacts; the other callbacks
            // do nothing. MainActivity is started with the extra conflict=true.
            // FLAG_ACTIVITY_NEW_TASK is required because the context starting it is the
            // application, not an activity.
            if (errorString != null && errorString.contains("conflict")) {
            	Intent intent = new Intent(MyApp.getInstance(), MainActivity.class);
            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	intent.putExtra("conflict", true);
            	startActivity(intent);
            }
        }

        @Override
        public void onConnecting(String progress) {
        	
        }

        @Override
        public void onConnected() {
        	
        }

    }
	
}
