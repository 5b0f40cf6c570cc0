/*
 * Renames a chat group, or changes the user's own nickname inside it, depending on the "operator"
 * extra. findViewById loads the current value from the local chat database for mode 0 and from the
 * "groupName" extra for mode 1. onClickEvent passes the edited text to modifyGroupName when mode
 * is 1 and to modifyNickName otherwise. Both methods check for empty input, an unchanged value and
 * a live connection before showing a blocking progress dialog and calling the group manager on a
 * new thread. On success they broadcast GROUP_CHAT_NAME_CHANGE_ACTION and finish; on failure they
 * toast and finish on the UI thread.
 */
package com.norleto.start.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norleto.start.R;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.ToastUtil;
import com.ixsarex.chat.EMChatDB;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMGroupManager;
import com.ixsarex.exceptions.EaseMobException;

/**
 * 修改群组名或者群昵称
 *
 */
public class ModifyGRNameActivity extends BaseActivity{

	private EditText editText;
	private Button leftButton;
	private Button rightButton;
	private TextView messageTitle;
	/**
	 * Holds the value shown at start, so saving the same text again just closes the screen.
	 */
	String modify_item;
	String groupId;
	/**
	 * Any value other than 1, including -1 when the extra is missing, is saved as a nickname.
	 */
	int mode=-1;//0:修改群昵称 1:修改群组名称
	ProgressDialog mProgressDialog;
	/**
	 * Action of the broadcast sent after a successful change; the intent carries no extras.
	 */
	final static String GROUP_CHAT_NAME_CHANGE_ACTION = "group_chat_name_action";
	@Override
	protected void findViewById() {
		leftButton = (Button) findViewById(R.id.left_button);
		rightButton = (Button) findViewById(R.id.right_button);
		editText = (EditText) findViewById(R.id.edit_text);
		messageTitle=(TextView)findViewById(R.id.message_title);
		

		rightButton.setText(R.string.save);
		
		Intent mintent=getIntent();
		mode=mintent.getIntExtra("operator", -1);
		groupId=mintent.getStringExtra("groupId");
		// For any mode other than 0 or 1, modify_item stays null and the title and field keep
		// their layout values.
		if(mode==0){
			//是修改组员昵称的请求启动该页面
			String jid=mintent.getStringExtra("jid");
			//根据群组id和自己的jid获得自己的昵称
			modify_item=EMChatDB.getInstance().queryMemberNameByJid(groupId, jid);
			messageTitle.setText(getString(R.string.alias_in_group));
		}else if(mode==1){
			//是修改群聊组名称的请求启动该页面
			modify_item=mintent.getStringExtra("groupName");
			messageTitle.setText(getString(R.string.group_name));
		}
		// A value containing a comma is not prefilled. For example, "a,b" leaves the field empty,
		// so saving without typing hits the empty-name toast.
		if (!TextUtils.isEmpty(modify_item)) {
		  if(!modify_item.contains(","))
			editText.setText(modify_item);
		}
		Editable etext = editText.getText();
		editText.setSelection(etext.length());
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
	}

	@Override
	protected void loadAndShowData() {
	}
    
	@Override
	protected int getContentViewID() {
		return R.layout.modify_grname_activity;
	}

	@Override
	protected void setUpView() {
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
	}

