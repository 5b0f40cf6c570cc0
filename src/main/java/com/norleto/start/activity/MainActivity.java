/*
 * Hosts the main tabbed pager and drives the contact-sync flow around it. Sync steps are requests
 * on CMTContactService whose results come back as NotificationCenter ids, handled in
 * didReceivedNotification. Depending on stored preference flags, these can prompt the user to
 * upload contacts, show a spinner until the upload result arrives, and store the server's daily
 * sync hour to schedule a repeating alarm. The class also listens to the chat SDK for message and
 * group events, and to acknowledgement, logout and conflict broadcasts. A conflict leads to a
 * dialog that sends the user back to login.
 */
package com.norleto.start.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.easemob.user.CMTContactService;
import com.easemob.user.ContactManager;
import com.easemob.user.Document;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.EaseMobUserConfig;
import com.easemob.user.SharedPreferencesUtil;
import com.easemob.user.facebookdao.AgentBean;
import com.easemob.user.net.ResponsePojo;
import com.easemob.user.service.NotificationCenter;
import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.adapter.CamTalkFragmentAdapter;
import com.norleto.start.fragment.SettingFragment;
import com.norleto.start.utils.AndroidUtilities;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.PreferenceUtils;
import com.norleto.start.utils.SMTLog;
import com.norleto.start.utils.ToastUtil;
import com.viewpagerindicator.TabPageIndicator;
import com.ixsarex.chat.EMChat;
import com.ixsarex.chat.EMChatConfig;
import com.ixsarex.chat.EMChatDB;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMConversation;
import com.ixsarex.chat.EMGroup;
import com.ixsarex.chat.EMGroupManager;
import com.ixsarex.chat.EMMessage;
import com.ixsarex.chat.EMNotifier;
import com.ixsarex.chat.GroupChangeListener;
import com.ixsarex.chat.MessageEncoder;
import com.ixsarex.chat.TextMessageBody;
import com.ixsarex.exceptions.EaseMobException;

import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

