/*
 * Keeps one Smack XMPP connection for an Android chat client: it sets up the connection
 * configuration and packet parsers, connects, logs in and announces presence, and reconnects when
 * the network changes. Connectivity broadcasts are handled on a HandlerThread-backed
 * ServiceHandler, which also runs the delayed presence and the message-archive fetches.
 * connectSync always runs connect, initConnection and login in that order. Reconnection discards
 * the connection object and repeats that sequence from a daemon thread that waits a growing delay
 * between attempts. The constructor publishes the static instance, and isDone, set by disconnect,
 * stops further attempts until reuse clears it.
 */
package com.ixsarex.chat.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.ixsarex.chat.EMChat;
import com.ixsarex.chat.EMChatConfig;
import com.ixsarex.chat.EMChatDB;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMContactManager;
import com.ixsarex.chat.EMGroupManager;
import com.ixsarex.chat.EMMessage;
import com.ixsarex.chat.EMSessionManager;
import com.ixsarex.chat.FileMessageBody;
import com.ixsarex.chat.MessageEncoder;
import com.ixsarex.chat.ReceiveMessageThread;
import com.ixsarex.chat.asmack.ping.PingExtension;
import com.ixsarex.exceptions.EMAuthenticationException;
import com.ixsarex.exceptions.EMNetworkUnconnectedException;
import com.ixsarex.exceptions.EaseMobException;
import com.ixsarex.util.DateUtils;
import com.ixsarex.util.EMLog;
import com.ixsarex.util.NetUtils;
import com.ixsarex.util.PathUtil;

import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.PrivacyListManager;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.PrivacyProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.MessageArchiveManager;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.ArchMessageIqResult;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.ContactsMatchExtension;
import org.jivesoftware.smackx.packet.MamForwardExtension;
import org.jivesoftware.smackx.packet.MamResultExtension;
import org.jivesoftware.smackx.packet.OfflineMessageInfo;
import org.jivesoftware.smackx.packet.OfflineMessageRequest;
import org.jivesoftware.smackx.provider.ContactsMatchQueryProvider;
import org.jivesoftware.smackx.provider.DataFormProvider;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.jivesoftware.smackx.provider.DelayInformationProvider;
import org.jivesoftware.smackx.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.provider.DiscoverItemsProvider;
import org.jivesoftware.smackx.provider.MUCAdminProvider;
import org.jivesoftware.smackx.provider.MUCOwnerProvider;
import org.jivesoftware.smackx.provider.MUCUserProvider;
import org.jivesoftware.smackx.provider.PushInformationProvider;
import org.jivesoftware.smackx.provider.VCardProvider;

public class XmppConnectionManager {

	/**
	 * Codes handled by ServiceHandler. 17 calls handleReconnection with msg.obj as the force flag,
	 * 18 fetches the archive with defaults, 19 sends the delayed available presence, and 20
	 * fetches the archive for the jid in msg.obj with the limit in msg.arg1.
	 */
	public static final int WHAT_RECONNECT_XMPP = 17;
	public static final int WHAT_GET_ARCHMESSAGE_XMPP = 18;
	public static final int WHAT_DELAY_SEND_PRESENCE = 19;
	public static final int WHAT_FETCH_PATCH_ARCHMESSAGE = 20;
	private static final String TAG = XmppConnectionManager.class
			.getSimpleName();
	/**
	 * Set by the constructor and cleared by resetInstance; getInstance returns null outside that
	 * window.
	 */
	private static XmppConnectionManager instance = null;
	private static String xmppResource = null;
	/**
	 * mserce关闭状态
	 */
	public final static int DISCONNECTED = 1;
	/**
	 * mserce连接中状态
	 */
	public final static int CONNECTING = 2;
	/**
	 * mserce已连接状态
	 */
	public final static int CONNECTED = 3;
	/**
	 * mserce正在关闭状态
	 */
	public final static int DISCONNECTING = 4;
	/**
	 * 等待可用网络连接
	 */
	public final static int WAITING_TO_CONNECT = 5;

	
	/**
	 * Lock held while a stored archive message is added to the chat manager and announced, so
	 * those two calls run together with respect to any other code locking this object.
	 */
	public static Object obj = new Object();
	private final PingListener pingListener = new PingListener();
	private final XmppConnectionListener connectionListener = new XmppConnectionListener();
	private ConnectionConfiguration connectionConfig;// 连接配置
	private XMPPConnection connection;
	/**
	 * Set only when disconnect closes a live connection; connectSync clears it at the start of
	 * every attempt.
	 */
	private boolean isForcedDisconnect = false;
	private ConnectionListener chatConnectionListener = null;
	private NewConnectionCreated connectionCreateListener = null;
	private MessageArchiveManager archiveManager = null;
	/**
	 * Port used when initConnectionConfig builds the one shared ConnectionConfiguration.
	 */
	int XMPP_PORT = 5222;// 连接端口
	/**
	 * Set by disconnect and cleared by reuse. While it is true, connectSync, reconnectSync,
	 * reconnectASync and handleReconnection return at once.
	 */
	boolean isDone = false;
	/**
	 * Gates the reconnection loop through isReconnectionAllowed. initConnectionConfig sets it
	 * true, handleReconnect sets it to whether data is available, and disconnect or a "conflict"
	 * close error sets it false.
	 */
	boolean autoreconnect = false;
	private ServiceHandler mServiceHandler;
	private Looper mServiceLooper;
	/**
	 * Cached pool that runs ReceiveMessageThread for archived attachment messages.
	 */
	protected ExecutorService recvThreadPool = null;
	/**
	 * Moves CONNECTING to CONNECTED in connect, drops to DISCONNECTED on failure or cleanup, and
	 * is WAITING_TO_CONNECT during reconnect countdowns.
	 */
	private int mStatus = DISCONNECTED;
	/**
	 * handleNetChanged reads this before updateNetworkState overwrites it, to learn whether a
	 * network was active on the previous event.
	 */
	private int curNetworkType = -1;// 当前连接的网络类型，-1为未连接任何网络，拿网络事件时，优先以curNetworkType为判断依据
	/**
	 * Unlike curNetworkType, this keeps its value when the network goes away, so a network that
	 * returns can be compared with the one that was lost.
	 */
	private int lastConnectedNetworkType  = -1;
	private final String bareJid;
    private final String password;
    private final String host;
    /**
     * Set by updateNetworkState and read by transferNetType and getNetworkName. Mobile networks
     * update it only for the EDGE, GPRS and 2G subtypes; other subtypes keep the previous value.
     */
    private volatile APN apn;
	private volatile NetworkState networkState;
	private String lastWifiSSID;
    /**
     * The single reconnection loop. It is kept so a live loop is reused instead of starting a
     * second one, and so disconnect can interrupt it.
     */
    private Thread reconnectionThread;

	private Context context;
	/**
	 * Time the network was last lost. If the same network type returns, a reconnect is started
	 * only when more than 20000 ms have passed since this time.
	 */
	private long lastDisconnectTime = 0;

