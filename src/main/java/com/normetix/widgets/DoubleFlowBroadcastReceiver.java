/*
 * Bridges this app and the mcwill module over broadcasts: it receives module reports as AT strings
 * in the "data" extra of SEND_AT_EXTEND_RSP and answers with AT commands on SEND_AT_EXTEND_REQ. A
 * single shared instance comes from getDoubleFlowInstance, which also hands it the MyApp that
 * onReceive uses to reach the SIP service. Call reports (RING, CLIP, CONNECT, NO CARRIER) are
 * handled here directly when a SIP call is already running and not flagged mcwill-first. Otherwise
 * they are forwarded to the call screen or as CALL_CHANGED broadcasts. Registration, UID and
 * module-reset reports update default SharedPreferences, then reconfigure the module through the
 * static senders; getServiceState reads that stored state back.
 */
package com.normetix.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.normetix.service.SipService;
import com.normetix.service.impl.SipCallSessionImpl;
import com.norleto.start.MyApp;

/**
 * 双流业务：用于接收、发射mcwill广播。和mcwill应用交互。
 * 主要处理：mcwill业务的消息解析及处理逻辑；包括：广播发送和广播消息的解析，
 * 双流能力初始化
 */
public class DoubleFlowBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = DoubleFlowBroadcastReceiver.class.getCanonicalName();
    // mcwill服务定义的接受广播Action
    public static final String ACTION_MCWILL_AT_EXTEND_RSP = "android.intent.action.SEND_AT_EXTEND_RSP";
    // 向mcwill模块发送AT请求的广播Action
    public static final String ACTION_MCWILL_AT_EXTEND_REQ = "android.intent.action.SEND_AT_EXTEND_REQ";
    // mcwill呼叫状态变化广播Action
    public static final String ACTION_MCWILL_CALL_CHANGED = "com.ixsarex.mcwill.service.CALL_CHANGED";
    // mcwill服务状态广播Action
    public static final String ACTION_MCWILL_SERVICE_STATE = "android.intent.action.MCWILL_SERVICE_STATE";
    
    //广播携带标识mcwill呼叫的参数。 key
    public static final String KEY_MCWILL_CALL_EXTRA = "recevierAT";
    //广播携带标识mcwill 同步消息的参数。 key
    public static final String KEY_MCWILL_EXTEND_REQ_EXTRA = "data";
    //广播携带标识mcwill 来电查询提取来电号码的参数。 key
    public static final String KEY_IS_MCWILL_INCOMING_CALL_NUMBER = "incomingPhoneNumber";
    //广播携带标识mcwill 来电或者嘟嘟呼叫本业务标识。 key
    public static final String KEY_IS_MCWILL_CALL = "isMcWiLLCall";
    //广播携带标识mcwill 服务能力状态。 key
    public static final String KEY_MCWILL_SERVICE_STATE = "serviceState";
    //mcwill 用户标识UID。 key
    public static final String KEY_MCWILL_UID = "UID";

    /**
     * 向模块发送数据通道数据指令
     */
    public static final String AT_EXTEND_REQ_MEDIADATA = "AT+MEDIADATA=";
    
    /**
     * 设置/查询模块双流能力指令(0:单流   1:双流  )
     */
    public static final String AT_EXTEND_REQ_DSVCAP_SINGLE = "AT+DSVCAP=0,5,50";
    public static final String AT_EXTEND_REQ_DSVCAP_DUAL = "AT+DSVCAP=1,5,50";
    
    /**
     *设置模块双流模式指令(0: 单流   1: 双流 )
     */
    public static final String AT_EXTEND_REQ_DSVMODE_SINGLE = "AT+DSVMODE=0";
    public static final String AT_EXTEND_REQ_DSVMODE_DUAL = "AT+DSVMODE=1";
    
    /**
     * 查询用户注册状态指令
     */
    public static final String AT_EXTEND_REQ_CREG = "AT+CREG?";
    
    /**
     * 查询用户标识指令
     */
    public static final String AT_EXTEND_REQ_USERID = "AT+USERID?";
    
    /**
     * 设置呼叫信令转发模式 0:普通  1：+EXTEND
     */
    public static final String AT_EXTEND_REQ_SIGNALMODE_GENERAL = "AT+SIGNALMODE=0";
    public static final String AT_EXTEND_REQ_SIGNALMODE_EXTEND = "AT+SIGNALMODE=1";
    
    /**
     * 接听/挂断/拨号指令
     */
    public static final String AT_EXTEND_REQ_ATA = "ATA";//接听来电
    public static final String AT_EXTEND_REQ_ATH = "ATH";//挂断接听或者拨出的电话
    public static final String AT_EXTEND_REQ_ATD = "ATD";//拨打一个电话号码
    
    /**
     * 发送DTMF（Dual Tone Multi Frequency，双音多频）指令的前缀
     */
    public static final String AT_EXTEND_REQ_VTS = "AT+EXTENDDATA=AT+VTS=";
    
    
    /**
     * 模块上报数据通道数据
     */
    public static final String AT_EXTEND_RSP_MEDIADATA = "+EXTEND_RSP:+MEDIADATA";
    
    /**
     * 模块上报模块重启指示
     */
    public static final String AT_EXTEND_RSP_SYSRESET = "+EXTEND_RSP:+MEMINITIALIZED";
    
    /**
     * 模块来电振铃指示
     */
    public static final String AT_EXTEND_RSP_RING = "+EXTEND_RSP:RING";
    
    /**
     * 发生呼叫等待指示
     */
    public static final String AT_EXTEND_RSP_CCWA = "+EXTEND_RSP:+CCWA";
    
    /**
     * 呼叫建立指示
     */
    public static final String AT_EXTEND_RSP_CONNECT = "+EXTEND_RSP:CONNECT";//呼叫建立指示
    
    /**
     * 呼叫失败或者呼叫结束
     */
    public static final String AT_EXTEND_RSP_NOCARRIER = "+EXTEND_RSP:NO CARRIER";//呼叫失败或者呼叫结束
    
    /**
     * 附加服务（呼叫等待）业务通知
     */
    public static final String AT_EXTEND_RSP_CSSN = "+EXTEND_RSP:AT+CSSN";//附加服务（呼叫等待）业务通知
    
    /**
     * 模块来电显示指示
     */
    public static final String AT_EXTEND_RSP_CLIP = "+EXTEND_RSP:+CLIP";//模块来电显示指示
    
    /**
     * 模块上报网络注册状态
     */
    public static final String AT_EXTEND_RSP_CREG = "+EXTEND_RSP:+CREG";
    
    /**
     * 模块上报UID状态
     */
    public static final String AT_EXTEND_RSP_UID = "+EXTEND_RSP:+USERID";
    
    //静态对象信息
    private static DoubleFlowBroadcastReceiver myDoubleFlowBroadcastReceiver = null;//双流广播接收对象
    private  MyApp app; //应用对象，主要是获取mcwill服务对象
    Intent test = new Intent(ACTION_MCWILL_AT_EXTEND_REQ);//AT请求广播对象

    
    /**
     * Creates the shared instance only once, but overwrites app on every call, so onReceive always
     * uses the MyApp from the most recent call; the constructor never sets app.
     */
    public static DoubleFlowBroadcastReceiver getDoubleFlowInstance(MyApp app){
    	if(myDoubleFlowBroadcastReceiver==null){
    		myDoubleFlowBroadcastReceiver = new DoubleFlowBroadcastReceiver();
    	};
    	myDoubleFlowBroadcastReceiver.app=app;//获取mcwill服务对象
    	return myDoubleFlowBroadcastReceiver;
    }
    
    /**
     * Private, so instances can only be obtained through getDoubleFlowInstance.
     */
    private DoubleFlowBroadcastReceiver() {
    	//不做操作
	}
    

    
    /**
     * Equals 23: the 22 characters of "+EXTEND_RSP:+MEDIADATA" plus one separator, so
     * "+EXTEND_RSP:+MEDIADATA:abcd" yields "abcd" at the substring below.
     */
    int startPoint = AT_EXTEND_RSP_MEDIADATA.length()+1;
    String prefix = "AT+EXTENDDATA=" + AT_EXTEND_REQ_MEDIADATA;
    int count = 0;

    /***************************************************************************************
     * 功能：接受mcwill服务发来的广播，这里是数据的接收处理对象
     * 主要负责内容如下：
     * 1.模块上报的媒体数据交给本地sip服务
     * 2.系统参数--初始化设置
     * 3.信令转发：mcwill-->本地sip
     */
	@Override
	public void onReceive(final Context context, Intent intent) {
		// 对接收的mcwill消息进行处理
		if (intent.getAction().equals(ACTION_MCWILL_AT_EXTEND_RSP)) {
			//本地sip服务接口句柄参数初始化，信令转发和媒体流接收需要调用本地sip服务
			boolean hasSipCall= false;//本地sip服务接口句柄参数
			// Both flags stay false if the lookup below throws, which sends every call report down
			// the mcwill call-screen path rather than the "SIP call already running" path.
			boolean isMcWiLLCall= false;//本地sip服务接口句柄参数
    		try {
				// hasSipCall && !isMcWiLLCall is the test used by every call branch below for "a
				// SIP call owns the device, so mcwill only adds a media stream".
				hasSipCall = app.getSipService().hasSipCall();
				isMcWiLLCall = app.getSipService().mcWillCallFirst(); 
			} catch (Exception e) { 
				Log.e(TAG,"SIP  service Exception ", e);
			} 
			//这里一般是对信令的转发处理
			String receiveAT = intent.getStringExtra(KEY_MCWILL_EXTEND_REQ_EXTRA);
			//判断消息类型，指令主要分为两类：
			//一类指令：mcwill透传AT指令响应
			//二类指令：双流能力广播消息，如网络注册，网络状态等
			if (receiveAT.startsWith("+EXTEND_RSP:")) {
				
			// 一：mcwill接收通道接收数据 
			if (receiveAT.startsWith(AT_EXTEND_RSP_MEDIADATA)) {
				//mcwill 媒体数据交给本地sip服务
				try {
					//判断本地sip服务接口句柄存在和设备机型，本地sip服务接口句柄实现onMcuaRx方法
					if (app.getSipService() != null && Build.MODEL.equalsIgnoreCase("mi150")) {
						// Media data is passed on only when the SIP service exists and the device
						// model is "mi150", ignoring case; on any other model the payload is
						// dropped without a log.
						app.getSipService().onMcuaRx(receiveAT.substring(startPoint));
					}
				} catch (RemoteException e) {
					Log.e(TAG, "onMcuaRx RemoteException------>" + e);
				}
			} else if (receiveAT.equals(AT_EXTEND_RSP_RING)) {//来电振铃指示
				Log.d(TAG, "RING有来电事件");
				//已有sip呼叫，直接接听mcwill呼叫
				if (hasSipCall&&isMcWiLLCall == false) { 
					//双流业务有来电呼叫时，直接接听呼叫即可
					// 告诉模块接通来电
					Intent intent1 = new Intent(ACTION_MCWILL_AT_EXTEND_REQ);
					// Tells the module to answer the ringing call at once, with no call screen,
					// because the SIP call is already on screen.
					intent1.putExtra(KEY_MCWILL_EXTEND_REQ_EXTRA, AT_EXTEND_REQ_ATA);   
					context.sendBroadcast(intent1); //mcwill接听电话
					//打开mcwill媒体流接收
					try {
						//hasMcWillCall为是否有mcwill呼叫标识
						app.getSipService().setHasMcWillCall(true);
						// The flag and the stream opened here are undone together, in the same
						// order, by the NO CARRIER branch below.
						app.getSipService().openMediaStream();
					} catch (RemoteException e) {
						Log.e(TAG,"mcwill openMediaStream RemoteException", e);
					} 
					Log.d(TAG,"已有SIP呼叫，建立双流直接接听mcwill呼叫。ATA");
					// Returning here means no call-screen activity is started for this ring.
					return; 
				}else{//采用mcwill发送AT指令与接听
					//启动来电界面，并标识为mcwill来电
					SipCallSessionImpl callInfo = new SipCallSessionImpl();
					callInfo.setIncoming(true);
					callInfo.setCallState(2);//来电状态
					Intent mIntent = SipService.buildCallUiIntent(context, callInfo);
					// Both extras let the call screen tell this incoming call apart from a SIP
					// call; the raw RING string is passed unchanged.
					mIntent.putExtra(KEY_MCWILL_CALL_EXTRA, AT_EXTEND_RSP_RING); 
					mIntent.putExtra(KEY_IS_MCWILL_CALL, true);
					context.startActivity(mIntent);
					Log.d(TAG,"发送来电广播");
				} 
			}  else if (receiveAT.startsWith(AT_EXTEND_RSP_CLIP)) {
				Log.d(TAG,"+CLIP来电显示事件，来电号码："+receiveAT.substring(AT_EXTEND_RSP_CLIP.length()));
				// Skips one more character than the log line above, dropping the separator, so
				// "+EXTEND_RSP:+CLIP 1234" gives "1234".
				final String phoneNum = receiveAT.substring(AT_EXTEND_RSP_CLIP.length()+1);
				//已有sip呼叫；不再处理
				if (hasSipCall&&isMcWiLLCall == false) { 
					Log.d(TAG,"尚有一路SIP呼叫，不做处理。"); 
				}else{
					// A Handler built without a looper uses the current thread's looper, which for
					// onReceive is the main thread. The 500 ms delay gives the call screen started
					// by RING time to appear before the number arrives.
					Handler mHandler = new Handler();  
				    mHandler.postDelayed(new Runnable() {  
				            public void run() {  
				            	//延迟发送来电显示广播
								Intent clipIntent = new Intent(ACTION_MCWILL_CALL_CHANGED);
								clipIntent.putExtra(KEY_MCWILL_EXTEND_REQ_EXTRA, AT_EXTEND_RSP_CLIP);
								clipIntent.putExtra(KEY_IS_MCWILL_INCOMING_CALL_NUMBER, phoneNum);
								context.sendBroadcast(clipIntent); 
								Log.d(TAG,"发送来电显示事件广播");
				            }  
				        }, 500);
					
				}
			} else if (receiveAT.equals(AT_EXTEND_RSP_CONNECT)) {//呼叫建立指示
				Log.d(TAG,"呼叫建立指示");  
				//已有sip呼叫，不做处理
				if (hasSipCall&&isMcWiLLCall == false) { 
					Log.d(TAG,"尚有一路SIP呼叫，不做处理。"); 
				}else{
					//发送呼叫状态变化广播
					Intent connectIntent = new Intent(ACTION_MCWILL_CALL_CHANGED);
					// Listeners on CALL_CHANGED receive the raw response constant and must compare
					// against it.
					connectIntent.putExtra(KEY_MCWILL_EXTEND_REQ_EXTRA, AT_EXTEND_RSP_CONNECT);
					context.sendBroadcast(connectIntent); 
					Log.d(TAG,"发送呼叫建立广播");
				}
			} else if (receiveAT.equals(AT_EXTEND_RSP_NOCARRIER)) {//呼叫失败或者呼叫结束
				Log.d(TAG,"呼叫失败或者呼叫结束"); 
				//已有sip呼叫，只关闭mcwill媒体流
				if (hasSipCall&&isMcWiLLCall == false) { 
					//关闭媒体接收
					try {
						// Clears the mcwill flag and closes only the mcwill stream, leaving the
						// SIP call running.
						app.getSipService().setHasMcWillCall(false);
						//关闭mcwill媒体流接收
						app.getSipService().closeMediaStream();
					} catch (RemoteException e) {
						Log.e(TAG,"mcwill openMediaStream RemoteException", e); 
					} 
					Log.d(TAG,"尚有一路SIP呼叫，直接关闭mcwill MediaStream");
				}else{
					//发送呼叫状态变化广播
					Intent connectIntent = new Intent(ACTION_MCWILL_CALL_CHANGED);
					// With no SIP call in the way, the hang-up is forwarded so the call screen can
					// close.
					connectIntent.putExtra(KEY_MCWILL_EXTEND_REQ_EXTRA, AT_EXTEND_RSP_NOCARRIER);
					context.sendBroadcast(connectIntent); 
					Log.d(TAG,"发送挂机广播");
				} 
			} else if (receiveAT.startsWith(AT_EXTEND_RSP_CCWA)) {//发生呼叫等待指示
				// Call-waiting reports are only logged; no state changes.
				Log.d(TAG,"发生呼叫等待指示");
			}  else if (receiveAT.startsWith(AT_EXTEND_RSP_CSSN)) {//附加服务（呼叫等待）业务通知
				// Supplementary-service reports are likewise only logged.
				Log.d(TAG,"附加服务（呼叫等待）业务通知");
			} 
			
			
			// 二：网络状态初始化指示
			else if (receiveAT.startsWith(AT_EXTEND_RSP_CREG)) { 
				// +EXTEND_RSP:+CREG:1 表示网络注册成功，设置双流能力；
				// 其他值表示网络注册异常，设置模块双流业务状态为禁用
				int cregState = Integer.parseInt(receiveAT.substring(receiveAT.length()-1));//取末位的注册状态
				// The state is parsed from the last character only: "+EXTEND_RSP:+CREG:1" gives 1,
				// and "+EXTEND_RSP:+CREG:0,5" gives 5, which lands in the disabled branch.
				SharedPreferences mSetting = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
				SharedPreferences.Editor editor = mSetting.edit();
				Log.d(TAG, "<----------模块上报CREG网络状态指令 -------->"+cregState );
				// Only 1 enables dual-stream capability and loads dual-stream info; the dual
				// stream mode itself is not sent here. Any other value stores 0 and forces single
				// capability and single mode.
				if (cregState == 1) { 
					editor.putInt(KEY_MCWILL_SERVICE_STATE, 1);//mcwill服务状态为1，可与不可标识
					//1：设置AP端能力，默认是双流业务AP端支持。
					setDsvcapMode(context,AT_EXTEND_REQ_DSVCAP_DUAL);
					//2、初始化mcwill双流信息
					MyApp.getInstance().mcwillDoubleStreamInfo();
				} else {  
					editor.putInt(KEY_MCWILL_SERVICE_STATE, 0);
					setDsvcapMode(context,AT_EXTEND_REQ_DSVCAP_SINGLE);//单流业务
					setDsvMode(context,AT_EXTEND_REQ_DSVMODE_SINGLE);//设置为音频，非双流业务
				}
				// commit writes the state synchronously before onReceive returns, so
				// getServiceState sees it at once.
				editor.commit();
			// 三：获取用户标识
			} else if (receiveAT.startsWith(AT_EXTEND_RSP_UID)) {  
				SharedPreferences mSetting = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
				SharedPreferences.Editor editor = mSetting.edit();
				// Stores the whole response string, prefix included, not just the identifier.
				editor.putString(KEY_MCWILL_UID, receiveAT);//记录用户UID信息
				editor.commit(); 
				Log.d(TAG,"用户标识UID查询指令响应--->" + receiveAT);				
				
			// 四：模块重启指令
			} else if (receiveAT.startsWith(AT_EXTEND_RSP_SYSRESET)) {//模块重启
				Log.d(TAG,"模块重启指令>>>>>>>>>");
				SharedPreferences mSetting = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
				SharedPreferences.Editor editor = mSetting.edit();
				// Marks the service disabled until a fresh CREG report re-enables it.
				editor.putInt(KEY_MCWILL_SERVICE_STATE, 0);//禁用 
				editor.commit();
				//指令恢复为初始化
				setDsvcapMode(context,AT_EXTEND_REQ_DSVCAP_SINGLE);//单流业务
				setDsvMode(context,AT_EXTEND_REQ_DSVMODE_SINGLE);//设置为音频，非双流模式
				// Puts the module back in +EXTEND signalling mode so that call reports keep
				// arriving with the +EXTEND_RSP: prefix this receiver matches on.
				setSignalMode(context,AT_EXTEND_REQ_SIGNALMODE_EXTEND);//信令转发
				//重新获取CREG状态
				Intent intent1 = new Intent(ACTION_MCWILL_AT_EXTEND_REQ);
				intent1.putExtra(KEY_MCWILL_EXTEND_REQ_EXTRA, AT_EXTEND_REQ_CREG);
				// The CREG query is sent last, so the CREG branch above sets the final state after
				// the reset defaults.
				context.sendBroadcast(intent1); 
			}else{
				// Any other +EXTEND_RSP: report is only logged; strings without that prefix are
				// ignored with no log at all.
				Log.d(TAG,"其他指令响应--->" + receiveAT);
			} 
		}
		}
		
	}  
	/**
	 * 功能：广播消息发送方法，此方法为静态方法可以在多个地方调用
	 * 下发双流能力配置指令
	 */
    public static void setDsvcapMode(Context context,String at) {
		// Sends the given command unchanged; callers pick the single or dual constant.
		Intent intent2 = new Intent(ACTION_MCWILL_AT_EXTEND_REQ);
		intent2.putExtra(KEY_MCWILL_EXTEND_REQ_EXTRA, at);
		context.sendBroadcast(intent2); 
		Log.d(TAG,"下发双流能力配置指令 （0：本地处理语音包；1：AP处理）---------> " + at);
	}
    /**
	 * 功能：广播消息发送方法，此方法为静态方法可以在多个地方调用
	 * 下发双流模式配置指令，参数两种1）单流 AT+DSVMODE=0； 2）双流 AT+DSVMODE=1
	 * 存在一路sip呼叫时固定下发单流
	 */
    public static void setDsvMode(Context context,String at) {
		//存在一路sip呼叫时，强制为单流模式
    	boolean isSip=false;
    	// Uses MyApp.getInstance() because the method is static and cannot see the instance's app
    	// field.
    	try {
			if(MyApp.getInstance().getSipService() != null && MyApp.getInstance().getSipService().hasSipCall()){
				isSip=true;
			}
		} catch (Exception e) {
			// Any failure leaves isSip false, so the caller's requested mode is sent.
			e.getMessage();
		}
		if(isSip){
			// A running SIP call forces single mode even when dual was requested.
			at = AT_EXTEND_REQ_DSVMODE_SINGLE;
		}
		Intent intent = new Intent(ACTION_MCWILL_AT_EXTEND_REQ);
		intent.putExtra(KEY_MCWILL_EXTEND_REQ_EXTRA, at);
		context.sendBroadcast(intent);
		Log.d(TAG,"下发双流模式配置指令 （0：单流；1：双流）-----> " + at);

	}
   /**
	 * 功能：广播消息发送方法，此方法为静态方法可以在多个地方调用
	 * 呼叫模式下发指令信令转发模式 0:普通  1：+EXTEND
	 */
    public static void setSignalMode(Context context,String at) {
		// Sends the signalling-mode command as given, with no SIP-call check.
		Intent intent = new Intent(ACTION_MCWILL_AT_EXTEND_REQ);
		intent.putExtra(KEY_MCWILL_EXTEND_REQ_EXTRA, at);
		context.sendBroadcast(intent);
		Log.d(TAG,"下发呼叫信令转发模式配置指令 （0：普通。 1：扩展）-------> " + at);

	}
    
	/**
	 * 功能：获取mcwill服务状态静态方法
	 */
    public static int getServiceState(Context context){
    	SharedPreferences mSetting = PreferenceManager.getDefaultSharedPreferences(context);
		// 3 means no state has been stored yet, as opposed to the 0 or 1 written by onReceive.
		int serviceState = mSetting.getInt(KEY_MCWILL_SERVICE_STATE, 3);//未保存时默认为3
		return serviceState;
    }
    
    
}