public class MainActivity extends BaseActivity implements
		NotificationCenter.NotificationCenterDelegate,SettingFragment.onSettingIndexInterface{
	protected static final String TAG = "MainActivity";
	private CamTalkFragmentAdapter camTalkFragmentAdapter;
	/**
	 * Set to true when the conflict dialog is first shown. Only onNewIntent checks it; the
	 * "conflict" broadcast path calls showConflictDialog without checking.
	 */
	private boolean isConflictDialogShow;
	private ViewPager viewPager;
	/**
	 * Read from the launching intent's "loggedin" extra in setUpView; if false,
	 * matchDataFromServer sends no sync request.
	 */
	private boolean loggedin;
	private String langage;
	/**
	 * Both listener instances are kept so onDestroy can remove exactly the objects that setUpView
	 * registered.
	 */
	private MyMsgDataChangedListener msgListener;
	private MyGroupChangeListener groupListener;
	@Override
	protected int getContentViewID() {
		return R.layout.activity_launcher;
	}

	/**
	 * Does not call super, so the framework does not write the pager's fragment or view state into
	 * the bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The stored token is loaded only when the config has none, so a token that is already set
		// is kept.
		if (EMChatConfig.getInstance().AccessToken == null) {
			EMChatConfig.getInstance().AccessToken = EMUserManager.getAccessToken(this);
		}
    	// If this starts DialogActivity, validation waits for onActivityResult. On first
    	// activation it is skipped here and reached later through notification id 46.
    	boolean show = showCheckPersonInfoComp();
    	String user = EMUserManager.getInstance().getCurrentUserName();
    	boolean isFirst = PreferenceUtils.getInstance(CTX).getFirstActivation(user);
    	//非激活页面且不选择弹出框才允许走契约校验
    	if(!show && !isFirst){
    		doValidateDeviceId();
    	}
	}
	/**
	 * 验证设备ID
	 */
	private void doValidateDeviceId(){
		//用户选择确定且正确上传后才能继续走差异比较
		if(SharedPreferencesUtil.getInstance().isCancelOrSure(this) && SharedPreferencesUtil.getInstance().getMetOperationSuccess(this)){
			// Both flags true means the user agreed to upload and the last upload succeeded, so
			// the server check runs. Its response arrives as notification id 35.
			CMTContactService.getInstance().doValidateDeviceId();
		}else if(!SharedPreferencesUtil.getInstance().getMetOperationSuccess(this) && SharedPreferencesUtil.getInstance().isCancelOrSure(this)){
			new AlertDialog.Builder(this).setTitle(
					getString(R.string.title_name)).setMessage(R.string.merge_title)
					.setPositiveButton(R.string.ok,
							new OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The spinner started here stays up until notification 36 or
									// 29 dismisses it.
									CMTContactService.getInstance().doUploadContact();//上传
									mPdialog = new ProgressDialog(MainActivity.this);
									mPdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									mPdialog.setTitle(getString(R.string.title_name));
									mPdialog.setMessage(getString(R.string.processing));
									mPdialog.show();
								}

							})
					.setNegativeButton(R.string.cancel,
							new OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Storing false makes later calls of doValidateDeviceId skip
									// both branches until the flag is set true again, as the
									// first-upload prompt for result 0 does.
									SharedPreferencesUtil.getInstance()
											.setCancelOrSure(
													MainActivity.this, false);
										
								}

							}).setCancelable(false).create().show();
		}
	}
	/**
	 * find views
	 */
	@Override
	protected void findViewById() {
		this.setTheme(R.style.StyledIndicators);
		viewPager = (ViewPager) this.findViewById(R.id.pager);
	}

	/**
	 * init view
	 */
	@Override
	protected void setUpView() {
		camTalkFragmentAdapter = new CamTalkFragmentAdapter(
				getSupportFragmentManager(), this);
		viewPager.setAdapter(camTalkFragmentAdapter);
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);
		camTalkFragmentAdapter.notifyDataSetChanged();
		viewPager.setCurrentItem(0);
		
		// The chat listeners are kept in fields so that onDestroy can remove the same instances.
		initSource();
		initBroadcastReceiver();

		EMChat.getInstance().setAppInited();
		EMChatManager.getInstance().addMsgDataChangedListener(msgListener = new MyMsgDataChangedListener());
		EMGroupManager.getInstance().addGroupChangeListener(groupListener = new MyGroupChangeListener());
		// This extra is read once per instance here; onNewIntent does not update it.
		loggedin = getIntent().getBooleanExtra("loggedin", false);
		Locale locale = getResources().getConfiguration().locale;  
		langage = locale.getLanguage();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		newConfig.locale.getLanguage().equals(langage);
		Log.d(TAG, "onConfigChanged.............");
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * The daily contact upload (AlarmBroadcastReceiver) at the stored hour of the day, from its
	 * next coming.
	 */
	private void scheduleContactUpload() {
		Calendar at = Calendar.getInstance();
		// The stored sync value is cast to int and used as the hour. Minutes and seconds are
		// zeroed, so the alarm fires on the hour.
		at.set(Calendar.HOUR_OF_DAY, (int) SharedPreferencesUtil.getInstance().getSyncTimeDaily(this));
		at.set(Calendar.MINUTE, 0);
		at.set(Calendar.SECOND, 0);
		// If today's slot has already passed, the first trigger moves to tomorrow. Example: stored
		// hour 3 and current time 10:15 gives today 03:00, which has passed, so the first trigger
		// is tomorrow 03:00, then every day after.
		if (at.getTimeInMillis() < System.currentTimeMillis()) {
			at.add(Calendar.DAY_OF_MONTH, 1);
		}
		((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY, SharedPreferencesUtil.getInstance().getPendingIntent(this));
	}

	/**
	 * 每次切入前台，首先校验个人相关信息，其次请求差异契约
	 * @param loggedin
	 */
	private void matchDataFromServer(boolean loggedin){
		// Runs on every notification 40. The branch depends on the per-user first-activation flag.
		if (loggedin) {
			//先判断是否是激活
			String user = EMUserManager.getInstance().getCurrentUserName();
			// The flag is cleared before the requests, so the first notification after activation
			// checks personal info and uploads the newest contacts, and every later one requests a
			// diff.
			if(PreferenceUtils.getInstance(CTX).getFirstActivation(user)){//激活首先校验个人数据
				PreferenceUtils.getInstance(CTX).setFirstActivation(user, false);//改变启动状态
				CMTContactService.getInstance().doCheckPersonalInfo();
				//其次上传最新的契约
				CMTContactService.getInstance().doRequestNewUploadContacts();
			}else{
				// 其次请求差异
			    CMTContactService.getInstance().doRequestCalculateContactDiff();
			}
		}
	}
	

	public void showKeyboard() {
		// Caching is turned off and the adapter is set again so the pager asks for its pages anew
		// with the new keyboard flag.
		camTalkFragmentAdapter.isCached(false);
		camTalkFragmentAdapter.isShowKeyboard(true);
		viewPager.setAdapter(camTalkFragmentAdapter);
	}



	public void closeKeyboard() {
		camTalkFragmentAdapter.isCached(false);
		camTalkFragmentAdapter.isShowKeyboard(false);
		viewPager.setAdapter(camTalkFragmentAdapter);
	}

	

	/**
	 * 刷新resume
	 */
	@Override
	protected void loadAndShowData() {

	}

	@Override
	protected void onClickEvent(View view) {
		
	}

	

	@Override
	protected void onResume() {
		super.onResume();
		
		// Ids 40 and 17 are removed only in onDestroy, so they are still delivered while paused.
		// Ids 35, 36, 29 and 46 are delivered only while resumed.
		NotificationCenter.getInstance().addObserver(this, 40);//监听服务通知
		NotificationCenter.getInstance().addObserver(this, 35);//验证设备ID返回
		NotificationCenter.getInstance().addObserver(this, 36);//上传契约返回
		NotificationCenter.getInstance().addObserver(this, 29);//上传契约失败
		NotificationCenter.getInstance().addObserver(this, 46);
		NotificationCenter.getInstance().addObserver(this, 17);
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "MainActivity onPause");
		
		NotificationCenter.getInstance().removeObserver(this, 35);
		NotificationCenter.getInstance().removeObserver(this, 36);
		NotificationCenter.getInstance().removeObserver(this, 29);
		NotificationCenter.getInstance().removeObserver(this, 46);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "MainActivity onDestroy");
		
		NotificationCenter.getInstance().removeObserver(this, 40);
		NotificationCenter.getInstance().removeObserver(this, 17);
		EMChatManager.getInstance().getMsgDataChangedListeners().remove(msgListener);
		EMGroupManager.getInstance().removeGroupChangeListener(groupListener);
		super.onDestroy();
		// Both receivers were registered in setUpView through initBroadcastReceiver.
		unregisterReceiver();
		// Dismissed so its window is not left attached to the destroyed activity.
		if(conflictDialog !=  null){
			conflictDialog.dismiss();
			conflictDialog = null;
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A conflict delivered through a new intent shows the dialog only if it has not already
		// been shown by this instance.
		if (intent.getBooleanExtra("conflict", false) && !isConflictDialogShow) {
			showConflictDialog();
		}
	}

	/**
	 * 初始化数据
	 */
	private void initSource() {
		// 初始化contact SDK
		EaseMobUserConfig.getInstance().displayNameOrder = AndroidUtilities.getViewOrder(this);
		EaseMobUserConfig.getInstance().sortOrder = AndroidUtilities.getSortOrder(this);
	}
	/**
	 * Reused across showings and set to null when OK is pressed, so the next conflict builds a
	 * fresh one.
	 */
	private AlertDialog.Builder conflictBuilder;
	/**
	 * The group callbacks post all UI work through runOnUiThread. The nickname change in
	 * onInvitationReceived and the message save in onApplicationAccept run on the calling thread.
	 */
	private class MyGroupChangeListener implements GroupChangeListener {

		@Override
		public void onInvitationReceived(final String groupId, final String groupName, final String inviter,
				String reason) {

			// Invitations for groups missing from the local group list are ignored.
			boolean hasGroup = false;
			for (EMGroup group : EMGroupManager.getInstance().getAllGroups()) {
				if (group.getGroupId().equals(groupId)) {
					hasGroup = true;
					break;
				}
			}
			if (!hasGroup)
				return;

			runOnUiThread(new Runnable() {
				public void run() {
					// If the group list screen is on top, it is refreshed by calling onResume on
					// its static instance.
					if (CommonUtils.getTopActivity(MainActivity.this).equals(GroupRoomsActivity.class.getName())) {
						GroupRoomsActivity.instance.onResume();
					}
					String inviters = inviter;
					if (CommonUtils.getTopActivity(MainActivity.this).equals(ChatActivity.class.getName())) {
						ChatActivity.activityInstance.handleInvitedForKickedRoom(groupId);
						// A leading "00" in the inviter is shown as "+", e.g. "0044123" becomes
						// "+44123". In this branch the group name argument is an empty string.
						if (inviters.startsWith("00")) {
							inviters = "+" + inviters.substring(2);
						}
						ToastUtil.showShort(CTX, String.format(getString(R.string.group_invited_hit), inviters,""));
					} else {
						if (inviters.startsWith("00")) {
							inviters = "+" + inviters.substring(2);
						}
						ToastUtil.showShort(CTX, String.format(getString(R.string.group_invited_hit), inviters,groupName));
					}

				}
			});
			// The current user's nick is applied in the joined group. A failure is only printed.
			EMUser currentUser = EaseMobUserConfig.getInstance().getCurrentUser();
			try {
				EMGroupManager.getInstance().changeNickName(groupId, currentUser.getNick());
			} catch (EaseMobException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onInvitationAccpted(String groupId, String inviter, String reason) {

		}

		@Override
		public void onInvitationDeclined(String groupId, String invitee, String reason) {

		}

		@Override
		public void onUserRemoved(String groupId, final String groupName) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (CommonUtils.getTopActivity(MainActivity.this).equals(GroupRoomsActivity.class.getName())) {
							GroupRoomsActivity.instance.onResume();
						}
						ToastUtil.showShort(CTX, String.format(getString(R.string.group_has_removed_hit), groupName));
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("###", "refresh exception " + e.getMessage());
					}
				}
			});
		}

		@Override
		public void onGroupDestroy(final String groupId, String groupName) {
			runOnUiThread(new Runnable() {
				public void run() {

					if (CommonUtils.getTopActivity(MainActivity.this).equals(GroupRoomsActivity.class.getName())) {
						GroupRoomsActivity.instance.onResume();
					}
					ToastUtil.showShort(CTX, R.string.group_has_destroyed_hit_2);
				}
			});
		}

		@Override
		public void onApplicationReceived(String groupId, String groupName, String applyer, String reason) {

		}

		@Override
		public void onApplicationAccept(String groupId, String groupName, String accepter) {
			// Builds a local received text message from the accepter to the group with a random
			// id, then saves it and raises a new-message notification.
			EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
			msg.setChatType(EMMessage.ChatType.GroupChat);
			msg.setFrom(accepter);
			msg.setTo(groupId);
			msg.setMsgId(UUID.randomUUID().toString());
			msg.addBody(new TextMessageBody(accepter + "同意了你的群聊申请"));
			// 保存同意消息
			EMChatManager.getInstance().saveMessage(msg);
			// 提醒新消息
			EMNotifier.getInstance(getApplicationContext()).notifyOnNewMsg();

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (CommonUtils.getTopActivity(MainActivity.this).equals(GroupRoomsActivity.class.getName())) {
						GroupRoomsActivity.instance.onResume();
					}
				}
			});
		}

		@Override
		public void onApplicationDeclined(String groupId, String groupName, String decliner, String reason) {

		}

		@Override
		public void onError(int error, String message) {
		}

		@Override
		public void onNickChanged(String groupId, String nick, String nickFrom) {
		}
	}

	private void initBroadcastReceiver() {
		// 注册一个ack回执消息的BroadcastReceiver
		IntentFilter ackMessageIntentFilter = new IntentFilter(EMChatManager.getInstance().getAckMessageBroadcastAction());
		// Priority 3 orders this receiver among others for the same ordered broadcast. Every path
		// of the receiver aborts, so lower-priority receivers do not get the acknowledgement.
		ackMessageIntentFilter.setPriority(3);
		registerReceiver(ackMessageReceiver, ackMessageIntentFilter);

		IntentFilter logOutIntentFilter = new IntentFilter("logout");
		registerReceiver(logOutReceiver, logOutIntentFilter);
		
		// The same receiver is registered twice, once per action. A single unregisterReceiver call
		// removes both filters.
		logOutIntentFilter = new IntentFilter("conflict");
		registerReceiver(logOutReceiver, logOutIntentFilter);

	}

	private BroadcastReceiver ackMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String msgid = intent.getStringExtra("msgid");
			String from = intent.getStringExtra("from");
			// Marks the acknowledged message and, if it carries the "isReadedDestoryMsg"
			// attribute, deletes it from both the conversation and the chat database.
			EMConversation conversation = EMChatManager.getInstance().getConversation(from);
			if (conversation != null) {
				EMMessage msg = conversation.getMessage(msgid);
				if (msg != null) {
					msg.isAcked = true;
				}
				// An unknown message id ends handling early, but the broadcast is still aborted.
				if (msg == null) {
					abortBroadcast();
					return;
				}
				boolean isReadedDestoryMsg = msg.getBooleanAttribute("isReadedDestoryMsg", false);

				// 删除阅后即焚消息
				if (isReadedDestoryMsg) {
					conversation.removeMessage(msgid);
					EMChatDB.getInstance().deleteMessage(msgid);
				}
			}
			abortBroadcast();
		}
	};
	private BroadcastReceiver logOutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A null intent or any other action is ignored. "logout" closes this activity, and
			// "conflict" shows the offline dialog.
			if(intent != null){
				String action = intent.getAction();
				if("logout".equals(action)){
					finish();
				}else if("conflict".equals(action)){
					showConflictDialog();
				}
			}
		}
	};

	public void unregisterReceiver() {
		// Called from onDestroy after super.onDestroy.
		if (ackMessageReceiver != null)
			unregisterReceiver(ackMessageReceiver);
		if (logOutReceiver != null)
			unregisterReceiver(logOutReceiver);
	}

	public Activity getMainActivity() {
		return this;
	}

	// 处理被踢返回的广播，重新登录
	
	private AlertDialog conflictDialog = null; 

	private void showConflictDialog() {
		// The flag is set even when the activity is finishing and no dialog appears.
		isConflictDialogShow = true;
		if (!MainActivity.this.isFinishing()) {
			// Exceptions from creating or showing the dialog are only printed, so a failed show
			// leaves no dialog.
			try {
				if (conflictBuilder == null)
					conflictBuilder = new AlertDialog.Builder(MainActivity.this);
				conflictBuilder.setTitle(R.string.offline_notice);
				conflictBuilder.setMessage(R.string.connect_conflict);
				conflictBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Pressing OK closes this activity and opens the login screen.
						dialog.dismiss();
						conflictBuilder = null;
						finish();
						startActivity(new Intent(MainActivity.this, CMTLoginActivity.class));
					}
				});
				conflictBuilder.setCancelable(false);
				conflictDialog = conflictBuilder.create();
				conflictDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
	
	/**
	 * Logs each updated message. Then, on the UI thread, it posts notification 38 with the sender
	 * name and marks ContactManager dirty.
	 */
	public class MyMsgDataChangedListener implements EMChatManager.MsgDataChangedListener {

		@Override
		public void onUpdate(EMMessage message) {
			final String msgId = message.msgId;
			final String msgFrom = message.from.getUsername();
			final int msgType = message.type.ordinal();
			final String msgBody = MessageEncoder.getJSONMsg(message, false);
			SMTLog.d("main", "new message id:" + msgId + " from:" + msgFrom
					+ " type:" + msgType + " body:" + msgBody);
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					NotificationCenter.getInstance().postNotificationName(38, msgFrom);
					ContactManager.isDirty = true;
				}
			});
		}
	}
	@Override
	public void setindex(int index,AgentBean agent) {
		// nothing to do.
	}
	
	/**
	 * Holds only the most recent spinner. Each new one replaces the reference, so the dismissal on
	 * 36 or 29 closes only the latest.
	 */
	private ProgressDialog mPdialog;
	@Override
	public void didReceivedNotification(int id, Object... args) {
		// Each argument is a Document. An Integer 31 sets the flag true, any other Integer sets it
		// false, and any non-Integer leaves it unchanged. Every document is released.
		if (id == 17) {
			for (Object object : args) {
				Document d = (Document) object;
				Object instance = d.getObject();
				if((instance instanceof Integer)){
					if((Integer)instance == 31){
						MyApp.isAvaiablegetGate = true;
					}else{
						MyApp.isAvaiablegetGate = false;
					}
				}
				d.released();
			}
		}
		// 验证设备ID返回
		if (id == 35) {
			// Only the first argument is read. The body is decoded with the platform default
			// charset and then parsed as JSON.
			Document doc = (Document) args[0];
			byte[] responseBody = (byte[])doc.getObject();
			if(responseBody != null){
				ResponsePojo respPojo = JSON.parseObject(new String(responseBody),ResponsePojo.class);
				long syncTimeDaily= respPojo.responseInfo.syncTimeDaily;//同步时间
				// The sync hour is stored and the alarm rescheduled before the result is checked,
				// so this happens for every non-null response, including result -1.
				SharedPreferencesUtil.getInstance().setSyncTimeDaily(MainActivity.this, syncTimeDaily);
				scheduleContactUpload();
				int result = respPojo.result;
				Log.d(TAG,"验证设备ID返回的值："+respPojo.result);
				// Result 0 shows the first-upload prompt. Result 2 shows the merge prompt, whose
				// OK does not set the confirmation flag. Result 1 does nothing, and -1 shows a
				// server error.
				if(result == 0){//判断是否是第一次上传
					new AlertDialog.Builder(this).setTitle(getString(R.string.title_name)).setMessage(R.string.upload_contact)
					.setPositiveButton(R.string.ok, new OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							//用户选择确定
							SharedPreferencesUtil.getInstance().setCancelOrSure(MainActivity.this, true);
							CMTContactService.getInstance().doUploadContact();//去上传
							mPdialog = new ProgressDialog(MainActivity.this);
							mPdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							mPdialog.setTitle(getString(R.string.title_name));
							mPdialog.setMessage(getString(R.string.processing));
							mPdialog.show();
						}
						
					}).setNegativeButton(R.string.cancel, new OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							//用户选择取消
							SharedPreferencesUtil.getInstance().setCancelOrSure(MainActivity.this, false);
						}
					}).setCancelable(false).create().show();
				}else if(result == 1){
				}else if(result == 2){
					new AlertDialog.Builder(this).setTitle(getString(R.string.title_name)).setMessage(R.string.merge_title)
					.setPositiveButton(R.string.ok, new OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							CMTContactService.getInstance().doUploadContact();//去上传
							mPdialog = new ProgressDialog(MainActivity.this);
							mPdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							mPdialog.setTitle(getString(R.string.title_name));
							mPdialog.setMessage(getString(R.string.processing));
							mPdialog.show();
						}
						
					}).setNegativeButton(R.string.cancel, new OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferencesUtil.getInstance().setCancelOrSure(MainActivity.this, false);
						}
					}).setCancelable(false).create().show();
				}else if(result == -1){
					ToastUtil.showShort(this, R.string.server_error);
				}
			}else{
				ToastUtil.showShort(this, R.string.server_error);
			}
		} else if(id == 36) {//上传最新差异契约返回
			if(mPdialog != null ){
				mPdialog.dismiss();
			}
			Document doc = (Document) args[0];
			// Integer.valueOf throws NumberFormatException on a non-numeric code. Codes other than
			// 0 and -2 show nothing.
			int respCode = Integer.valueOf(doc.getRespCode());
			if(respCode == 0){
			    ToastUtil.showShort(this, R.string.update_contact_ok);//成功
			}else if(respCode == -2){
				ToastUtil.showShort(this, "解析入库失败！");
			}
			
		} else if(id == 29) {//上传差异契约失败
			if(mPdialog != null ){
				mPdialog.dismiss();
			}
			ToastUtil.showShort(this, R.string.server_error);
		} else if(id == 40){//通知服务完成，每次切入前台都要同步差异契约
			// Uses the loggedin value captured in setUpView.
			matchDataFromServer(loggedin);
		} else if(id == 46){//校验激活后请求个人数据返回的值
			// Validation continues only if the person-info dialog was not opened. Otherwise
			// onActivityResult resumes it.
			boolean show = showCheckPersonInfoComp();//检验个人信息是否完整
			if(!show){//已完善或不需要补全就继续走校验IMEI的路线
				doValidateDeviceId();
			}
		}
	}
	/**
	 * 是否需要补全个人信息
	 * @return
	 */
	public boolean showCheckPersonInfoComp(){
		// Returns true only when this is not a first activation, the reminder is on and the info
		// is not yet completed. In that case it also starts DialogActivity with request code 0
		// each time it is called.
		boolean show = false;
		String user = EMUserManager.getInstance().getCurrentUserName();
		if(!PreferenceUtils.getInstance(CTX).getFirstActivation(user)
				&& SharedPreferencesUtil.getInstance().getAppandInfoRemind(this) 
				&& !SharedPreferencesUtil.getInstance().getAppandInfoCompleted(this)){
			Intent intent = new Intent(this,DialogActivity.class);
			startActivityForResult(intent, 0);
			show = true;
		}
		return show;
	}
	public void showDialog(){
		// This creates the same spinner as the inline upload handlers and replaces any earlier
		// reference.
		mPdialog = new ProgressDialog(MainActivity.this);
		mPdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mPdialog.setTitle(getString(R.string.title_name));
		mPdialog.setMessage(getString(R.string.processing));
		mPdialog.show();
	}
	@Override
	protected void onActivityResult(int requestcode, int resultcode, Intent data) {
		super.onActivityResult(requestcode, resultcode, data);
		// The result code is not checked, so a cancelled DialogActivity also continues to
		// validation.
		if(requestcode == 0){//校验完收集完信息继续走校验契约ID的路线
			doValidateDeviceId();
		}
	}
}
