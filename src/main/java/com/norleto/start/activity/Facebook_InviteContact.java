/*
 * Shows a searchable list of contacts grouped by letter in which the user ticks rows and taps save
 * to send invitations through the gateway agent. setUpView builds the adapter from an empty list
 * and requests the member list; onResume subscribes to notifications 15, 16, 18 and 22 and asks
 * for the agent. didReceivedNotification stores the agent, replaces the contact list, or closes
 * the progress dialog when an invite result comes back, and then rebuilds the adapter and search
 * filter for every one of those ids. InviteFacebookContact turns the ticked positions in
 * MyApp.checkboxStatus into a list of contact keywords.
 */
package com.norleto.start.activity;

import android.app.ProgressDialog;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.user.CMTContact;
import com.easemob.user.CMTContactService;
import com.easemob.user.CMTContact_F;
import com.easemob.user.ContactManager;
import com.easemob.user.Document;
import com.easemob.user.facebookdao.AgentBean;
import com.easemob.user.service.NotificationCenter;
import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.adapter.SelectContactlAdapter;
import com.norleto.start.utils.AndroidUtilities;
import com.norleto.start.utils.ToastUtil;
import com.norleto.start.widget.Sidebar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Facebook_InviteContact extends BaseActivity implements NotificationCenter.NotificationCenterDelegate{

	private ImageButton back;
	private TextView save;
	private List<CMTContact> contactList;
	private ListView contactListView;
	private SelectContactlAdapter facebookAdapter;
	private AgentBean agent;
	private Sidebar sidebar;
	private View searchView;
	private ProgressDialog s_dialog;
	private LinearLayout linearLayoutParent;
	private HashMap<String,List<CMTContact>> adapterDatas;
	
	@Override
	protected void setUpView() {
		// The search view is inserted as the second child of the parent layout, just after its
		// first child.
		linearLayoutParent.addView(searchView, 1);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) searchView.getLayoutParams();
		lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		searchView.setLayoutParams(lp);
		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A letter header holds no contact and no checkbox.
				if (facebookAdapter.isItemHeader(position)) {
					return;
				}
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
				checkBox.setChecked(!checkBox.isChecked());
				// Selection is stored by list position in MyApp.checkboxStatus, so it is emptied
				// whenever the rows are replaced (a search, a rebuild after a notification).
				MyApp.checkboxStatus.put(position, checkBox.isChecked());
			}
		});
		
		contactListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false after hiding the keyboard lets the list and the sidebar still
				// handle the touch as usual.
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
		facebookAdapter = new SelectContactlAdapter(this);
		adapterDatas = new HashMap<String, List<CMTContact>>();
		// The adapter starts from an empty list; the rows appear only after a notification with id
		// 15 or 16 refills contactList.
		AndroidUtilities.populateHashMapData(adapterDatas, contactList, true, true);
		facebookAdapter .setData(adapterDatas);
		contactListView.setAdapter(facebookAdapter);
		initSearchView(searchView, facebookAdapter.getContactFilter());//处理搜索框
		CMTContactService.getInstance().doRequestFacebook_MemCarch();
	}

	@Override
	protected int getContentViewID() {
		return R.layout.facebook_invitecontact;
	}

	@Override
	protected void findViewById() {
		back = (ImageButton) findViewById(R.id.back);
		save = (TextView) findViewById(R.id.save);
		back.setOnClickListener(this);
		save.setOnClickListener(this);
		linearLayoutParent = (LinearLayout) findViewById(R.id.ll_parent);
		contactListView = (ListView) findViewById(R.id.list);
		sidebar = (Sidebar) findViewById(R.id.sidebar);
		sidebar.setListView(contactListView);
		searchView = getSearchView();
	}

	@Override
	protected void onClickEvent(View view) {
		switch (view.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.save:
			InviteFacebookContact();
			break;
		default:
			break;
		}
	}
	
	private void InviteFacebookContact(){
		List<String> invitelist = new ArrayList<String>();
		// Each ticked position is looked up in the adapter and cast to CMTContact_F, so the
		// positions must still match the current rows.
		for(int i = 0; i < MyApp.checkboxStatus.size(); i++){
			if(MyApp.checkboxStatus.get(MyApp.checkboxStatus.keyAt(i))){//选中状态
				int position = MyApp.checkboxStatus.keyAt(i);
				CMTContact_F user = (CMTContact_F) facebookAdapter.getItem(position);
				String keyword = user.keyword;
				// Keywords are deduplicated, so two ticked rows sharing a keyword add one entry.
				if(!invitelist.contains(keyword)){
					invitelist.add(keyword);
				}
			}
		}
		String inviteType = "";
		// The type depends only on counts, e.g. with 3 contacts and 3 distinct ticked keywords it
		// is "invite_all", with 2 it is "invite".
		if(invitelist.size() == contactList.size()){
			inviteType = "invite_all";
		}else{
			inviteType = "invite";
		}
		if(invitelist.size() != 0){
			if(agent == null){
				CMTContactService.getInstance().doRequestGetAgent("1", "facebook");
				return;
			}
			if(s_dialog != null){
				s_dialog=null;
			}
			s_dialog = ProgressDialog.show(this, "", "         " + getString(R.string.be_ungisting));
			s_dialog.setCancelable(true);
			s_dialog.show();
			// agent must already have arrived through a notification after the request in
			// onResume. If it is still null, it is requested again above and nothing is sent.
			CMTContactService.getInstance().doRequestInviteFContact(agent.name, agent.agentJid, invitelist, inviteType);
		}else{
			ToastUtil.showShort(this, R.string.facebook_please_select_contact);
		}
	}
	
	@Override
	protected void loadAndShowData() {
		
	}

	@Override
	public void didReceivedNotification(int id, Object... args) {
		// Any notification with one of these ids rebuilds the rows and clears the checks below,
		// even when it carries only an agent or an invite result.
		if(id == 16 || id == 15 || id == 18 || id == 22){
			for(Object object : args){
				Document message = (Document)object;
				Object obj = message.getObject();
				if(obj instanceof AgentBean){
					agent = (AgentBean)obj;
				}else if(obj instanceof Collection<?>){
					// A collection replaces the list only for id 16; a collection arriving under
					// another id is ignored.
					if(id == 16){
						contactList.clear();
						contactList.addAll((Collection<? extends CMTContact>) obj);
					}
				}else if(obj instanceof Map<?, ?>){
					HashMap<Integer, String> map = (HashMap<Integer, String>)obj;
					Iterator<Map.Entry<Integer, String>> iter = map.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<Integer, String> entry = iter.next();
						int key = entry.getKey();
						String value = entry.getValue();
						switch (key) {
						// Key 32 is the invite result: it closes the dialog when it is showing and
						// reports success; other keys are ignored.
						case 32:
							if(s_dialog != null){
								if(s_dialog.isShowing()){
									s_dialog.dismiss();
									s_dialog = null;
								}
							}
							ToastUtil.showShort(this, R.string.facebook_invite_success);
							
							break;
						}
					}
				}
			}
			// Id 15 refills the list from the SparseArray kept by ContactManager, in the order of
			// its keys.
			if(id == 15){
				contactList.clear();
				SparseArray<CMTContact_F> fs = ContactManager.getInstance().getFacebookContacts();
				for(int i = 0 ; i < fs.size() ; i++){
					CMTContact_F f = fs.get(fs.keyAt(i));
					contactList.add(f);
				}
			}
			// The rows are rebuilt from the whole list, so the checks kept by position are dropped.
			MyApp.checkboxStatus.clear();
			AndroidUtilities.populateHashMapData(adapterDatas, contactList, true, true);
			facebookAdapter.setData(adapterDatas);
			facebookAdapter.notifyDataSetChanged();
			// The adapter's filter is passed to the search view again after each rebuild.
			initSearchView(searchView, facebookAdapter.getContactFilter());//处理搜索框
		}
	}

	@Override
	protected void onResume() {
		NotificationCenter.getInstance().addObserver(this, 16);
		NotificationCenter.getInstance().addObserver(this, 15);
		NotificationCenter.getInstance().addObserver(this, 18);
		NotificationCenter.getInstance().addObserver(this, 22);
		
		
		// The agent is asked for on every resume, so invitations can use the newest agent once it
		// arrives.
		CMTContactService.getInstance().doRequestGetAgent("1", "facebook");
		super.onResume();
	}

	@Override
	protected void onPause() {
		// These removals mirror the four subscriptions in onResume, so no notifications reach this
		// screen while it is paused.
		NotificationCenter.getInstance().removeObserver(this, 16);
		NotificationCenter.getInstance().removeObserver(this, 15);
		NotificationCenter.getInstance().removeObserver(this, 18);
		NotificationCenter.getInstance().removeObserver(this, 22);
		super.onPause();
	}
}
