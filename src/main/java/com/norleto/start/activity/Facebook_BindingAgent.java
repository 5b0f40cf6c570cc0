/*
 * Runs the screen where the user enters an account name and password to bind an account to a
 * gateway agent, then reports the outcome. The agent record is never fetched directly: requests go
 * out through CMTContactService, and the agent and every result arrive later in
 * didReceivedNotification for ids 18, 19 and 20. That method turns map entries into Messages for
 * the handler, which closes the progress dialog, shows a toast and, on success, stores the name
 * and finishes through sendInviteMessage. bindAgent can only register when agent has already been
 * set by a notification; otherwise it asks for the agent again and reports a gateway error.
 */
package com.norleto.start.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.easemob.user.CMTContactService;
import com.easemob.user.Document;
import com.easemob.user.facebookdao.AgentBean;
import com.easemob.user.service.NotificationCenter;
import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.PreferenceUtils;
import com.norleto.start.utils.ToastUtil;
import com.norleto.start.utils.UipBroadcastReceiver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Facebook_BindingAgent  extends Activity implements View.OnClickListener,NotificationCenter.NotificationCenterDelegate {
	private EditText nameEdit, passwdEdit;
	private TextView title;
	/**
	 * isFirstload is true after onCreate, so the first onResume skips the five-second check;
	 * onPause sets it false, so every later resume schedules that check again.
	 */
	private boolean islogin = false ;
	private boolean isFirstload = false;
	private String agentName, agentJId, agentType;
	private String auserName;
	String oldUserName;
	AgentBean agent;
	/**
	 * NoGatewayErr and RepeatBindingError are raised only inside this activity; the constants from
	 * 21 to 28 further down are the keys that arrive in notification maps.
	 */
	public static final int NoGatewayErr = 10;
	public static final int RepeatBindingError = 11;
	private final UipBroadcastReceiver mReceiver = new UipBroadcastReceiver();
	private int status;
	private ProgressDialog s_dialog;
	private boolean ischange = false;
	private Runnable closeCheck;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agent_setting);
		isFirstload = true;
		// The receiver is unregistered in onDestroy, so each onCreate must be paired with an
		// onDestroy or the registration leaks.
		IntentFilter intentFilter = new IntentFilter("UipConnectionClosed");
		this.registerReceiver(mReceiver, intentFilter);
		NotificationCenter.getInstance().addObserver(this, 18);
		initDate();
	}

	public void initDate(){
		findViewById(R.id.agent_back_btn).setOnClickListener(this);
		findViewById(R.id.a_bind_but).setOnClickListener(this);

		title = (TextView)findViewById(R.id.agent_head_text);
		passwdEdit = (EditText)findViewById(R.id.passwd);
		nameEdit = (EditText)findViewById(R.id.a_name);
		passwdEdit.setTypeface(Typeface.DEFAULT);
		Intent intent = getIntent();
		status = intent.getIntExtra("status", 0);
		ischange = intent.getBooleanExtra("ischange", false);
		// Only status 2 sets a title and agentType; any other value leaves agentType null, and
		// that null is passed to both agent requests.
		switch (status) {
		case 2:
			title.setText(getString(R.string.a_bind)+ " Facebook");
			agentType = "facebook";
			break;
		default:
			break;
		}
		CMTContactService.getInstance().doRequestGetAgent("1", agentType);
		CMTContactService.getInstance().doRequestDiscoverAgent();
	}
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() { 
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void Logout(){
	}

	@Override
	protected void onResume() {
		NotificationCenter.getInstance().addObserver(this, 18);
		NotificationCenter.getInstance().addObserver(this, 19);
		NotificationCenter.getInstance().addObserver(this, 20);
		// agent is assigned only from an AgentBean notification and never cleared, so this request
		// repeats on each resume until one has arrived.
		if(agent == null){
			CMTContactService.getInstance().doRequestGetAgent("1", agentType);
		}
		
		// Requesting portrait here forces the screen to portrait when it is in any other
		// orientation.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onResume();
		if(!isFirstload){
			// No account name arrived within 5 seconds: report and close
			handler.postDelayed(closeCheck = new Runnable() {
				public void run() {
					if(!isFirstload){
							// auserName is set only by bindAgent, so a resume with no bind attempt
							// since onCreate always ends in the toast and the close.
							if(CommonUtils.isStrEmpty(auserName)){
								isFirstload = true;
								ToastUtil.showShort(Facebook_BindingAgent.this, R.string.no_gateway);
								// The two-second sleep runs on a separate thread so the toast
								// stays visible without blocking the main thread before finish is
								// called.
								new Thread(){

									@Override
									public void run() {
										try {
											sleep(2000);
											finish();
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									
								}.start();
							}
					}
				}
			}, 5*1000);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		NotificationCenter.getInstance().removeObserver(this, 20);
		NotificationCenter.getInstance().removeObserver(this, 19);
		NotificationCenter.getInstance().removeObserver(this, 18);
		// Cancelling closeCheck here keeps a pending check from firing while the screen is paused;
		// onResume posts a new one.
		handler.removeCallbacks(closeCheck);
		isFirstload = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(mReceiver);

		if ((s_dialog != null)) {
			s_dialog.dismiss();
			s_dialog = null;
		}
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.agent_back_btn:
			finish();
			break;
		case R.id.a_bind_but:
			bindAgent();
			break;
		default:
			break;
		}
	}

	private void bindAgent() {
		String userpwd = passwdEdit.getText().toString();
		auserName = nameEdit.getText().toString();
		// The name is checked before the password, so with both empty only the name message is
		// shown and the name field gets focus.
		if(CommonUtils.isStrEmpty(auserName)){
			ToastUtil.showShort(this, R.string.facebook_empty);
			nameEdit.requestFocus();
		}else if(CommonUtils.isStrEmpty(userpwd)){
			ToastUtil.showShort(this, R.string.password_empty);
			passwdEdit.requestFocus();
		}else{
			// The dialog is shown before the agent is checked, so every branch below must dismiss
			// it, either directly or through a handler message.
			s_dialog = ProgressDialog.show(this, "", "" + getString(R.string.be_registing));
			s_dialog.setCancelable(true);
			if(agent != null){
				agentJId = agent.agentJid;
				agentName = agent.name;
				oldUserName = agent.userName;
				if(CommonUtils.isStrEmpty(agentName) || CommonUtils.isStrEmpty(agentJId)){
					s_dialog.dismiss();
					ToastUtil.showShort(this, R.string.facebook_gateway);
				}else{
					// With ischange false a new registration is sent; with ischange true a
					// re-registration is sent only when the name differs from the one stored in
					// the agent, e.g. old "a", new "b" re-registers, while "a" again raises
					// RepeatBindingError.
					if (!ischange) {
						CMTContactService.getInstance().doRequestRegisterAgent(agentJId, agentName, auserName, userpwd);
					}else{
						if (!auserName.equals(oldUserName)) {
							CMTContactService.getInstance().doRequestReRegisterAgent(agentJId, agentName, auserName, userpwd);
						}else{
							handler.sendEmptyMessage(RepeatBindingError);
						}
					}
				}
			}else{
				ToastUtil.showShort(this, R.string.not_avaiable_gateway);
				// s_dialog was assigned just above, so this test always passes and NoGatewayErr
				// always closes the dialog.
				if ((s_dialog != null)) {
					Message msg = new Message();
					msg.what  = NoGatewayErr;
					handler.sendMessage(msg);
				}
				// When MyApp.isAvaiablegetGate is false the gateway is discovered again; when it
				// is true only the agent is asked for, so a later tap can succeed once it arrives.
				if(!MyApp.isAvaiablegetGate){
					CMTContactService.getInstance().doRequestDiscoverAgent();
				}else{
					if(agent == null){
						CMTContactService.getInstance().doRequestGetAgent("1", "facebook");
					}
				}
			}
		}
	}

	final static int GOOGLE_AUTHENTICATE = 21;
	final static int NOT_SUPPORT = 23;
	final static int UNPARSE_ERR = 24;
	final static int REGISTED = 22;
	final static int REGISTER_SUCCESS = 27;
	final static int REBINDER_SUCCESS = 28;
	String requestFieldStr = "name,email,username";
	String cemail = "";
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every case dismisses the dialog when it is still present, so any result, success or
			// error, ends the waiting state.
			String json = (String) msg.obj;
			switch (msg.what) {
			case NoGatewayErr:
				if(s_dialog!= null) s_dialog.dismiss();
				ToastUtil.showShort(Facebook_BindingAgent.this, R.string.facebook_gateway);
				break;
			case RepeatBindingError:
				if(s_dialog!= null) s_dialog.dismiss();
				ToastUtil.showShort(Facebook_BindingAgent.this, R.string.facebook_bind_account_hint);
				break;
			case NOT_SUPPORT:
				if(s_dialog!= null) s_dialog.dismiss();
				ToastUtil.showShort(Facebook_BindingAgent.this, R.string.facebook_notSupport);
				break;
			case UNPARSE_ERR:
				if(s_dialog!= null) s_dialog.dismiss();
				ToastUtil.showShort(Facebook_BindingAgent.this, R.string.facebook_XMPPERR);
				break;
			case GOOGLE_AUTHENTICATE:
				if(s_dialog!= null) s_dialog.dismiss();
				ToastUtil.showShort(Facebook_BindingAgent.this, R.string.facebook_gateway);
				break;
			case REGISTED:
				if(s_dialog!= null) s_dialog.dismiss();
				ToastUtil.showShort(Facebook_BindingAgent.this, R.string.facebook_hasregisted);
				break;
			// Both success cases save cemail and the typed name, then hand over to
			// sendInviteMessage, which closes the screen.
			case REGISTER_SUCCESS:
				if(s_dialog!= null) s_dialog.dismiss();
				ToastUtil.showShort(Facebook_BindingAgent.this, R.string.create_agent_successfull_after);
				PreferenceUtils.getInstance(Facebook_BindingAgent.this).setFacebookEmail(cemail);
				PreferenceUtils.getInstance(Facebook_BindingAgent.this).setFacebookName(auserName);//绑定成功，记住用户名
				sendInviteMessage();
				break;
			case REBINDER_SUCCESS:
				if(s_dialog != null){
					s_dialog.dismiss();
				}
				ToastUtil.showShort(Facebook_BindingAgent.this, R.string.create_agent_successfull_after);
				PreferenceUtils.getInstance(Facebook_BindingAgent.this).setFacebookEmail(cemail);
				PreferenceUtils.getInstance(Facebook_BindingAgent.this).setFacebookName(auserName);
				sendInviteMessage();
				break;
			default:
				break;
			}
		}
	};

	private void sendInviteMessage(){

		// Reads agent.agentJid directly, so this depends on agent having been set by a
		// notification before a success message is handled.
		CMTContactService.getInstance().doRequestFaceBook(auserName, agent.agentJid);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and returns false; every other key is passed to the default
		// handling.
		boolean rs = false;
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			rs = super.onKeyDown(keyCode, event);
		}
		return rs;
	}

	@Override
	public void didReceivedNotification(int id, Object... args) {
		if(id == 18 || id == 19 || id == 20){
			// Each argument is cast to Document, so any argument of another type throws
			// ClassCastException here.
			for(Object object : args){
				Document message = (Document)object;
				Object obj = message.getObject();
				if(obj instanceof Integer){
					int i = (Integer)obj;
					// An Integer 0 becomes a Message with what 0, which matches no case in the
					// handler and falls to default.
					if(i == 0){
						Message msg = new Message();
						msg.what = 0;
						handler.sendMessage(msg);
					}
				}else if(obj instanceof Map<?, ?>){
					HashMap<Integer, String> map = (HashMap<Integer, String>)obj;
					Iterator<Map.Entry<Integer, String>> iter = map.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<Integer, String> entry = iter.next();
						int key = entry.getKey();
						String val = entry.getValue();
						Message msg = new Message();
						// Each map entry becomes one Message; an unknown key leaves what at 0 and
						// is still sent, then ignored by the handler. For example, an entry with
						// key 22 becomes what REGISTED, which closes the dialog and shows the
						// already-registered toast.
						switch (key) {
						case GOOGLE_AUTHENTICATE:
							msg.what = GOOGLE_AUTHENTICATE;
							msg.obj = val;
							break;
						case REGISTED:
							msg.what = REGISTED;
							msg.obj = val;
							break;
						case NOT_SUPPORT:
							msg.what = NOT_SUPPORT;
							msg.obj = val;
							break;
						case UNPARSE_ERR:
							msg.what = UNPARSE_ERR;
							msg.obj = val;
							break;
						case REGISTER_SUCCESS:
							msg.what = REGISTER_SUCCESS;
							msg.obj = val;
							break;
						case REBINDER_SUCCESS:
							msg.what = REBINDER_SUCCESS;
							msg.obj = val;
							break;
						default:
							break;
						}
						handler.sendMessage(msg);
					}
				}else if(obj instanceof AgentBean){
					agent = (AgentBean)obj;
				}
			}
		}
	}
}
