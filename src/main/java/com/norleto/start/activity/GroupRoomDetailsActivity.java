/*
 * Shows a group chat's details screen: the member grid, group name with member count, a
 * notification toggle, and actions to add or remove members, clear history, leave or dissolve the
 * group. setUpView loads the group from the local cache, or builds a placeholder named after the
 * id, and sets up the grid adapter. It then calls updateGroup, which fetches fresh details from
 * the server on a worker thread and refreshes the title, grid and exit buttons on the UI thread.
 * Each action first opens a confirmation screen with startActivityForResult; onActivityResult
 * checks the connection, shows the shared progressDialog and hands off to a worker method that
 * dismisses it. The receiver and the group listener registered in setUpView are removed in
 * onDestroy.
 */
package com.norleto.start.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.user.CMTContact_S;
import com.easemob.user.ContactManager;
import com.easemob.user.EaseMobUserConfig;
import com.norleto.start.R;
import com.norleto.start.utils.AndroidUtilities;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.PreferenceUtils;
import com.norleto.start.utils.ToastUtil;
import com.norleto.start.widget.ExpandGridView;
import com.ixsarex.chat.EMChatDB;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMGroup;
import com.ixsarex.chat.EMGroupManager;
import com.ixsarex.chat.GroupReomveListener;
import com.ixsarex.exceptions.EaseMobException;
import com.ixsarex.util.EMLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 群聊详情界面
 * 
 */
public class GroupRoomDetailsActivity extends BaseActivity implements OnClickListener {
	/**
	 * Registered in setUpView and unregistered in onDestroy; refreshes the title when the
	 * group-name broadcast arrives.
	 */
	GroupNameChangeReceiver groupNameChangeReceiver;
	private ExpandGridView userGridview;
	private String groupId;
	/**
	 * Shared dialog, created lazily by updateGroup or onActivityResult and reused across
	 * operations; whichever operation finishes dismisses it.
	 */
	private ProgressDialog progressDialog;
	private EMGroup group;
	private GridAdapter adapter;
	private static final String TAG = "GroupDetailsActivity";
	/**
	 * Request codes passed to startActivityForResult and dispatched in onActivityResult; each one
	 * maps to exactly one confirmation flow.
	 */
	private static final int REQUEST_CODE_ADD_USER = 0;
	private static final int REQUEST_CODE_EXIT = 1;
	private static final int REQUEST_CODE_EXIT_DELETE = 2;
	private static final int REQUEST_CODE_CLEAR_ALL_HISTORY = 3;
	private static final int REQUEST_CODE_KICK_OUT_MEMBER = 4;
	// 当前界面
	public static GroupRoomDetailsActivity instance;
	private Button exitBtn;
	private Button deleteBtn;

	// 群名称
	private TextView modify_grname_txt;

	// 清空聊天记录
	private RelativeLayout clearAllHistory;

	// 群消息推送提示
	private RelativeLayout rl_switch_close_gMsg_alert;
	/**
	 * The two images act as one on/off switch: exactly one is visible at a time, and onClick reads
	 * the open image's visibility to decide the current state.
	 */
	private ImageView iv_switch_open_gMsg_alert, iv_switch_close_gMsg_alert;

	// 修改群名称
	private RelativeLayout modify_group_room_name;
	/**
	 * Added to EMGroupManager in setUpView and removed in onDestroy.
	 */
	private GroupNickChangeListener listener;

