/*
 * Shows every contact in an indexed list with a sidebar, a search box and a header row of
 * shortcuts, and opens a screen for whichever row is tapped. setUpView builds an empty adapter and
 * the header. The list is filled only when notification 4 delivers a Document, and onResume
 * triggers that by registering observers and then requesting all contacts. Notifications are
 * observed only between onResume and onPause. While the fragment is alive it publishes itself in
 * the static changeListener.
 */
package com.norleto.start.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.user.CMTContact;
import com.easemob.user.CMTContactService;
import com.easemob.user.Document;
import com.easemob.user.service.NotificationCenter;
import com.norleto.start.R;
import com.norleto.start.activity.ContactDetailActivity;
import com.norleto.start.activity.GroupRoomsActivity;
import com.norleto.start.activity.ListContactsActivity;
import com.norleto.start.adapter.GeneralAdapter;
import com.norleto.start.dao.ContactChangeListener;
import com.norleto.start.utils.AndroidUtilities;
import com.norleto.start.widget.Sidebar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * 查询全部的联系人列表
 */
public class AllContactListFragment extends BaseFragment implements ContactChangeListener,NotificationCenter.NotificationCenterDelegate {
	
	private static final String INDEX = "index";
	
	protected static final String TAG = "AllContactListFragment";
	
	/**
	 * Gates only the lifecycle logs; the contact-count log in didReceivedNotification is written
	 * regardless.
	 */
	private boolean DEBUG = true;
	
	private ImageView newContactView;
	
	private ImageView groupsView;
	
	private Sidebar sidebar;
	
	private ListView contactListView;
	
	private GeneralAdapter generalAdapter;
	
	private HashMap<String, List<CMTContact>> adapterDatas;
	
	private java.util.List<CMTContact> contactList;
	
	private View searchView;
	
	private LinearLayout linearLayoutParent;
	
	/**
	 * Static, so it outlives any one fragment; setUpView sets it and onDestroy clears it only if
	 * it still points to that fragment.
	 */
	public static ContactChangeListener changeListener;
	
	protected static final int REQUEST_CODE_SELECT_USER_FROM_PHONE = 0;

	
	/**
	 * The index goes into the arguments bundle, and the system keeps such arguments when it
	 * recreates the fragment.
	 */
	public static AllContactListFragment newInstance(int index){
	  AllContactListFragment fragemnt = new AllContactListFragment();
	  Bundle bundle = new Bundle();
	  bundle.putInt(INDEX, index);
	  fragemnt.setArguments(bundle);
	  return fragemnt;
	  
	}

	@Override
	protected View setViewLayout() {
		View view = inflater.inflate(R.layout.fragment_address_list, container, false);
		return view;
	}

	@Override
	protected void findViewById() {
		contactListView = ((ListView) getView().findViewById(R.id.list));
		//查询部分
		linearLayoutParent = (LinearLayout) getView().findViewById(R.id.ll_parent);
		sidebar = (Sidebar) getView().findViewById(R.id.sidebar);
		// setListView needs the list view already looked up, which is why contactListView is found
		// first.
		sidebar.setListView(contactListView);
		
		newContactView = ((ImageView) getView().findViewById(R.id.iv_new_contact));
		groupsView = (ImageView) getView().findViewById(R.id.iv_groups);
		
		searchView = getSearchView();
	}

