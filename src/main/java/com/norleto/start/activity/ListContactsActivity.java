/*
 * Lets the user pick phone contacts from a sectioned list and send them SMS invitations. On resume
 * the activity registers for notifications 12 and 37 and asks CMTContactService for contacts.
 * Notification 12 delivers the list, which is regrouped into adapterDatas for InvitationlAdapter.
 * Notification 37 carries an invite result that is shown as a toast. Row taps keep the selected
 * list and the adapter's phone set in step, and save() turns the selection into a phone-to-name
 * map. Observers are removed in onPause, so notifications are handled only between resume and
 * pause.
 */
package com.norleto.start.activity;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.user.CMTContact;
import com.easemob.user.CMTContactService;
import com.easemob.user.CMTContact_S;
import com.easemob.user.Document;
import com.easemob.user.service.NotificationCenter;
import com.norleto.start.R;
import com.norleto.start.adapter.InvitationlAdapter;
import com.norleto.start.utils.AndroidUtilities;
import com.norleto.start.utils.ToastUtil;
import com.norleto.start.widget.Sidebar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListContactsActivity extends BaseActivity implements NotificationCenter.NotificationCenterDelegate {

	/**
	 * Holds the contacts from the latest id 12 notification; it is cleared and refilled as a whole
	 * each time rather than merged.
	 */
	private List<CMTContact> sysUserList = new ArrayList<CMTContact>();
	/**
	 * The same map instance is refilled from sysUserList by populateHashMapData and handed to the
	 * adapter again after each refill.
	 */
	private HashMap<String, List<CMTContact>> adapterDatas;
	private InvitationlAdapter mAdapter;
	/**
	 * Contacts the user has ticked, in tap order; save() reads it but never clears it, so a second
	 * save sends the same invitations again.
	 */
	private List<CMTContact> selected = new ArrayList<CMTContact>();

	private ListView listView;
	Sidebar sidebar;

	private TextView tvLoading;
	private View searchView;
	private LinearLayout rootParent;

	public void back(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Maps every phone number of each selected contact to a short name, which is the first name
	 * or, when that is empty, the last name. A number shared by two contacts keeps the later
	 * contact's name. With nothing selected, only a prompt is shown.
	 */
	public void save(View view) {
		if (selected.size() != 0) {

			HashMap<String, String> phoneMaps = new HashMap<String, String>();
			String names = "";
			for (CMTContact c : selected) {
				// Each name gets a leading semicolon, so picking Ann and Bo shows ";Ann;Bo" in the
				// toast.
				names += ";" + c.getDisplayName();
				// First and last names are read through CMTContact_S, so an item of any other type
				// makes this cast throw ClassCastException.
				CMTContact_S user = (CMTContact_S) c;
				String name;
				if (user.getFirstName().equals("")) {
					name = user.getLastName();
				} else {
					name = user.getFirstName();
				}

				for (int j = 0; j < user.phones.size(); j++) {
					CMTContact.Phone phone = c.phones.get(j);
					phoneMaps.put(phone.phoneNumber, name);
				}
			}

			CMTContactService.getInstance().doSMSInviteUser(phoneMaps);
			// This toast only confirms that the request was made; the sms_invite_* messages shown
			// for notification 37 report how it went.
			Toast.makeText(this, getString(R.string.has) + " " + names + " "+getString(R.string.invite), 0).show();
			
		} else {
			Toast.makeText(this, R.string.select_a_contacts, 0).show();
		}

	}

	@Override
	protected int getContentViewID() {
		return R.layout.activity_group_room_pick_contacts;
	}

	@Override
	protected void findViewById() {
		// Both lists are emptied before views are bound, so a recreated screen starts with no
		// leftover contacts or ticks.
		sysUserList.clear();
		selected.clear();

		listView = (ListView) findViewById(R.id.list);

		sidebar = (Sidebar) findViewById(R.id.sidebar);
		sidebar.setListView(listView);

		rootParent = (LinearLayout) findViewById(R.id.ll_group_root_parent);
		// The search view is only created here; setUpView inserts it into rootParent, so that
		// method must run after this one.
		searchView = getSearchView();

		tvLoading = (TextView) findViewById(R.id.tv_loading);
		tvLoading.setVisibility(View.VISIBLE);
		// Touching the sidebar hides the keyboard opened from the search field; returning false
		// lets the Sidebar still handle the touch itself.
		sidebar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AndroidUtilities.hideKeyboard(searchView);
				return false;
			}
		});
		mAdapter = new InvitationlAdapter(this);
		// The adapter starts with an empty map, so the list shows nothing while tvLoading is
		// visible.
		adapterDatas = new HashMap<String, List<CMTContact>>();
		listView.setAdapter(mAdapter);
		mAdapter.setData(adapterDatas);

	}

	@Override
	protected void onResume() {
		// Observers are added before the contact request goes out, so a reply for id 12 finds this
		// activity registered.
		NotificationCenter.getInstance().addObserver(this, 12);
		NotificationCenter.getInstance().addObserver(this, 37);
		// This request runs on every resume, so the list is reloaded each time the screen comes
		// back.
		CMTContactService.getInstance().doRequestUnCamtalkContacts("");
		super.onResume();
	}

	@Override
	protected void onPause() {
		NotificationCenter.getInstance().removeObserver(this, 12);
		NotificationCenter.getInstance().removeObserver(this, 37);
		super.onPause();
	}

	@Override
	protected void setUpView() {

		// Index 1 makes the search view the second child of rootParent.
		rootParent.addView(searchView, 1);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) searchView.getLayoutParams();
		lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		searchView.setLayoutParams(lp);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
				checkBox.setChecked(!checkBox.isChecked());
				ListAdapter adapter = (ListAdapter) parent.getAdapter();
				CMTContact item = (CMTContact) adapter.getItem(position);
				// Only the first number goes into the adapter's selected set, while save() invites
				// every number of the contact. A contact with an empty phones list throws here.
				String phone = item.phones.get(0).phoneNumber;
				if (checkBox.isChecked()) {
					mAdapter.addSelectedPhoneToList(phone);
					selected.add(item);
				} else {
					selected.remove(item);
					mAdapter.removeSelectedPhoneFromList(phone);
				}
			}
		});

	}

	@Override
	protected void onClickEvent(View view) {

	}

	@Override
	protected void loadAndShowData() {

	}

	@SuppressWarnings("unchecked")
	@Override
	public void didReceivedNotification(int id, Object... args) {
		// 获取非cooTel联系人
		if (id == 12) {

			// The list is copied into sysUserList before doc.released(), so nothing reads the
			// document's list after release.
			Document doc = (Document) args[0];
			List<CMTContact> list = (List<CMTContact>) doc.getDataList();
			sysUserList.clear();
			sysUserList.addAll(list);

			doc.released();

			AndroidUtilities.populateHashMapData(adapterDatas, sysUserList);
			mAdapter.setData(adapterDatas);

			mAdapter.notifyDataSetChanged();
			// The search view is rebound to the adapter's filter whenever a fresh list arrives.
			initSearchView(searchView, mAdapter.getContactFilter());

		} else if (id == 37) {

			Document doc = (Document) args[0];
			Integer flag = (Integer) doc.getObject();

			// The flag is unboxed here. Values other than 0, -1 and 1 produce no toast.
			if (flag == 0) {
				ToastUtil.showShort(this, getString(R.string.sms_invite_success));
			} else if (flag == -1) {
				ToastUtil.showShort(this, getString(R.string.sms_invite_exception));
			} else if (flag == 1) {
				ToastUtil.showShort(this, getString(R.string.sms_invite_fail));
			}
			
		} 


		// The loading label is hidden after either notification, including an invite result that
		// arrives before any list.
		tvLoading.setVisibility(View.GONE);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