	/**
	 * Acts only on RESULT_OK. Every request except clearing history needs both device network and
	 * a chat connection; if either is missing it shows a toast, asks the chat manager to
	 * checkConnection and drops the request. Kick-out skips the shared dialog because
	 * deleteMembersFromGroup shows its own.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			try {
				// 除清空消息记录外，其余操作需要网络连接
				if (requestCode != REQUEST_CODE_CLEAR_ALL_HISTORY) {
					if (!CommonUtils.isNetWorkConnected(CTX) || !EMChatManager.getInstance().isConnected()) {
						ToastUtil.showShort(CTX, R.string.network_not_connection);
						try {
							EMChatManager.getInstance().checkConnection();
						} catch (EaseMobException e) {
							e.printStackTrace();
						}
						return;
					}
				}
				// 在群聊成员详情中，删除某个群聊成员（不包括自己）
				if (requestCode == REQUEST_CODE_KICK_OUT_MEMBER) {
					// Even if selectedMainPhone holds the current user's own name, this path never
					// removes that user.
					if (!EaseMobUserConfig.getInstance().getCurrentUser().getUsername().equals(selectedMainPhone)) {
						EMLog.d("group", "remove user from group:" + selectedMainPhone);
						deleteMembersFromGroup(selectedMainPhone);
					}
				} else {
					// Creates the shared dialog on first use or re-shows an existing hidden one.
					// Both branches are skipped while the activity is finishing.
					if (progressDialog == null && !isFinishing()) {
						progressDialog = new ProgressDialog(this);
						progressDialog.setMessage(getString(R.string.process_dialog_tips));
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.show();
					} else if (!isFinishing() && !progressDialog.isShowing()) {
						progressDialog.show();
					}

					switch (requestCode) {
					case REQUEST_CODE_EXIT:
						progressDialog.setMessage(getString(R.string.process_dialog_tips));
						exitGrop();
						break;
					case REQUEST_CODE_CLEAR_ALL_HISTORY:
						progressDialog.setMessage(getString(R.string.process_dialog_tips));
						clearGroupHistory();
						break;
					case REQUEST_CODE_EXIT_DELETE:
						progressDialog.setMessage(getString(R.string.process_dialog_tips));
						deleteGrop();
						break;
					// 增加群成员
					case REQUEST_CODE_ADD_USER:
						// When isChanged is true, the list is turned into a String[] (toArray
						// sizes the result from the list) and added on a worker thread. Otherwise
						// nothing changed, so the dialog is simply dismissed.
						final ArrayList<String> newmembers = data.getStringArrayListExtra("newmembers");
						boolean isChanged = data.getBooleanExtra("isChanged", false);
						String[] memebers = new String[0];
						if (isChanged) {
							memebers = newmembers.toArray(memebers);
							addMembersToGroup(memebers);
						} else {
							progressDialog.dismiss();
						}
						break;
					default:
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Both leave actions open the same confirmation screen. The dissolve variant passes
	 * deleteToast text and REQUEST_CODE_EXIT_DELETE, so onActivityResult calls deleteGrop instead
	 * of exitGrop.
	 */
	public void exitGroup(View view) {
		startActivityForResult(new Intent(this, ExitGroupRoomDialog.class), REQUEST_CODE_EXIT);
	}

	public void exitDeleteGroup(View view) {
		startActivityForResult((new Intent(this, ExitGroupRoomDialog.class).putExtra("deleteToast",
				getString(R.string.dissolution_group_hint))), REQUEST_CODE_EXIT_DELETE);
	}

	public static class ViewHolder {
		Button button;
	}

	/**
	 * Username of the member last tapped in the grid. It is set before the kick-out confirmation
	 * opens and read back in onActivityResult when that returns, so it must survive between the
	 * two.
	 */
	String selectedMainPhone = "";

