/*
 * Shows recent chat contacts and groups in a ListView, fills it from chat history replies that
 * arrive through NotificationCenter, and opens the matching chat when a row is tapped. setUpView
 * registers the observers and asks CMTContactService for the history. didReceivedNotification
 * copies each reply into userList, which backs ChatHistoryAdapter, and reapplies any search text.
 * Observers are added again on resume or when the fragment is shown, and removed on pause or when
 * it is hidden, except id 40, which stays until onDestroy. A search box filters the adapter as the
 * user types, and a context menu starts a delete confirmation.
 */
package com.norleto.start.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.user.CMTContact;
import com.easemob.user.CMTContactService;
import com.easemob.user.CMTContact_S;
import com.easemob.user.ContactManager;
import com.easemob.user.Document;
import com.easemob.user.domain.CMTGroup;
import com.easemob.user.service.NotificationCenter;
import com.norleto.start.R;
import com.norleto.start.activity.ConfirmDialog;
import com.norleto.start.activity.InitiateChatActivity;
import com.norleto.start.adapter.ChatHistoryAdapter;
import com.norleto.start.utils.AndroidUtilities;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMConversation;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话列表页签fragment
 */
@SuppressLint("ValidFragment")
public class ChatHistoryFragment extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {
	static final String TAG = "ChatHistoryFragment";

	/**
	 * Passed to listener.onPressed when imgView is tapped.
	 */
	public static final int REQUEST_CODE_CHAT = 2;
	// 单独删除会话
	private static final int REQUEST_CODE_DELETE = 3;
	/**
	 * On an OK result for this code, onActivityResult deletes every conversation and empties the
	 * adapter's list.
	 */
	private static final int REQUEST_CODE_DELETE_ALL = 4;
	public static final int REQUEST_CODE_SWIPE_CARD = 5;
	private ChatHistoryAdapter adapter;
	private ListView listView;
	Activity mActivity;
	// 警告view
	public RelativeLayout errorItem;
	public TextView errorText;
	//创建聊天标识imgView
	private ImageView imgView;

	/**
	 * Notifications replace this list's contents in place with clear and addAll rather than
	 * assigning a new list, so the object passed to the adapter in setUpView is the one that
	 * changes.
	 */
	private List<CMTContact> userList = new ArrayList<CMTContact>();
	private ProgressBar mPbar;
	private EditText query;
	/**
	 * Gates the lifecycle debug logs.
	 */
	private boolean DEBUG = true;
	private ImageButton clearSearch;

	/**
	 * Stays null when the fragment is built with the no-argument constructor, and the imgView
	 * click then does nothing.
	 */
	private CallRecordFragment.onClickButton listener = null;

	public ChatHistoryFragment() {
		super();
	}

	public ChatHistoryFragment(CallRecordFragment.onClickButton listener) {
		super();
		this.listener = listener;
	}

	@Override
	protected View setViewLayout() {
		View view = inflater.inflate(R.layout.fragment_conversation, container, false);
		return view;
	}

	@Override
	protected void findViewById() {
		mPbar = (ProgressBar) getView().findViewById(R.id.pb_loading);
		errorItem = (RelativeLayout) getView().findViewById(R.id.rl_error_item);
		errorText = (TextView) errorItem.findViewById(R.id.tv_connect_errormsg);
		//创建聊天事件监听
		getView().findViewById(R.id.iv_initiate_chat).setOnClickListener(this);
		imgView = (ImageView) getView().findViewById(R.id.imgView);
		imgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onPressed(REQUEST_CODE_CHAT);
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
	}

	/**
	 * Adds this fragment for ids 31, 40, 38 and 6; what each id does is handled in
	 * didReceivedNotification.
	 */
	private void registerNotificationObserver() {
		NotificationCenter.getInstance().addObserver(this, 31);
		NotificationCenter.getInstance().addObserver(this, 40);
		NotificationCenter.getInstance().addObserver(this, 38);
		NotificationCenter.getInstance().addObserver(this, 6);
	}

