/*
 * Handles outgoing-call intents and routes the number to the app's SIP service. onCreate exits
 * with a toast when no VoIP account is stored or a call is already active; then
 * internalIntentResolver dispatches by action: VIEW and DIAL need a tel: URI, while
 * CALL_PRIVILEGED does not. Each path extracts the number with UriUtils and ends in toCallPhone.
 */
package com.norleto.start.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.easemob.user.EMUserManager;
import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.PreferenceUtils;
import com.norleto.start.utils.ToastUtil;
import com.norleto.start.utils.UriUtils;

/**
 * 选择处理外呼拦截还是路由
 *
 */
public class OutGoingCallChooserActivity extends Activity {
	private String phoneNumber = null;
	public static final String CALLACTION = "android.intent.action.CALL_PRIVILEGED";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (CommonUtils.isStrEmpty(PreferenceUtils.getInstance(OutGoingCallChooserActivity.this).getVoipAccount())) {
			ToastUtil.showShort(OutGoingCallChooserActivity.this, R.string.sip_call_unlogin_faile);
			OutGoingCallChooserActivity.this.finish();
			return;
		}
		if(MyApp.isCalling){//当前正在通话中
			ToastUtil.showShort(OutGoingCallChooserActivity.this, R.string.calling_handle_hint);
			finish();
			return;
		}
		// internalIntentResolver never reassigns its result, so any intent with an action yields
		// -1 and the activity finishes here; only a null intent or null action returns 17.
		int callType = internalIntentResolver(getIntent());
		if (callType == -1) {
			finish();
		}
	}

	/**
	 * 
	 * @param lIntent
	 *            传入意图，用于处理内部判断
	 * @return 意图或其动作为空时返回17，否则返回-1
	 */
	private int internalIntentResolver(Intent lIntent) {

		if (lIntent == null || lIntent.getAction() == null) {
			return 17;
		}
		int CallType = -1;
		try {
			String action = lIntent.getAction();
			// 判断是否为外呼动作
			if (Intent.ACTION_VIEW.equals(action)) {
				if (isDialIntent(lIntent)) {
					// 获取取出电话号码
					phoneNumber = UriUtils.extractNumberFromIntent(getIntent(), OutGoingCallChooserActivity.this);
					// The VIEW path calls toCallPhone only when EMUserManager reports a current
					// user name.
					if (CommonUtils.isStrEmpty(phoneNumber)) {
						finish();
					} else {
						String curProfile = EMUserManager.getInstance().getCurrentUserName();
						// 判断当前是否有默认用户
						if (curProfile != null) {
							toCallPhone(curProfile, phoneNumber);
						}
					}
				}
			} else if (Intent.ACTION_DIAL.equals(action)) {
				if (isDialIntent(lIntent)) {
					doDialAction(lIntent);
				}
				// 判断呼叫动作
			} else if (CALLACTION.equals(action)) {
				doDialAction(lIntent);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return CallType;
	}

	private void doDialAction(Intent lIntent) {
		// Reads the number from getIntent(), not lIntent; both callers pass getIntent(), so the
		// two are the same intent.
		phoneNumber = UriUtils.extractNumberFromIntent(getIntent(), OutGoingCallChooserActivity.this);
		if (CommonUtils.isStrEmpty(phoneNumber)) {
			finish();
		} else {
			dial(phoneNumber);
			finish();
		}
	}

	/**
	 * 外呼电话
	 * 
	 * @param phoneNumber
	 */
	protected void dial(String phoneNumber) {
		// Checks isCalling again; onCreate has already returned early whenever it was set.
		if(MyApp.isCalling){//当前正在通话中
			ToastUtil.showShort(this, R.string.calling_handle_hint);
		}else{
			this.toCallPhone(phoneNumber, phoneNumber);
		}
	}

	/**
	 * callnumber 被叫号码 vcallnubmer 主叫电话号码
	 * 
	 * @param vcallnubmer
	 * @param callnumber
	 */
	private void toCallPhone(String vcallnubmer, String callnumber) {
		try {
			// Only callnumber is dialed; vcallnubmer is not used. makeCall goes through a remote
			// service interface, so a RemoteException is printed and no call is placed.
			MyApp.getInstance().getSipService().makeCall(callnumber);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断是否是拨打电话
	 * 
	 * @param lIntent
	 * @return
	 */

	private boolean isDialIntent(Intent lIntent) {
		String action = lIntent.getAction();
		if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_DIAL.equals(action)) {
			Uri data = lIntent.getData();
			if (data != null) { // make sure it's a tel: intent
				// Only tel: URIs count; other schemes leave VIEW and DIAL intents unhandled.
				if ("tel".equals(data.getScheme())) {
					return true;
				}
			}
		}
		return false;
	}
}
