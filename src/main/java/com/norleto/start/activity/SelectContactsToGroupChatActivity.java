/*
 * Lets the user check contacts to add to a group chat, or to a new group if none is given. With a
 * "groupId" extra, the group's current members are loaded first and handed to the adapter. Each
 * checked row adds its number to hasCheckedMembers, and save merges those numbers into
 * existsMembers and returns the list as "newmembers". When there is no group with members, save
 * first asks for a group name, which must be non-empty and not match a stored group room. Contacts
 * arrive as notification 11, requested in onResume.
 */
package com.norleto.start.activity;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.easemob.user.CMTContact;
import com.easemob.user.CMTContactService;
import com.easemob.user.Document;
import com.easemob.user.domain.GroupChatAdaterItem;
import com.easemob.user.service.NotificationCenter;
import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.adapter.SelectContactsToGroupAapter;
import com.norleto.start.utils.AndroidUtilities;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.CustomDialogListener;
import com.norleto.start.utils.DialogUtil;
import com.norleto.start.utils.ToastUtil;
import com.norleto.start.widget.CustomDialog;
import com.norleto.start.widget.Sidebar;
import com.ixsarex.chat.EMChatDB;
import com.ixsarex.chat.EMGroup;
import com.ixsarex.chat.EMGroupManager;

import java.util.ArrayList;
import java.util.List;

public class SelectContactsToGroupChatActivity extends BaseActivity implements NotificationCenter.NotificationCenterDelegate  {

	private View searchView;
	private List<CMTContact> sysUserList;
	private ListView listView;
	private SelectContactsToGroupAapter contactAdapter;
	Sidebar sidebar;
	private LinearLayout rootParent;
	EMGroup group;
	String groupId;
	/**
	 * Starts as the group's current members; checked numbers are appended at save, and the whole
	 * list is returned as "newmembers".
	 */
	private ArrayList<String> existsMembers = new ArrayList<String>();
	/**
	 * Numbers checked during this visit: checking adds one and unchecking removes one matching
	 * entry.
	 */
	private ArrayList<String> hasCheckedMembers = new ArrayList<String>();
	
	CustomDialogListener customDialogListener = new CustomDialogListener() {

		@Override
		public void onConfirmed(int[] ids) {
		}

		@Override
		public void onConfirmed(String str) {
			// The trimmed name is what is looked up and returned as "groupname".
			String groupName = str.trim().toString();
			if (CommonUtils.isStrEmpty(str)) {
				ToastUtil.showShort(CTX, R.string.group_name_no_empty);
			} else if (!CommonUtils.isStrEmpty(str)
					&& EMChatDB.getInstance().findGroupRoomByGroupName(groupName) != null) {
				ToastUtil.showShort(CTX, R.string.muc_name_exist);
			} else {
				// Checked numbers are merged in only after the name passes both checks.
				if (hasCheckedMembers.size() > 0)
					existsMembers.addAll(hasCheckedMembers); // 将新添加的人加入到群里的好友中
				setResult(RESULT_OK, new Intent()
						.putStringArrayListExtra("newmembers", existsMembers)
						.putExtra("groupname", groupName));
				finish();
			}
		}

		@Override
		public void onCancelled() {

		}

		@Override
		public void onItemClicked(int position) {

		}

		@Override
		public void onItemClicked(int position, boolean isCheckboxChecked) {

		}
	};