	@Override
	protected void setUpView() {
		//顶部查询联系人
		linearLayoutParent.addView(searchView, 1);
		// The cast holds because addView has just placed searchView in a LinearLayout, and that
		// gives it LinearLayout params; index 1 makes it the second child.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) searchView.getLayoutParams();
		lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		searchView.setLayoutParams(lp);
		
		changeListener = this;
		
		newContactView.setOnClickListener(this);
		groupsView.setOnClickListener(this);
		
		
		contactChanged();
		// parent.getAdapter() is the adapter wrapped around the header, so position counts the
		// header row and getItem returns null for it; the null check ignores taps on the header.
		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListAdapter adapter = (ListAdapter) parent.getAdapter();
				
				CMTContact cc = (CMTContact) adapter.getItem(position);
				if(cc == null)return;
				// Types 0 and 1 both open ContactDetailActivity with different extras: type 0
				// sends keyword and _id, and type 1 sends ID and waits for a result. Types other
				// than 0, 1, 3 and 4 do nothing.
				if(cc.getUserType() == 3){
					startActivity(new Intent(getActivity(), GroupRoomsActivity.class));
				}else if(cc.getUserType() == 4){
					startActivity(new Intent(getActivity(), ListContactsActivity.class));
				}else if(cc.getUserType() == 0){
					Intent inten = new Intent(getActivity(), ContactDetailActivity.class);
					inten.putExtra("userId", cc.keyword);
					inten.putExtra("camtalk_id", cc._id);
					startActivity(inten);
				}else if(cc.getUserType() == 1){
					Intent inten = new Intent(getActivity(), ContactDetailActivity.class);
					inten.putExtra("sys_id", cc.ID);
					startActivityForResult(inten, REQUEST_CODE_SELECT_USER_FROM_PHONE);
				}
			}
		});
		// Both touch listeners return false, so hiding the keyboard never consumes the touch, and
		// scrolling and the sidebar still get it.
		contactListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AndroidUtilities.hideKeyboard(searchView);
				return false;
			}
		});
		sidebar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AndroidUtilities.hideKeyboard(searchView);
				return false;
			}
		});
		
		contactList = new ArrayList<CMTContact>();
		generalAdapter = new GeneralAdapter(getActivity());
		
		adapterDatas = new HashMap<String, List<CMTContact>>();
		// adapterDatas is the one map handed to populateHashMapData here, with an empty
		// contactList, and again on every refresh.
		AndroidUtilities.populateHashMapData(adapterDatas, contactList, true, true, true);
		generalAdapter.setData(adapterDatas);
		View header = View.inflate(getActivity(), R.layout.contact_header, null);
		TextView group_tv = (TextView) header.findViewById(R.id.group_header);
		group_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), GroupRoomsActivity.class));
			}
		});
		
		TextView invite_tv = (TextView) header.findViewById(R.id.invite_header);
		invite_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), ListContactsActivity.class));
				
			}
		});
		// The header is added before setAdapter because older ListView versions accept headers
		// only while no adapter is set.
		contactListView.addHeaderView(header);
		contactListView.setAdapter(generalAdapter);
	}

	@Override
	protected void loadAndShowData() {
		
	}

	@Override
	protected void onClickEvent(View view) {
		// the title bar's icons: the group list, and a new contact
		if (view.getId() == R.id.iv_groups) {
			startActivity(new Intent(getActivity(), GroupRoomsActivity.class));
		} else if (view.getId() == R.id.iv_new_contact) {
			startActivity(AndroidUtilities.getAddToContactIntent(""));
		}
	}

	@Override
	public void contactChanged() {
	}
	
	@Override
	public void onResume() {
		if(DEBUG)Log.v(TAG, "AllContactListFragment onResume");
		// Observers are added before the request is sent, so a reply cannot arrive unobserved; the
		// ids 4, 6 and 29 must match those removed in onPause.
		NotificationCenter.getInstance().addObserver(this, 4);
		NotificationCenter.getInstance().addObserver(this, 6);
		NotificationCenter.getInstance().addObserver(this, 29);
		CMTContactService.getInstance().doRequestAllContacts("");
		super.onResume();
	}
	
	@Override
	public void onPause() {
		if(DEBUG)Log.v(TAG, "AllContactListFragment onPause");
		NotificationCenter.getInstance().removeObserver(this, 4);
		NotificationCenter.getInstance().removeObserver(this, 6);
		NotificationCenter.getInstance().removeObserver(this, 29);
		AndroidUtilities.closeSelectPhoneDialog();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// A newer instance that has already set itself is left in place.
		if(changeListener == this){
			changeListener = null;
		}
		super.onDestroy();
	}

	@Override
	public void didReceivedNotification(int id, Object... args) {
		// Notification 4 is the refresh: contactList is filled, turned into adapter data and then
		// cleared again, so the list holds contacts only inside this block. Notification 6 just
		// repeats the request onResume makes.
		if(id == 4){
			// An empty notification leaves the displayed list as it was.
			if(args == null || args.length == 0)return;
			contactList.clear();
			Document doc = (Document) args[0];
			// A null data list leaves contactList empty, so the adapter gets no contacts and the
			// hint shows 0.
			if(doc.getDataList() != null){
				contactList.addAll((Collection<? extends CMTContact>) doc.getDataList());
			}
			Log.d(TAG, "query all contact size is " + contactList.size());
			AndroidUtilities.populateHashMapData(adapterDatas, contactList, true, true, true);
			generalAdapter.setData(adapterDatas);
			generalAdapter.notifyDataSetChanged();
			initSearchView(searchView, generalAdapter.getContactFilter());
			// The count is read before contactList is cleared; with 120 contacts the hint is the
			// search text, then 120, then the unit text, separated by spaces.
			queryEditText.setHint(getString(R.string.search) + " " + contactList.size() + " " + getString(R.string.unit));
		    contactList.clear();
		    
		    // Text already typed in the search box is filtered again, so new data stays filtered
		    // instead of showing every contact; an empty box leaves the full list.
		    String queryWord = queryEditText.getText().toString();
		    if(!TextUtils.isEmpty(queryWord)){
		    	mFilter.filter(queryWord);
		    }
		}else if(id == 6){
			/**
			 * 请求全部好友
			 */
			CMTContactService.getInstance().doRequestAllContacts("");
		}else if(id == 29){
			Document doc = (Document) args[0];
		}
	}

}
