/*
 * Shows a recent-contacts list beside a custom dial keypad that can be swapped for the system
 * keyboard, and places calls through the app's SIP service. setUpView uses the views bound in
 * findViewById, so findViewById must run first. setUpView builds the adapter and puts the keypad
 * view into the keyboard container at child index 1, and the isShow flag records whether that
 * child is present. Text typed in either input field filters the adapter. NotificationCenter event
 * 31 replaces the adapter's rows with contacts and groups built from a returned Document, and
 * observers are registered only while the fragment is resumed and visible.
 */
package com.norleto.start.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.normetix.service.SipService;
import com.normetix.service.impl.SipCallSessionImpl;
import com.easemob.user.CMTContact;
import com.easemob.user.CMTContactService;
import com.easemob.user.CMTContact_S;
import com.easemob.user.ContactManager;
import com.easemob.user.Document;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.domain.CMTGroup;
import com.easemob.user.domain.DialModel;
import com.easemob.user.service.NotificationCenter;
import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.adapter.DailContactAdapter;
import com.norleto.start.dao.OnCallRecordChangeListener;
import com.norleto.start.dialpad.SysDigistsEditText;
import com.norleto.start.utils.AndroidUtilities;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.PreferenceUtils;
import com.norleto.start.utils.SMTLog;
import com.norleto.start.utils.ToastUtil;
import com.ixsarex.exceptions.EMResourceNotExistException;

import java.util.ArrayList;
import java.util.List;

/**
 * 最近通话记录
 */
@SuppressLint("ValidFragment")
public class RecentCallsFragment extends BaseFragment implements  OnCallRecordChangeListener, NotificationCenter.NotificationCenterDelegate
{
	private static final String TAG = RecentCallsFragment.class.getSimpleName();
	/**
	 * checkUserHandler dismisses this before handling any result, but only when it is set and
	 * showing.
	 */
	private ProgressDialog pb = null;
	private ListView listView;
	private LinearLayout keyboard;
	private SysDigistsEditText digEdt;
	private EditText keyboardEt;
	private ImageView delImageView;
	private TextView addContactTv;
	private ImageView ivBackToKeyBoard;
	private ProgressBar progressBar;
	public static OnCallRecordChangeListener callRecordListener;
	/**
	 * Flags for changeEmptyView: ADD_CONTACT_TEXT makes the add-contact text the list's empty
	 * view, and ADD_ITEM_TEXT hides that text.
	 */
	private static final int ADD_CONTACT_TEXT = 0;
	private static final int ADD_ITEM_TEXT = 1;
	
	/**
	 * Close callback used by closeCurrentFragemnt; when null, as after the no-argument
	 * constructor, it is fetched from the parent CallRecordFragment on first use.
	 */
	private com.norleto.start.fragment.CallRecordFragment.onClickButton listener = null;
	
	/**
	 * Custom keypad view, inflated once by initPopupWindowView and reused afterwards; its
	 * INVISIBLE state marks that the system-keyboard row is in use.
	 */
	private View mKeyBoardView;
	private RelativeLayout mRlSysKeyBorad;
	
	public boolean popupIsVisible;
	
	private DailContactAdapter dailContactAdapter;

	public RecentCallsFragment() {
		super();
	}

	/**
	 * A fragment the system recreates goes through the no-argument constructor instead, so
	 * listener can be null there and closeCurrentFragemnt then falls back to the parent.
	 */
	public RecentCallsFragment(com.norleto.start.fragment.CallRecordFragment.onClickButton listener) {
		super();
		this.listener = listener;
	}

	@Override
	protected View setViewLayout() {
		return inflater.inflate(R.layout.fragment_recent_calls, container,
				false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "RecentCallsFragment onCreate");
	}

