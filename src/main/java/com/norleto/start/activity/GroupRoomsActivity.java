/*
 * Shows the user's group chats and starts new ones. The list comes from the group manager in
 * findViewById and is rebuilt in every onResume, so groups created meanwhile appear. The new-group
 * button launches SelectContactsToGroupChatActivity for a result. onActivityResult then opens a
 * single chat for one picked member, or creates a private group for several. Group creation runs
 * the network calls on a worker thread and returns to the UI thread to dismiss the progress dialog
 * and open the chat. A static instance field points to this activity from findViewById until
 * onDestroy.
 */
package com.norleto.start.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.EaseMobUserConfig;
import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.adapter.GroupRoomAdapter;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.ToastUtil;
import com.norleto.start.widget.Sidebar;
import com.ixsarex.chat.EMGroup;
import com.ixsarex.chat.EMGroupManager;
import com.ixsarex.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天室主页面
 */
public class GroupRoomsActivity extends BaseActivity {
	protected List<EMGroup> grouplist;
	private ListView groupListView;
	private GroupRoomAdapter groupAdapter;
	private ImageView newGroupRoomBtn;
	private final int REQUEST_CREATE_GROUPCHAT = 0;
	ProgressDialog progressDialog;
	/**
	 * Group name taken from the last create-group result.
	 */
	String gName = null;
	Sidebar sidebar;
	private InputMethodManager inputMethodManager;
	