	/**
	 * Removes one member on a worker thread, behind its own dialog. On success it leaves delete
	 * mode and refreshes the grid and the title count from group.getMembers(); on failure it
	 * dismisses the dialog and shows a toast.
	 */
	protected void deleteMembersFromGroup(final String username) {
		final ProgressDialog deleteDialog = new ProgressDialog(GroupRoomDetailsActivity.this);
		deleteDialog.setMessage(getString(R.string.process_dialog_tips));
		deleteDialog.setCanceledOnTouchOutside(false);
		deleteDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					EMGroupManager.getInstance().removeUserFromGroup(groupId, username);
					adapter.isInDeleteMode = false;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							deleteDialog.dismiss();
							adapter.setData(group.getMembers());
							adapter.notifyDataSetChanged();
							((TextView) findViewById(R.id.group_name)).setText(group.getGroupName() + "("
									+ group.getMembers().size() + ")");
						}
					});
				} catch (final Exception e) {
					e.printStackTrace();
					deleteDialog.dismiss();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtil.showShort(CTX, R.string.group_delete_member_fail_hit);
						}
					});
				}
			}
		}).start();

	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		this.finish();
	}

	/**
	 * Reacts only to nick changes: it redraws the grid on the UI thread so each member cell looks
	 * its name up again. The destroy and removal callbacks do nothing.
	 */
	private class GroupNickChangeListener extends GroupReomveListener {

		@Override
		public void onGroupDestroy(String groupId, String groupName) {

		}

		@Override
		public void onUserRemoved(String groupId, String groupName) {

		}

		@Override
		public void onError(int errorcode, String error) {
			super.onError(errorcode, error);
		}

		@Override
		public void onNickChanged(String groupId, String username, final String nick) {
			super.onNickChanged(groupId, username, nick);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Cells are the members, then an add cell, then a remove cell that counts only for the owner.
	 * isInDeleteMode shows removal badges on other members and hides both action cells.
	 */
	private class GridAdapter extends ArrayAdapter<String> {

		private int res;
		public boolean isInDeleteMode;

		private List<String> objects;

		public GridAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			this.objects = objects;
			res = textViewResourceId;
			isInDeleteMode = false;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh view is inflated on every call and convertView is ignored, so each cell's
			// visibility is set from scratch.
			final View view = LayoutInflater.from(getContext()).inflate(res, null);
			Button button = (Button) view.findViewById(R.id.button_avatar);
			// 最后一个item，减人按钮
			if (position == objects.size() + 1) {
				button.setVisibility(View.VISIBLE);
				button.setText(getString(R.string.remove_chat_memmber));
				button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.smiley_minus_btn, 0, 0);
				// 如果不是创建者，则减人按钮不可见
				if (!group.getOwner().equals(EaseMobUserConfig.getInstance().getCurrentUser().getUsername())) {
					view.setVisibility(View.GONE);
				} else {
					if (isInDeleteMode) {
						// 正处于删除模式下，隐藏删除按钮
						view.setVisibility(View.GONE);
					} else {
						// 正常模式
						view.setVisibility(View.VISIBLE);
						view.findViewById(R.id.badge_delete).setVisibility(View.GONE);
					}
					button.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							EMLog.d(TAG, "删除按钮被点击");
							// Entering delete mode redraws every cell: badges appear on the other
							// members and both action cells hide.
							isInDeleteMode = true;
							notifyDataSetChanged();
						}
					});
				}
			} else if (position == objects.size()) {// 添加群组成员按钮
				button.setVisibility(View.VISIBLE);
				button.setText(getString(R.string.add_chat_memmber));
				button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.smiley_add_btn, 0, 0);
				if (isInDeleteMode) {
					// 正处于删除模式下，隐藏添加按钮
					view.setVisibility(View.GONE);
				} else {
					view.setVisibility(View.VISIBLE);
					view.findViewById(R.id.badge_delete).setVisibility(View.GONE);
				}
				button.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						EMLog.d(TAG, "添加按钮被点击");
						// 进入选人页面
						startActivityForResult(
								(new Intent(GroupRoomDetailsActivity.this, SelectContactsToGroupChatActivity.class)
										.putExtra("groupId", groupId)), REQUEST_CODE_ADD_USER);
					}
				});

			} else { // 普通item，显示群组成员
				// The display name is tried in this order: the first system contact whose phone
				// number matches the username, then the nickname stored in the local chat DB for
				// this group, then the raw username.
				String name = getItem(position);
				// 设置成员名字
				List<Integer> rowids = ContactManager.getInstance().getRawIdListByPhoneNumber(name);
				String display_name = null;
				if (rowids != null && rowids.size() > 0) {
					CMTContact_S user = ContactManager.getInstance().getSystemContactByRawContactId(rowids.get(0));
					display_name = user.getDisplayName();
				}
				if (TextUtils.isEmpty(display_name)) {
					String nick = EMChatDB.getInstance().queryMemberNameByJid(groupId, name);
					display_name = nick;
				}
				if (TextUtils.isEmpty(display_name)) {
					display_name = name;
				}
				// A leading "00" becomes "+", so "00123" shows as "+123".
				if (display_name.startsWith("00")) {
					display_name = display_name.replaceFirst("00", "+");
				}
				button.setText(display_name);
				view.setVisibility(View.VISIBLE);
				button.setVisibility(View.VISIBLE);
				// The current user never gets a badge, matching the self-checks on tap and in
				// onActivityResult.
				if (isInDeleteMode) {
					if (!EaseMobUserConfig.getInstance().getCurrentUser().getUsername().equals(name)) {
						view.findViewById(R.id.badge_delete).setVisibility(View.VISIBLE);
					}
				} else {
					view.findViewById(R.id.badge_delete).setVisibility(View.GONE);
				}
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (position != objects.size()) {
							// 删除模式下点击成员可以删除该成员
							selectedMainPhone = getItem(position);
							if (isInDeleteMode) {
								// 如果是删除自己，return
								if (EMChatManager.getInstance().getCurrentUser().equals(selectedMainPhone)) {
									return;
								} else {
									// 删除被点中的成员
									Intent intent = new Intent(GroupRoomDetailsActivity.this, MAlertDialog.class);
									intent.putExtra("cancel", true);
									intent.putExtra("titleIsCancel", true);
									intent.putExtra("msg", getString(R.string.group_member_delete_hit));
									startActivityForResult(intent, REQUEST_CODE_KICK_OUT_MEMBER);
								}
							} else {
								List<Integer> ids = ContactManager.getInstance().getRawIdListByPhoneNumber(
										selectedMainPhone);
								// 正常情况下点击user，进入联系人详情或添加联系人页面
								Intent intent = new Intent();
								intent.putExtra("userId", "-1");
								// If the number matches a system contact, ContactDetailActivity
								// opens with the first raw id as sys_id and userId "-1". Otherwise
								// the add-to-contacts intent opens for that number.
								intent.putExtra("sys_id", ids.size() == 0 ? -1 : ids.get(0));
								if (ids.size() > 0) {
									intent.setClass(GroupRoomDetailsActivity.this, ContactDetailActivity.class);
									startActivity(intent);
								} else {
									startActivity(AndroidUtilities.getAddToContactIntent(selectedMainPhone));
								}
							}
						}
					}
				});

			}

			return view;
		}

		@Override
		public int getCount() {
			// With 3 members, the owner gets 5 cells (members, add, remove) and everyone else gets
			// 4 (members, add).
			return (EMChatManager.getInstance().getCurrentUser().equals(group.getOwner())) ? objects.size() + 2
					: objects.size() + 1;
		}

		/**
		 * Swaps the list that drives getView and getCount; every caller here follows it with
		 * notifyDataSetChanged.
		 */
		public void setData(List<String> objects) {
			this.objects = objects;
		}
	}

	private void deleteGrop() {
		// Dissolves the group on a worker thread. On success it dismisses the dialog, returns
		// RESULT_OK, finishes this screen and finishes ChatActivity.activityInstance if one is
		// set. On failure it dismisses the dialog and shows a toast.
		new Thread(new Runnable() {
			public void run() {
				try {
					EMGroupManager.getInstance().exitAndDeleteGroup(groupId);
					runOnUiThread(new Runnable() {
						public void run() {
							if (!isFinishing() && progressDialog != null)
								progressDialog.dismiss();
							// 更新界面
							setResult(RESULT_OK);
							finish();
							if (ChatActivity.activityInstance != null) {
								ChatActivity.activityInstance.finish();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							ToastUtil.showShort(CTX, R.string.group_delete_fail_hit);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 退群
	 * 
	 */
	private void exitGrop() {
		// Same flow as deleteGrop but calls exitFromGroup, and the failure branch catches only
		// EaseMobException.
		new Thread(new Runnable() {
			public void run() {
				try {
					EMGroupManager.getInstance().exitFromGroup(groupId);
					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							// 更新界面
							setResult(RESULT_OK);
							finish();
							if (ChatActivity.activityInstance != null) {
								ChatActivity.activityInstance.finish();
							}
						}
					});
				} catch (EaseMobException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
							ToastUtil.showShort(CTX, R.string.group_quit_out_fail_hit);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 清空消息记录
	 */
	public void clearGroupHistory() {
		// Runs on the calling thread, unlike the other operations. The shared dialog is dismissed
		// on both success and failure.
		try {
			EMChatManager.getInstance().clearConversation(groupId, true);
			progressDialog.dismiss();
			ToastUtil.showShort(CTX, R.string.group_clear_all_msg_sucess);
		} catch (Exception e) {
			e.printStackTrace();
			progressDialog.dismiss();
			ToastUtil.showShort(CTX, R.string.group_clear_all_msg_fail);
		}
	}

	// 添加群成员的异步任务
	private void addMembersToGroup(final String[] newmembers) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Passes the group owner along with the new members. On success the grid and
					// the title count are rebuilt from group.getMembers().
					EMGroupManager.getInstance().addUsersToGroup(groupId, group.getOwner(), newmembers);
					runOnUiThread(new Runnable() {
						public void run() {
							// 刷新ui
							adapter.setData(group.getMembers());
							adapter.notifyDataSetChanged();
							((TextView) findViewById(R.id.group_name)).setText(group.getGroupName() + "("
									+ group.getMembers().size() + ")");
							progressDialog.dismiss();
						}
					});
				} catch (final Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							ToastUtil.showShort(CTX, R.string.group_add_member_fail_hit);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 更新群信息
	 */
	protected void updateGroup() {
		// 刚进入群聊界面时，需要通过server获取群详情，显示加载进度条
		if (progressDialog == null && !isFinishing()) {
			// The dialog is created and shown only on the first call; if one already exists it is
			// not re-shown here.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.process_dialog_tips));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					// 从服务器获取最新的的群详情
					EMGroup returnGroup = EMGroupManager.getInstance().getGroupFromServer(groupId);

					// 更新本地群详情缓存
					EMGroupManager.getInstance().createOrUpdateLocalGroup(returnGroup);

					runOnUiThread(new Runnable() {

						public void run() {
							// After the server copy has been written to the local cache, group is
							// read back from the local manager, so the screen shows the cached
							// copy.
							group = EMGroupManager.getInstance().getGroup(groupId);
							((TextView) findViewById(R.id.group_name)).setText(group.getGroupName() + "("
									+ group.getMembers().size() + ")");
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							adapter.setData(group.getMembers());
							adapter.notifyDataSetChanged();

							// Non-owners see exit and the owner sees dissolve; unlike setUpView,
							// there is no branch here for a missing owner.
							if (!EMChatManager.getInstance().getCurrentUser().equals(group.getOwner())) {
								exitBtn.setVisibility(View.VISIBLE);
								deleteBtn.setVisibility(View.GONE);
							} else {
								exitBtn.setVisibility(View.GONE);
								deleteBtn.setVisibility(View.VISIBLE);
							}

						}
					});
				} catch (Exception e) {
					// A failure only closes the dialog; the screen keeps the local or placeholder
					// data.
					e.printStackTrace();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						}
					});
				}
			}
		}).start();
	}

	public void back(View view) {
		// Same result as onBackPressed.
		setResult(RESULT_OK);
		finish();
	}

	protected void onDestroy() {
		super.onDestroy();
		instance = null;
		// unregisterReceiver throws for a receiver that was never registered, so this relies on
		// setUpView having registered it.
		unregisterReceiver(groupNameChangeReceiver);
		EMGroupManager.getInstance().removeGroupChangeListener(listener);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// Rename and nick edit both open ModifyGRNameActivity: operator 1 with the current group
		// name for renaming, or operator 0 with the current user's username as jid for the nick.
		// Both need the same connection check as onActivityResult.
		case R.id.modify_group_room_name:
			if (!CommonUtils.isNetWorkConnected(CTX) || !EMChatManager.getInstance().isConnected()) {
				ToastUtil.showShort(CTX, R.string.network_not_connection);
				try {
					EMChatManager.getInstance().checkConnection();
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
				return;
			}
			Intent i = new Intent(GroupRoomDetailsActivity.this, ModifyGRNameActivity.class);
			i.putExtra("groupId", groupId);
			i.putExtra("operator", 1);
			i.putExtra("groupName", group.getGroupName());
			GroupRoomDetailsActivity.this.startActivity(i);
			break;
		case R.id.rl_switch_close_gMsg_alert:
			// If the open image is visible, the switch flips to closed and stores false; otherwise
			// it flips to open and stores true. The per-group preference and the global chat
			// option are always set together, and a stored true matches the open image being
			// shown, as in setUpView.
			if (iv_switch_open_gMsg_alert.getVisibility() == View.VISIBLE) {
				iv_switch_open_gMsg_alert.setVisibility(View.GONE);
				iv_switch_close_gMsg_alert.setVisibility(View.VISIBLE);
				PreferenceUtils.getInstance(GroupRoomDetailsActivity.this).setCloseGroupMsgAlert(groupId, false);
				EMChatManager.getInstance().getChatOptions().setCloseGroupMsgAlert(false);
			} else {
				iv_switch_open_gMsg_alert.setVisibility(View.VISIBLE);
				iv_switch_close_gMsg_alert.setVisibility(View.GONE);
				PreferenceUtils.getInstance(GroupRoomDetailsActivity.this).setCloseGroupMsgAlert(groupId, true);
				EMChatManager.getInstance().getChatOptions().setCloseGroupMsgAlert(true);
			}
			break;
		case R.id.modify_nick_ingroup:
			if (!CommonUtils.isNetWorkConnected(CTX) || !EMChatManager.getInstance().isConnected()) {
				ToastUtil.showShort(CTX, R.string.network_not_connection);
				try {
					EMChatManager.getInstance().checkConnection();
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
				return;
			}
			Intent modify_nick_intent = new Intent(GroupRoomDetailsActivity.this, ModifyGRNameActivity.class);
			modify_nick_intent.putExtra("groupId", groupId);
			modify_nick_intent.putExtra("operator", 0);
			modify_nick_intent.putExtra("jid", EaseMobUserConfig.getInstance().getCurrentUser().getUsername());
			startActivity(modify_nick_intent);
			break;
		}
	}

	class GroupNameChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The title is rebuilt from the in-memory group; nothing in the broadcast besides its
			// action is read.
			if (GroupNameChangeReceiver.ACTION.equals(intent.getAction())) {
				((TextView) findViewById(R.id.group_name)).setText(group.getGroupName() + "("
						+ group.getMembers().size() + ")");
				modify_grname_txt.setText(R.string.group_modify_group_name);
			}
		}

		public static final String ACTION = "group_chat_name_action";

	}

	@Override
	protected int getContentViewID() {
		return R.layout.activity_group_room_details;
	}

	@Override
	protected void findViewById() {
		instance = this;
		// 清空聊天记录
		clearAllHistory = (RelativeLayout) findViewById(R.id.clear_all_history);
		userGridview = (ExpandGridView) findViewById(R.id.gridview);
		exitBtn = (Button) findViewById(R.id.btn_exit_grp);
		deleteBtn = (Button) findViewById(R.id.btn_exitdel_grp);
		// 消息推送
		rl_switch_close_gMsg_alert = (RelativeLayout) findViewById(R.id.rl_switch_close_gMsg_alert);
		// 修改群名称
		modify_group_room_name = (RelativeLayout) findViewById(R.id.modify_group_room_name);

		iv_switch_open_gMsg_alert = (ImageView) findViewById(R.id.iv_switch_open_gMsg_alert);
		iv_switch_close_gMsg_alert = (ImageView) findViewById(R.id.iv_switch_close_gMsg_alert);

		modify_grname_txt = (TextView) findViewById(R.id.modify_grname_txt);

		// 群聊中的昵称
		RelativeLayout modify_nick = (RelativeLayout) findViewById(R.id.modify_nick_ingroup);
		// Only the nick row gets its listener here; the other rows are wired in setUpView.
		modify_nick.setOnClickListener(this);

	}

	@Override
	protected void setUpView() {
		rl_switch_close_gMsg_alert.setOnClickListener(this);
		modify_group_room_name.setOnClickListener(this);

		// 获取群id
		groupId = getIntent().getStringExtra("groupId");
		// Local cache lookup; it may return null, which is handled below.
		group = EMGroupManager.getInstance().getGroup(groupId);
		// 监听群成员昵称变化
		listener = new GroupNickChangeListener();
		EMGroupManager.getInstance().addGroupChangeListener(listener);
		// 本地没有该群时，使用以群id命名的群对象
		if (group == null) {
			group = new EMGroup(groupId);
			group.setGroupName(groupId);
		}
		// Restores the switch from the per-group preference and pushes the same value into the
		// global chat options each time the screen opens.
		if (PreferenceUtils.getInstance(GroupRoomDetailsActivity.this).getIsCloseGroupMsgAlert(groupId)) {
			iv_switch_open_gMsg_alert.setVisibility(View.VISIBLE);
			iv_switch_close_gMsg_alert.setVisibility(View.GONE);
			EMChatManager.getInstance().getChatOptions().setCloseGroupMsgAlert(true);
		} else {
			iv_switch_open_gMsg_alert.setVisibility(View.GONE);
			iv_switch_close_gMsg_alert.setVisibility(View.VISIBLE);
			EMChatManager.getInstance().getChatOptions().setCloseGroupMsgAlert(false);
		}

		// 没有群主信息时隐藏退出和解散按钮
		if (group.getOwner() == null || "".equals(group.getOwner())) {
			exitBtn.setVisibility(View.GONE);
			deleteBtn.setVisibility(View.GONE);
		} else if (EMChatManager.getInstance().getCurrentUser().equals(group.getOwner())) {
			exitBtn.setVisibility(View.GONE);
			deleteBtn.setVisibility(View.VISIBLE);
		} else {
			exitBtn.setVisibility(View.VISIBLE);
			deleteBtn.setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.group_name)).setText(group.getGroupName() + "(" + group.getMembers().size() + ")");
		// Names containing a comma get the group_name_set label; all others get
		// group_modify_group_name.
		if (group.getGroupName().contains(",")) {
			modify_grname_txt.setText(R.string.group_name_set);
		} else {
			modify_grname_txt.setText(R.string.group_modify_group_name);
		}
		// The adapter starts with the local or placeholder member list; updateGroup later replaces
		// it through setData.
		adapter = new GridAdapter(this, R.layout.grid, group.getMembers());
		userGridview.setAdapter(adapter);

		// 刚进入群聊界面时，需要通过server获取群详情，显示加载进度条
		updateGroup();

		// A touch-down anywhere on the grid while in delete mode leaves delete mode and consumes
		// the event, so that touch is not passed on to the grid. Otherwise it returns false and
		// cell clicks proceed.
		userGridview.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (adapter.isInDeleteMode) {
						// 如果是删除模式下，点击空白区域，变成非删除模式
						adapter.isInDeleteMode = false;
						adapter.notifyDataSetChanged();
						return true;
					}
					break;
				default:
					break;
				}
				return false;
			}
		});

		// 清空当前群聊天记录
		clearAllHistory.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing goes through a confirmation screen, and onActivityResult skips the
				// network check for this request code.
				Intent intent = new Intent(GroupRoomDetailsActivity.this, MAlertDialog.class);
				intent.putExtra("cancel", true);
				intent.putExtra("titleIsCancel", true);
				intent.putExtra("msg", getString(R.string.group_delete_all_msg_hit));
				startActivityForResult(intent, REQUEST_CODE_CLEAR_ALL_HISTORY);
			}
		});

		groupNameChangeReceiver = new GroupNameChangeReceiver();
		IntentFilter intentFilter = new IntentFilter(GroupNameChangeReceiver.ACTION);
		// Registered last in setup; onDestroy unregisters it.
		registerReceiver(groupNameChangeReceiver, intentFilter);
	}

	@Override
	protected void onClickEvent(View view) {
	}

	@Override
	protected void loadAndShowData() {
	}
}
