/*
 * Shows a sidebar-indexed contact list that is filled by notification-center events. findViewById
 * must run before setUpView, which adds the search view, wires the click and touch listeners,
 * installs an adapter over an empty grouped map and then calls
 * CMTContactService.doRequestFacebook_MemCarch. Between onResume and onPause the fragment observes
 * ids 15, 16, 19 and 20. didReceivedNotification then rebuilds contactList, regroups it into
 * adapterDatas, refreshes the adapter and rebinds the search filter. The static changeListener
 * points at the live instance from setUpView until onDestroyView.
 */
package com.norleto.start.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.easemob.user.CMTContact;
import com.easemob.user.CMTContactService;
import com.easemob.user.CMTContact_F;
import com.easemob.user.ContactManager;
import com.easemob.user.Document;
import com.easemob.user.service.NotificationCenter;
import com.norleto.start.R;
import com.norleto.start.activity.Facebook_InviteContact;
import com.norleto.start.adapter.GeneralAdapter;
import com.norleto.start.dao.ContactChangeListener;
import com.norleto.start.utils.AndroidUtilities;
import com.norleto.start.utils.ToastUtil;
import com.norleto.start.widget.Sidebar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class FacebookContactListFragment extends BaseFragment implements ContactChangeListener, NotificationCenter.NotificationCenterDelegate {
	private static final String INDEX = "index";
	private ListView contactListView;
	private LinearLayout linearLayoutParent;
	private Sidebar sidebar; 
	private GeneralAdapter generalAdapter;
	/**
	 * Grouped data shown by generalAdapter, keyed by String. populateHashMapData rebuilds it from
	 * contactList on every update.
	 */
	private HashMap<String, List<CMTContact>> adapterDatas ;  
    protected static final String TAG = "FacebookContactListFragment";
    /**
     * Contacts currently loaded. The notification handler empties and refills it, and the item
     * click handler checks its size to choose between a toast and the invite screen.
     */
    private List<CMTContact> contactList ;
    
    /**
     * Keeps the index in the arguments bundle, which the framework retains when it recreates the
     * fragment.
     */
    public static FacebookContactListFragment newInstance(int index) {
    	FacebookContactListFragment fragemnt = new FacebookContactListFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(INDEX, index);
		fragemnt.setArguments(bundle);
		return fragemnt;
	}
    
	/**
	 * View for filtering contact records
	 */
    private View searchView;                 
    private ImageView newContactView;
    private ImageView groupsView;
    
    
    @Override
	protected View setViewLayout() {
		// attachToRoot is false: container only supplies layout params, and the view is not added
		// to it here.
		return inflater.inflate(R.layout.fragment_address_list, container, false);
	}

	protected static final int REQUEST_CODE_SELECT_USER_FROM_PHONE = 0;
    /**
     * Static pointer to the live instance. onDestroyView clears it only while it still points at
     * that instance.
     */
    public static ContactChangeListener changeListener ; 

	
	@Override
	protected void findViewById() {
		// Assigns the views and searchView that setUpView relies on, so this must run first.
		contactListView = (ListView) getView().findViewById(R.id.list);
		linearLayoutParent = (LinearLayout) getView().findViewById(R.id.ll_parent);
		sidebar = (Sidebar) getView().findViewById(R.id.sidebar);
		sidebar.setListView(contactListView);
		newContactView = (ImageView) getView().findViewById(R.id.iv_new_contact);
		groupsView = (ImageView) getView().findViewById(R.id.iv_groups);
		searchView = getSearchView();
	}
	
	public View getToastView(){
		View view = View.inflate(getActivity(),R.layout.facebook_toast_bar,null);
		return view;
	}
	@Override
	protected void setUpView(){
		// Index 1 makes the search view the parent's second child. addView without params lets the
		// parent generate LinearLayout.LayoutParams, which is why the cast below holds.
		linearLayoutParent.addView(searchView , 1);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) searchView
                .getLayoutParams();
        lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        searchView.setLayoutParams(lp);
        changeListener = this;          // 初始化接口回调接口
		newContactView.setOnClickListener(this);
		groupsView.setOnClickListener(this);
		
		 // 刷新界面
        contactChanged();
        
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					// Only user type 5 reacts: it shows a toast while contactList is empty and
					// otherwise opens Facebook_InviteContact. Other types ignore the click.
					CMTContact contact = (CMTContact) generalAdapter.getItem(position);
					int contactType = contact.getUserType();		
					if(contactType == 5){
						if (contactList.size() == 0) {
							ToastUtil.showLong(getActivity(), R.string.facebook_kuang_tishi);
						} else {
							startActivity(new Intent(getActivity(), Facebook_InviteContact.class));
						}
					}
				
			}
		});
		
        contactListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the event unconsumed, so the list still scrolls; the
				// touch only hides the keyboard.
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
        
        // Starts with an empty list and map so the adapter has data before any notification
        // arrives.
        contactList = new ArrayList<CMTContact>();
        generalAdapter = new GeneralAdapter(getActivity(), true);
        adapterDatas = new HashMap<String, List<CMTContact>>();
		AndroidUtilities.populateHashMapData(adapterDatas, contactList, true); // 通讯地址排列顺序，匹对名字转成字母
		generalAdapter.setData(adapterDatas);
		contactListView.setAdapter(generalAdapter);
		
		// Issued last, once the list, map and adapter exist for didReceivedNotification to refill.
		CMTContactService.getInstance().doRequestFacebook_MemCarch() ;
	}
	
	@Override
	protected void loadAndShowData() {}

	@Override
	public void contactChanged() {}
	
	@Override
	public void onResume() {
		// Registered only while resumed. Notifications sent while paused are not received, and the
		// list keeps its last contents.
		NotificationCenter.getInstance().addObserver(this, 16);
		NotificationCenter.getInstance().addObserver(this, 15);
		NotificationCenter.getInstance().addObserver(this, 19);	
		NotificationCenter.getInstance().addObserver(this, 20);	
		super.onResume();
        
	}
	
	@Override
	public void onPause() {
		NotificationCenter.getInstance().removeObserver(this, 16);
		NotificationCenter.getInstance().removeObserver(this, 15);
		NotificationCenter.getInstance().removeObserver(this, 19);	
		NotificationCenter.getInstance().removeObserver(this, 20);	
        super.onPause();
	}
	
	@Override
	public void onDestroyView() {
		if (changeListener == this) {
			changeListener = null;
		}
		super.onDestroyView();
	}
    
	@Override
	public void didReceivedNotification(int id, Object... args) {
		// 好友列表通知
		if(id == 16 ||
				id == 15 ||
				id == 19 || 
				id == 20){
			// Each argument is cast to Document. A Collection payload clears contactList, and only
			// id 16 refills it from that payload. An Integer status of 27 or 28 shows the custom
			// toast.
			for (Object object : args) {
				Object data = ((Document)object).getObject();
				if (data instanceof Collection<?>) {
					// 好友
					contactList.clear();
					if(id == 16){
						List<CMTContact_F> datas = (List<CMTContact_F>) data;
						contactList.addAll(datas);
					}
					
					
				}else if(data instanceof Integer){
					int status = ((Integer)data).intValue();
					if(status == 27 || status == 28){
						getCustomToast().show();
					}
				}
			}
			
			// Id 15 rebuilds the list from ContactManager, whatever its payload held. The loop
			// walks by position through keyAt, so keys 7 and 42 are read at positions 0 and 1.
			if(id == 15){ // 查询好友列表
				contactList.clear();
				SparseArray<CMTContact_F> datas = ContactManager.getInstance().getFacebookContacts();
				for (int i = 0; i < datas.size(); i++) {
					CMTContact_F contact_F = datas.get(datas.keyAt(i)); 
					contactList.add(contact_F);
				}
			}
			
			// 刷新界面
			AndroidUtilities.populateHashMapData(adapterDatas, contactList, true); // 通讯地址排列顺序，匹对名字转成字母
			generalAdapter.setData(adapterDatas);
			generalAdapter.notifyDataSetChanged();
			
			/** 添加查询监听  */
			initSearchView(searchView,generalAdapter.getContactFilter());
		}
	
	
		
	}

	@Override
	protected void onClickEvent(View paramView) {
		
	}
	
	@SuppressLint("InflateParams")
	public Toast getCustomToast(){
		// Builds a new long-duration Toast on every call, placed at the top and 50 px down. The
		// layout is inflated with a null root, hence the SuppressLint.
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.facebook_toast_bar, null);
		Toast toast = new Toast(getActivity());
		toast.setGravity(Gravity.TOP, 0, 50);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		return toast;
	}
	
	
}