	/**
	 * Set in findViewById and cleared in onDestroy, so it is null once the activity is destroyed.
	 */
	public static GroupRoomsActivity instance;

	
	/**
	 * Opens the public groups screen.
	 */
	public void onPublicGroups(View view) {
		startActivity(new Intent(this, PublicGroupRoomsActivity.class));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the create-group request is handled, and other request codes are ignored.
		switch (requestCode) {
		case REQUEST_CREATE_GROUPCHAT:
			if (resultCode == RESULT_OK) {
				// When offline, the returned selection is dropped with a toast.
				if (!CommonUtils.isNetWorkConnected(CTX)) {
					ToastUtil.showShort(CTX, R.string.network_not_connection);
					return;
				}
				ArrayList<String> newmembers = data.getStringArrayListExtra("newmembers");
				gName = data.getStringExtra("groupname");
				// The member count picks the action. One member opens a single chat, three members
				// create a group, and an empty list does nothing.
				if (newmembers.size() == 1) {			//选中群成员是1个:去单聊
					toSingleChat(newmembers.get(0));

				} else if (newmembers.size() > 1) {		//选中群成员是大于1个:完成群名和群聊
					createGroupChat(newmembers, gName);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the groups and builds a fresh adapter on each resume.
		grouplist = EMGroupManager.getInstance().getAllGroups();
		groupAdapter = new GroupRoomAdapter(this, grouplist, sidebar);
		groupListView.setAdapter(groupAdapter);
		groupAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	public void back(View view) {
		finish();
	}

	@Override
	protected int getContentViewID() {
		return R.layout.fragment_group_rooms;
	}

	@Override
	protected void findViewById() {
		instance = this;
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		grouplist = EMGroupManager.getInstance().getAllGroups();
		groupListView = (ListView) findViewById(R.id.list);
		sidebar = (Sidebar) findViewById(R.id.sidebar);
		sidebar.setListView(groupListView);
		groupAdapter = new GroupRoomAdapter(this, grouplist, sidebar);
		groupListView.setAdapter(groupAdapter);
		
		newGroupRoomBtn = (ImageView) findViewById(R.id.iv_new_group_room);
		// This activity is the click listener, and onClick handles the button.
		newGroupRoomBtn.setOnClickListener(this);
	}

	@Override
	protected void setUpView() {
		groupListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opens the group chat for the tapped row's group id.
				toGroupchat(groupAdapter.getItem(position).getGroupId());
			}
		});
		
		// 屏幕点击事件处理
				groupListView.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Hides the keyboard on list touches unless it is already hidden or
						// nothing has focus. Returning false keeps normal list handling.
						if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN && getCurrentFocus() != null)
							inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
									.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						return false;
					}
				});

				sidebar.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
								&& getCurrentFocus() != null)
							inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						return false;
					}
				});
	}

	@Override
	public void onClick(View view) {
		// The base class handles the click first, then this switch.
		super.onClick(view);
		switch (view.getId()) {
		case R.id.iv_new_group_room:
			if (!CommonUtils.isNetWorkConnected(CTX)) {
				ToastUtil.showShort(CTX, R.string.network_not_connection);
				return;
			}
			// The result arrives in onActivityResult with REQUEST_CREATE_GROUPCHAT.
			startActivityForResult(
					new Intent(this, SelectContactsToGroupChatActivity.class), REQUEST_CREATE_GROUPCHAT);
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onClickEvent(View view) {

	}

	@Override
	protected void loadAndShowData() {
	}

	
	// 和个人聊天
	public void toSingleChat(String toUserName) {
		if (!CommonUtils.isNetWorkConnected(CTX)) {
			ToastUtil.showShort(CTX, R.string.network_not_connection);
			return;
		}
		Intent intent = new Intent(GroupRoomsActivity.this, ChatActivity.class);
		intent.putExtra("chatType", 1);
		intent.putExtra("userId", toUserName);
		startActivity(intent);
		finish();
	}

	// 进入群聊
	public void toGroupchat(String groupId) {
		Intent intent = new Intent(GroupRoomsActivity.this, ChatActivity.class);
		intent.putExtra("chatType", 2);
		intent.putExtra("groupId", groupId);
		intent.putExtra("fromfeedback", "groupchatList");
		startActivity(intent);
	}
	
	// 创建群组
	public void createGroupChat(final ArrayList<String> members, final String gName) {
		if (!CommonUtils.isNetWorkConnected(CTX)) {
			ToastUtil.showShort(CTX, R.string.network_not_connection);
			return;
		}
		progressDialog = new ProgressDialog(GroupRoomsActivity.this);
		progressDialog.setMessage(getString(R.string.process_dialog_tips));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		// new 出来一个线程再开线程
		new Thread(new Runnable() {
			public void run() {

				String groupName = gName;
				try {
					String[] members2 = members.toArray(new String[0]);
					// Creates a private group with the given name, an empty description and the
					// selected members.
					final EMGroup group = EMGroupManager.getInstance().createPrivateGroup(
							groupName, new String(), members2, true);
					
					EMUser user = EaseMobUserConfig.getInstance().getCurrentUser();
					// Sets the current user's nickname in the new group. A failure here is only
					// logged, and the group still opens.
					try {	
						EMGroupManager.getInstance().changeNickName(group.getGroupId(), user.getNick());
					} catch (EaseMobException e) {
						e.printStackTrace();
					}

					// Views may only be touched on the main thread, so dismissal and navigation go
					// through runOnUiThread.
					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							toGroupchat(group.getGroupId());
						}

					});
				} catch (final Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							// An error message containing "service-unavailable(503)" shows the
							// groupchat_num_over_hit toast. Any other failure shows the generic
							// create-failed toast.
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

	/**
	 * Builds a comma-separated string that starts with the current user's name. Each member then
	 * appears by display name if known, otherwise by raw name. For example, "me" with members
	 * ["a", "b"] and "a" unknown gives "me,a,<display name of b>".
	 */
	public String getRNameStr(List<String> newMembers) {
		StringBuilder bs = new StringBuilder();
		bs.append(EMUserManager.getInstance().getCurrentUserName());
		for (String name : newMembers) {
			EMUser u = EMUserManager.getInstance().getUserByName(name);
			if (u != null) {
				name = MyApp.getInstance().getNameText(u);
			}
			bs.append(",").append(name);
		}
		return bs.toString();
	}
}