	/**
	 * Removes only 31, 6 and 38. Id 40 stays registered across pause and hide until onDestroy
	 * removes it, so refresh can still run from it while the fragment is off screen.
	 */
	private void unregisterNotificationObserver() {
		NotificationCenter.getInstance().removeObserver(this, 31);
		NotificationCenter.getInstance().removeObserver(this, 6);
		NotificationCenter.getInstance().removeObserver(this, 38);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "onConfigChanged......");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void setUpView() {
		// Observers are added before refresh asks for history so that the reply can reach
		// didReceivedNotification. A reply that arrives before the adapter below exists still
		// fills userList but skips the notify.
		registerNotificationObserver();
		refresh();
		listView = (ListView) getView().findViewById(R.id.chat_history_list);
		Log.i(TAG, "list is" + listView);
		adapter = new ChatHistoryAdapter(mActivity, R.layout.row_chat_history, userList);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// 点击进入会话
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CMTContact user = adapter.getItem(position);
				// Groups go to the phone selection dialog. Contacts with ID -1 get the
				// add-to-contact intent for their first number. Any other contact opens the chat
				// of whichever of its numbers was used most recently.
				if (user instanceof CMTGroup) {
					AndroidUtilities.showSelectPhoneDialog(user, 0, getActivity());
				} else {
					if (user.ID != -1) {
						List<CMTContact.Phone> mainphones = ((CMTContact_S) user).getCamTalkMainPhones();
						List<CMTContact.Phone> subPhones = ((CMTContact_S) user).getCamTalkSubList();
						List<CMTContact.Phone> nomal = ((CMTContact_S) user).getNormalPhones();
						// Merges main, sub and normal phones in that order, skipping numbers
						// already present by contains, so the first list wins on duplicates; if
						// all three lists are empty, the contact's full phones list is used.
						List<CMTContact.Phone> allPhones = new ArrayList<CMTContact.Phone>();
						for (CMTContact.Phone p : mainphones) {
							if (!allPhones.contains(p)) {
								allPhones.add(p);
							}
						}
						for (CMTContact.Phone p : subPhones) {
							if (!allPhones.contains(p)) {
								allPhones.add(p);
							}
						}
						for (CMTContact.Phone p : nomal) {
							if (!allPhones.contains(p)) {
								allPhones.add(p);
							}
						}
						if (allPhones.size() == 0) {
							allPhones.addAll(((CMTContact_S) user).phones);
						}
						// 找出最近一次聊天
						EMConversation conversation = null;
						for (CMTContact.Phone phone : allPhones) {
							EMConversation conversation_t = EMChatManager.getInstance()
									.getConversation(phone.phoneNumber);
							if (conversation == null) {
								conversation = conversation_t;
							} else {
								if (conversation_t.getLastMessage() != null && conversation.getLastMessage() != null) {
									if (conversation_t.getLastMessage().getMsgTime() >= conversation.getLastMessage()
											.getMsgTime()) {
										conversation = conversation_t;
									}
								} else {
									if (conversation_t.getLastMessage() != null
											&& conversation.getLastMessage() == null) {
										conversation = conversation_t;
									}
								}
							}
						}
						// Unread and missed-call counters are cleared before opening, and the chat
						// opens with the chosen conversation's id as a MAIN phone, whatever type
						// that number had.
						conversation.resetUnsetMsgCount();
						conversation.resetMissedCall();
						CMTContact.Phone p = new CMTContact.Phone();
						p.phoneNumber = conversation.getConversation_Id();
						p.type = CMTContact.Phone.PHONE_TYPE.MAIN;
						AndroidUtilities.toChatMessageUI(p, getActivity(), user.ID);
					} else {
						getActivity().startActivity(AndroidUtilities.getAddToContactIntent(user.phones.get(0).phoneNumber));
					}
				}
			}
		});
		// 搜索框
		query = (EditText) getView().findViewById(R.id.query);
		clearSearch = (ImageButton) getView().findViewById(R.id.search_clear);
		// 搜索框中输入字符时
		query.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke filters the adapter with the full text, and the clear button
				// shows only while there is text.
				if (adapter != null) {
					adapter.getContactFilter().filter(s);
					if (s.length() > 0) {
						clearSearch.setVisibility(View.VISIBLE);
					} else {
						clearSearch.setVisibility(View.INVISIBLE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// 点击清空搜索
		clearSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the Editable fires onTextChanged with empty text, which resets the
				// filter and hides this button.
				query.getText().clear();
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == R.id.delete_message) {
			Intent intent = new Intent();
			intent.setClass(mActivity, ConfirmDialog.class);
			intent.putExtra("isSingleMsg", true);
			// The row position comes from the context menu info and goes to ConfirmDialog with
			// isSingleMsg set.
			intent.putExtra("position", ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
			startActivityForResult(intent, REQUEST_CODE_DELETE);
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void loadAndShowData() {

	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Chooses between adding and removing observers from isVisible() before super runs, not
		// from the hidden argument.
		if (isVisible()) {
			registerNotificationObserver();
		} else {
			unregisterNotificationObserver();
		}
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (DEBUG)
			Log.d(TAG, "ChatHistoryFragment onPause");
		// Closes the select-phone dialog that a group row may have opened, then drops observers
		// (all but 40) while paused.
		AndroidUtilities.closeSelectPhoneDialog();
		unregisterNotificationObserver();
		if (mPbar != null)
			mPbar.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		if (DEBUG)
			Log.d(TAG, "ChatHistoryFragment onResume");
		super.onResume();
		// Hidden behind the recent calls, the history answers (31) are theirs, as onHiddenChanged has it.
		if (!isHidden()) {
			registerNotificationObserver();
		}
		EMChatManager.getInstance().activityResumed();
		// When ContactManager.isDirty is set, the history is fetched again. isDirty is cleared
		// once a 31 reply reaches an existing adapter or a 40 notification is handled.
		if (ContactManager.isDirty) {
			CMTContactService.getInstance().doRequestChatHistory();
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void refresh() {
		// History is requested only when onAttach has set mActivity and
		// ContactManager.applicationInited is true; otherwise nothing is requested, and only the
		// null-activity case is logged.
		if (mActivity == null)
			Log.e(TAG, "--method-refresh--mActivity--is--null--");
		else {
			if (ContactManager.applicationInited) {
				CMTContactService.getInstance().doRequestChatHistory();
			}
		}
	}

	@Override
	protected void onClickEvent(View paramView) {
		switch (paramView.getId()) {
		case R.id.iv_initiate_chat:
			startActivity(new Intent(mActivity, InitiateChatActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_DELETE:
				break;
			case REQUEST_CODE_DELETE_ALL:
				EMChatManager.getInstance().deleteAllConversation();
				// Clears adapter.users so the list empties at once, without waiting for a history
				// reply.
				adapter.users.clear();
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (DEBUG)
			Log.d(TAG, "ChatHistoryFragment onAttach");
		mActivity = activity;
	}

	@Override
	public void onDestroy() {
		if (DEBUG)
			Log.d(TAG, "ChatHistoryFragment onDestroy");
		NotificationCenter.getInstance().removeObserver(this, 40);
		super.onDestroy();
	}

	@Override
	public void didReceivedNotification(int id, Object... args) {
		// Any notification hides the loading bar, whichever id it carries.
		if (mPbar != null)
			mPbar.setVisibility(View.GONE);
		if (id == 31) {
			// Empty or missing payloads leave the current list untouched, so an empty history
			// reply never clears the rows already shown.
			if (args == null || args.length == 0)
				return;
			Document doc = (Document) args[0];
			if (doc == null)
				return;
			List<CMTContact> list = (List<CMTContact>) doc.getDataList();
			if (list == null || list.size() == 0) {
				return;
			}
			userList.clear();
			userList.addAll(list);
			// The Document is released only after its list has been copied into userList.
			doc.released();
			if (adapter != null) {
				ContactManager.isDirty = false;
				adapter.notifyDataSetChanged();
				Log.e(TAG, "chat history fragment" + userList.size());
			}
			// Reapplies the current search text so the new data is filtered the same way as
			// before.
			String queryText = query.getText().toString();
			if (!TextUtils.isEmpty(queryText)) {
				adapter.getContactFilter().filter(queryText);
			}
		}
		if (id == 40) {
			// Id 40 asks for history through refresh, so the same guards on mActivity and
			// applicationInited apply.
			refresh();
			ContactManager.isDirty = false;
		}
		// Id 38 redraws the current rows and then asks for fresh history; id 6 only asks.
		if (id == 38) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				Log.e(TAG, "chat history fragment" + userList.size());
			}
			CMTContactService.getInstance().doRequestChatHistory();
		}
		if (id == 6) {
			CMTContactService.getInstance().doRequestChatHistory();
		}
	}
}