	public void back(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	public void save(View view) {
		// Only a group that exists and already has members takes this path. A groupId whose group
		// has no members goes to the naming dialog instead.
		if (group != null && group.getMembers().size() > 0) {
			boolean changed = false;

			if (hasCheckedMembers.size() > 0) {
				// "isChanged" is true only when at least one contact was checked.
				changed = true;
				existsMembers.addAll(hasCheckedMembers);
			}
			Intent intent = new Intent();
			intent.putExtra("isChanged", changed);
			intent.putStringArrayListExtra("newmembers", existsMembers);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			// 创建群组
			showMyDialog();
		}
	}
	
	/**
	 * Returns the field itself, so changes made by a caller show up here.
	 */
	public List<String> getHasCheckedList() {
		return hasCheckedMembers;
	}

	public void showMyDialog() {
		// Confirming the dialog calls customDialogListener.onConfirmed(String), which validates
		// the name and finishes.
		CustomDialog myDialog = DialogUtil.getInstance().showDialog(this, getString(R.string.group_name), customDialogListener);
		myDialog.setEditeTextHint(getString(R.string.enter_group_name));
		myDialog.show();
	}

	@Override
	protected int getContentViewID() {
		return R.layout.activity_group_room_pick_contacts;
	}

	@Override
	protected void findViewById() {
		listView = (ListView) findViewById(R.id.list);
		sidebar = (Sidebar) findViewById(R.id.sidebar);
		sidebar.setListView(listView);
		rootParent = (LinearLayout) findViewById(R.id.ll_group_root_parent);
		searchView = getSearchView();
		sidebar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    AndroidUtilities.hideKeyboard(searchView);
			    return false;
			}
		});
	}

	@Override
	protected void onResume() {
		// 11: CamTalk contact list loaded
		NotificationCenter.getInstance().addObserver(this, 11);
		CMTContactService.getInstance().doRequestCamTalkContacts();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		NotificationCenter.getInstance().removeObserver(this, 11);
		super.onPause();
	}

	@Override
	protected void setUpView() {
		// Both lists are cleared so each setup starts from the intent's group alone.
		hasCheckedMembers.clear();
		existsMembers.clear();
		groupId = getIntent().getStringExtra("groupId");
		List<String> exitingMembers = null;
		if (groupId != null) {
			group = EMGroupManager.getInstance().getGroup(groupId);
			if (group == null)
				group = new EMGroup(groupId);
			exitingMembers = group.getMembers();
		}
		if (exitingMembers != null && exitingMembers.size() > 0)
			existsMembers.addAll(exitingMembers);
		// Here the search view is always added, unlike single-pick mode in the other picker.
		rootParent.addView(searchView, 1);
		sysUserList = new ArrayList<CMTContact>();
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) searchView.getLayoutParams();
		lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		searchView.setLayoutParams(lp);
		contactAdapter = new SelectContactsToGroupAapter(SelectContactsToGroupChatActivity.this, existsMembers);
		listView.setAdapter(contactAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CheckBox checkBox1 = (CheckBox) view.findViewById(R.id.checkbox);
				checkBox1.setChecked((!checkBox1.isChecked()));
				MyApp.checkboxStatus.put(position, checkBox1.isChecked());
				// The row's number, not its position, is what is added to or removed from the
				// checked list.
				GroupChatAdaterItem model = (GroupChatAdaterItem) contactAdapter.getItem(position);
				if (checkBox1.isChecked()) {
					hasCheckedMembers.add(model.number);
				} else {
					hasCheckedMembers.remove(model.number);
				}
			}
		});
		contactAdapter.setArrayListData(sysUserList);
		initSearchView(searchView, contactAdapter.getContactFilter());
	}

	@Override
	protected void onClickEvent(View paramView) {
	}

	@Override
	protected void loadAndShowData() {
	}

	@Override
	public void didReceivedNotification(int id, Object... args) {
		if (id == 11) {
			sysUserList.clear();
			Document document = (Document) args[0];
			List<CMTContact> list = (List<CMTContact>) document.getDataList();
			sysUserList.addAll(list);
			contactAdapter.setArrayListData(sysUserList);
			// Rebinds the search to the adapter's filter after each reload.
			initSearchView(searchView, contactAdapter.getContactFilter());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		 // Clears the shared position map so another picker does not see these checks.
		 MyApp.checkboxStatus.clear();	
	}
}
