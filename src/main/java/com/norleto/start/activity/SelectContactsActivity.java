/*
 * Shows the device's phone contacts for picking, in one of two modes set by the boolean
 * "selectOne" extra. In single-pick mode, tapping a contact returns its ID to the caller and
 * closes the screen. In multi-pick mode, each tap toggles a checkbox, and its state is recorded in
 * the shared MyApp.checkboxStatus, keyed by list position. Save then sends an SMS invite to the
 * checked contacts after the user confirms. Contacts and the invite result arrive as
 * NotificationCenter callbacks, which are registered in onResume and handled in
 * didReceivedNotification.
 */
package com.norleto.start.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.easemob.user.CMTContact;
import com.easemob.user.CMTContactService;
import com.easemob.user.CMTContact_S;
import com.easemob.user.Document;
import com.easemob.user.service.NotificationCenter;
import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.adapter.SelectContactlAdapter;
import com.norleto.start.utils.AndroidUtilities;
import com.norleto.start.utils.NetUtil;
import com.norleto.start.utils.ToastUtil;
import com.norleto.start.widget.Sidebar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SelectContactsActivity extends BaseActivity implements NotificationCenter.NotificationCenterDelegate {

	private View searchView;
	private List<CMTContact> sysUserList;
	private ListView listView;
	SelectContactlAdapter contactAdapter;
	Sidebar sidebar;
	private Button save;
	private LinearLayout rootParent;
	private Boolean selectOne = false;

	/**
	 * Reports a cancelled result and closes the screen without inviting anyone.
	 */
	public void back(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Does nothing but show a toast when there is no network. Otherwise the user must confirm
	 * before any invite is sent.
	 */
	public void save(View view) {
		if (!NetUtil.getInstance().hasNetwork(this)) {
          ToastUtil.showShort(this, R.string.network_not_connection);
          return;
     }
		// An empty map and a map with only false entries both end in the same "select a contact"
		// toast.
		if (MyApp.checkboxStatus.size() != 0) {
			boolean isSelected = false;
			for (int i = 0; i < MyApp.checkboxStatus.size(); i++) {
				 // Unchecking stores false rather than removing the key, so a key can exist
				 // without a selection; each value must be checked.
				 if (MyApp.checkboxStatus.get(MyApp.checkboxStatus.keyAt(i))) {
	                  isSelected = true;
	             } 
			}
			if (isSelected) {
				 new AlertDialog.Builder(SelectContactsActivity.this)
	                  .setTitle(getString(R.string.title_name))
	                  .setMessage(R.string.InviteUser)
	                  .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
	                  @Override
	                  public void onClick(DialogInterface dialog, int which) {
	                    // Maps each phone number to a display name. A number shared by two checked
	                    // contacts keeps the name of the contact visited later, because put
	                    // overwrites.
	                    HashMap<String, String> phoneMaps = new HashMap<String, String>();
	                    for (int i = 0; i < MyApp.checkboxStatus.size(); i++) {
	                       if (MyApp.checkboxStatus.get(MyApp.checkboxStatus.keyAt(i))) {
	                          // Keys are adapter positions recorded when the rows were tapped, so
	                          // they are read back through the same adapter.
	                          CMTContact_S object = (CMTContact_S) contactAdapter.getItem(MyApp.checkboxStatus.keyAt(i));
	                          if (object instanceof CMTContact_S) {
	                             CMTContact_S  user = (CMTContact_S) object;
	                             String name ;
	                             // The first name is used unless it is empty; for example, first
	                             // "" and last "Li" gives "Li" for every phone of that contact.
	                             if (user.getFirstName().equals("")) {
								    name = user.getLastName();
								 }else{
								    name = user.getFirstName();
								 }
	                             for (int j = 0; j < user.phones.size(); j++) {
	                                CMTContact.Phone phone = user.phones.get(j);
	                                phoneMaps.put(phone.phoneNumber,name);
	                             }
	                          } 
	                       }
	                    }
	                    // The outcome comes back later as notification 37, which shows a toast and
	                    // closes the screen.
	                    CMTContactService.getInstance().doSMSInviteUser(phoneMaps);
	                  }
	                  }).setNegativeButton(R.string.cancel,
	                        new DialogInterface.OnClickListener() {
	                           	@Override
	                           	 public void onClick(DialogInterface dialog,
	                             int which) {
	                           	 }
	                        }).show();
			} else {
				ToastUtil.showShort(this,R.string.select_a_contacts);
			}
		
		} else {
			ToastUtil.showShort(this,R.string.select_a_contacts);
		}
	}

	@Override
	protected int getContentViewID() {
		return R.layout.activity_group_room_pick_contacts;
	}

	@Override
	protected void findViewById() {
		// Defaults to multi-pick mode when the caller passes no extra.
		selectOne = getIntent().getBooleanExtra("selectOne", false);
		save = (Button) findViewById(R.id.save);
		if (selectOne) {
			save.setVisibility(View.GONE);
			// The search view exists only in single-pick mode; otherwise it stays null, which is
			// why the touch listener and initSearchView both test selectOne.
			searchView = getSearchView();
		}
		listView = (ListView) findViewById(R.id.list);
		sidebar = (Sidebar) findViewById(R.id.sidebar);
		sidebar.setListView(listView);
		rootParent = (LinearLayout) findViewById(R.id.ll_group_root_parent);
		sidebar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (selectOne) {
					AndroidUtilities.hideKeyboard(searchView);
				}
				// Returning false leaves the touch event to the sidebar's own handling.
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		// 12: contact list loaded, 37: SMS invite response
		NotificationCenter.getInstance().addObserver(this, 12);
		NotificationCenter.getInstance().addObserver(this, 37);
		// The reply is posted as notification 12 and handled in didReceivedNotification.
		CMTContactService.getInstance().doRequestUnCamtalkContacts("");
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Unregistering here pairs with onResume, so no callbacks reach the activity while it is
		// paused.
		NotificationCenter.getInstance().removeObserver(this, 12);
		NotificationCenter.getInstance().removeObserver(this, 37);
		super.onPause();
	}

	@Override
	protected void setUpView() {
		if (selectOne) {
			// Inserted at index 1, so it becomes the second child of the root layout.
			rootParent.addView(searchView, 1);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) searchView
					.getLayoutParams();
			lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			searchView.setLayoutParams(lp);
		}
		sysUserList = new ArrayList<CMTContact>();
		contactAdapter = new SelectContactlAdapter(SelectContactsActivity.this);
		contactAdapter.setSelectOne(selectOne);
		listView.setAdapter(contactAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A letter header holds no contact and no checkbox.
				if (contactAdapter.isItemHeader(position)) {
					return;
				}
				if (!selectOne) {
					CheckBox checkBox = (CheckBox) view
							.findViewById(R.id.checkbox);
					checkBox.setVisibility(View.VISIBLE);
					// Flips the checkbox and records the new state under the row position, which
					// save reads back later.
					checkBox.setChecked((!checkBox.isChecked()) ? true : false);
					MyApp.checkboxStatus.put(position, checkBox.isChecked());
				} else {
					SelectContactlAdapter adapter = (SelectContactlAdapter) parent
							.getAdapter();
					// The launching intent is reused as the result, so the caller's own extras
					// come back along with the ID.
					Intent data = getIntent();
					data.putExtra("rawContactID",
							((CMTContact) adapter.getItem(position)).ID);
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
		// Binds an empty list first; it is filled when notification 12 arrives.
		contactAdapter.setArrayListData(sysUserList);
		initSearchView(!selectOne ? null : searchView,
				contactAdapter.getContactFilter());
	}

	@Override
	protected void onClickEvent(View paramView) {
	}

	@Override
	protected void loadAndShowData() {
	}

	@Override
	public void didReceivedNotification(int id, Object... args) {
		if (id == 12) {
			// Each notification replaces the whole list rather than adding to it.
			sysUserList.clear();
			Document document = (Document) args[0];
			List<CMTContact> list = (List<CMTContact>) document.getDataList();
			if (!selectOne) {
				Iterator<CMTContact> iterator = list.iterator();
				while (iterator.hasNext()) {
					// In multi-pick mode, every item must be a CMTContact_S, or this cast fails.
					CMTContact_S systemContact = (CMTContact_S) iterator.next();
					// Flagged contacts are removed from the delivered list itself, leaving only
					// the rest to be offered for invitation.
					if (systemContact.isHasCamTalkMainPhone)
						iterator.remove();
				}
			}
			sysUserList.addAll(list);
			contactAdapter.setArrayListData(sysUserList);
			// Rebinds the search to the adapter's filter after the new data is set.
			initSearchView(!selectOne ? null : searchView,
					contactAdapter.getContactFilter());
		} else if (id == 37) {
			Document document = (Document) args[0];
			Integer resultCode = (Integer) document.getObject();
			// Codes other than 0, -1 and 1 show no toast, but the screen still closes.
			if (resultCode == 0) {
				ToastUtil.showShort(this, getString(R.string.sms_invite_success));
			} else if (resultCode == -1) {
				ToastUtil.showShort(this,getString(R.string.sms_invite_exception));
			} else if (resultCode == 1) {
				ToastUtil.showShort(this, getString(R.string.sms_invite_fail));
			}
			finish();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		 // The map is static and shared, so clearing it stops stale positions from carrying over
		 // to the next picker screen.
		 MyApp.checkboxStatus.clear();	
	}
}
