/*
 * Lets the user pick contacts to add to a group chat and hands the picks back to the calling
 * screen. findViewById looks up the views and sets touch listeners that hide the keyboard.
 * setUpView relies on the fields set there, so it must run afterwards. setUpView reads the
 * optional "groupId" extra to learn who is already in the group, then builds a sorted, filtered
 * list of copied contacts and connects it to the adapter and the search box. save returns the
 * adapter's new selections under "newmembers" with RESULT_OK, and back returns RESULT_CANCELED.
 */
package com.norleto.start.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;

import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.norleto.start.R;
import com.norleto.start.adapter.GroupRoomPickContactAdapter;
import com.norleto.start.utils.ToastUtil;
import com.norleto.start.widget.Sidebar;
import com.ixsarex.chat.EMGroup;
import com.ixsarex.chat.EMGroupManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * 选择要添加的群成员的聊天室 不带其他选项
 * 
 * 
 */
public class GroupRoomPickContactsActivity extends BaseActivity {

	private ListView listView;
	private boolean isSignleChecked;
	/**
	 * Set to true only when the intent carries no "groupId" extra.
	 */
	protected boolean isCreatingNewGroup;
	private GroupRoomPickContactAdapter contactAdapter;
	/**
	 * Names already in the group. They are left out of the list and passed to the adapter, and the
	 * list is empty when a new group is being created.
	 */
	private List<String> exitingMembers;
	Sidebar sidebar;
	private InputMethodManager inputMethodManager;
	private LinearLayout rootParent;
	private View searchView;

	/**
	 * Finishes only when the adapter reports at least one new selection. Otherwise it shows a hint
	 * toast and the screen stays open.
	 */
	public void save(View v) {
		if (contactAdapter.getNewSelectedMembers().size() > 0) {
			// The result is a String array built from a TreeSet, so it is sorted and has no
			// repeats. For example, selections "b", "a", "b" become ["a", "b"].
			setResult(Activity.RESULT_OK, new Intent().putExtra("newmembers", getToBeAddMembers().toArray(new String[0])));
			finish();
		} else {
			ToastUtil.showShort(CTX, getString(R.string.group_select_members_hit));
		}
	}

	/**
	 * Copying into a TreeSet puts the names in natural string order and drops duplicates.
	 */
	private Set<String> getToBeAddMembers() {
		Set<String> members = new TreeSet<String>();
		members.addAll(contactAdapter.getNewSelectedMembers());
		return members;
	}

	public void back(View view) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected int getContentViewID() {
		return R.layout.activity_group_room_pick_contacts;
	}

	@Override
	protected void findViewById() {

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		listView = (ListView) this.findViewById(R.id.list);
		sidebar = (Sidebar) findViewById(R.id.sidebar);
		sidebar.setListView(listView);
		rootParent = (LinearLayout) findViewById(R.id.ll_group_root_parent);
		// 搜索布局
		searchView = getSearchView();

		// 屏幕点击事件处理
		listView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch on the list hides the soft keyboard unless the input mode is already
				// hidden or no view has focus. Returning false lets the list still scroll and
				// handle clicks.
				if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN && getCurrentFocus() != null)
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				return false;
			}
		});

		// Same keyboard hiding for touches on the index sidebar, again without consuming the
		// event.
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
	protected void setUpView() {

		// Inserts the search view as the second child of the root layout. The cast to LinearLayout
		// params depends on the view now being a child of that LinearLayout.
		rootParent.addView(searchView, 1);
		LayoutParams lp = (LayoutParams) searchView.getLayoutParams();
		lp.width = LayoutParams.WRAP_CONTENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		searchView.setLayoutParams(lp);

		// With no group id there are no members to exclude. An unknown id falls back to a new
		// EMGroup with that id, whose member list may be null and is replaced by an empty list
		// below.
		String groupId = getIntent().getStringExtra("groupId");
		if (groupId == null)
			isCreatingNewGroup = true;
		else {
			EMGroup group = EMGroupManager.getInstance().getGroup(groupId);
			if (group == null)
				group = new EMGroup(groupId);
			exitingMembers = group.getMembers();
		}

		// 如果是新建群，则显示的是可邀请加入该群的所有黑米的联系人
		if (exitingMembers == null)
			exitingMembers = new ArrayList<String>();

		List<EMUser> alluserList = new ArrayList<EMUser>();

		Map<String, EMUser> allUsers = EMUserManager.getInstance().getAllUsers();
		
		Set<String> keys = allUsers.keySet();
		for (String key : keys) {
			EMUser emUser = allUsers.get(key);
			// The map key is written into the stored user as its name, so the checks below compare
			// against the key.
			emUser.setUserName(key);
			// Leaves out the current user, the fixed entries named here, existing members, and
			// users for whom isCamtalk(key) is false.
			if (!emUser.getUsername().equals(EMUserManager.getInstance().getCurrentUserName()) && 
					!emUser.getUsername().equals("10000000001") && 
					!emUser.getUsername().equals("item_new_friends") && 
					!emUser.getUsername().equals("item_group_chat") && 
					!exitingMembers.contains(emUser.getUsername()) &&
					emUser.isCamtalk(key)) {
				try {
					// The adapter receives a clone, not the stored user. When getSubPhone has more
					// than one entry, the key replaces the nickname. If cloning fails, that user
					// is skipped.
					EMUser user = emUser.clone();
					user.setUserName(key);
					if(emUser.getSubPhone().size()>1){
						user.setNick(key);
					}
					alluserList.add(user);
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}
		}

		// 排序
		Collections.sort(alluserList, new Comparator<EMUser>() {

			@Override
			public int compare(EMUser lhs, EMUser rhs) {
				// A null user sorts before a non-null one, and two non-null users are ordered by
				// EMUser.compare.
				if (rhs == null) {
					return 1;
				} else if (lhs == null) {
					return -1;
				}
				return lhs.compare(rhs);
			}
		});

		contactAdapter = new GroupRoomPickContactAdapter(this, alluserList, exitingMembers, sidebar);
		listView.setAdapter(contactAdapter);
		initSearchView(searchView, contactAdapter.getContactFilter());
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap anywhere on a row toggles that row's checkbox.
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
				checkBox.toggle();
			}
		});
	}

	@Override
	protected void onClickEvent(View view) {

	}

	@Override
	protected void loadAndShowData() {
		
	}
}