	/**
	 * Registered by the constructor and unregistered by disconnect. Intents whose action is not
	 * the connectivity change are ignored.
	 */
	private BroadcastReceiver connectivityBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			EMLog.d(TAG, "connectivity receiver onReceiver");
			String action = intent.getAction();
			if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				EMLog.d(TAG, "skip no connectivity action");
				return;
			}
			handleNetChanged(intent);
		}
	};
	
	/** 当前连接的网络类型 */
	public static final int NETWORK_NONE = 0;
	/**
	 * transferNetType produces NONE, WIFI, GPRS, 3G or MCWILL from these codes.
	 */
	public static final int NETWORK_LAN = 1;
	public static final int NETWORK_WIFI = 2;
	public static final int NETWORK_GPRS = 3;
	public static final int NETWORK_3G = 4;
	public static final int NETWORK_MCWILL = 5;
	
	/**
	 * Same string as ConnectivityManager.CONNECTIVITY_ACTION, which is the action the receiver
	 * checks.
	 */
	public static final String CONNECT_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	/**
	 * updateNetworkState resolves names with valueOf on the upper-cased APN extra info, so these
	 * constant names must match the APN strings. For example, "uniwap" maps to UNIWAP.
	 */
	public enum APN {
		//正常网络类型：
		//WIFI wap net
		//GPRS移动 cmwap cmnet
		//GPRS联通 uniwap uninet
		//GSM电信  ctwap ctnet
		
		
		//沃网络类型：
		//WIFI 
		//GSM    wap net
		//exception
		
		//沃网络类型02:
		//WIFI
		//GSM     3gnet  uninet cmnet ctnet
		
		/** The unknown.未连接网络或判断出错*/
		UNKNOWN, 
		/** 通过wifi连接*/
		WIFI, 
		/** 移动或联通GPRS wap*/
		CMWAP, 
		/**联通 uniwap*/
		UNIWAP, 
		/**电信 ctwap*/
		CTWAP,
		/**移动或联通GPRS  net*/
		CMNET,
		/**联通 uninet*/
		UNINET,
		/**电信 ctnet*/
		CTNET,	
		/**通用*/
		INTERNET, 
		/**通用*/
		GPRS,	
		/**沃网络 3gnet*/
		WONET,
		/**沃网络 wap*/
		WOWAP,
		/** 彩云网络 */
		MCWILL
	}
	
	/**
	 * updateNetworkState treats a CONNECTING NetworkInfo as CONNECTED.
	 */
	public static enum NetworkState {
		/** The connected.  */
		CONNECTED,
		/** The disconnected.  */
		DISCONNECTED, 
		/** The unknown.  */
		UNKNOWN
	}
	
	/**
	 * 新建xml链接的listener
	 * 
	 * */
	public interface NewConnectionCreated {
		/**
		 * 创建链接回调
		 * 
		 * @param xmpp
		 */
		public void onCreated(Connection xmpp);
	}

	public static XmppConnectionManager getInstance() {
		return instance;
	}

	public static void resetInstance() {
		instance = null;
	}

	/**
	 * Replies to a GET ping IQ with a RESULT that reuses its packet id and is addressed back to
	 * the sender. Any other packet is ignored. The reply goes out on whatever the connection field
	 * holds at that moment.
	 */
	class PingListener implements PacketListener {

		@Override
		public void processPacket(Packet paramPacket) {
			EMLog.d(TAG,
					"received ping packet from :" + paramPacket.getFrom());
			if (paramPacket instanceof PingExtension) {
				PingExtension receivedPing = (PingExtension) paramPacket;
				if (receivedPing.getType() == IQ.Type.GET) {
					PingExtension reply = new PingExtension();
					reply.setType(IQ.Type.RESULT);
					reply.setTo(receivedPing.getFrom());
					reply.setPacketID(receivedPing.getPacketID());
					connection.sendPacket(reply);
				}
			}
		}
	}

	/**
	 * Runs on the "TransactionService" HandlerThread, so reconnect requests, archive fetches,
	 * delayed presence and the posted network-change work run one at a time, off the main thread.
	 */
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_RECONNECT_XMPP:
				EMLog.d(TAG, "WHAT_RECONNECT_XMPP" + msg.obj);
				handleReconnection(msg.obj);
				break;
			case WHAT_GET_ARCHMESSAGE_XMPP:
				handleFetchArchMessage();
				break;
			case WHAT_DELAY_SEND_PRESENCE:
				handleDelayOnLine();
				break;
			case WHAT_FETCH_PATCH_ARCHMESSAGE:
				handleFetchArchMessage((String) msg.obj, msg.arg1);
				break;
			}
		}
	}

	/**
	 * 处理网络状态变更广播
	 * 
	 * @param intent
	 */
	private void handleNetChanged(Intent intent) {
		// Posting keeps the receiver callback short and puts network events in order with the
		// other handler work.
		mServiceHandler.post(new Runnable() {
			
			@Override
			public void run() {
				boolean haveConnection = NetUtils.hasDataConnection(context);
				if(haveConnection == true){
					Intent intent = new Intent();
					intent.setAction("com.norleto.start.haveConnection");
					context.sendBroadcast(intent);
				}
				// Must be read before updateNetworkState, which overwrites curNetworkType.
				boolean lastConnected = curNetworkType == -1 ? false : true;
				boolean netTypeChanged = updateNetworkState();
				EMLog.d(TAG, "[NeedReconnected] network state: " + haveConnection + ", connect type changed: " + netTypeChanged);

				// The branches are checked in order. For example, when Wi-Fi drops, lastConnected
				// is true and haveConnection is false. The time is recorded and
				// notifyApnEvents(NETWORK_NONE, false, false, false) only turns auto-reconnect
				// off.
				if (lastConnected && !haveConnection) {
					lastDisconnectTime = System.currentTimeMillis();
					//未连接状态
					notifyApnEvents(transferNetType(-1), false, false, false);
				} else if (!lastConnected && haveConnection && !netTypeChanged && System.currentTimeMillis() - lastDisconnectTime > 20000) {
					//网络状态变更为允许网络连接状态
				      //网络未变 且 间隔时间大于20s
					EMLog.w(TAG, "this is type is 1.last disconnect 2.this have connect 3.network not changed 4.interval over 20s.");
					// Example: the mobile network drops at time t and the same type returns at
					// t+25 s, so the interval exceeds 20000 ms. reconnect=true makes
					// handleReconnection discard the current connection before retrying.
					notifyApnEvents(transferNetType(curNetworkType), haveConnection, true, false);
				} else if (netTypeChanged) {
					//网络变化了
					EMLog.w(TAG, "this is type is 1.network changed.");
					// A change of network type, or of Wi-Fi SSID, always forces a reconnect, no
					// matter how long ago the last drop was.
					notifyApnEvents(transferNetType(curNetworkType), haveConnection, true, true);
				} else if (haveConnection && !netTypeChanged && lastConnectedNetworkType == 0) {
					//this is 1.this have connect 2.network not changed 3.last network mobile.
					EMLog.w(TAG, "this is type is 1.this have connect 2.network not changed 3.last network mobile.");
					// TYPE_MOBILE is 0, so every further event on an unchanged mobile network with
					// data forces a reconnect. The 20 s rule does not apply here.
					notifyApnEvents(transferNetType(curNetworkType), haveConnection, true, true);
				}
			}
		});
	}
	
	/**
	 * Maps a ConnectivityManager type plus the current apn to a NETWORK_* code. For example,
	 * TYPE_MOBILE with apn WONET gives NETWORK_3G (4). -1 and any other unrecognised type give
	 * NETWORK_NONE.
	 */
	private synchronized int transferNetType(int localType) {
		int finalType = NETWORK_NONE;
		switch (localType) {
		case ConnectivityManager.TYPE_WIFI:
			finalType = NETWORK_WIFI;
			break;
		case ConnectivityManager.TYPE_MOBILE:
			if (apn == APN.WONET) {
				finalType = NETWORK_3G;
			} else if (apn == APN.MCWILL) {
				finalType = NETWORK_MCWILL;
			} else {
				finalType = NETWORK_GPRS;
			}
			break;
		case -1:
			finalType = NETWORK_NONE;
			break;
		default:
			EMLog.d(TAG, "[transferNetType] found a new local net type: " + localType);
			break;
		}
		return finalType;
	}

	/**
	 * 通知连接和通知
	 * @param networkType
	 * @param hasConnection
	 * @param reconnect
	 * @param typeChanged
	 */
	private void notifyApnEvents(int networkType, boolean hasConnection, boolean reconnect, boolean typeChanged) {
		try {
			EMLog.d(TAG, "[notifyApnEvents] tell so the network changed.");
			handleReconnect(networkType, hasConnection, reconnect, typeChanged);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Auto-reconnect follows hasConnection. When reconnect is true, a user has logged in before,
	 * and isDone is false, it calls startReconnectionThread(true). That passes through
	 * handleReconnection, which calls cleanupConnection first.
	 */
	private void handleReconnect(int networkType, boolean hasConnection, boolean reconnect, boolean typechanged) {
		setAutoReconnect(hasConnection);
		if (!reconnect) {
			return; // skip reconnecting if need not reconnect
		}
		
		try {
		 	EMLog.i(TAG, " [x] Re-enable auto-reconnecting as the network is restored.  '" + (reconnect));
		 	if (!TextUtils.isEmpty(EMSessionManager.getInstance(context)
					.getLastLoginUser())&&!isDone) {//有登录用户且未关闭时才启动重连
				startReconnectionThread(reconnect);
			}

		} catch (Exception e) {
			EMLog.i(TAG, "EaseMobService reconnecting failed: " + e);
		}
	}
	
	
	public void handleReconnectFromHeartBeat() {
	}

	/**
	 * Returns true only when a network is active and its type differs from the last active one.
	 * Wi-Fi (1) to mobile (0) gives true. Mobile to none gives false. Then none back to mobile
	 * also gives false, because lastConnectedNetworkType stayed 0.
	 */
	private boolean updateNetworkState() {
		int oldNetworkType = lastConnectedNetworkType;

		ConnectivityManager connMan = (ConnectivityManager) context.getApplicationContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connMan.getActiveNetworkInfo();
		if (netInfo != null) {
			// Both fields change together while a network exists; only curNetworkType is reset to
			// -1 when there is none.
			curNetworkType = lastConnectedNetworkType = netInfo.getType();
			if (netInfo.getState() == NetworkInfo.State.CONNECTING || netInfo.getState() == NetworkInfo.State.CONNECTED) {
				networkState = NetworkState.CONNECTED;
			} else if (netInfo.getState() == NetworkInfo.State.DISCONNECTED) {
				networkState = NetworkState.DISCONNECTED;
			} else {
				networkState = NetworkState.UNKNOWN;
			}
			if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				apn = APN.WIFI;
			} else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				// Only the EDGE, GPRS and 2G subtypes are examined. A subtype such as "UMTS"
				// leaves apn unchanged.
				String type = netInfo.getSubtypeName();
				if ("EDGE".equalsIgnoreCase(type) || "GPRS".equalsIgnoreCase(type) || "2G".equalsIgnoreCase(type)) {
					// A null extra info becomes "". valueOf("") then throws, so apn ends up
					// UNKNOWN.
					String extraInfo = (netInfo.getExtraInfo() == null ? "" : netInfo.getExtraInfo());
					if ("3GNET".equalsIgnoreCase(extraInfo)) {
						apn = APN.WONET;
					} else {
						APN mAPN;
						try {
							// An exact name match after upper-casing. The names WIFI, GPRS, WONET
							// and WOWAP also parse, but they fall to the final else below, so
							// extra info "gprs" ends up as UNKNOWN.
							mAPN = APN.valueOf(extraInfo.toUpperCase());
						} catch (IllegalArgumentException e) {
							// 未知的接入点名称
							mAPN = APN.UNKNOWN;
						}
						if (mAPN == APN.CMWAP || mAPN == APN.UNIWAP || mAPN == APN.CTWAP) {
							apn = mAPN;
						} else if (mAPN == APN.CMNET || mAPN == APN.UNINET || mAPN == APN.CTNET) {
							apn = mAPN;
						} else if (mAPN == APN.INTERNET) {
							apn = mAPN;
						} else if (mAPN == APN.MCWILL) {
							apn = mAPN;
						} else {
							apn = APN.UNKNOWN;
						}
					}
				}
			}
		} else {
			curNetworkType = -1;
			networkState = NetworkState.UNKNOWN;
			apn = APN.UNKNOWN;
		}

		// Uses the type read before this call. A lost network never counts as a change.
		boolean netTypeChanged = (curNetworkType != -1 && lastConnectedNetworkType != oldNetworkType)? true : false;
		
		// Two Wi-Fi readings in a row compare SSIDs, so moving to another access point also counts
		// as a change. Every Wi-Fi reading stores its SSID, and any non-Wi-Fi reading clears
		// lastWifiSSID. A null SSID on a Wi-Fi-to-Wi-Fi reading also reports a change.
		if(curNetworkType == ConnectivityManager.TYPE_WIFI){
			WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMan.getConnectionInfo();
			if(wifiInfo != null){
				String oldSSID = lastWifiSSID;
				lastWifiSSID = wifiInfo.getSSID();
				if(oldNetworkType == ConnectivityManager.TYPE_WIFI && (lastWifiSSID == null || !lastWifiSSID.equals(oldSSID))) netTypeChanged = true;
			}else{
				lastWifiSSID = null;
			}
		}else{
			lastWifiSSID = null;
		}
		return netTypeChanged;
	}
	
	/**
	 * Any apn not listed, including UNKNOWN, WONET, WOWAP and null, is reported as "3G".
	 */
	public String getNetworkName() {
		if (apn == APN.WIFI) {
			return "WIFI";
		} else if (apn == APN.CMWAP || apn == APN.CMNET || apn == APN.UNIWAP || apn == APN.UNINET || apn == APN.CTWAP
				|| apn == APN.CTNET || apn == APN.INTERNET || apn == APN.GPRS) {
			return "2G";
		} else if (apn == APN.MCWILL) {
			return "MCWILL";
		} else {
			return "3G";
		}
	}

	/**
	 * The handler thread is started first because the connectivity receiver registered below posts
	 * work to mServiceHandler. The instance is published last, after the connection and receiver
	 * exist.
	 */
	public XmppConnectionManager(String paramBareJid, String paramPwd, String paramHost, Context paramContext) {
		bareJid = paramBareJid;
		password = paramPwd;
		host = paramHost;
		this.context = paramContext;
		
		
		HandlerThread th = new HandlerThread("TransactionService");
		th.start();
		recvThreadPool = Executors.newCachedThreadPool();
		mServiceLooper = th.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);

		initConnectionConfig();
		// archiveManager is not created here; handleFetchArchMessage creates one on first use, and
		// setupConnection replaces it for each new connection.
		connection = new XMPPConnection(connectionConfig);
		// Smack's own reconnection is off through setReconnectionAllowed(false) in initConnectionConfig.
		mStatus = DISCONNECTED;
		this.registerConnectivityReceiver();// 监听联网状态的改变

		if (connectionCreateListener != null) {
			connectionCreateListener.onCreated(connection);
		}
		instance = this;
	}

	/**
	 * Providers are registered on every call, but the configuration is built only once per
	 * manager. Every later XMPPConnection shares it.
	 */
	private void initConnectionConfig() {
		configure(ProviderManager.getInstance());// 将一些特殊格式信息分析成指定类
		if (connectionConfig != null)
			return;
		// 好友订阅请求改为手动处理
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
		XMPPConnection.DEBUG_ENABLED = EMChatConfig.debugMode;
		// A global Smack setting: synchronous requests wait up to 30000 ms for a reply.
		SmackConfiguration.setPacketReplyTimeout(30000);
		int port = XMPP_PORT;
		connectionConfig = new ConnectionConfiguration(host, port, EMChatConfig.getInstance().getDomain());// 配置连接
		connectionConfig.setRosterLoadedAtLogin(false);// 不加载
		connectionConfig.setSendPresence(false);// 是否发送在线状态
		connectionConfig.setReconnectionAllowed(false);// 禁用smack内部重连，由本类自行处理重连
		this.autoreconnect = true;
		connectionConfig.setCompressionEnabled(false);
		connectionConfig.setDebuggerEnabled(EMChatConfig.debugMode); // 打开DEBUG开关
		// API level 14 and above reads the platform CA store; older versions use a BKS truststore
		// file, taken from javax.net.ssl.trustStore or else from the java.home path below.
		if (Build.VERSION.SDK_INT >= 14) {
			// 使用系统证书库
			connectionConfig.setTruststoreType("AndroidCAStore");
			connectionConfig.setTruststorePassword(null);
			connectionConfig.setTruststorePath(null);
		} else {
			/**
			 * On Android, BouncyCastle is stored under the BKS name; Java 6 uses
			 * BKS-V1
			 */
			connectionConfig.setTruststoreType("BKS");
			String path = System.getProperty("javax.net.ssl.trustStore");
			if (path == null)
				path = System.getProperty("java.home") + File.separator + "etc" + File.separator + "security" + File.separator
						+ "cacerts.bks";
			connectionConfig.setTruststorePath(path);
		}
	}

	// 供外部调用，增加connection的ConnectionListener，通知是否已经连接
	public void setChatConnectionListener(ConnectionListener paramConnectionListener) {
		this.chatConnectionListener = paramConnectionListener;
		// The listener is attached to the current connection if it is connected, and initConnection
		// attaches it again after each connect.
		if (this.connection.isConnected())
			this.connection.addConnectionListener(this.chatConnectionListener);
	}

	public void setConnectionCreateListener(NewConnectionCreated paramConnectionListener) {
		connectionCreateListener = paramConnectionListener;
	}

	/**
	 * Creates the connection object if needed and returns early when already connected. On failure
	 * it sets DISCONNECTED and throws EMNetworkUnconnectedException with the exception message. An
	 * empty message is replaced by toString(), while a null message passes through as null.
	 */
	public synchronized void connect() throws EMNetworkUnconnectedException {
		EMLog.d(TAG, "connection manager:connect");
		if (connection == null) {
			EMLog.d(TAG, "connection manager:setupConnection");
			setupConnection();
		}

		if (connection == null) {
			EMLog.e(TAG, "fail to setup connection");
			throw new EMNetworkUnconnectedException("fail to setup connection");
		}

		// Both this method's lock and the connection's monitor are held while the status flips
		// around connect().
		synchronized (connection) {
			if (connection.isConnected()) {
				EMLog.d(TAG, "connection is connected, skip reconnect");
				return;
			}
		}
		try {
			synchronized (connection) {
				EMLog.d(TAG, "before connect");
				this.mStatus = XmppConnectionManager.CONNECTING;// 设置为连接中
				connection.connect();// 连接
				this.mStatus = XmppConnectionManager.CONNECTED;// 设置为已连接
				EMLog.d(TAG, "after connect");
			}
		} catch (Exception e) {
			e.printStackTrace();
			String errorDetail;
			if (!"".equals(e.getMessage())) {
				errorDetail = e.getMessage();
			} else {
				errorDetail = e.toString();
			}
			EMLog.e(TAG, "connection.connect() failed: " + errorDetail);
			this.mStatus = XmppConnectionManager.DISCONNECTED;// 设置为断开连接
			throw new EMNetworkUnconnectedException(errorDetail);
		}
	}

	/**
	 * Must run after a successful connect; otherwise it throws. It attaches the manager's listener
	 * and the chat listener, advertises the client's disco features, and adds the ping responder.
	 */
	private void initConnection() throws EMNetworkUnconnectedException {

		if (connection.isConnected()) {
			connection.addConnectionListener(connectionListener);
			connection.addConnectionListener(chatConnectionListener);
		} else {
			EMLog.e(TAG, "Connection is not connected as expected");
			throw new EMNetworkUnconnectedException("Connection is not connected as expected");
		}
		initFeatures();
		PacketTypeFilter packetFilter = new PacketTypeFilter(PingExtension.class);

		this.connection.addPacketListener(pingListener, packetFilter);
	}

	/**
	 * Requires a connected connection and returns early if it is already authenticated, which also
	 * skips the version IQ and presence. Error text is checked in order for "401",
	 * "not-authorized" and the SASL PLAIN message, and each of these becomes
	 * EMAuthenticationException. Other errors disconnect and discard the connection, build a fresh
	 * one, and throw EaseMobException.
	 */
	private synchronized void login() throws EaseMobException {
		if (connection == null) {
			throw new EMNetworkUnconnectedException("Connection is not initialized!");
		}
		try {
			if (connection.isAuthenticated()) {
				EMLog.d(TAG, "already login. skip");
				return;
			}

			if (!connection.isConnected()) {
				EMLog.e(TAG, "Connection is not connected as expected");
				throw new EMNetworkUnconnectedException("Connection is not connected as expected");
			}
			EMLog.d(TAG,
					"try to login with barejid" + bareJid);
			connection.login(bareJid, password, getXmppResource(context));// 开始认证
			EMLog.d(TAG, "login successfully");
		} catch (IllegalStateException e) {
			EMLog.d(TAG, "illegalState in connection.login:" + e.toString());
			// An IllegalStateException carrying this text is treated as success, so the version IQ
			// and presence steps still run.
			if (e.toString().indexOf(" Already logged in to server") >= 0) {
				// 已登录，继续后续处理
			} else {
				connection = null;
				setupConnection();
				throw new EaseMobException(e.toString());
			}
		} catch (Exception e) {
			EMLog.e(TAG, "Failed to login to xmpp server. Caused by: " + e.getMessage());
			String errorDetail = e.getMessage();
			final String unAuthMessage401 = "401";
			final String unAuthMessageNormal = "not-authorized";
			final String unAuthMessageHttpAuth = "SASL authentication failed using mechanism PLAIN";
			if (errorDetail != null && errorDetail.contains(unAuthMessage401)) {
				throw new EMAuthenticationException(unAuthMessage401);
			} else if (errorDetail != null && errorDetail.contains(unAuthMessageNormal)) {
				throw new EMAuthenticationException(unAuthMessageNormal);
			} else if (errorDetail != null && errorDetail.contains(unAuthMessageHttpAuth)) {
				throw new EMAuthenticationException(unAuthMessageHttpAuth);
			} else {
				try{
					connection.removeConnectionListener(connectionListener);
					connection.removeConnectionListener(chatConnectionListener);
					connection.disconnect();
				}catch(Exception exp){
					exp.printStackTrace();
				}
				connection = null;
				setupConnection();
				throw new EaseMobException(errorDetail);
			}
		}

		// After login, it sends a version IQ from APPKEY_user@domain and schedules the available
		// presence 10000 ms later on the handler. It then activates the privacy list "special".
		// Failures in these steps are only printed; they do not fail the login.
		try {
			//发送版本信息给服务器
			EMLog.d(TAG, "send version iq");
			VersionIQ versionIq = new VersionIQ(EMChat.getInstance().getVersion());
			versionIq.setTo(EMChatConfig.getInstance().getDomain());
			versionIq.setFrom(EMChatConfig.getInstance().APPKEY + "_" + EMChatManager.getInstance().getCurrentUser() + "@" + EMChatConfig.getInstance().getDomain());
			connection.sendPacket(versionIq);
			//延迟发送在线状态
			mServiceHandler.sendEmptyMessageDelayed(
					WHAT_DELAY_SEND_PRESENCE, 10000);
			setBlackListActive();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs 10 s after login and sends nothing if the connection has dropped in the meantime.
	 */
	private void handleDelayOnLine() {
		EMLog.d(TAG, "send available presence");
		if (connection != null && connection.isConnected()) {
			Presence presence = new Presence(Presence.Type.available);
			connection.sendPacket(presence);
		}
	}

	/**
	 * Builds a new XMPPConnection from the shared configuration and attaches a new archive manager
	 * and the ping responder. Any Throwable leaves connection null, which connect then reports as
	 * "fail to setup connection".
	 */
	private void setupConnection() {
		try {
			connection = new XMPPConnection(connectionConfig);// 创建xmpp连接
			mStatus = DISCONNECTED;// 设置为断开连接
			archiveManager = new MessageArchiveManager(connection);
			// The ping handler is attached again because the earlier one belongs to the discarded
			// connection object. Smack takes connection listeners only once connected: initConnection
			// attaches them.
			PacketTypeFilter packetFilter = new PacketTypeFilter(PingExtension.class);
			connection.addPacketListener(pingListener, packetFilter);
			if (connectionCreateListener != null) {
				connectionCreateListener.onCreated(connection);
			}
		} catch (Throwable e) {
			connection = null;
		}
	}

	/**
	 * If the connection is connected and authenticated, it only notifies success. If it is
	 * connected but not authenticated, connect returns early and initConnection and login still
	 * run. In every other case the full connect, initConnection, login sequence runs. A failure
	 * sets DISCONNECTED and rethrows.
	 */
	public void connectSync(boolean reuse) throws EaseMobException {
		if (isDone) {
			return;
		}
		EMLog.d(TAG, "enter connectSync");
		this.isForcedDisconnect = false;
		if (connection != null) {
			if (!connection.isConnected()) {
				try {
					connect();
					initConnection();
					login();
					EMChatManager.getInstance().onconnectionSuccessful();
				} catch (EaseMobException e) {
					this.mStatus = XmppConnectionManager.DISCONNECTED;// 设置为断开连接
					throw e;
				}
			} else if (connection.isConnected() && connection.isAuthenticated()) { // 已连接且已认证，直接通知连接成功
				EMChatManager.getInstance().onconnectionSuccessful();
				return;
			} else {
				try {
					connect();
					initConnection();
					login();
					EMChatManager.getInstance().onconnectionSuccessful();
				} catch (EaseMobException e) {
					this.mStatus = XmppConnectionManager.DISCONNECTED;// 设置为断开连接
					throw e;
				}
			}
		} else {
			try {
				connect();// 连接，必要时先创建连接
				initConnection();// 初始化XMPPConnection
				login();// 登录
				EMChatManager.getInstance().onconnectionSuccessful();
			} catch (EaseMobException e) {
				this.mStatus = XmppConnectionManager.DISCONNECTED;// 设置为断开连接
				throw e;
			}
		}
	}

	/**
	 * Restarts the backoff at its shortest step. Zeroing remainingSeconds also ends a countdown
	 * that is already running within about a second.
	 */
	private void resetAttempts() {
		attempts = 0;
		remainingSeconds = 0;
	}

	private int attempts = 0;
	private int remainingSeconds = 0;
	/**
	 * Chosen once per manager, from 5 to 15 seconds inclusive, since nextInt(11) returns 0 to 10.
	 */
	private int randomBase = new Random().nextInt(11) + 5;

	/**
	 * Attempts 1 to 7 wait randomBase seconds, attempts 8 to 13 wait six times that, and attempt
	 * 14 onward waits thirty times that. With randomBase 10 this gives 10 s, then 60 s, then 300
	 * s.
	 */
	private int timeDelay() {
		attempts = attempts + 1;
		return attempts > 13 ? this.randomBase * 6 * 5 : attempts > 7 ? this.randomBase * 6 : this.randomBase;
	}

	/**
	 * Clears isDone and, if the connection is still connected, attaches the listeners again.
	 */
	public void reuse() {
		isDone = false;
		if (!connection.isConnected())
			return; // initConnection attaches the listeners after the next connect
		connection.addConnectionListener(connectionListener);
		if (chatConnectionListener != null) {
			connection.addConnectionListener(chatConnectionListener);
		}

	}

	public void startReconnectionThread(boolean reconnect) {
		handleReconnection(reconnect);
	}

	/**
	 * With no connection object, only autoreconnect matters. Otherwise all three must hold: not
	 * done, not connected, and autoreconnect. A successful connection therefore ends the loop.
	 */
	private boolean isReconnectionAllowed() {
		return (connection == null) && autoreconnect || (connection != null) && !isDone && !connection.isConnected()
				&& autoreconnect;
	}

	/**
	 * Synchronized on the manager. A true obj tears down the current connection first. If the loop
	 * thread is still alive, only the backoff is reset, so that thread retries within about a
	 * second instead of starting a second loop.
	 */
	private synchronized void handleReconnection(Object obj) {
		if (isDone) {
			return;
		}
		if (obj != null && (Boolean) obj == true) {
			// 先强制断开之前的连接再重新登录
			EMLog.d(TAG, "force disconnected the preview connect!");
			cleanupConnection();
		}
		EMLog.d(TAG,
				super.hashCode() + " : enter startReconnectionThread()");
		if (reconnectionThread != null && reconnectionThread.isAlive()) {
			resetAttempts();
		} else {
			EMLog.d(TAG,
					"start reconnectionThread()");
			resetAttempts();
			reconnectionThread = new Thread() {
				public void run() {
					EMLog.d(TAG,
							"enter reconnectionThread");
					EMLog.d(TAG, "enter reconnectionThread is Allowed"
							+ isReconnectionAllowed() + "connection is ");

					// Each pass tries reconnectSync when data is available and no connection is
					// up. It then counts down timeDelay() seconds, one second at a time, and
					// reports the seconds left to the chat listener.
					while (isReconnectionAllowed()) {
						try {
							// 有网络才处理
							if (NetUtils.hasDataConnection(context) && (connection == null || !connection.isConnected())) {
								// 尝试重新登录
								reconnectSync();
							}
						} catch (EaseMobException e) {
							e.printStackTrace();
						}
						remainingSeconds = timeDelay();
						mStatus = WAITING_TO_CONNECT;
						while (isReconnectionAllowed() && remainingSeconds > 0) {
							try {
								Thread.sleep(1000);
								remainingSeconds = remainingSeconds - 1;
								Log.e(TAG, "reconnect :" + remainingSeconds);
								if (chatConnectionListener != null) {
									chatConnectionListener.reconnectingIn(remainingSeconds);
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
								if (chatConnectionListener != null) {
									chatConnectionListener.reconnectionFailed(e);
								}
							}
						}
					}
				}
			};
			reconnectionThread.setName("EASEMOB Reconnection Thread");
			// A daemon thread, so this loop does not keep the process alive on its own.
			reconnectionThread.setDaemon(true);
			reconnectionThread.start();
		}
	}

	/**
	 * Each attempt discards the old connection first, so connect builds a new XMPPConnection
	 * through setupConnection.
	 */
	public synchronized void reconnectSync() throws EaseMobException {
		if (isDone) {
			return;
		}
		// 先强制断开之前的连接再重新登录
		cleanupConnection();
		EMLog.d(TAG,
				"try to reconnectSync.....");
		connectSync(false);
	}

	/**
	 * Disconnects only when connected, but always detaches both listeners and nulls the field. The
	 * status passes through DISCONNECTING to DISCONNECTED.
	 */
	private void cleanupConnection() {
		if (this.connection != null) {
			if (this.connection.isConnected()) {
				EMLog.d(TAG,
						"handle disconnect the preview connection!");
				connection.disconnect();
			}
			EMLog.d(TAG,
					"clean and disconnect the preview connection!");
			mStatus = DISCONNECTING;
			connection.removeConnectionListener(connectionListener);
			connection.removeConnectionListener(chatConnectionListener);
			mStatus = DISCONNECTED;
			connection = null;
		}
	}

	public void reconnectASync(boolean reconnect) {
		if (isDone) {
			return;
		}
		EMLog.d(TAG,
				"try to reconnectASync");
		startReconnectionThread(reconnect);
	}

	/**
	 * isDone is set first so the loop and the handler paths stop before the thread is interrupted.
	 * Errors from unregistering the receiver are ignored. The connection is closed and nulled only
	 * if connected. Returns false only when another exception escapes.
	 */
	public boolean disconnect() {
		boolean bool = true;
		try {
			isDone = true;
			if (reconnectionThread != null) {
				reconnectionThread.interrupt();
			}
			this.setAutoReconnect(false);
			try{
				EMLog.d(TAG, "disconnect, xmpp manager");
				context.unregisterReceiver(this.connectivityBroadcastReceiver);
			}catch(Exception e){
				
			}
			// 如果当前连接存在，且已经成功连接
			if ((connection != null) && (connection.isConnected())) {
				// 禁掉自动重新连接功能
				EMLog.d(TAG,
						"disconnect, disable autoreconnect");
				this.isForcedDisconnect = true;
				connection.disconnect();
				connection = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			bool = false;
		}
		return bool;
	}

	public XMPPConnection getConnection() {
		return connection;
	}

	/**
	 * Returns false when no connection object exists, for example between cleanupConnection and
	 * the next connect.
	 */
	public boolean isAuthentificated() {
		if (connection == null)
			return false;
		return connection.isAuthenticated();
	}

	/**
	 * Checks this object's field for null, then reads connection state through the static
	 * instance.
	 */
	public boolean isConnected() {
		if (instance == null || connection == null)
			return false;
		return instance.connection.isConnected();
	}

	/**
	 * These features are advertised through service discovery for the current connection,
	 * including ping, so the server can send the pings that PingListener answers.
	 */
	private void initFeatures() {
		ServiceDiscoveryManager discoveryManager = ServiceDiscoveryManager.getInstanceFor(connection);
		discoveryManager.setIdentityName("EaseMob");// 默认是Smack
		discoveryManager.setIdentityType("phone");// 默认是pc
		String disco_ns = "http://jabber.org/protocol/disco#info";
		discoveryManager.addFeature(disco_ns);
		discoveryManager.addFeature("jabber:iq:privacy");
		// Avatar
		discoveryManager.addFeature("urn:xmpp:avatar:metadata");
		discoveryManager.addFeature("urn:xmpp:avatar:metadata+notify");
		discoveryManager.addFeature("urn:xmpp:avatar:data");
		// Enable Nick Exchange (as per XEP-0172)
		discoveryManager.addFeature("http://jabber.org/protocol/nick");
		discoveryManager.addFeature("http://jabber.org/protocol/nick+notify");

		// Enable MUC (Multi-User Chat)
		discoveryManager.addFeature("http://jabber.org/protocol/muc");
		discoveryManager.addFeature("http://jabber.org/protocol/muc#rooms");

		//添加心跳功能
		discoveryManager.addFeature("urn:xmpp:ping");
	}

	/**
	 * Queries the server's disco info; a failure is only logged.
	 */
	private void discoverServerFeatures() {
		try {
			ServiceDiscoveryManager discoveryManager = ServiceDiscoveryManager.getInstanceFor(connection);
			// Discover information about the server
			discoveryManager.discoverInfo(connection.getServiceName());
		} catch (XMPPException e) {
			EMLog.w(TAG, "Unable to discover server features", e);
		}
	}

	/**
	 * Registers IQ and extension parsers in Smack's global ProviderManager, keyed by element name
	 * and namespace. That is why "x" can be registered under several namespaces, and why
	 * registering the same disco pair again replaces the earlier entry.
	 */
	private void configure(ProviderManager pm) {

		EMLog.d(TAG, "configure");
		ReconnectionManager.class.getConstructors(); // 触发ReconnectionManager类的加载
		// ServiceDiscovery // XEP-30
		pm.addIQProvider("query", "http://jabber.org/protocol/disco#items", new DiscoverItemsProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/disco#info", new DiscoverInfoProvider());

		pm.addIQProvider("query", "jabber:iq:privacy", new PrivacyProvider());
		pm.addIQProvider("query", "jabber:iq:private", new PrivateDataManager.PrivateDataIQProvider());
		pm.addExtensionProvider("delay", "urn:xmpp:delay", new DelayInfoProvider());

		pm.addIQProvider("query", "http://jabber.org/protocol/disco#items", new DiscoverItemsProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/disco#info", new DiscoverInfoProvider());

		ChatStateExtension.Provider chatstate = new ChatStateExtension.Provider();
		pm.addExtensionProvider("active", "http://jabber.org/protocol/chatstates", chatstate);
		pm.addExtensionProvider("composing", "http://jabber.org/protocol/chatstates", chatstate);
		pm.addExtensionProvider("paused", "http://jabber.org/protocol/chatstates", chatstate);
		pm.addExtensionProvider("inactive", "http://jabber.org/protocol/chatstates", chatstate);
		pm.addExtensionProvider("gone", "http://jabber.org/protocol/chatstates", chatstate);

		// 添加ping心跳处理
		pm.addIQProvider("ping", "urn:xmpp:ping", PingExtension.class);
		
		// VCard
		ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp", new VCardProvider());

		pm.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MUCUserProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/muc#admin", new MUCAdminProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/muc#owner", new MUCOwnerProvider());

		// GroupChatInvitation
		pm.addExtensionProvider("x", "jabber:x:conference", new GroupChatInvitation.Provider());

		// Offline Message Requests
		pm.addIQProvider("offline", "http://jabber.org/protocol/offline", new OfflineMessageRequest.Provider());
		// Offline Message Indicator
		pm.addExtensionProvider("offline", "http://jabber.org/protocol/offline", new OfflineMessageInfo.Provider());

		pm.addExtensionProvider("x", "jabber:x:data", new DataFormProvider());

		pm.addExtensionProvider("result", "urn:xmpp:mam:tmp", new MamResultExtension.Provider());
		pm.addExtensionProvider("forwarded", "urn:xmpp:forward:0", new MamForwardExtension.Provider());
		
		//添加好友列表处理
		pm.addIQProvider("x", "mcwill:cootalk:contactsmatch", new ContactsMatchQueryProvider());
		pm.addExtensionProvider("x", "mcwill:cootalk:contactsmatch", new ContactsMatchExtension.Provider());
		
		//延迟消息支持
		pm.addExtensionProvider("x", "jabber:x:delay", new DelayInformationProvider());
		
		pm.addExtensionProvider("x", "jabber:x:push", new PushInformationProvider());
	}

	public void setAutoReconnect(boolean paramBoolean) {
		this.autoreconnect = paramBoolean;
		EMLog.d(TAG, "set autoreconnect to:" + paramBoolean);
	}

	public boolean getAutoReconnect() {
		return this.autoreconnect;
	}

	/**
	 * Only records DISCONNECTED; reconnecting is left to the network receiver and the reconnection
	 * loop.
	 */
	private void onDisconnected() {
		EMLog.d(TAG, "on disconnected");
		mStatus = DISCONNECTED;
		if (this.isForcedDisconnect) {
			// do nothing here.
		}

	}

	/**
	 * Called from the constructor; a registration failure is only printed.
	 */
	public void registerConnectivityReceiver() {
		try {
			IntentFilter intentFilter = new IntentFilter(CONNECT_ACTION);
			EMLog.d(TAG, "register connectivity receiver.");
			context.registerReceiver(this.connectivityBroadcastReceiver, intentFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cached in a static field; login binds every session to this resource, "mobile".
	 */
	public static String getXmppResource(Context paramContext) {
		if(xmppResource == null){
			xmppResource = "mobile";
		}
		return xmppResource;
	}

	/**
	 * Returns "" instead of a null or empty device id.
	 */
	public static String getDeviceId(Context paramContext) {
		TelephonyManager telephonyManager = (TelephonyManager) paramContext.getSystemService(Context.TELEPHONY_SERVICE);
		String s = telephonyManager.getDeviceId();
		if (TextUtils.isEmpty(s))
			s = "";
		return s;
	}
	
	/**
	 * Attached by initConnection and reuse, and detached by cleanupConnection and the login
	 * failure path.
	 */
	private class XmppConnectionListener implements ConnectionListener {
		@Override
		public void connectionClosed() {
			EMLog.e(TAG, "connectionClosed");
			onDisconnected();
		}

		@Override
		public void connectionClosedOnError(Exception exception) {
			EMLog.e(TAG, "connectionClosedOnError in " + exception);
			
			// A close error whose message contains "conflict" turns auto-reconnect off, so the
			// loop stops retrying after this disconnect.
			if ( exception != null 
					&& exception.getMessage()!= null 
					&& exception.getMessage().contains("conflict")){
				
				setAutoReconnect(false);
				EMLog.e(TAG, "connection closed caused by conflict. set autoreconnect to false");
			}
			onDisconnected();
		}

		@Override
		public void reconnectingIn(int seconds) {
		}

		@Override
		public void reconnectionFailed(Exception exception) {
			EMLog.e(TAG, "xmpp con mgr reconnectionFailed:" + exception);
			onDisconnected();
		}

		@Override
		public void reconnectionSuccessful() {
			EMLog.d(TAG, "reconnectionSuccessful");
			EMLog.d(TAG, "send available presence after reconnected");
			Presence presence = new Presence(Presence.Type.available);
			connection.sendPacket(presence);
		}

	}


	/**
	 * Makes the privacy list "special" active. An XMPPException reaches login's catch, where it is
	 * only printed.
	 */
	void setBlackListActive() throws XMPPException {
		PrivacyListManager.getInstanceFor(connection).setActiveListName("special");
	}
	
	/**
	 * 延迟1秒发送拉取自由组历史消息的请求
	 * */
	public void asyncFectchArchMessage(String jid, int max) {
		EMLog.d(TAG, "asyncFectchArchMessage with " + jid + " limit " + max);
		mServiceHandler.removeMessages(WHAT_FETCH_PATCH_ARCHMESSAGE);
		Message msg = mServiceHandler.obtainMessage();
		msg.obj = jid;
		msg.arg1 = max;
		msg.what = WHAT_FETCH_PATCH_ARCHMESSAGE;
		mServiceHandler.sendMessageDelayed(msg,1000);
	}
	
	/**
	 * Used by code 18: no jid and a limit of 20.
	 */
	private void handleFetchArchMessage() {
		handleFetchArchMessage(null, 20);
	}
	
	/**
	 * Starts from the last stored timestamp for the jid and queries only while connected. The
	 * result's end time is stored before any message is processed: for all groups when jid is
	 * empty, otherwise for that jid. Each forwarded message then goes through processArchMessage,
	 * and an XMPPException is only printed.
	 */
	private void handleFetchArchMessage(String jid, int max) {
		
		EMLog.d(TAG, "handleFetchArchMessage");
		List<MamForwardExtension> mfeList = null;
		if (archiveManager == null) {
			archiveManager = new MessageArchiveManager(connection);
		}
		String start = EMChatDB.getInstance().findGroupLastTimeMsg(jid);
		
		try {
			if(connection != null && connection.isConnected()){
				mfeList = archiveManager.getHistoryMsg(jid, start, null, max);
				ArchMessageIqResult result = archiveManager.getArchMessageIqResult();
				if(result != null){
					if(TextUtils.isEmpty(jid)){
						EMChatDB.getInstance().updateAllGroupLastTimeMsg(result.getEnd());
					}else{
						EMChatDB.getInstance().updateGroupLastTimeMsg(jid, result.getEnd());
					}
				}
			}
			if (mfeList == null || mfeList.size() <= 0) {
				EMLog.d(TAG, "fetch arch message size is 0");
				return;
			}
			EMLog.d(TAG,
					"fetch arch message size is " + mfeList.size());

			for (MamForwardExtension mfe : mfeList) {
				processArchMessage(mfe);
			}

		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only groupchat messages that have a body become EMMessages. Messages from the current user
	 * are dropped twice: once by the nick after '/' and again by the parsed sender. Messages for
	 * unknown groups are dropped. A stored message is added and announced only if the database
	 * save succeeds.
	 */
	private void processArchMessage(MamForwardExtension mfe) {
		org.jivesoftware.smack.packet.Message xmppMsg = mfe.getMessage();
		if (xmppMsg == null) {
			return;
		}
		EMMessage msg = null;
		mfe.getDelayInfo();
		if (xmppMsg.getBody() == null || xmppMsg.getBody().equals("")) {
			return;
		}
		String fromJid = StringUtils.parseBareAddress(xmppMsg.getFrom());
		String content = xmppMsg.getBody();

		EMLog.d("chat",
				"fecth arch message from:" + fromJid + " body:" + content);

		// 作为自由组消息处理
		if (xmppMsg.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat) {
			String from = xmppMsg.getFrom();
			if (TextUtils.isEmpty(from)) {
				return;
			}
			// When there is no '/', lastIndexOf returns -1, so the whole from string is compared
			// with the current user.
			String userName = from.substring(from.lastIndexOf("/") + 1);

			// 忽略掉自己发送的消息
			if (EMChatManager.getInstance().getCurrentUser().equals(userName)) {
				return;
			}

			// 忽略掉没有消息内容的消息
			if (xmppMsg.getBody() == null || xmppMsg.getBody().equals("")) {
				return;
			}
			String from1 = StringUtils.parseBareAddress(xmppMsg.getFrom());
			String content1 = xmppMsg.getBody();
			EMLog.d("groupchatlistener",
					"groupchat listener receive msg from:" + from1 + " body:" + content1);

			if (xmppMsg.getType() != org.jivesoftware.smack.packet.Message.Type.groupchat) {
				return;
			}
			msg = MessageEncoder.parseXmppMsg(xmppMsg);
			if (msg == null) {
				return;
			}
			// 如果是自己发送的直接返回
			if (msg.getFrom().equals(EMChatManager.getInstance().getCurrentUser())) {
				EMLog.d(TAG,
						"fetch group message igore group msg sent from myself:"+ msg.toString());
				return;
			}

			// The group is looked up from the parsed recipient before processGroupMessage rewrites
			// to; the lookup depends on that order.
			if (EMGroupManager.getInstance().getGroup(EMContactManager.getGroupIdFromEid(msg.getTo())) == null) {
				EMLog.d(TAG,
						"processMessage receiver a msg from a no exist or wrong group. groupJid:"
								+ msg.getFrom());
				return;
			}
			processGroupMessage(xmppMsg, msg);
		}
		if (msg != null) {
			
			// An archived message without an id receives a timestamp string as its id.
			if (msg.getMsgId() == null) {
				msg.msgId = DateUtils.getTimestampStr();
			}
			// 如果是附件消息，异步下载文件
			if (msg.body instanceof FileMessageBody && msg.getType() != EMMessage.Type.FILE) {
				setLocalUrl(msg);
				boolean need_encrypted = msg.getBooleanAttribute("isencrypted", false);
				ReceiveMessageThread msgThread = new ReceiveMessageThread(msg, need_encrypted);
				this.recvThreadPool.execute(msgThread);
			} else {
				if(msg.getType() == EMMessage.Type.FILE){
					setLocalUrl(msg);
				}
				msg.status = EMMessage.Status.SUCCESS;
			}

			boolean isSuccess = EMChatDB.getInstance().saveMessage(msg);
			synchronized (obj) {
				if (isSuccess) {
					EMChatManager.getInstance().addMessage(msg);
					EMChatManager.getInstance().notifyMessage(msg);
				}
			}
		}
	}

	private void processGroupMessage(org.jivesoftware.smack.packet.Message message,
			EMMessage businessmsg) {
		String groupJid = message.getFrom();
		String username;
		String groupUserJid;
		int index = groupJid.indexOf("/");
		if (index > 0) {
			username = groupJid.substring(index + 1);
			groupUserJid = groupJid.substring(0, index);
		} else {
			EMLog.d("groupchatlistener", "the message is from muc itself");
			groupUserJid = groupJid;
			username = "EaseMobGroup";
		}

		String groupid = EMContactManager.getGroupIdFromEid(groupUserJid);
		EMLog.d("groupchatlistener",
				"group msg groupjid:" + groupUserJid + " groupid:" + groupid
						+ " usrname:" + username);
		businessmsg.setChatType(EMMessage.ChatType.GroupChat);
		businessmsg.setTo(groupid);
		businessmsg.setFrom(username);
		businessmsg.gate = EMMessage.getGateWayByJid(groupUserJid);
	}
	
	/**
	 * The file name is whatever follows the last '/' of remoteUrl; for example, ".../files/abc123"
	 * gives "abc123" under the image path. FILE messages use the sender's name through
	 * getLocalFileName, and unlisted types go to the video path.
	 */
	protected void setLocalUrl(EMMessage msg) {
		FileMessageBody fileBody = (FileMessageBody) msg.body;
		String fileName = fileBody.remoteUrl.substring(fileBody.remoteUrl
				.lastIndexOf("/") + 1);

		if(msg.type ==EMMessage.Type.IMAGE){
			fileBody.localUrl = PathUtil.getInstance().getImagePath()
					+ "/" + fileName;
		}else if(msg.type ==EMMessage.Type.VOICE){
			fileBody.localUrl = PathUtil.getInstance().getVoicePath()
					+ "/" + fileName;
		}else if (msg.type == EMMessage.Type.VIDEO){
			fileBody.localUrl = PathUtil.getInstance().getVideoPath()
					+ "/" + fileName;
		}else if (msg.type == EMMessage.Type.FILE){
			fileBody.localUrl = PathUtil.getInstance().getFilePath()
					+ "/" + getLocalFileName(fileBody.fileName, fileName);
		}else{
			fileBody.localUrl = PathUtil.getInstance().getVideoPath()
					+ "/" + fileName;
		}
	}

	private static String getLocalFileName(String name, String defaultName) {
		if (name == null) {
			return defaultName;
		}
		// Only the last path segment of the sender's name is kept, so "a/b/report.pdf" is stored
		// as "report.pdf". Null, empty, "." and ".." fall back to the name from the URL.
		String baseName = new File(name).getName();
		if (baseName.length() == 0 || ".".equals(baseName) || "..".equals(baseName)) {
			return defaultName;
		}
		return baseName;
	}
}
