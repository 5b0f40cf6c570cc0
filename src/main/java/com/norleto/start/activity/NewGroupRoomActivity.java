/*
 * Screen for creating a group chat: it validates the group name, hands off to a contact picker,
 * and creates the group with the picked members. save checks that the name is non-empty, that the
 * network is up and that no group with that name exists in the local EMChatDB before starting
 * GroupRoomPickContactsActivity for a result. When that returns RESULT_OK, onActivityResult shows
 * a progress dialog and calls EMGroupManager on a worker thread, switching back to the UI thread
 * to close the dialog and either finish with RESULT_OK or show a failure toast.
 */
package com.norleto.start.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.norleto.start.R;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.ToastUtil;
import com.ixsarex.chat.EMChatDB;
import com.ixsarex.chat.EMGroupManager;

/**
 * 创建群聊组
 *
 */
public class NewGroupRoomActivity extends BaseActivity {
	private ProgressDialog progressDialog;
	private EditText groupNameEditText,introductionEditText;
	private CheckBox checkBox;
	private CheckBox memberCheckbox;
	/**
	 * Row shown only while the public checkbox is unchecked; see setUpView.
	 */
	private LinearLayout openInviteContainer;
	@Override
	protected int getContentViewID() {
		return R.layout.activity_new_group_room;
	}

	@Override
	protected void onClickEvent(View paramView) {

	}

	@Override
	protected void findViewById() {
		groupNameEditText = (EditText) findViewById(R.id.edit_group_name);
		introductionEditText = (EditText) findViewById(R.id.edit_group_introduction);
		checkBox = (CheckBox) findViewById(R.id.cb_public);
		memberCheckbox = (CheckBox) findViewById(R.id.cb_member_inviter);
		openInviteContainer = (LinearLayout) findViewById(R.id.ll_open_invite);
		groupNameEditText.setFocusable(true);
		groupNameEditText.setFocusableInTouchMode(true);
		//获取焦点，弹出软键盘
		new Handler().postDelayed(new Runnable() {
            public void run() {
                InputMethodManager inputManager =
                    (InputMethodManager)groupNameEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                     inputManager.showSoftInput(groupNameEditText, 0);
            }
        }, 500);
	}

	@Override
	protected void setUpView() {
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){//公开群，创建者和普通成员均可邀请他人
					// INVISIBLE hides the row but keeps its layout space, so the form does not
					// shift when the box is toggled.
					openInviteContainer.setVisibility(View.INVISIBLE);
				}else{
					openInviteContainer.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	protected void loadAndShowData() {

	}

	
	/**
	 * Takes a View so it can serve as a click handler. An empty or whitespace-only name opens
	 * MAlertDialog, with the message in its msg extra, instead of a toast.
	 */
	public void save(View v) {
		String name = groupNameEditText.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			Intent intent = new Intent(this, MAlertDialog.class);
            intent.putExtra("msg", getString(R.string.group_name_no_empty));
            startActivity(intent);
		} else {
			if(!CommonUtils.isNetWorkConnected(CTX)){
				ToastUtil.showShort(CTX, R.string.network_not_connection);
				return;
			}
			// 群名未被占用时到选择联系人页面添加群成员
			EMChatDB db = EMChatDB.getInstance();
			// The uniqueness check only consults the local database, so a name is rejected only if
			// a group with it is already stored there.
			if (db.findGroupRoomByGroupName(name) != null) {
				ToastUtil.showShort(CTX, R.string.muc_name_exist);
			} else {
				// Request code 0; onActivityResult does not look at the request code and reacts
				// only to RESULT_OK.
				startActivityForResult(
						new Intent(this, GroupRoomPickContactsActivity.class).putExtra("groupName", name),
						0);
			}
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode,final int resultCode,final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The network check repeats here, since the connection can change while the picker is
		// open.
		if(resultCode == RESULT_OK) {
			if(!CommonUtils.isNetWorkConnected(CTX)){
				ToastUtil.showShort(CTX, R.string.network_not_connection);
				return;
			}
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.process_dialog_tips));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			
			new Thread(new Runnable() {
				public void run() {
					final String groupName = groupNameEditText.getText().toString().trim();
					String desc = introductionEditText.getText().toString().trim();
					// The picker returns the chosen members in the newmembers string-array extra;
					// the group name is re-read from the edit box rather than taken from the
					// result.
					final String[] members = data.getStringArrayExtra("newmembers");
					try {
						
						EMGroupManager.getInstance().createPrivateGroup(groupName, desc, members, true);
						
						//为了区分创建群成功与否，返回结果
						runOnUiThread(new Runnable() {
							public void run() {
								progressDialog.dismiss();
								setResult(RESULT_OK);
								NewGroupRoomActivity.this.finish();
							}
						});
					} catch (final Exception e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							public void run() {
								progressDialog.dismiss();
								// A failure whose message contains service-unavailable(503) gets
								// the group-limit toast; any other failure, including one with a
								// null message, gets the generic create-failed toast.
								if (e.getMessage() != null && e.getMessage().contains("service-unavailable(503)")) {
									ToastUtil.showShort(CTX, R.string.groupchat_num_over_hit);
								} else {
									ToastUtil.showShort(CTX, R.string.group_create_fail_hit);
								}
							}
						});
					}
				}
			}).start();
		}
	}
	/**
	 * 返回
	 * @param view
	 */
	public void back(View view) {
		finish();
	}
}