	@Override
	protected void onClickEvent(View v) {
			// Hides the keyboard before handling either button, when the decor view exists.
			View localView = getWindow().peekDecorView();
        	if (localView != null) {
            InputMethodManager localInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        localInputMethodManager.hideSoftInputFromWindow(localView.getWindowToken(), 0);
        }
		switch (v.getId()) {
		case R.id.left_button:
			this.finish();
			break;
		case R.id.right_button:
		  // Mode 1 renames the group; every other mode, including -1, changes the nickname.
		  String info = editText.getText().toString();
		  if(mode==1){
			  //修改群组名称
			  modifyGroupName(info);
		  }else{
			  //修改群昵称
			  modifyNickName(info);
		  }
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses the dialog if it is still showing, so it does not outlive the activity's
		// window.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}



	/**
	 * 更改自己昵称
	 * @param nickname
	 */
	private void modifyNickName(final String nickname) {
			// The checks run in order: empty text, unchanged text, then network and chat
			// connection. Only when all pass is groupId checked and the request started.
			if (TextUtils.isEmpty(nickname)) {
				ToastUtil.showShort(CTX, R.string.group_name_no_empty);
			} else if(!TextUtils.isEmpty(modify_item) && modify_item.equals(nickname)){
				finish();
			} else if (!CommonUtils.isNetWorkConnected(CTX) || !EMChatManager.getInstance().isConnected()) {
				ToastUtil.showShort(CTX,R.string.network_not_connection);
				try {
					// After the offline toast, the chat manager is asked to check its connection.
					// A failure is only logged, and the user can press save again.
					EMChatManager.getInstance().checkConnection();
				} catch (EaseMobException e1) {
					e1.printStackTrace();
				}


			}else{
				// With an empty groupId no group can be targeted, so the failure is logged and
				// shown without a network call.
				if (TextUtils.isEmpty(groupId)) {
					Log.e("ModifyGroupRoomNameActivity", "修改昵称失败，groupId:"+groupId);
					ToastUtil.showShort(CTX,R.string.update_failed);
				} else {
					// The dialog is created once and reused on later saves. It is not cancelable,
					// so the user waits for the worker to finish.
					if(mProgressDialog==null)
					{
						mProgressDialog = new ProgressDialog(this);		
					}
					mProgressDialog.setMessage(getString(R.string.procesing));
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();	
					// The group call runs off the UI thread. The success flag turns false only
					// when the call throws.
					new Thread(new Runnable() {
						public void run() {
							boolean success = true;
							try {
								//修正群聊中自己名字
								EMGroupManager.getInstance()
										.changeNickName(groupId, nickname);
							} catch (EaseMobException e) {
								e.printStackTrace();
								success=false;
							}
							if(success==false){
								//修改昵称失败
								runOnUiThread(new Runnable() {
									// A toast needs the UI thread, so the failure path posts back
									// to it before finishing.
									public void run() {
										ToastUtil.showShort(CTX, R.string.update_failed);
										finish();
									}
								});
								
							}else
							{
								//广播名称变更
								sendBroadcast(new Intent(GROUP_CHAT_NAME_CHANGE_ACTION));
								// The success path sends the broadcast and finishes straight from
								// the worker thread, with no toast.
								finish();
							}
						}
					}).start();
			   }
			}
	}
	/**
	 * 更改群组名称操作
	 * @param newName
	 */
	private void modifyGroupName(final String newName) {
		// Uses the same checks as modifyNickName, plus a local database lookup that rejects a name
		// another group already has.
		if (TextUtils.isEmpty(newName)) {
			ToastUtil.showShort(CTX, R.string.group_name_no_empty);
		}else if(!TextUtils.isEmpty(modify_item) && modify_item.equals(newName))
			finish();
		else if (EMChatDB.getInstance().findGroupRoomByGroupName(newName)!=null) {			
			ToastUtil.showShort(CTX,R.string.muc_name_exist);
		}else if (!CommonUtils.isNetWorkConnected(CTX) || !EMChatManager.getInstance().isConnected()) {
			ToastUtil.showShort(CTX, R.string.network_not_connection);
			try {
				EMChatManager.getInstance().checkConnection();
			} catch (EaseMobException e1) {
				e1.printStackTrace();
			}
		}else{			
			if (TextUtils.isEmpty(groupId)) {
				Log.e("ModifyGroupRoomNameActivity", "修改群组名称失败，groupId:"+groupId);
				ToastUtil.showShort(CTX, R.string.update_failed);
			} else {
				if(mProgressDialog==null)
				{
					mProgressDialog = new ProgressDialog(this);		
				}
				mProgressDialog.setMessage(getString(R.string.procesing));
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
                // 修改群组名称
				new Thread(new Runnable() {
					public void run() {
						boolean success = true;
						try {
							// Any EaseMobException thrown here becomes the failure toast followed
							// by finish.
							EMGroupManager.getInstance().changeGroupName(
									groupId, newName);
						} catch (EaseMobException e) {
							e.printStackTrace();
							success=false;
						}
						if(success==false){
							//修改群聊名称失败
							runOnUiThread(new Runnable() {
								public void run() {
									ToastUtil.showShort(CTX, R.string.update_failed);
									finish();
								}
							});
							
						}else
						{
							//广播名称变更
							sendBroadcast(new Intent(GROUP_CHAT_NAME_CHANGE_ACTION));
							finish();
						}
					}
				}).start();
			}
		}
	}
}
