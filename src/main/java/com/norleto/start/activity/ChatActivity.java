/*
 * Runs a one-to-one or group chat screen. It reads the chat type, the peer or group id and an
 * optional contact id from the launching intent, and shows the conversation's messages in a list
 * through a MessageAdapter. Input from the text box, emoji grid, press-to-speak button, camera,
 * gallery, map and contact picker becomes text, image, voice, location or contact-card messages
 * added to that conversation. setUpView relies on findViewById having already set chatType, and it
 * registers the receivers and listeners that onDestroy removes. Results of every child screen come
 * back through onActivityResult, which dispatches on request and result codes. A
 * burn-after-reading mode tags outgoing messages, and acknowledged tagged messages are removed
 * with a slide-out animation.
 */
package com.norleto.start.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.user.CMTContact;
import com.easemob.user.CMTContactDetail;
import com.easemob.user.CMTContactService;
import com.easemob.user.CMTContact_S;
import com.easemob.user.ContactManager;
import com.easemob.user.Document;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.EaseMobUserConfig;
import com.easemob.user.UserUtil;
import com.easemob.user.service.NotificationCenter;
import com.easemob.user.service.NotificationCenter.NotificationCenterDelegate;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.adapter.ExpressionAdapter;
import com.norleto.start.adapter.ExpressionPagerAdapter;
import com.norleto.start.adapter.MessageAdapter;
import com.norleto.start.adapter.VoicePlayClickListener;
import com.norleto.start.utils.AndroidUtilities;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.ImageUtils;
import com.norleto.start.utils.SMTLog;
import com.norleto.start.utils.SmileUtils;
import com.norleto.start.utils.ToastUtil;
import com.norleto.start.widget.ExpandGridView;
import com.norleto.start.widget.PasteEditText;
import com.ixsarex.chat.CallRecorderMessageBody;
import com.ixsarex.chat.EMChatConfig;
import com.ixsarex.chat.EMChatDB;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMChatManager.MsgDataChangedListener;
import com.ixsarex.chat.EMConversation;
import com.ixsarex.chat.EMGroup;
import com.ixsarex.chat.EMGroupManager;
import com.ixsarex.chat.EMMessage;
import com.ixsarex.chat.EMMessage.ChatType;
import com.ixsarex.chat.EMMessage.Type;
import com.ixsarex.chat.GroupReomveListener;
import com.ixsarex.chat.ImageMessageBody;
import com.ixsarex.chat.LocationMessageBody;
import com.ixsarex.chat.TextMessageBody;
import com.ixsarex.chat.VoiceMessageBody;
import com.ixsarex.cloud.CloudOperationCallback;
import com.ixsarex.cloud.HttpFileManager;
import com.ixsarex.exceptions.EaseMobException;
import com.ixsarex.util.VoiceRecorder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class ChatActivity extends BaseActivity implements NotificationCenterDelegate {
	/**
	 * Prefix put in front of an image's local path when an image message is copied; the
	 * REQUEST_CODE_COPY_AND_PASTE result strips it again and sends the remaining path as a
	 * picture.
	 */
	public static final String COPY_IMAGE = "QXIMG";
	/**
	 * Position in the conversation of the message to resend. It is taken from the result's
	 * "position" extra, keeps its previous value when that extra is absent, and is read by
	 * resendMessage.
	 */
	public static int resendPos;
	/**
	 * Set at the end of setUpView and cleared in onDestroy; PressToSpeakListen takes the
	 * application context from it when recording starts.
	 */
	public static ChatActivity activityInstance = null;
	/**
	 * Checked together with VoicePlayClickListener.currentPlayListener before voice playback is
	 * stopped; this class only reads it.
	 */
	public static boolean isPlaying = false;
	public static EMMessage playingObj;
	private static final String TAG = "ChatActivity";

	/**
	 * Request codes passed to startActivityForResult and compared one after another in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_EMPTY_HISTORY = 2;
	public static final int REQUEST_CODE_CONTEXT_MENU = 3;
	private static final int REQUEST_CODE_GOOGLEMAP = 4;
	public static final int REQUEST_CODE_TEXT = 5;
	public static final int REQUEST_CODE_VOICE = 6;
	public static final int REQUEST_CODE_PICTURE = 7;
	public static final int REQUEST_CODE_LOCATION = 8;
	public static final int REQUEST_CODE_NET_DISK = 9;
	public static final int REQUEST_CODE_RESEND_NET_DISK = 10;
	public static final int REQUEST_CODE_COPY_AND_PASTE = 11;
	public static final int REQUEST_CODE_PICK_VIDEO = 12;
	public static final int REQUEST_CODE_DOWNLOAD_VIDEO = 13;
	public static final int REQUEST_CODE_VIDEO = 14;
	public static final int REQUEST_CODE_DOWNLOAD_VOICE = 15;
	public static final int REQUEST_CODE_SINGLE_MESSAGE = 21;
	public static final int REQUEST_CODE_SELECT_USER_CARD = 16;
	public static final int REQUEST_CODE_SEND_USER_CARD = 17;
	public static final int REQUEST_CODE_CAMERA = 18;
	public static final int REQUEST_CODE_LOCAL = 19;
	public static final int REQUEST_CODE_CLICK_DESTORY_IMG = 20;

	public static final int REQUEST_CODE_ADD_USER = 8;
	public static final int REQUEST_CODE_GROUP_DETAIL = 23;
	public static final int REQUEST_CODE_CONTACT_DETAILS = 22;
	public static final int REQUEST_CODE_NEW_CONTACT = 24;

	/**
	 * Result codes returned by the message context-menu screen (REQUEST_CODE_CONTEXT_MENU).
	 * RESULT_CODE_EXIT_GROUP is checked before any request code and closes this screen.
	 */
	public static final int RESULT_CODE_COPY = 1;
	public static final int RESULT_CODE_DELETE = 2;
	public static final int RESULT_CODE_FORWARD = 3;
	public static final int RESULT_CODE_OPEN = 4;
	public static final int RESULT_CODE_DWONLOAD = 5;
	public static final int RESULT_CODE_TO_CLOUD = 6;
	public static final int RESULT_CODE_EXIT_GROUP = 7;
	public static final int RESULT_CODE_DELETE_ALL = 9;

	/**
	 * Values of the "chatType" intent extra; a missing extra means a single chat.
	 */
	public static final int CHATTYPE_SINGLE = 1;
	public static final int CHATTYPE_GROUP = 2;

	/**
	 * Text of this length or more is refused by the send button and triggers a warning while
	 * typing: 599 characters can be sent, 600 cannot.
	 */
	public static final int MSG_MAX_LEN = 600;

	public static final String PAGE_SIZE = "12";
	/**
	 * Number of older messages asked for on each scroll-to-top load; a shorter page means the
	 * stored history is used up.
	 */
	private final int pagesize = 20;
	/**
	 * Cleared once a history load returns fewer than pagesize messages or none, after which
	 * scrolling to the top loads nothing more.
	 */
	private boolean haveMoreData = true;

	/**
	 * Peer user id in a single chat and group id in a group chat; used as the conversation key,
	 * the chatting-with id and the ack filter.
	 */
	public String toChatUsername;
	protected String groupId;
	/**
	 * Burn-after-reading mode, toggled by readedDestory and onReadedDestory. While true, sendText,
	 * sendVoice and sendPicture set "isReadedDestoryMsg" on the outgoing message.
	 */
	private boolean isReadedDestoryState;
	/**
	 * Wake lock acquired by testGroupChat; released when the handler's countdown reaches zero or
	 * in onDestroy.
	 */
	private PowerManager.WakeLock fullscreen = null;
	private int chatType = CHATTYPE_SINGLE;
	private ListView listView;
	private PasteEditText mEditTextContent;
	private View buttonSetModeKeyboard;
	private View buttonSetModeVoice;
	private View buttonSend;
	private Button buttonReadedDestory;
	private Button buttonMore;
	private Button buttonSendDestroyImg;
	private Button buttonOnReadedDestory;
	private View buttonPressToSpeak;
	private ViewPager expressionViewpager;
	private LinearLayout expressionContainer;
	private LinearLayout btnContainer;
	private View recordingContainer;
	private ImageView micImage;
	private TextView recordingHint;
	private ImageView voiceLeftImg;
	private ImageView cardImgview;
	private LinearLayout inRededDestoryToast;
	private Drawable[] micImages;
	private View more;
	private MessageAdapter adapter;
	private EMConversation conversation;
	private CMTContact mCMTContact;
	/**
	 * Output file handed to the camera intent; it must survive until the REQUEST_CODE_CAMERA
	 * result, which sends it if it exists.
	 */
	private File cameraFile;
	private VoiceRecorder voiceRecorder = null;
	boolean downloadFlag = true;
	/**
	 * Emoji resource names "ee_1" to "ee_35", split by getGridView over two pager pages.
	 */
	private List<String> reslist;

	private ProgressBar loadmorePB;
	private boolean isloading;
	private GroupListener groupListener;

	/**
	 * Contact chosen for a contact card. It is kept across the confirmation dialog so the
	 * REQUEST_CODE_SEND_USER_CARD result can request that contact's details.
	 */
	int rawContactID = -1;
	/**
	 * Registered in setUpView and removed in onDestroy, so it refreshes the list only while this
	 * screen exists.
	 */
	private MyMsgDataChangedListener msgListener = new MyMsgDataChangedListener();
	LinearLayout cardLayout;
	LinearLayout locationLayout;

	// Sends numbered test messages once per second until the counter in arg1 runs out
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// The countdown stops when arg1 reaches zero or less: the wake lock is released and
			// false is returned.
			boolean flag = true;
			if (msg.arg1 <= 0) {
				if (fullscreen != null && fullscreen.isHeld()) {
					fullscreen.release();
				}
				flag = false;
			} else {
				// Sends the base string with the current count, then decrements it. With base X
				// and arg1 3 this sends X_3, X_2 and X_1 one second apart, then stops at 0.
				sendText(new String(msg.obj.toString()) + "_" + (msg.arg1--));
				Message msg1 = handler.obtainMessage();
				msg1.arg1 = msg.arg1;
				// what 1 lets testGroupChat see with hasMessages(1) that a countdown is already
				// pending.
				msg1.what = 1;
				msg1.obj = msg.obj;
				handler.sendMessageDelayed(msg1, 1000);
			}
			return flag;
		}
	});
	private ClipboardManager clipboard;
	private InputMethodManager manager;
	private Handler micImageHandler;

	LinearLayout rl_bottom;

	RelativeLayout container_to_group;

	/**
	 * Binds the widgets and reads chatType from the intent. This must happen before setUpView,
	 * which chooses between the single and group setup.
	 */
	@Override
	protected void findViewById() {
		rl_bottom = (LinearLayout) findViewById(R.id.rl_bottom);

		recordingContainer = findViewById(R.id.recording_container);
		micImage = (ImageView) findViewById(R.id.mic_image);
		recordingHint = (TextView) findViewById(R.id.recording_hint);
		listView = (ListView) findViewById(R.id.list);
		mEditTextContent = (PasteEditText) findViewById(R.id.et_sendmessage);
		buttonSetModeKeyboard = findViewById(R.id.btn_set_mode_keyboard);
		buttonSetModeVoice = findViewById(R.id.btn_set_mode_voice);
		buttonSend = findViewById(R.id.btn_send);
		buttonReadedDestory = (Button) findViewById(R.id.btn_readed_destory);
		buttonMore = (Button) findViewById(R.id.btn_more);
		buttonSendDestroyImg = (Button) findViewById(R.id.btn_send_destoryimg);
		buttonOnReadedDestory = (Button) findViewById(R.id.btn_on_readed_destory);
		buttonPressToSpeak = findViewById(R.id.btn_press_to_speak);
		expressionViewpager = (ViewPager) findViewById(R.id.vPager);
		expressionContainer = (LinearLayout) findViewById(R.id.ll_face_container);
		btnContainer = (LinearLayout) findViewById(R.id.ll_btn_container);
		voiceLeftImg = (ImageView) findViewById(R.id.voice_left_img);
		inRededDestoryToast = (LinearLayout) findViewById(R.id.ll_into_readed_destory_toast);
		loadmorePB = (ProgressBar) findViewById(R.id.pb_load_more);
		
		cardImgview=(ImageView) findViewById(R.id.btn_user_card);
		
		more = findViewById(R.id.more);

		// The chat starts outside burn mode, with the more button shown and the burn-mode image
		// button hidden; readedDestory and onReadedDestory swap the two.
		buttonMore.setVisibility(View.VISIBLE);
		buttonSendDestroyImg.setVisibility(View.GONE);
		cardLayout = (LinearLayout) findViewById(R.id.cardLayout);
		locationLayout=(LinearLayout)findViewById(R.id.locationLayout);
		container_to_group = (RelativeLayout) findViewById(R.id.container_to_group);

		mEditTextContent.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		buttonSendDestroyImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkEncryptStatus()) {
					showMore();
				}
			}
		});

		chatType = this.getIntent().getIntExtra("chatType", CHATTYPE_SINGLE);
		// Group chats hide the burn-mode toggle, so burn mode can only be entered from a single
		// chat.
		if (chatType == CHATTYPE_GROUP) {

			buttonReadedDestory.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads the conversation and wires the list, voice recorder, emoji pages, broadcast receivers
	 * and chat listeners. It depends on chatType, which findViewById sets from the intent.
	 */
	@Override
	protected void setUpView() {
		this.getIntent().getIntExtra("position", -1);
		// 35 names: getGridView puts 20 on the first page and 15 on the second.
		reslist = getExpressionRes(35);

		// Fourteen recording-level frames. MicImageHandler indexes them with the what of the
		// recorder's messages, so that value must stay within 0 to 13.
		micImages = new Drawable[] { getResources().getDrawable(R.drawable.record_animate_01),
				getResources().getDrawable(R.drawable.record_animate_02),
				getResources().getDrawable(R.drawable.record_animate_03),
				getResources().getDrawable(R.drawable.record_animate_04),
				getResources().getDrawable(R.drawable.record_animate_05),
				getResources().getDrawable(R.drawable.record_animate_06),
				getResources().getDrawable(R.drawable.record_animate_07),
				getResources().getDrawable(R.drawable.record_animate_08),
				getResources().getDrawable(R.drawable.record_animate_09),
				getResources().getDrawable(R.drawable.record_animate_10),
				getResources().getDrawable(R.drawable.record_animate_11),
				getResources().getDrawable(R.drawable.record_animate_12),
				getResources().getDrawable(R.drawable.record_animate_13),
				getResources().getDrawable(R.drawable.record_animate_14) };
		clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		new HttpFileManager(EaseMobUserConfig.getInstance().applicationContext, EMChatConfig.getInstance()
				.getStorageUrl());
		manager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard starts hidden; hideKeyboard compares the window's soft-input mode with the
		// hidden state before it acts.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		if (chatType == CHATTYPE_SINGLE) {
			SMTLog.d("ChatActivity", "create single chat");
			// Looks up the system contact from "sys_id". If none is found, a stranger contact is
			// built from the user id and used instead.
			rawId = getIntent().getIntExtra("sys_id", -1);
			mCMTContact = ContactManager.getInstance().getSystemContactByRawContactId(rawId);
			toChatUsername = getIntent().getStringExtra("userId");
			if (mCMTContact == null) {
				mCMTContact = CMTContact_S.strangeCMTContact_Sbuilder(toChatUsername);
			}

			EMChatManager.getInstance().setChattingWithId(toChatUsername);
			this.conversation = EMChatManager.getInstance().getConversation(toChatUsername);
			conversation.firstLoadMessages();
			// Uses a non-short-circuit | so both the unread count and the missed-call flag are
			// reset even when the first call returns true; notification 38 is posted if either
			// reports a change.
			if (conversation.resetUnsetMsgCount() | conversation.resetMissedCall()) {
				NotificationCenter.getInstance().postNotificationName(38, toChatUsername);
			}
			adapter = new MessageAdapter(this, toChatUsername, chatType, listView, toChatUsername);
		} else {
			SMTLog.d("ChatActivity", "create group chat");
			((View) findViewById(R.id.container_to_group)).setVisibility(View.VISIBLE);
			((View) findViewById(R.id.container_remove)).setVisibility(View.GONE);

			toChatUsername = getIntent().getStringExtra("groupId");
			EMChatManager.getInstance().setChattingWithId(toChatUsername);

			// An unknown group id still gets a new EMGroup, so group is set for the title code and
			// the kicked check below.
			group = EMGroupManager.getInstance().getGroup(toChatUsername);
			if (group == null)
				group = new EMGroup(toChatUsername);

			this.conversation = EMChatManager.getInstance().getConversation(toChatUsername);
			// Group chats reset only the unread count, and they do it before the first message
			// load.
			if (conversation.resetUnsetMsgCount()) {
				NotificationCenter.getInstance().postNotificationName(38, toChatUsername);
			}
			conversation.firstLoadMessages();
			adapter = new MessageAdapter(this, toChatUsername, chatType, listView, toChatUsername);
			if (!TextUtils.isEmpty(group.getGroupName()))
				((TextView) findViewById(R.id.name)).setText(group.getGroupName());
			else
				((TextView) findViewById(R.id.name)).setText(group.getGroupId());
			// A kicked member loses the input bar and the group-details entry;
			// handleInvitedForKickedRoom shows both again.
			if (group.isKicked()) {
				container_to_group.setVisibility(View.GONE);
				rl_bottom.setVisibility(View.GONE);
			}
		}

		// Priority 1000 places this receiver early for the ordered ack broadcast; its onReceive
		// aborts the broadcast once this chat has handled the ack.
		IntentFilter ackMessageIntentFilter = new IntentFilter(EMChatManager.getInstance().getAckMessageBroadcastAction());
		ackMessageIntentFilter.setPriority(1000);
		registerReceiver(ackMessageReceiver, ackMessageIntentFilter);

		gNameChangeReceiver = new GroupNameChangeReceiver();
		registerReceiver(gNameChangeReceiver, new IntentFilter("group_chat_name_action"));
		EMChatManager.getInstance().addMsgDataChangedListener(msgListener);
		groupListener = new GroupListener();
		EMGroupManager.getInstance().addGroupChangeListener(groupListener);
		activityInstance = this;

		micImageHandler = new MicImageHandler(this);
		voiceRecorder = new VoiceRecorder(micImageHandler);
		buttonPressToSpeak.setOnTouchListener(new PressToSpeakListen());
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new ListScrollListener());
		// Jumps to the newest message when the conversation already has messages.
		int count = listView.getCount();
		if (count > 0) {
			listView.setSelection(count - 1);
		}

		List<View> views = new ArrayList<View>();
		View gv1 = getGridView(1);
		View gv2 = getGridView(2);
		views.add(gv1);
		views.add(gv2);
		expressionViewpager.setAdapter(new ExpressionPagerAdapter(views));

		// Touching the list hides the keyboard and the more panel. It returns false so the list
		// still receives the touch and scrolls.
		listView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				more.setVisibility(View.GONE);
				return false;
			}
		});
		// When launched with "forward_msg_id", the referenced message is sent into this chat
		// straight away.
		String forward_msg_id = getIntent().getStringExtra("forward_msg_id");
		getIntent().getStringExtra("forward_card_id");
		if (forward_msg_id != null) {
			forwardMessage(forward_msg_id);
		}
		// A non-empty text box swaps the voice-mode button for the send button; emptying it swaps
		// them back.
		mEditTextContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!TextUtils.isEmpty(s)) {
					buttonSetModeVoice.setVisibility(View.GONE);
					buttonSend.setVisibility(View.VISIBLE);
				} else {
					buttonSetModeVoice.setVisibility(View.VISIBLE);
					buttonSend.setVisibility(View.GONE);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only warns; the text is not cut, and the send button refuses it in onClick.
				if (s.length() >= MSG_MAX_LEN) {
					ToastUtil.showShort(CTX, R.string.msg_more_size);
				}
			}
		});
		
		
		// Title source: the contact's display name, then the group name, otherwise the raw id. A
		// leading "00" becomes "+", so "00441234" is shown as "+441234".
		if (mCMTContact != null)
			((TextView) findViewById(R.id.name)).setText(mCMTContact.getDisplayName());
		else if (group != null && !TextUtils.isEmpty(group.getGroupName()))
			((TextView) findViewById(R.id.name)).setText(group.getGroupName());
		else {
			String displayPhoneName = toChatUsername;
			if(displayPhoneName.startsWith("00")){
				displayPhoneName = "+"+displayPhoneName.substring(2);
			}
			((TextView) findViewById(R.id.name)).setText(displayPhoneName);
		}
	}

	/**
	 * Resends a stored message in this chat. Text is forwarded only when it has no "usercard"
	 * attribute. An image is sent from its local file, or from its thumbnail path when the
	 * original file is gone. Other types are ignored.
	 */
	protected void forwardMessage(String forward_msg_id) {
		EMMessage forward_msg = EMChatDB.getInstance().findMessageByid(forward_msg_id);
		EMMessage.Type type = forward_msg.getType();
		switch (type) {
		case TXT:
			String usercard = null;
			try {
					usercard=forward_msg.getStringAttribute("usercard");
			} catch (EaseMobException e) {}
			if(usercard == null){
			String content = ((TextMessageBody) forward_msg.getBody()).getMessage();
			sendText(content);
			}
			break;
		case IMAGE:
			String filePath = ((ImageMessageBody) forward_msg.getBody()).getLocalUrl();
			if (filePath != null) {
				File file = new File(filePath);
				if (!file.exists()) {
					filePath = ImageUtils.getThumbnailImagePath(filePath);
				}
				File file1 = new File(filePath);
				if (file1.exists()) {
					sendPicture(filePath);
				} else {
					Toast.makeText(CTX, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
				}

			}

			break;
		default:
			break;
		}

	}

	/**
	 * Builds one emoji page: page 1 holds names 0 to 19 and page 2 the rest. Each page ends with a
	 * "delete_expression" entry that acts as backspace.
	 */
	private View getGridView(int i) {
		View view = View.inflate(this, R.layout.expression_gridview, null);
		ExpandGridView gv = (ExpandGridView) view.findViewById(R.id.gridview);
		List<String> list = new ArrayList<String>();
		if (i == 1) {
			List<String> list1 = reslist.subList(0, 20);
			list.addAll(list1);
		} else if (i == 2) {
			list.addAll(reslist.subList(20, reslist.size()));
		}
		list.add("delete_expression");
		final ExpressionAdapter expressionAdapter = new ExpressionAdapter(this, 1, list);
		gv.setAdapter(expressionAdapter);
		gv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String filename = expressionAdapter.getItem(position);
				try {
					// Acts only while the keyboard-mode button is hidden, that is, while the text
					// box rather than press-to-speak is shown.
					if (buttonSetModeKeyboard.getVisibility() != View.VISIBLE) {
						// The reference comparison matches the delete entry because both sides are
						// the same interned string literal.
						if (filename != "delete_expression") {
							// Reads the public static field of SmileUtils named after the emoji
							// and appends its value, turned into emoji spans by getSmiledText.
							Class<?> clz = Class.forName(SmileUtils.class.getCanonicalName());
							Field field = clz.getField(filename);
							mEditTextContent.append(SmileUtils.getSmiledText(ChatActivity.this, (String) field.get(null)));
						} else {
							// Backspace: if the text before the cursor has a "[" and the part from
							// it to the cursor is a known emoji key, the whole key is removed. For
							// "hi[k]" with the cursor at 5 and "[k]" a key, characters 2 to 5 go.
							// Otherwise one character is removed.
							if (!TextUtils.isEmpty(mEditTextContent.getText())) {

								int selectionStart = mEditTextContent.getSelectionStart();
								if (selectionStart > 0) {
									String body = mEditTextContent.getText().toString();
									String tempStr = body.substring(0, selectionStart);
									int i = tempStr.lastIndexOf("[");
									if (i != -1) {
										CharSequence cs = tempStr.substring(i, selectionStart);
										if (SmileUtils.containsKey(cs.toString()))
											mEditTextContent.getEditableText().delete(i, selectionStart);
										else
											mEditTextContent.getEditableText().delete(selectionStart - 1, selectionStart);
									} else {
										mEditTextContent.getEditableText().delete(selectionStart - 1, selectionStart);
									}
								}
							}

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		return view;
	}

	/**
	 * Returns "ee_1" through "ee_" plus getSum in order; a getSum of zero or less gives an empty
	 * list.
	 */
	public List<String> getExpressionRes(int getSum) {
		List<String> reslist = new ArrayList<String>();
		for (int x = 1; x <= getSum; x++) {
			String filename = "ee_" + x;

			reslist.add(filename);

		}

		return reslist;

	}

	public void contactDetails(View view) {
	}

	public void me(View v) {

	}

	/**
	 * Switches to press-to-speak: the tapped voice button is hidden, and the keyboard and more
	 * panel are closed first.
	 */
	public void setModeVoice(View view) {
		hideKeyboard();
		more.setVisibility(View.GONE);
		view.setVisibility(View.GONE);
		buttonSetModeKeyboard.setVisibility(View.VISIBLE);
		mEditTextContent.setVisibility(View.GONE);
		buttonPressToSpeak.setVisibility(View.VISIBLE);

	}

	/**
	 * Enters burn mode: swaps the toggle buttons, shows the hint, replaces the more button with
	 * the burn-image button and hides the card and location entries.
	 */
	public void readedDestory(View view) {
		buttonOnReadedDestory.setVisibility(View.VISIBLE);
		buttonReadedDestory.setVisibility(View.GONE);
		voiceLeftImg.setVisibility(View.VISIBLE);
		inRededDestoryToast.setVisibility(View.VISIBLE);
		buttonMore.setVisibility(View.GONE);
		buttonSendDestroyImg.setVisibility(View.VISIBLE);
		isReadedDestoryState = true;
		buttonSetModeKeyboard.setBackgroundResource(R.drawable.chatting_setmode_destory_keyboard_btn);
		buttonSetModeVoice.setBackgroundResource(R.drawable.chatting_setmode_voice_btn_destroy_normal);
		if (more.getVisibility() == View.VISIBLE) {
			more.setVisibility(View.GONE);
		}
		cardLayout.setVisibility(View.GONE);
		locationLayout.setVisibility(View.GONE);
	}

	/**
	 * Leaves burn mode by undoing every visibility and background change made by readedDestory.
	 */
	public void onReadedDestory(View view) {
		buttonOnReadedDestory.setVisibility(View.GONE);
		buttonReadedDestory.setVisibility(View.VISIBLE);
		voiceLeftImg.setVisibility(View.GONE);
		inRededDestoryToast.setVisibility(View.INVISIBLE);
		buttonMore.setVisibility(View.VISIBLE);
		buttonSendDestroyImg.setVisibility(View.GONE);
		buttonSetModeVoice.setBackgroundResource(R.drawable.chatting_setmode_voice_btn);
		buttonSetModeKeyboard.setBackgroundResource(R.drawable.chatting_setmode_keyboard_btn);
		isReadedDestoryState = false;
		cardLayout.setVisibility(View.VISIBLE);
		locationLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Back to text input: the tapped keyboard button is hidden and the text box takes focus.
	 */
	public void setModeKeyboard(View view) {
		more.setVisibility(View.GONE);
		view.setVisibility(View.GONE);
		buttonSetModeVoice.setVisibility(View.VISIBLE);
		mEditTextContent.setVisibility(View.VISIBLE);
		mEditTextContent.requestFocus();
		buttonPressToSpeak.setVisibility(View.GONE);
	}

	public void more(View view) {
		showMore();
	}

	/**
	 * Three states: panel hidden, so show it (closing the keyboard and leaving voice mode); panel
	 * showing buttons, so hide it; panel showing emoji, so switch back to the buttons.
	 */
	public void showMore() {
		if (more.getVisibility() == View.GONE) {
			hideKeyboard();
			more.setVisibility(View.VISIBLE);
			hiddenVoiceMode();
		} else {
			if (btnContainer.getVisibility() == View.VISIBLE) {
				more.setVisibility(View.GONE);
			} else {
				btnContainer.setVisibility(View.VISIBLE);
				expressionContainer.setVisibility(View.GONE);
			}
		}
	}

	public void hiddenVoiceMode() {
		// Leaves voice mode only when press-to-speak isn't held, so an ongoing recording keeps its
		// button.
		if (!buttonPressToSpeak.isPressed()) {
			buttonSetModeKeyboard.setVisibility(View.GONE);
			buttonSetModeVoice.setVisibility(View.VISIBLE);
			mEditTextContent.setVisibility(View.VISIBLE);
			mEditTextContent.requestFocus();
			buttonPressToSpeak.setVisibility(View.GONE);
		}
	}

	private void hideKeyboard() {
		// Needs a focused view for its window token; with no focus nothing is hidden.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				&& getCurrentFocus() != null)
			manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void back(View view) {
		hideKeyboard();
		finish();
	}

	@Override
	public void onBackPressed() {
		// The first back press only closes the more panel; a later press leaves the screen.
		if (more.getVisibility() == View.VISIBLE) {
			more.setVisibility(View.GONE);
			return;
		} else {
			try {
				hideKeyboard();

			} catch (Exception e) {
			}
			super.onBackPressed();

		}

	}

	private boolean checkEncryptStatus() {

		// Returns true every time, so each caller continues to send.
		boolean isInEncryptStatus = true;
		return isInEncryptStatus;

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_send:
			// Whitespace-only text is refused with a toast, as is text of MSG_MAX_LEN characters
			// or more.
			String s = mEditTextContent.getText().toString();
			if(TextUtils.isEmpty(s.trim())){
				ToastUtil.showShort(CTX, R.string.empty_message);
				
			}else if (s.length() >= MSG_MAX_LEN) {
				ToastUtil.showShort(CTX, R.string.msg_more_size);
			} else{
				sendText(s);
			}
			break;
		case R.id.btn_take_picture:
			selectPicFromCamera();
			break;

		case R.id.btn_picture:
			selectPicFromLocal();
			break;
		case R.id.btn_location:
			// A country code of 86, with or without a leading "+" or zeros, opens the other map
			// screen. Otherwise Google Play services must be available.
			if("86".equals(MyApp.getInstance().getCountryCode().replaceFirst("^\\+?0*", ""))){
				startActivityForResult(new Intent(this, BaiduMapActivity.class), REQUEST_CODE_GOOGLEMAP);
			}else{
				int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
				if (status == ConnectionResult.SUCCESS){
					startActivityForResult(new Intent(this, GoogleMapActivity.class),REQUEST_CODE_GOOGLEMAP);
				}else{
					ToastUtil.showShort(CTX,R.string.google_play_need);
				}
			}
			break;
		case R.id.btn_smile:
			onSendSmile();
			break;
		case R.id.btn_user_card:
			// Opens the contact picker for a single contact; its result starts the contact-card
			// flow in onActivityResult.
			startActivityForResult(new Intent(this, SelectContactsActivity.class).putExtra("selectOne", true),
					REQUEST_CODE_SELECT_USER_CARD);
			break;
		}

	}

	public void showPhoneDialog(View v) {
		if (mCMTContact != null) {
			AndroidUtilities.showSelectPhoneDialog(mCMTContact, 1, this);
		}
	}

	private int count_int = 0;

	/**
	 * Uses the text box as the count, falling back to 100 when it is not a number. The first
	 * message goes out after two seconds, under a wake lock that turns the screen on.
	 */
	public void testGroupChat() {
		String count = mEditTextContent.getText().toString();
		try {
			count_int = Integer.parseInt(count);
		} catch (NumberFormatException e) {
			count_int = 100;
		}
		// Only one countdown runs at a time: a pending what 1 message skips the start.
		if (!handler.hasMessages(1)) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			fullscreen = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "CHATACTIVITY");
			fullscreen.acquire();
			String str = StringUtils.randomString(6);
			Message msg = handler.obtainMessage();
			msg.obj = str;
			msg.arg1 = count_int;
			msg.what = 1;
			handler.sendMessageDelayed(msg, 2000);
		}
	}

	/**
	 * An empty conversation only shows a toast. Otherwise a confirmation is shown, and its
	 * RESULT_OK clears the conversation and closes the screen.
	 */
	public void emptyHistory(View view) {
		EMConversation conversation = EMChatManager.getInstance().getConversation(toChatUsername);

		if (conversation.getMsgCount() == 0) {
			ToastUtil.showShort(CTX, R.string.empty_chat_log);

		} else {
			Intent intent = new Intent(ChatActivity.this, ConfirmDialog.class);
			startActivityForResult(intent, REQUEST_CODE_EMPTY_HISTORY);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.empty_chat_record);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item empties the history; onCreateOptionsMenu adds only that one item.
		emptyHistory(null);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The file name is the current user name plus the current milliseconds with ".jpg"; parent
	 * folders are created so the camera app can write there.
	 */
	public void selectPicFromCamera() {
		// Calls the more toggle, which closes the panel when its buttons are showing.
		more(more);

		cameraFile = new File(UserUtil.getImagePath(), EMUserManager.getInstance().getCurrentUserName() + System.currentTimeMillis()
				+ ".jpg");
		System.out.println("cameraFile:" + cameraFile.getAbsolutePath());
		SMTLog.e("###", "cameraFile:" + cameraFile.getAbsolutePath());
		cameraFile.getParentFile().mkdirs();
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile)),
				REQUEST_CODE_CAMERA);

	}

	public void selectPicFromLocal() {

		more(more);

		Intent intent;
		// Below API 19 a typed GET_CONTENT picker is used, otherwise a PICK on external images.
		// Both return a content URI that sendPicByUri resolves to a file path.
		if (Build.VERSION.SDK_INT < 19) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");

		} else {
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}

		startActivityForResult(intent, REQUEST_CODE_LOCAL);
	}


	CMTContact_S CMT_S=null;
	CMTContactDetail contact_detail=null;
	Dialog imgDialog = null;
	/**
	 * Closes the picture dialog and opens the gallery or the camera; when imgDialog is already
	 * null the click does nothing.
	 */
	View.OnClickListener dialogOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (imgDialog != null) {
				imgDialog.dismiss();
				imgDialog = null;
				switch (v.getId()) {
				case R.id.button1:
					selectPicFromLocal();
					break;
				case R.id.button0:
					selectPicFromCamera();
					break;
				default:
					break;
				}
			}
		}
	};
	Dialog imageDialog = null;

	/**
	 * Order matters: the exit-group result is handled for any request first, then contact and
	 * group-detail refreshes and the context-menu result codes. Only RESULT_OK results reach the
	 * per-request branches below.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == ChatActivity.RESULT_CODE_EXIT_GROUP) {
			setResult(RESULT_OK);
			finish();
			return;
		}
		if (requestCode == REQUEST_CODE_CONTACT_DETAILS || requestCode == REQUEST_CODE_NEW_CONTACT) {
			if (adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}

		if (requestCode == REQUEST_CODE_CONTEXT_MENU) {
			if (more.getVisibility() == View.VISIBLE) {
				more.setVisibility(View.GONE);
			}
			switch (resultCode) {
			case RESULT_CODE_COPY:
				// A missing position defaults to -1. Images are copied as the prefix plus the
				// local path; other types are copied as their text body.
				EMMessage copyMsg = (adapter.getItem(data.getIntExtra("position", -1)));
				if (copyMsg.getType() == Type.IMAGE) {
					ImageMessageBody imageBody = (ImageMessageBody) copyMsg.getBody();
					clipboard.setText(COPY_IMAGE + imageBody.getLocalUrl());
				} else {
					System.err.println("need to implement emmsg get body");
					clipboard.setText(((TextMessageBody) copyMsg.getBody()).getMessage());
				}
				break;
			case RESULT_CODE_DELETE:
				// Deletion first asks for confirmation and carries the position on, so the
				// REQUEST_CODE_SINGLE_MESSAGE result knows which row to remove.
				Intent intent = new Intent(ChatActivity.this, ConfirmDialog.class).putExtra("isSingleMsg", true).putExtra(
						"position", data.getIntExtra("position", -1));
				startActivityForResult(intent, REQUEST_CODE_SINGLE_MESSAGE);
				break;
			case RESULT_CODE_DELETE_ALL:
				Intent intent1 = new Intent(ChatActivity.this, ConfirmDialog.class);
				startActivityForResult(intent1, REQUEST_CODE_EMPTY_HISTORY);

				break;
			case RESULT_CODE_FORWARD:
				// Forwarding opens another screen with the message id; that screen may reopen a
				// chat with "forward_msg_id".
				EMMessage forwardMsg = adapter.getItem(data.getIntExtra("position", 0));
				Intent intent2 = new Intent(this, ForwardMessageActivity.class);
				intent2.putExtra("forward_msg_id", forwardMsg.getMsgId());
				startActivity(intent2);

				break;

			case RESULT_CODE_OPEN:
				System.err.println("error check for sdk2.0");
				break;

			case RESULT_CODE_DWONLOAD:

				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.loading));
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				break;
			default:
				break;
			}
		}

		if (requestCode == REQUEST_CODE_GROUP_DETAIL) {
			adapter.notifyDataSetChanged();
			return;
		}
		
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_EMPTY_HISTORY) {
				// Stops any voice playback before clearing, then closes the screen.
				if (VoicePlayClickListener.currentPlayListener != null && isPlaying) {
					VoicePlayClickListener.currentPlayListener.stopPlayVoice();
				}
				EMChatManager.getInstance().clearConversation(toChatUsername, chatType == CHATTYPE_GROUP);
				finish();
			} else if (requestCode == REQUEST_CODE_SINGLE_MESSAGE) {
				// Removes the confirmed message and selects the row before it; if the extra is
				// missing, the default is the adapter's count, i.e. the last row.
				EMMessage deleteMsg = adapter.getItem(data.getIntExtra("position", -1));
				conversation.removeMessage(deleteMsg.getMsgId());
				adapter.notifyDataSetChanged();
				int position = data.getIntExtra("position", adapter.getCount());
				listView.setSelection(position - 1);
				if (VoicePlayClickListener.currentPlayListener != null && isPlaying) {
					VoicePlayClickListener.currentPlayListener.stopPlayVoice();
				}
				conversation.removeMessage(deleteMsg.getMsgId());
				adapter.notifyDataSetChanged();
				int position1 = data.getIntExtra("position", adapter.getCount());
				listView.setSelection(position1 - 1);

			} else if (requestCode == REQUEST_CODE_CAMERA) {
				// Sends the photo only if the camera actually wrote the file.
				if (cameraFile != null && cameraFile.exists())
					sendPicture(cameraFile.getAbsolutePath());

			} else if (requestCode == REQUEST_CODE_LOCAL) {
				if (data != null) {
					Uri selectedImage = data.getData();
					if (selectedImage != null) {
						sendPicByUri(selectedImage);
					}
				}
			} else if (requestCode == REQUEST_CODE_GOOGLEMAP) {

				// Missing coordinates default to 0. The location is sent only with a non-empty
				// address, and with an empty image path.
				double latitude = data.getDoubleExtra("latitude", 0);
				double longitude = data.getDoubleExtra("longitude", 0);
				String locationAddress = data.getStringExtra("address");
				SMTLog.d(TAG, "get location from googlemap:" + latitude + " " + longitude);
				SMTLog.d(TAG, "get location address" + locationAddress);
				if (locationAddress != null && !locationAddress.equals("")) {
					more(more);
					sendLocationMsg(latitude, longitude, "", locationAddress);
				} else {
					Toast.makeText(this, R.string.unable_to_get_position, Toast.LENGTH_SHORT).show();
				}

			} else if (requestCode == REQUEST_CODE_SELECT_USER_CARD) {
				// Picked contact card step 1: look up the contact and ask for confirmation with
				// its name. Step 2 (the next branch) requests its details, and step 3 is
				// didReceivedNotification, which sends the card when the details arrive.
				rawContactID=data.getIntExtra("rawContactID", -1);
				CMT_S=ContactManager.getInstance().getSystemContactByRawContactId(rawContactID);
				String tip_msg=CMT_S.getDisplayName();
				startActivityForResult(new Intent(this, MAlertDialog.class).putExtra("msg", String.format(getString(R.string.confirm_send_to), tip_msg)).putExtra("cancel",true), REQUEST_CODE_SEND_USER_CARD);
			}
			else if(requestCode == REQUEST_CODE_SEND_USER_CARD)
			{
				CMTContactService.getInstance().doRequestContactDetail(String.valueOf(rawContactID));
			} else if (requestCode == REQUEST_CODE_CLICK_DESTORY_IMG) {
				// The burn-image viewer returns its remaining progress. Above 0 it is stored as
				// "destoryInTime" on the message; at 0 the message is acked as read and removed.
				int currentProgress = data.getIntExtra("currentProgress", 0);
				data.getIntExtra("position", -1);
				String msgId = data.getStringExtra("msgId");
				EMMessage msg = adapter.getItem(msgId);

				if (currentProgress > 0) {
					if (msg != null) {
						msg.setAttribute("destoryInTime", currentProgress);

						adapter.notifyDataSetChanged();
					}
				} else {
					if (msg != null) {
						try {
							EMChatManager.getInstance().ackMessageRead(msg.getFrom(), msg.getMsgId());
							conversation.removeMessage(msg.getMsgId());
							adapter.notifyDataSetChanged();
						} catch (EaseMobException e) {
						}
					}

				}

			} else if (requestCode == REQUEST_CODE_TEXT || requestCode == REQUEST_CODE_VOICE || requestCode == REQUEST_CODE_PICTURE
					|| requestCode == REQUEST_CODE_LOCATION || requestCode == REQUEST_CODE_VIDEO) {
				// Each resend request points at a row through "position"; resendMessage resets
				// that message so it is sent again.
				resendPos = data.getIntExtra("position", resendPos);
				resendMessage();
			} else if (requestCode == REQUEST_CODE_NET_DISK) {
				data.getStringExtra("fileName");
			} else if (requestCode == REQUEST_CODE_RESEND_NET_DISK) {
				resendMessage();
			} else if (requestCode == REQUEST_CODE_COPY_AND_PASTE) {
				if (!TextUtils.isEmpty(clipboard.getText())) {
					String pasteText = clipboard.getText().toString();
					// Only text beginning with COPY_IMAGE is pasted, and it is sent as the image
					// file at the path after the prefix.
					if (pasteText.startsWith(COPY_IMAGE)) {
						sendPicture(pasteText.replace(COPY_IMAGE, ""));
					}

				}
			} else if (requestCode == REQUEST_CODE_DOWNLOAD_VIDEO) {

				int position = data.getIntExtra("position", 0);
				adapter.getItem(position);
				System.err.println("error, check download video");
				adapter.notifyDataSetChanged();

				listView.setSelection(position);
			} else if (requestCode == REQUEST_CODE_DOWNLOAD_VOICE) {
				String tofile = data.getStringExtra("voicePath");
				// Keeps only the name after the last "/": "a/b/v.amr" is fetched as "v.amr" into
				// the voice folder. The download runs on a worker thread, and its callbacks return
				// to the UI thread to close the dialog.
				final String remoteFilePath = tofile.substring(tofile.lastIndexOf("/") + 1);
				final ProgressDialog dialog2 = new ProgressDialog(this);
				dialog2.setMessage(getString(R.string.loading_voice_file));
				dialog2.setCanceledOnTouchOutside(false);
				dialog2.show();
				final String localFilePath = new File(UserUtil.getVoicePath(), remoteFilePath).getAbsolutePath();
				final HttpFileManager fileManager = new HttpFileManager(EaseMobUserConfig.getInstance().applicationContext,
						EMChatConfig.getInstance().getStorageUrl());
				new Thread(new Runnable() {

					@Override
					public void run() {

						fileManager.downloadFile(remoteFilePath, localFilePath, EaseMobUserConfig.getInstance().APPKEY, null,
								new CloudOperationCallback() {

									@Override
									public void onSuccess(String resultMsg) {

										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												dialog2.dismiss();
											}
										});
									}

									@Override
									public void onProgress(int progress) {
									}

									@Override
									public void onError(String msg) {
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												dialog2.dismiss();
												Toast.makeText(ChatActivity.this, R.string.file_deleted, Toast.LENGTH_LONG).show();
											}
										});
									}

								});

					}
				}).start();
			} else {
				// Any other OK result refreshes the list and reports RESULT_OK, but only when the
				// conversation has messages.
				if (conversation.getMsgCount() > 0) {
					adapter.notifyDataSetChanged();
					setResult(RESULT_OK);
				}

			}
		}
	}
	
	/**
	 * Parses a contact-card JSON string into an EMUser. "mobile" is required: without it the
	 * JSONException is swallowed and null is returned. A failure after that returns the user
	 * filled in so far.
	 */
	private EMUser JSONTOEMUser(String content){
		EMUser user=null;
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(content);
			String mobile=jsonObj.getString("mobile");
			user=new EMUser(mobile);
		user.setMobile(mobile);
		if(jsonObj.has("nick"))
			user.setNick(jsonObj.getString("nick"));
		if(jsonObj.has("picture"))
			user.setAvatorUrl(jsonObj.getString("picture"));
		if (jsonObj.has("birthday"))
			user.setProperty("CONTACT_BIRTHDAY", jsonObj.getLong("birthday"));
		if (jsonObj.has("company"))
			user.setProperty("CONTACT_COMPANY_NAME", jsonObj.getString("company"));
		if (jsonObj.has("note"))
			user.setProperty("CONTACT_NOTE", jsonObj.getString("note"));
		if (jsonObj.has("address"))
			user.setProperty("CONTACT_ADDRESS", jsonObj.get("address"));
		if (jsonObj.has("email"))
			user.setEmail(jsonObj.getString("email"));
		if (jsonObj.has("signature"))
			user.setSignature(jsonObj.getString("signature"));
		if (jsonObj.has("pinCode"))
			user.setProperty("pinCode", jsonObj.getString("pinCode"));
		} catch (Exception e) {}
		return user;
	}
	
	
	/**
	 * Sends a contact as a text message: the body is the display name and the "usercard" attribute
	 * holds the JSON built by Contact_SToJson. forwardMessage skips messages that carry this
	 * attribute.
	 */
	private void sendContactCard(CMTContact_S contact) {
		if (!CommonUtils.isNetWorkConnected(CTX)) {
			ToastUtil.showShort(CTX, R.string.network_not_connection);
			return;
		}
		EMMessage message = EMMessage.createSendMessage(Type.TXT);
		if (chatType == CHATTYPE_GROUP)
			message.setChatType(ChatType.GroupChat);
		TextMessageBody txtBody = new TextMessageBody(contact.getDisplayName());
		message.addBody(txtBody);
		message.setAttribute("usercard", Contact_SToJson(contact).toString());
		System.out.println("send card json:"+Contact_SToJson(contact).toString());
		message.setReceipt(conversation.getConversation_Id());
		conversation.addMessage(message);

		adapter.notifyDataSetChanged();
		listView.setSelection(listView.getCount() - 1);

		setResult(RESULT_OK);

	}
	/**
	 * signature, nick and note all take the display name, and mobile takes the first phone.
	 * Exceptions are swallowed, so with no phones get(0) throws and the JSON stops before
	 * rawContactID and the detail fields. Details are added only after didReceivedNotification has
	 * stored contact_detail, using the entry at keyAt(0) of each array.
	 */
	private JSONObject Contact_SToJson(CMTContact_S contact){
		JSONObject json = new JSONObject();
		try {
			json.put("picture", contact.getAvatarUri());
			json.put("signature", contact.getDisplayName());
			json.put("nick",contact.getDisplayName());
			json.put("note",contact.getDisplayName());
			
			json.put("firstname",contact.getFirstName());
			json.put("middlename",contact.getMiddleName());
			json.put("lastname",contact.getLastName());
			json.put("mobile",contact.phones.get(0));
			json.put("rawContactID", String.valueOf(contact.ID));
			if(contact_detail!=null){
				if(contact_detail.EmailArray!=null && contact_detail.EmailArray.size()>0)
				json.put("email", contact_detail.EmailArray.get(contact_detail.EmailArray.keyAt(0)).emailAdress);
				if(contact_detail.CompanyArray!=null && contact_detail.CompanyArray.size()>0)
				json.put("company", contact_detail.CompanyArray.get(contact_detail.CompanyArray.keyAt(0)).companyName);
				if(contact_detail.AddressArray!=null && contact_detail.AddressArray.size()>0)
				json.put("address", contact_detail.AddressArray.get(contact_detail.AddressArray.keyAt(0)).formattedAddress);
				if(contact_detail.EventArray!=null && contact_detail.EventArray.size()>0)
				json.put("birthday", contact_detail.EventArray.get(contact_detail.EventArray.keyAt(0)).date);
			}
		}catch(Exception e){}
		return json;
	}

	private void sendPicByUri(Uri selectedImage) {
		if (!CommonUtils.isNetWorkConnected(CTX)) {
			ToastUtil.showShort(CTX, R.string.network_not_connection);
			return;
		}
		// Resolves the gallery URI to a file path through the DATA column. No row or no column
		// leaves the path null, which, like the text "null", ends in a not-found toast; a null
		// cursor means the URI type isn't supported.
		Cursor cursor = getContentResolver().query(selectedImage, null, null, null, null);
		if (cursor != null) {
			boolean hasRow = cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			String picturePath = null;
			if (hasRow && columnIndex >= 0)
				picturePath = cursor.getString(columnIndex);
			cursor.close();
			SMTLog.d(TAG, "file to send:" + picturePath);
			if (picturePath != null && !picturePath.equals("null")) {
				sendPicture(picturePath);
			} else {
				Toast toast = Toast.makeText(this, R.string.cannot_find_pic, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		} else {
			ToastUtil.showShort(CTX, R.string.unsupport_file);
		}
	}


	/**
	 * The common send path: it needs a network connection, ignores empty content, tags burn mode,
	 * adds the message to the conversation, clears the text box and scrolls to the end.
	 * testGroupChat and forwardMessage also use it.
	 */
	private void sendText(String content) {
		try {
			if (!CommonUtils.isNetWorkConnected(CTX)) {
				ToastUtil.showShort(CTX, R.string.network_not_connection);
				return;
			}
			if (content.length() > 0) {
				EMMessage message = EMMessage.createSendMessage(Type.TXT);

				if (chatType == CHATTYPE_GROUP)
					message.setChatType(ChatType.GroupChat);

				TextMessageBody txtBody = new TextMessageBody(content);
				message.addBody(txtBody);
				if (isReadedDestoryState) {
					message.setAttribute("isReadedDestoryMsg", true);
				}
				message.setReceipt(conversation.getConversation_Id());

				Log.i("chat", "setReceipt to:" + conversation.getConversation_Id());

				conversation.addMessage(message);

				adapter.notifyDataSetChanged();
				mEditTextContent.setText("");

				listView.setSelection(listView.getCount() - 1);
				setResult(RESULT_OK);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs the recorded file on disk; the length string is parsed into the voice body's duration
	 * in the units the recorder returned.
	 */
	private void sendVoice(String filePath, String fileName, String length, boolean isResend) {
		if (!(new File(filePath).exists())) {
			SMTLog.e(TAG, "voice file doesn't exists");
			return;
		}
		try {
			EMMessage message = EMMessage.createSendMessage(Type.VOICE);
			if (chatType == CHATTYPE_GROUP)
				message.setChatType(ChatType.GroupChat);

			message.setReceipt(conversation.getConversation_Id());
			int len = Integer.parseInt(length);
			VoiceMessageBody body = new VoiceMessageBody(new File(filePath), len);
			message.addBody(body);
			if (isReadedDestoryState) {
				message.setAttribute("isReadedDestoryMsg", true);
			}
			SMTLog.d(TAG, "create voice msg for voice:" + filePath);

			conversation.addMessage(message);

			adapter.notifyDataSetChanged();
			listView.setSelection(listView.getCount() - 1);
			setResult(RESULT_OK);

		} catch (Exception e) {
			e.printStackTrace();
			SMTLog.e(TAG, e.toString());
		}
	}

	/**
	 * Checks the network, then that the path is non-empty and the file exists, before building an
	 * image message.
	 */
	private void sendPicture(String filePath) {
		if (!CommonUtils.isNetWorkConnected(CTX)) {
			ToastUtil.showShort(CTX, R.string.network_not_connection);
			return;
		}
		SMTLog.d(TAG, "try to send picture:" + filePath);
		if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
			SMTLog.e(TAG, "try to send picture is error:" + filePath);
			return;
		}
		EMMessage message = EMMessage.createSendMessage(Type.IMAGE);
		if (chatType == CHATTYPE_GROUP)
			message.setChatType(ChatType.GroupChat);
		message.setReceipt(conversation.getConversation_Id());

		ImageMessageBody body = new ImageMessageBody(new File(filePath));
		message.addBody(body);
		if (isReadedDestoryState) {
			message.setAttribute("isReadedDestoryMsg", true);
		}
		SMTLog.d(TAG, "create image msg for image:" + filePath);

		conversation.addMessage(message);

		adapter.notifyDataSetChanged();

		listView.setSelection(listView.getCount() - 1);
		setResult(RESULT_OK);

	}

	
	private int rawId=-1;
	/**
	 * Re-queues the message at resendPos by resetting its status to CREATE, its "sendCounts" to 0
	 * and its time to now, then scrolls to it.
	 */
	private void resendMessage() {
		EMMessage msg = conversation.getMessage(resendPos);
		msg.status = EMMessage.Status.CREATE;
		msg.setAttribute("sendCounts", 0);
		msg.setMsgTime(System.currentTimeMillis());
		adapter.notifyDataSetChanged();
		listView.setSelection(resendPos);
	}

	private void sendLocationMsg(double latitude, double longitude, String imagePath, String locationAddress) {
		if (!CommonUtils.isNetWorkConnected(CTX)) {
			ToastUtil.showShort(CTX, R.string.network_not_connection);
			return;
		}

		EMMessage message = EMMessage.createSendMessage(Type.LOCATION);
		if (chatType == CHATTYPE_GROUP)
			message.setChatType(ChatType.GroupChat);

		LocationMessageBody locBody = new LocationMessageBody(locationAddress, latitude, longitude);
		message.addBody(locBody);

		message.setReceipt(conversation.getConversation_Id());


		conversation.addMessage(message);
		// Reattaches the adapter before the refresh, and clears the text box as sendText does.
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		mEditTextContent.setText("");
		listView.setSelection(listView.getCount() - 1);
		setResult(RESULT_OK);

	}

	private String getUserOrGroupId() {

		return conversation.getConversation_Id();
	}



	/**
	 * Pages older history in when the list comes to rest with its first row visible.
	 */
	private class ListScrollListener implements OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				if (view.getFirstVisiblePosition() == 0 && !isloading && haveMoreData) {
					loadmorePB.setVisibility(View.VISIBLE);
					List<EMMessage> messages;
					try {

						// Loads pagesize messages older than the first row currently shown; single
						// and group chats read from different tables. On an exception the bar is
						// hidden and haveMoreData is left as it was.
						if (chatType == CHATTYPE_SINGLE)
							messages = conversation.loadMoreMsgFromDB(adapter.getItem(0).getMsgId(), pagesize);
						else {
							messages = conversation.loadMoreGroupMsgFromDB(adapter.getItem(0).getMsgId(), pagesize);
							for (EMMessage msg : messages) {
							}
						}
					} catch (Exception e1) {
						loadmorePB.setVisibility(View.GONE);
						return;
					}
					if (messages != null && messages.size() != 0) {
						adapter.notifyDataSetChanged();
						// Keeps the view near where it was: after 20 older messages are loaded,
						// row 19 (the last new one) is selected. A page of 7 also clears
						// haveMoreData.
						listView.setSelection(messages.size() - 1);
						if (messages.size() != pagesize) {
							haveMoreData = false;
						}
					} else {
						haveMoreData = false;
					}

					loadmorePB.setVisibility(View.GONE);
					isloading = false;
				}
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		}
	}

	/**
	 * Replaces the more panel's button grid with the emoji pager; showMore switches back.
	 */
	@SuppressLint("ResourceAsColor")
	private void onSendSmile() {

		btnContainer.setVisibility(View.GONE);
		expressionContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Removes a burn message only after it is acked. A visible row slides out first and is removed
	 * when the animation ends, with the database delete on a worker thread. A row off screen is
	 * removed and deleted at once. Returns true whenever removal was started.
	 */
	public boolean deleteReadedDestroyMsg(final EMMessage msg) {
		boolean deleted = false;
		if (msg.getBooleanAttribute("isReadedDestoryMsg", false) && msg.isAcked) {
			int pos = conversation.getMessagePosition(msg);
			// Converts the conversation position to a child index, since the list only has child
			// views for visible rows.
			final View view = listView.getChildAt(pos - listView.getFirstVisiblePosition());
			if (view != null) {
				Animation animation = AnimationUtils.loadAnimation(CTX, R.anim.slide_out_to_right_long_duration);
				animation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						conversation.removeMessage(msg.getMsgId());
						adapter.notifyDataSetChanged();
						new Thread(new Runnable() {
							@Override
							public void run() {
								EMChatDB.getInstance().deleteMessage(msg.getMsgId());
							}
						}).start();
					}
				});
				view.startAnimation(animation);

			} else {
				conversation.removeMessage(msg.getMsgId());
				EMChatDB.getInstance().deleteMessage(msg.getMsgId());
				adapter.notifyDataSetChanged();
			}
			deleted = true;
		}
		return deleted;
	}

	// Marks the acknowledged message as read and removes it if it is a burn-after-reading message
	private BroadcastReceiver ackMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String msgid = intent.getStringExtra("msgid");
			String from = intent.getStringExtra("from");

			SMTLog.e("###", "receiver ack from:" + from + ";msgid:" + msgid);

			// Acks from other chats are ignored and left to the lower-priority receivers.
			if (from.equals(toChatUsername)) {
				EMConversation conversation = EMChatManager.getInstance().getConversation(from);
				if (conversation != null) {
					EMMessage msg = conversation.getMessage(msgid);
					if (msg != null) {
						msg.isAcked = true;
						// Burn messages disappear on ack. Other messages are refreshed to show the
						// ack and scrolled to; the broadcast is aborted in both cases.
						if (deleteReadedDestroyMsg(msg)) {
							abortBroadcast();
						} else {
							final int pos = conversation.getMessagePosition(msg);
							abortBroadcast();
							adapter.notifyDataSetChanged();
							listView.setSelection(pos);
						}
					}
				}
			}
		}
	};

	public synchronized void deleteAllReadedDestroyMsg() {
		EMConversation conversation = EMChatManager.getInstance().getConversation(toChatUsername);
		// Iterates over a copy, because deleteReadedDestroyMsg removes messages from the
		// conversation while the loop runs.
		List<EMMessage> msgs = new ArrayList<EMMessage>(conversation.getAllMessages());
		for (final EMMessage msg : msgs) {
			deleteReadedDestroyMsg(msg);
		}
	}


	/**
	 * Undoes setUpView: clears the in-memory conversation, stops playback, drops the static
	 * instance and removes listeners and receivers. Unregistering ackMessageReceiver is wrapped in
	 * a try so its failure cannot skip the steps after it.
	 */
	@Override
	public void onDestroy() {
		if (conversation != null) {
			conversation.clear();
		}
		if (VoicePlayClickListener.currentPlayListener != null && ChatActivity.isPlaying) {
			VoicePlayClickListener.currentPlayListener.stopPlayVoice();
		}
		activityInstance = null;
		EMGroupManager.getInstance().removeGroupChangeListener(groupListener);
		EMChatManager.getInstance().getMsgDataChangedListeners().remove(msgListener);
		try {
			unregisterReceiver(ackMessageReceiver);

		} catch (Exception e) {
		}
		unregisterReceiver(gNameChangeReceiver);
		if (fullscreen != null && fullscreen.isHeld()) {
			fullscreen.release();
		}
		super.onDestroy();

	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApp.getInstance().isOnChat=true;
		EMChatManager.getInstance().activityResumed();
		// Re-attaches the press-to-speak listener that onPause removed, and subscribes to
		// notification 33, so contact details are only received while the screen is resumed.
		buttonPressToSpeak.setOnTouchListener(new PressToSpeakListen());
		NotificationCenter.getInstance().addObserver(this, 33);
	}

	/**
	 * Refreshes the list whenever the chat manager reports a message change. The refresh runs on
	 * the UI thread and scrolls to the last message; a failed database lookup throws and is only
	 * printed.
	 */
	public class MyMsgDataChangedListener implements MsgDataChangedListener {

		@Override
		public void onUpdate(EMMessage msg) {
			try {
				System.err.println("!!chatactivity receive msg. todo, support group new msg!!!");
				String username = msg.from.getUsername();
				String msgid = msg.msgId;

				System.out.println("--NewMessage--onReceive--username:" + username + "----msgid:" + msgid);
				EMMessage message = EMChatDB.getInstance().findMessageByid(msgid);
				if (message.getChatType() == ChatType.GroupChat) {
					message.getTo();
				}

				if (msg.body != null && msg.body instanceof CallRecorderMessageBody
						&& msg.direct == EMMessage.Direct.SEND) {
					message.getTo();
				}
				ChatActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
						listView.setSelection(conversation.getMsgCount() - 1);
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Holds the activity weakly so that pending recorder messages do not keep the activity alive.
	 * Each message's what picks the frame shown in micImage.
	 */
	private static class MicImageHandler extends Handler {
		private WeakReference<ChatActivity> mActivity;

		private MicImageHandler(ChatActivity activity) {
			mActivity = new WeakReference<ChatActivity>(activity);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			mActivity.get().micImage.setImageDrawable(mActivity.get().micImages[msg.what]);
		}
	}

	/**
	 * Press, drag and release drive the recorder: press starts recording, dragging above the
	 * button's top edge (y below 0) arms cancel, and release either discards or sends.
	 */
	class PressToSpeakListen implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean consumed = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Pressing stops any voice that is playing, and recording needs a network
				// connection.
				if (VoicePlayClickListener.currentPlayListener != null && ChatActivity.isPlaying)
					VoicePlayClickListener.currentPlayListener.stopPlayVoice();

				if (!CommonUtils.isNetWorkConnected(CTX)) {
					ToastUtil.showShort(CTX, R.string.network_not_connection);
					break;
				}
				try {
					// A recording still running is stopped before a new one starts. If starting
					// fails, the button, container and recorder are reset and a failure toast is
					// shown.
					if (voiceRecorder != null && voiceRecorder.isRecording())
						voiceRecorder.stopRecoding();
					SMTLog.d(TAG, "press speak btn, start recoding");
					v.setPressed(true);

					recordingContainer.setVisibility(View.VISIBLE);
					recordingHint.setText(getString(R.string.move_up_to_cancel));
					recordingHint.setBackgroundColor(Color.TRANSPARENT);
					voiceRecorder.startRecording(EaseMobUserConfig.getInstance().APPKEY, getUserOrGroupId(),
							activityInstance.getApplicationContext());
					consumed = true;

				} catch (Exception e) {
					if (voiceRecorder != null && voiceRecorder.isRecording())
						voiceRecorder.stopRecoding();
					e.printStackTrace();
					v.setPressed(false);
					setRecordingContainerGone();
					ToastUtil.showShort(CTX, R.string.recoding_fail);
				}

				break;
			case MotionEvent.ACTION_MOVE: {
				if (event.getY() < 0) {
					recordingHint.setText(getString(R.string.release_to_cancel));
					recordingHint.setTextColor(Color.BLACK);
					recordingHint.setBackgroundResource(R.drawable.recording_text_hint_bg);
				} else {
					recordingHint.setText(getString(R.string.move_up_to_cancel));
					recordingHint.setBackgroundColor(Color.TRANSPARENT);
				}
				consumed = true;
				break;
			}
			case MotionEvent.ACTION_UP:
				try {
					v.setPressed(false);
					setRecordingContainerGone();
					// Releasing above the button discards the recording. Otherwise a positive
					// length is sent as a voice message, and zero or less shows the too-short
					// toast.
					if (event.getY() < 0) {
						voiceRecorder.discardRecording();

					} else {
						SMTLog.d(TAG, "release speak btn, stop recoding");
						int length = voiceRecorder.stopRecoding();
						if (length > 0) {
							if (checkEncryptStatus()) {
								sendVoice(voiceRecorder.getVoiceFilePath(), voiceRecorder.getVoiceFileName(getUserOrGroupId()),
										Integer.toString(length), false);
							} else {
								return false;
							}
						} else {
							setRecordingContainerGone();
							ToastUtil.showShort(CTX, R.string.talk_time_to_short);

						}

					}

				} catch (Exception e) {
					e.printStackTrace();
					setRecordingContainerGone();
					ToastUtil.showShort(CTX, R.string.recoding_fail);
				}
				consumed = true;
				break;
			default:
				break;
			}
			return consumed;
		}
	}

	/**
	 * Stops both animations before hiding, so nothing keeps running on the hidden container.
	 */
	private void setRecordingContainerGone() {
		recordingContainer.clearAnimation();
		micImage.clearAnimation();
		recordingContainer.setVisibility(View.GONE);
	}

	public void refresh() {
		adapter.notifyDataSetChanged();
	}

	private EMGroup group;
	GroupNameChangeReceiver gNameChangeReceiver;

	/**
	 * Reacts only to events for the group open here. Both handlers switch to the UI thread.
	 * Removal hides the input bar and the details entry; destruction closes the group details
	 * screen and this screen.
	 */
	class GroupListener extends GroupReomveListener {

		@Override
		public void onUserRemoved(final String groupId, String groupName) {
			System.out.println("--chatActivity--onUserRemoved--groupId:" + groupId + "---groupName:" + groupName);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (toChatUsername.equals(groupId)) {
						ToastUtil.showShort(CTX, String.format(getString(R.string.group_has_removed_hit), ""));
						if (GroupRoomDetailsActivity.instance != null)
							GroupRoomDetailsActivity.instance.finish();
						container_to_group.setVisibility(View.GONE);
						rl_bottom.setVisibility(View.GONE);
					}
				}
			});
		}

		@Override
		public void onGroupDestroy(final String groupId, String groupName) {
			System.out.println("---chatActivity-onGroupDestroy--groupId:" + groupId + "----groupName:" + groupName);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (toChatUsername.equals(groupId)) {
						ToastUtil.showShort(CTX, R.string.group_has_destroyed_hit);
						if (GroupRoomDetailsActivity.instance != null)
							GroupRoomDetailsActivity.instance.finish();
						finish();
					}
				}
			});

		}
	}

	/**
	 * Ignores the intent's contents and re-reads the name from the group object, falling back to
	 * the group id when the name is empty.
	 */
	class GroupNameChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Single chats have no group to take the name from
			if (group == null)
				return;
			if (!TextUtils.isEmpty(group.getGroupName()))
				((TextView) findViewById(R.id.name)).setText(group.getGroupName());
			else
				((TextView) findViewById(R.id.name)).setText(group.getGroupId());
		}
	}

	/**
	 * The result of the group details screen refreshes the adapter in onActivityResult.
	 */
	public void toGroupDetails(View view) {
		startActivityForResult(new Intent(this, GroupRoomDetailsActivity.class).putExtra("groupId", toChatUsername),
				REQUEST_CODE_GROUP_DETAIL);
	}

	/**
	 * Detaches press-to-speak so no new recording starts while paused, sends any recording already
	 * running, and stops listening for contact details.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MyApp.getInstance().isOnChat=false;
		if (buttonPressToSpeak != null)
			buttonPressToSpeak.setOnTouchListener(null);
		sendVoiceMessageOnPause();
		AndroidUtilities.closeSelectPhoneDialog();
		NotificationCenter.getInstance().removeObserver(this, 33);
	}

	/**
	 * Stops the recorder and sends what was captured if its length is above 0. Returns false only
	 * when checkEncryptStatus fails.
	 */
	private boolean sendVoiceMessageOnPause() {
		setRecordingContainerGone();
		int length = voiceRecorder.stopRecoding();
		if (length > 0) {
			if (checkEncryptStatus()) {
				sendVoice(voiceRecorder.getVoiceFilePath(), voiceRecorder.getVoiceFileName(getUserOrGroupId()),
						Integer.toString(length), false);
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Restores the input bar and group-details entry hidden for a kicked member, but only for the
	 * group open here.
	 */
	public void handleInvitedForKickedRoom(String groupId) {
		if (group != null && group.getGroupId().equals(groupId)) {
			container_to_group.setVisibility(View.VISIBLE);
			rl_bottom.setVisibility(View.VISIBLE);
		}
	}

	public void editClick(View v) {

		if (more.getVisibility() == View.VISIBLE) {
			more.setVisibility(View.GONE);
		}
	}

	/**
	 * Notification 33 carries a Document with the details of the contact requested in
	 * onActivityResult. They are kept in contact_detail for Contact_SToJson, and the card for
	 * CMT_S is sent when they are present.
	 */
	@Override
	public void didReceivedNotification(int id, Object... args) {
		if(id==33){
			Document doc=(Document) args[0];
			contact_detail=(CMTContactDetail) doc.getObject();
			if(contact_detail!=null)
				sendContactCard(CMT_S);
		}
	}

	/**
	 * Replaces the text box with "@" plus the name in red, and moves the cursor to the end.
	 */
	public void setEditText(String name) {
		SpannableString ss = new SpannableString("@" + name);
		ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mEditTextContent.setText(ss);
		mEditTextContent.setSelection(ss.length());
	}
	
	/**
	 * For VIEW intents whose data scheme is mailto, tel or contains "http", a toast is shown
	 * instead when no installed activity can handle the intent; every other intent is started
	 * unchanged.
	 */
	@Override
	public void startActivity(Intent intent) {
		Log.i(TAG, "startActivity:" + intent);
		if (intent != null && intent.getData() != null) {
			String scheme = intent.getData().getScheme();
			List<ResolveInfo> supports = getPackageManager().queryIntentActivities(intent, 0);
			boolean unsupport = false;
			if (supports == null || supports.size() == 0) {
				unsupport = true;
			}
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				if ("mailto".equals(scheme)) {
					if (unsupport) {
						ToastUtil.showShort(this, R.string.unsupport_intent);
						return;
					}
				} else if ("tel".equals(scheme)) {
					if (unsupport) {
						ToastUtil.showShort(this, R.string.unsupport_intent);
						return;
					}
				} else if (scheme.contains("http")) {
					if (unsupport) {
						ToastUtil.showShort(this, R.string.unsupport_intent);
						return;
					}
				} else {
					super.startActivity(intent);
					return;
				}

			}
		}
		super.startActivity(intent);
	}

	@Override
	protected void onClickEvent(View v) {
		int id=v.getId();
		switch(id){
		case R.id.btn_send_destoryimg:
			if (this.checkEncryptStatus()) {
				showMore();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void loadAndShowData() {
		
	}

	@Override
	protected int getContentViewID() {
		return R.layout.activity_chat;
	}

}
