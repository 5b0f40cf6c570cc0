/*
 * Lists contacts for starting a one-to-one chat. setUpView adds the search box, then builds a
 * sorted list of copied contacts, leaving out the current user, one fixed entry and users failing
 * isCamtalk. A tap records the username and opens ChatActivity at once only when the stored device
 * type is 1. onActivityResult opens the chat for the recorded username when a
 * REQUEST_CODE_SWIPE_CARD request returns RESULT_OK.
 */
package com.norleto.start.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;

import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.norleto.start.R;
import com.norleto.start.adapter.ContactAdapter;
import com.norleto.start.utils.PreferenceUtils;
import com.norleto.start.widget.Sidebar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

/**
 * 发起会话页面
 */
public class InitiateChatActivity extends BaseActivity {
	private Sidebar sidebar;
	/**
	 * onActivityResult opens the chat only for results carrying this request code.
	 */
	public static int REQUEST_CODE_SWIPE_CARD = 5;
	private ListView contactListView;
	private ContactAdapter contactAdapter;
	private ArrayList<EMUser> contactList;
	/**
	 * Username of the last tapped row, kept so onActivityResult can open its chat.
	 */
	private String selectUsername;
	private LinearLayout rootParent;
	private View searchView;
	
	@Override
	protected void findViewById() {
		contactListView = (ListView) findViewById(R.id.list);
		rootParent = (LinearLayout) findViewById(R.id.ll_root_parent);
		sidebar = (Sidebar) findViewById(R.id.sidebar);
		sidebar.setListView(contactListView);
		
		searchView = getSearchView();
	}

	@Override
	protected void setUpView() {
		// Inserts the search view as the second child of the root layout and sizes it to wrap its
		// content.
		rootParent.addView(searchView, 1);
		LayoutParams lp = (LayoutParams) searchView.getLayoutParams();
		lp.width = LayoutParams.WRAP_CONTENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		searchView.setLayoutParams(lp);
		
		contactList = new ArrayList<EMUser>();
		Map<String, EMUser> allUsers = EMUserManager.getInstance().getAllUsers();
		Set<String> keys = allUsers.keySet();
		for (String key : keys) {
			EMUser emUser = allUsers.get(key);
			// Unlike the group picker, this filter does not exclude group members or list entries.
			if (!emUser.getUsername().equals(EMUserManager.getInstance().getCurrentUserName()) && 
					!emUser.getUsername().equals("10000000001") &&
					emUser.isCamtalk(key)) {
				try {
					// Adds a clone named by the map key. The key replaces the nickname when there
					// is more than one sub-phone, and a failed clone skips the user.
					EMUser user = emUser.clone();
					user.setUserName(key);
					if(emUser.getSubPhone().size()>1){
						user.setNick(key);
					}
					contactList.add(user);
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}
		}

		Collections.sort(contactList, new Comparator<EMUser>() {

			@Override
			public int compare(EMUser lhs, EMUser rhs) {
				// Orders contacts by EMUser.compare.
				return lhs.compare(rhs);
			}
		});
		
		contactAdapter = new ContactAdapter(InitiateChatActivity.this,
				R.layout.row_contact, contactList, sidebar);
		contactListView.setAdapter(contactAdapter);
		initSearchView(searchView, contactAdapter.getContactFilter());
		contactListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The username is stored before the device-type check, so it stays available for
				// onActivityResult.
				selectUsername = contactAdapter.getItem(position).getUsername();
				// Only device type 1 opens the chat directly from the tap. For any other type the
				// tap just records the username.
				if (PreferenceUtils.getInstance(CTX).getDeviceType() == Integer.valueOf("1")) {
					Intent intent = new Intent(InitiateChatActivity.this, ChatActivity.class);
					intent.putExtra("userId", selectUsername);
					startActivity(intent);
					finish();
				}

			}
		});
	}

	public void back(View view) {
		finish();
	}

	@Override
	protected void onClickEvent(View view) {
	}

	@Override
	protected void loadAndShowData() {
	}

	@Override
	protected int getContentViewID() {
		return R.layout.activity_initiate_chat;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// All three must hold, so a result with no recorded username does nothing.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SWIPE_CARD
				&& !TextUtils.isEmpty(selectUsername)) {
			Intent intent = new Intent(InitiateChatActivity.this, ChatActivity.class);
			intent.putExtra("userId", selectUsername);
			startActivity(intent);
			this.finish();
		}
	}
}