	@Override
	protected void findViewById() {
		// Static reference used by checkUserHandler to refresh call records. It points at the
		// latest fragment whose views were bound, until they are destroyed.
		callRecordListener = this;
		listView = (ListView) getView().findViewById(R.id.listView);
		// The list height is half the real screen height minus the bottom-margin dimension,
		// truncated to int; for a 1920-pixel screen and a 96-pixel margin that is 960 - 96 = 864
		// pixels.
		RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)listView.getLayoutParams();
		Point size = AndroidUtilities.getRealScreenSize();
		float b = this.getResources().getDimension(R.dimen.recent_call_listview_marginBottom);
		rp.height = (int) (size.y/2 - b);
		listView.setLayoutParams(rp);
		keyboard = (LinearLayout) getView().findViewById(R.id.keyboardContainer);
		digEdt = (SysDigistsEditText) getView().findViewById(R.id.digEdt);
		mRlSysKeyBorad = (RelativeLayout) getView().findViewById(R.id.rl_sysKeyBoard);
		ivBackToKeyBoard = (ImageView) getView().findViewById(
				R.id.iv_backToKeyBoard);
		progressBar = (ProgressBar) getView().findViewById(R.id.pb_loading);
		addContactTv = (TextView) getView().findViewById(R.id.add_new_contact);
		delImageView = (ImageView) getView().findViewById(R.id.iv_del);
		
	}
	
	/**
	 * Flag 0 shows the add-contact text and sets it as the list's empty view, flag 1 hides it, and
	 * any other flag changes nothing.
	 */
	protected void changeEmptyView(int flag){
		if(flag == ADD_CONTACT_TEXT){
			addContactTv.setVisibility(View.VISIBLE);
			listView.setEmptyView(addContactTv);
		} else if (flag == ADD_ITEM_TEXT){
			addContactTv.setVisibility(View.GONE);
		}
	}

	/**
	 * Subscribes this instance to ids 10 and 31; of these, didReceivedNotification acts on 31.
	 */
	private void registerNotificationObserver() {
		NotificationCenter.getInstance().addObserver(this, 10);
		NotificationCenter.getInstance().addObserver(this, 31);
				
	}
	private void unregisterNotificationObserver() {
		NotificationCenter.getInstance().removeObserver(this, 31);
		NotificationCenter.getInstance().removeObserver(this, 10);
	}

	/**
	 * Wires the adapter, the list, the click targets and the digEdt filter, then shows the custom
	 * keypad by default.
	 */
	@Override
	protected void setUpView() {
		addContactTv.setOnClickListener(this);
		dailContactAdapter = new DailContactAdapter(getActivity());
		dailContactAdapter.setItemViewOnClickListener(new DailContactAdapter.AdapterItemViewOnClickListener() {
			@Override
			public void onAdapterItemViewOnclick(View view, int position) {
				switch (view.getId()) {
				case R.id.iv_phone:
					// 需要网络
					if (!CommonUtils.isNetWorkConnected(getActivity())) {
						ToastUtil.showShort(getActivity(), R.string.network_not_connection);
						break;
					}
					
					DialModel dialModel = dailContactAdapter.getItem(position);
					int rawId = dialModel.getSysContactId();
					// The row's system contact id is resolved to a local contact, and when none is
					// found a stranger contact is built from the row's telnum so the dialog still
					// gets a contact; mode 1 is used here, mode 0 for messaging.
					CMTContact_S user = ContactManager.getInstance().getSystemContactByRawContactId(rawId);
					if(user == null){
						user= (CMTContact_S) CMTContact_S.strangeCMTContact_Sbuilder(dialModel.telnum);
					}
					AndroidUtilities.showSelectPhoneDialog(user, 1, getActivity());
					break;
				case R.id.iv_message:
					DialModel dial = dailContactAdapter.getItem(position);
					// msgfromtype 3 marks a system-contact row and 5 a group row, as set in
					// didReceivedNotification; rows with any other value do nothing here.
					if (dial.msgfromtype == 3) {
						int rawId2 = dial.getSysContactId();
						CMTContact_S user2 = ContactManager.getInstance().getSystemContactByRawContactId(rawId2);
						if(user2 == null){
							user2= (CMTContact_S) CMTContact_S.strangeCMTContact_Sbuilder(dial.telnum);
						}
						AndroidUtilities.showSelectPhoneDialog(user2, 0, getActivity());
					} else if(dial.msgfromtype == 5){
						CMTGroup group = new CMTGroup();
						group.keyword = dial.groupkey;
						String tvName = "";
						
						// If getName throws, the group's display name stays the empty string.
						try {
							tvName = dial.getName();
						} catch (Exception e) {
						}
						group.setDisplayName(tvName);
						group.setGroupId(dial.groupkey);
						AndroidUtilities.showSelectPhoneDialog(group, 0, getActivity());
					}
					break;
					
				default:
					
					break;
				}
			}
		});
		listView.setAdapter(dailContactAdapter);
		delImageView.setOnClickListener(this);
		listView.setOnItemClickListener(onItemClick);
		ivBackToKeyBoard.setOnClickListener(this);
		mRlSysKeyBorad.setVisibility(View.GONE);
		digEdt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Passes the whole current text to the adapter's contact filter, not just the
				// latest change.
				Filter filter = dailContactAdapter.getContactFilter();
				filter.filter(s.toString());
			}
		});
		showDialPad();
	}

	@Override
	protected void loadAndShowData() {

	}

	private void toCallPhone(String fromMobile, String targetNumber) {
		// A call is placed only when the stored device type equals 1; otherwise nothing happens,
		// and a RemoteException from the SIP service is logged, not rethrown.
		if(PreferenceUtils.getInstance(getActivity()).getDeviceType() == Integer.valueOf("1").intValue()){
			// 拨打电话
			try {
				((MyApp)getActivity().getApplicationContext()).getSipService().makeCall(targetNumber);
			} catch (RemoteException e) {
				SMTLog.e("makeCall", "fail:"+e.getMessage());
			}
		}
	}
	
	/**
	 * Asks the owner to close with code 1. With no listener, the parent is cast to
	 * CallRecordFragment, so in that case this fragment must be hosted by one. Both input fields
	 * are cleared afterwards.
	 */
	private void closeCurrentFragemnt(){
		if(listener != null){
			listener.onPressed(1);
		} else {
			listener = ((CallRecordFragment)getParentFragment()).getClickListener();
			listener.onPressed(1);
		}
		keyboardEt.setText("");
		digEdt.setText("");
	}
	
	private void addToContact(){
		String strTel = null;
		// The number comes from digEdt when the keypad is INVISIBLE, which open_syskeybd sets when
		// it switches to the system keyboard, and from keyboardEt otherwise.
		if(mKeyBoardView.getVisibility() == View.INVISIBLE){
			strTel = digEdt.getText().toString().trim();
		} else {
			strTel = keyboardEt.getText().toString().trim();
		}
		// Only a non-empty, all-digit string passes; "+8612" or "12*3" is rejected with a toast
		// because TextUtils.isDigitsOnly fails on '+' and '*'.
		if(TextUtils.isEmpty(strTel) || !TextUtils.isDigitsOnly(strTel)){
			ToastUtil.showShort(getActivity(), R.string.input_correct_mobile_phone);
			return;
		}
		if(getActivity() != null){
			if(TextUtils.isDigitsOnly(strTel)){
				getActivity().startActivity(AndroidUtilities.getAddToContactIntent(strTel));
			} else {
				getActivity().startActivity(AndroidUtilities.getAddToContactIntent(null,strTel));
			}
		}
	}
	
	/**
	 * Built with the no-argument Handler constructor, so messages run on the looper of the thread
	 * that constructs the fragment. Code 0 means the number cannot be called, 1 means call the
	 * user in msg.obj, and 2 means the server could not be reached; any other code only dismisses
	 * the progress dialog.
	 */
	Handler checkUserHandler = new Handler(){
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			if (pb != null && pb.isShowing())
				pb.dismiss();
			switch (msg.what) {
			case 0:
				Toast.makeText(getActivity(), getString(R.string.notcall), Toast.LENGTH_SHORT).show();
				break;
			case 1:
				//根据telnum获取account信息,
				//调用电话
				 String telNumber = msg.obj.toString();
				 // msg.obj holds the telephone number, used as the user name; the user's
				 // voipAccount property is what gets dialled, and a missing user or property means
				 // no call is made.
				 EMUser otherUser = EMUserManager.getInstance().getUserByName(telNumber);
				 String voipAccount="";
				 if(otherUser != null){
					 try {
						 voipAccount = otherUser.getStringProperty("voipAccount");
					} catch (EMResourceNotExistException e) {
						e.printStackTrace();
					}
				 }
				 if(!TextUtils.isEmpty(voipAccount))
					 toCallPhone(EMUserManager.getInstance().getCurrentUserName(), voipAccount);
				 
				// The call records are then refreshed through the static listener; any exception,
				// including one from a null listener, is caught and logged only when it has a
				// message.
				try {
					RecentCallsFragment.callRecordListener.callRecordChanged();
				  } catch (Exception e) {
					if (e!=null && e.getMessage()!=null) {
						SMTLog.e("RecentCallsFragmentChanged", e.getMessage());
					}
				}
				break;
			case 2:
				Toast.makeText(getActivity(), R.string.failed_to_connect_server, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	/**
	 * Inflates the keypad without a parent, since showDialPad adds it to the container later,
	 * binds keyboardEt and sends every key to btn_key_onClick; it returns null when the fragment
	 * has no activity, and showDialPad checks for that.
	 */
	private View initPopupWindowView() {
		if(getActivity()!=null){
			View view = inflater.inflate(R.layout.popup_dail, null);
			keyboardEt = (EditText) view.findViewById(R.id.edit);
			view.findViewById(R.id.ibtn_key_0).setOnClickListener(btn_key_onClick);
			view.findViewById(R.id.ibtn_key_1).setOnClickListener(btn_key_onClick);
			view.findViewById(R.id.ibtn_key_2).setOnClickListener(btn_key_onClick);
			view.findViewById(R.id.ibtn_key_3).setOnClickListener(btn_key_onClick);
			view.findViewById(R.id.ibtn_key_4).setOnClickListener(btn_key_onClick);
			view.findViewById(R.id.ibtn_key_5).setOnClickListener(btn_key_onClick);
			view.findViewById(R.id.ibtn_key_6).setOnClickListener(btn_key_onClick);
			view.findViewById(R.id.ibtn_key_7).setOnClickListener(btn_key_onClick);
			view.findViewById(R.id.ibtn_key_8).setOnClickListener(btn_key_onClick);
			view.findViewById(R.id.ibtn_key_9).setOnClickListener(btn_key_onClick);
			view.findViewById(R.id.ibtn_key_l).setOnClickListener(btn_key_onClick);
			view.findViewById(R.id.ibtn_key_r).setOnClickListener(btn_key_onClick);
			view.findViewById(R.id.ibtn_key_dail).setOnClickListener(btn_key_onClick);
			view.findViewById(R.id.ibtn_key_down).setOnClickListener(btn_key_onClick);
			View deleteView = view.findViewById(R.id.del_edit);
			deleteView.setOnClickListener(btn_key_onClick);
			View opensyskeybd = view.findViewById(R.id.open_syskeybd);
			opensyskeybd.setOnClickListener(btn_key_onClick);
			// Long-pressing 0 inserts '+' at the cursor; returning true consumes the press, so the
			// click does not also add '0'.
			view.findViewById(R.id.ibtn_key_0).setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					keyboardEt.getText().insert(keyboardEt.getSelectionEnd(), "+");
					return true;
				}
			});

			ImageView addContactView = (ImageView) view.findViewById(R.id.ib_add_contact);
			addContactView.setOnClickListener(btn_key_onClick);
			// Long-pressing delete clears the field; returning false leaves the event unconsumed,
			// so the ordinary delete click also runs, which changes nothing on empty text.
			deleteView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					keyboardEt.getText().clear();
					return false;
				}
			});
			keyboardEt.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					Filter filter = dailContactAdapter.getContactFilter();
					filter.filter(s.toString());
				}
			});
			return view;
		}
		
		return null;
	}
	
	/**
	 * Keys insert at the selection end rather than appending, so typing after moving the cursor
	 * lands mid-number; key_l inserts '*' and key_r inserts '#'. Nothing happens until
	 * initPopupWindowView has bound keyboardEt.
	 */
	View.OnClickListener btn_key_onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (keyboardEt != null) {
				switch (v.getId()) {
					case R.id.ibtn_key_1:
						keyboardEt.getText().insert(keyboardEt.getSelectionEnd(), "1");
						break;
					case R.id.ibtn_key_2:
						keyboardEt.getText().insert(keyboardEt.getSelectionEnd(),"2");
						break;
					case R.id.ibtn_key_3:
						keyboardEt.getText().insert(keyboardEt.getSelectionEnd(),"3");
						break;
					case R.id.ibtn_key_4:
						keyboardEt.getText().insert(keyboardEt.getSelectionEnd(),"4");
						break;
					case R.id.ibtn_key_5:
						keyboardEt.getText().insert(keyboardEt.getSelectionEnd(),"5");
						break;
					case R.id.ibtn_key_6:
						keyboardEt.getText().insert(keyboardEt.getSelectionEnd(),"6");
						break;
					case R.id.ibtn_key_7:
						keyboardEt.getText().insert(keyboardEt.getSelectionEnd(),"7");
						break;
					case R.id.ibtn_key_8:
						keyboardEt.getText().insert(keyboardEt.getSelectionEnd(),"8");
						break;
					case R.id.ibtn_key_9:
						keyboardEt.getText().insert(keyboardEt.getSelectionEnd(),"9");
						break;
					case R.id.ibtn_key_l:
						keyboardEt.getText().insert(keyboardEt.getSelectionEnd(),"*");
						break;
					case R.id.ibtn_key_0:
						keyboardEt.getText().insert(keyboardEt.getSelectionEnd(),"0");
						break;
					case R.id.ibtn_key_r:
						keyboardEt.getText().insert(keyboardEt.getSelectionEnd(),"#");
						break;
					case R.id.open_syskeybd:
						// Child 1 of the container is the keypad added by showDialPad; removing it
						// and clearing isShow lets showDialPad add it back later, and the
						// INVISIBLE state is what addToContact reads.
						mRlSysKeyBorad.setVisibility(View.VISIBLE);
						digEdt.requestFocus();
						keyboard.removeViewAt(1);
						isShow = false;
						mKeyBoardView.setVisibility(View.INVISIBLE);
						break;
					case R.id.ibtn_key_down:
						closeCurrentFragemnt();
						break;
					case R.id.ibtn_key_dail:
						// Dialling needs a network, and an empty field places no call; the raw
						// text is passed on, so '*' and '#' are kept.
						if (!CommonUtils.isNetWorkConnected(getActivity())) {
							ToastUtil.showShort(getActivity(), R.string.network_not_connection);
							break;
						}
						String fromMobile = EMUserManager.getInstance().getCurrentUserName();
						String strNumber = keyboardEt.getText().toString();
						if(!TextUtils.isEmpty(strNumber)){
							toCallPhone(fromMobile, strNumber);
						} else if (TextUtils.isEmpty(strNumber)){

						}
						break;
					case R.id.del_edit:
						// Deletes the character just before the selection end, and at position 0
						// nothing changes; for "1234" with the cursor at 2 the result is "134".
						int length = keyboardEt.getSelectionEnd();
						if(length > 0){
							keyboardEt.getText().delete(length - 1, length);
						}
						break;
					case R.id.ib_add_contact:
						addToContact();
						break;
					default:
						break;
				}
			}
		}
	};
	
	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Only rows with source 8 react to a tap, opening the add-contact screen for their
			// telnum.
			DialModel model = dailContactAdapter.getItem(position);
			if(model != null && model.source == 8){
				startActivity(AndroidUtilities.getAddToContactIntent(model.telnum));
			}
		}
	};
	 
	 /**
	  * Handles the views that setUpView gave this fragment as click listener: the back arrow, the
	  * delete icon and the add-contact text.
	  */
	 @Override
	 protected void onClickEvent(View paramView) {
		 switch (paramView.getId()) {
		 case R.id.iv_backToKeyBoard:
			 showDialPad();
			 // Returning to the keypad also hides the soft keyboard tied to the clicked view.
			 AndroidUtilities.hideKeyboard(paramView);
			 break;
		 case R.id.iv_del:
			 // Same single-character deletion as del_edit, applied to digEdt.
			 int length = digEdt.getSelectionEnd();
				if(length > 0){
					digEdt.getText().delete(length - 1, length);
				}
			 break;
		 case R.id.add_new_contact:
			 addToContact();
		 	break;
		 default:
			 break;
		 }
	 }

	 /**
	  * isShow guards against adding the keypad twice, because ViewGroup.addView throws
	  * IllegalStateException for a view that already has a parent. The view is inflated once and
	  * reused, each show clears both fields, and if inflation returns null nothing happens and
	  * isShow stays false.
	  */
	 public void showDialPad()
	 {
		 if(!isShow)
		 {
			 if(mKeyBoardView == null){
				 mKeyBoardView = initPopupWindowView();
			 }
			 if(mKeyBoardView != null){
				 keyboard.addView(mKeyBoardView,1);
				 isShow = true;
				 mKeyBoardView.setVisibility(View.VISIBLE);
				 mRlSysKeyBorad.setVisibility(View.GONE);
				 keyboardEt.setText("");
				 digEdt.setText("");
			 }
		 }
	 }

	public static AlphaAnimation getInAlphaAnimation(long durationMills) 
	{
		// Fade-in from fully transparent to opaque over the given number of milliseconds.
		AlphaAnimation inAlphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		inAlphaAnimation.setDuration(durationMills);
		return inAlphaAnimation;
	}

	/**
	 * Rows last built from event 31 and handed to the adapter; onHiddenChanged clears it on every
	 * visibility change.
	 */
	List<DialModel> dataList = new ArrayList<>();
	@Override
	public void callRecordChanged() {
		CMTContactService.getInstance().doRequestCallRecorder();
	}

	/**
	 * True while mKeyBoardView is child 1 of the keyboard container; showDialPad, open_syskeybd
	 * and onDestroyView keep it in step with that child.
	 */
	private boolean isShow=false;
	public void hideSoftInputMode(){
		// peekDecorView returns null while the window has no decor view yet, and then nothing is
		// hidden.
		View view = getActivity().getWindow().peekDecorView();
		if (view != null) {
		    InputMethodManager inputmanger = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public void showSoftInputMode(){
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);             
		// toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown, so
		// the result depends on the current state.
		imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView(){
		// The keypad is detached and isShow reset so that, after the view is recreated,
		// showDialPad can add the same reused view to the new container.
		if(isShow){
			keyboard.removeViewAt(1);
		}
		isShow = false;
		// The static listener is cleared only if it still points here, so a newer instance bound
		// in findViewById keeps its reference.
		if (callRecordListener == this) {
			callRecordListener = null;
		}
		super.onDestroyView();
	}
	
	@Override
	public void onPause() {
		Log.i(TAG, "RecentCallFragment onPause");
		super.onPause();
		// Arguments are cleared on each pause, so nothing passed in them is available afterwards.
		if (getArguments()!=null) {
			getArguments().clear();
		}
		// Pairs with the registration in onResume, so a paused fragment gets no notifications.
		unregisterNotificationObserver();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		
		// dataList is cleared on every visibility change; when shown, chat history is requested
		// only once ContactManager.applicationInited is set.
		dataList.clear();
		Log.i(TAG, "onHiddenChanged......"+hidden);
		if (!hidden) {
			// Observers are added while visible (again on resume) and removed when hidden or paused.
			registerNotificationObserver();
			if (ContactManager.applicationInited) {
				Log.i(TAG, "RecentCallFragment doRequestChatHistory");
				CMTContactService.getInstance().doRequestChatHistory();
			}
		} else {
			unregisterNotificationObserver();
		}
		super.onHiddenChanged(hidden);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "RecentCallFragment onResume");
		// A hidden fragment stays unsubscribed until onHiddenChanged shows it.
		if (!isHidden()) {
			registerNotificationObserver();
		}
	}


	@Override
	public void didReceivedNotification(int id, Object... args) {
		if (id == 31) {
			// The progress bar is hidden whatever the content. A null or empty list returns before
			// dataList is cleared, so the adapter keeps its current rows.
			progressBar.setVisibility(View.INVISIBLE);
			Log.i(TAG, "didReceivedNotification RESOURCE_QUERY_CHAT_HISTORY");
			if (args!= null && args.length!=0) {
				com.easemob.user.Document doc = (Document) args[0];
				if (doc != null) {
					List<CMTContact> list = (List<CMTContact>) doc.getDataList();
					if (list == null || list.size() == 0) {
						return;
					}
					
					dataList.clear();
					List<DialModel> lst = new ArrayList<>();
					for(CMTContact c : list){
						// User type 1 becomes a system-contact row with msgfromtype 3 and, if it
						// has phones, its first phone as telnum; for phones [A, B] that is A. Type
						// 7 becomes a group row with msgfromtype 5, and other types are skipped.
						if(c.getUserType() == 1){
							 CMTContact_S s = (CMTContact_S) c;
							 DialModel p = new DialModel();
							 p.setSysContactId(s.ID);
							 p.firstname  = s.firstName;
							 p.lastname = s.lastName;
							 for(CMTContact.Phone ph : s.phones) {
								 p.phones.add(ph.phoneNumber);
							 }
							 String name = s.getDisplayName();
							 p.name = name;
							 if (p.phones.size()>0)
							 {
								 p.telnum = p.phones.get(0);
							 }
							 p.headChar = s.getHeadChar();
							 p.msgfromtype = 3;
							 lst.add(p);
						} else if(c.getUserType() == 7){
							 CMTGroup s = (CMTGroup) c;
							 DialModel p = new DialModel();
							 String name = s.getDisplayName();
							 p.name = name;
							 p.headChar = s.getHeadChar();
							 p.msgfromtype = 5;
							 p.groupkey = s.getGroupId();
							 lst.add(p);
							 
						}
						
					}
					dataList.addAll(lst);
					// The document is released only after its data has been copied into DialModel
					// rows, and then the adapter is refreshed with dataList.
					doc.released();
					dailContactAdapter.refresh(dataList);
				}
			}
			
	 	} else if (id == 41) {
	 		// Event 41 only triggers a new chat-history request.
	 		CMTContactService.getInstance().doRequestChatHistory();
	 	} 
	}
	
	//切换到MC拨打或者标准SIP拨打
		private void showCallTypeDialog(final String targetNumber){
			// The dialog is shown before its window content is replaced because AlertDialog
			// installs its own layout when first shown; the reverse order would lose the custom
			// layout. Both options cancel the dialog after acting.
			final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
			dlg.show();
			Window window = dlg.getWindow();
			window.setContentView(R.layout.alertdialog);
			
			LinearLayout ll_title = (LinearLayout) window.findViewById(R.id.ll_title);
			ll_title.setVisibility(View.VISIBLE);
			
			TextView title = (TextView) window.findViewById(R.id.tv_title);
			title.setText("选择呼叫类型");
			
			//对选项内容的设置
			TextView mcwill = (TextView) window.findViewById(R.id.tv_content1);
			mcwill.setText("McWiLL");
			//McWiLL拨打
			mcwill.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//拨号界面
					SipCallSessionImpl callInfo = new SipCallSessionImpl();
					callInfo.setIncoming(false);
					callInfo.setCallState(1);
					Intent callHandlerIntent = SipService.buildCallUiIntent(getActivity(), callInfo);
					
					callHandlerIntent.putExtra("recevierAT", "ATD"+targetNumber);
					callHandlerIntent.putExtra("isMcWiLLCall", true);
					getActivity().startActivity(callHandlerIntent);
					
					Intent intent2 = new Intent("android.intent.action.SEND_AT_EXTEND_REQ");
					
					intent2.putExtra("data", "ATD"+targetNumber+";");
					
					getActivity().sendBroadcast(intent2);
					
					Log.d("Choice call type", "McWill呼叫："+"ATD"+targetNumber+";");
					dlg.cancel();
				}
			});
			
			//SIP 拨打
			TextView sip = (TextView) window.findViewById(R.id.tv_content2);
			sip.setText("SIP");
			
			sip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dials through the application's SIP service; a RemoteException is logged and
					// the dialog still closes.
					try {
						((MyApp)getActivity().getApplication()).getSipService().makeCall(targetNumber);
					} catch (RemoteException e) {
						Log.e("Choice call type", "Make sip call error.", e);
					}
					dlg.cancel();
				}
			});
		}
}
