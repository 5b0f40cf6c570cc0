package com.norleto.start.activity;

import static com.norleto.start.AppTestSupport.answer;
import static com.norleto.start.AppTestSupport.forResult;
import static com.norleto.start.AppTestSupport.idle;
import static com.norleto.start.AppTestSupport.login;
import static com.norleto.start.AppTestSupport.loginName;
import static com.norleto.start.AppTestSupport.newUser;
import static com.norleto.start.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsarex.chat.EMChatDB;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMConversation;
import com.ixsarex.chat.EMMessage;
import com.ixsarex.chat.ImageMessageBody;
import com.ixsarex.chat.LocationMessageBody;
import com.ixsarex.chat.TextMessageBody;
import com.ixsarex.chat.VoiceMessageBody;
import com.ixsarex.util.PathUtil;
import com.norleto.start.AppTestSupport;
import com.norleto.start.MyApp;
import com.norleto.start.PhoneBookProvider;
import com.norleto.start.R;
import com.normetix.api.ISipService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * one-to-one chat through ChatActivity against prosody and the HTTP stand-in: two app users, one
 * logged in at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

	@After
	public void tearDown() {
		AppTestSupport.closeScreens();
		AppTestSupport.logout();
	}

	static ActivityController<ChatActivity> openChat(String userId) {
		return Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ChatActivity.class).putExtra("chatType", ChatActivity.CHATTYPE_SINGLE).putExtra("userId", userId))
				.setup();
	}

	static void type(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
		chat.findViewById(R.id.btn_send).performClick();
	}

	/** waits until every message of the conversation has left with success */
	static void awaitSent(final EMConversation conversation) {
		assertTrue(waitFor(() -> {
			for (EMMessage m : conversation.getAllMessages()) {
				if (m.status != EMMessage.Status.SUCCESS)
					return false;
			}
			return true;
		}, 30000));
	}

	/** logs in and lets the delayed presence go out, so the server hands over what waits offline */
	static void loginAndGoOnline(String number) throws Exception {
		login(number);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
	}

	@Test
	public void textPictureAndLocationReachThePeerAtItsNextLoginAndItsReadAckComesBack() throws Exception {
		String a = newUser();
		String b = newUser();
		login(a);
		ActivityController<ChatActivity> screen = openChat(loginName(b));
		ChatActivity chat = screen.get();
		type(chat, "hello B");
		// the camera writes the shot where ChatActivity asked
		chat.findViewById(R.id.btn_take_picture).performClick();
		ShadowActivity.IntentForResult shot = shadowOf(chat).getNextStartedActivityForResult();
		Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
		shadowOf(chat).receiveResult(shot.intent, ChatActivity.RESULT_OK, null);
		// the map screen answers with a place (its own path is in ChatScreensTest)
		MyApp.getInstance().setCountryCode("+86");
		chat.findViewById(R.id.btn_location).performClick();
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, ChatActivity.RESULT_OK,
				new Intent().putExtra("latitude", 11.5).putExtra("longitude", 104.9).putExtra("address", "Phnom Penh"));
		EMConversation sent = EMChatManager.getInstance().getConversation(loginName(b));
		assertEquals(3, sent.getMsgCount());
		awaitSent(sent);
		String textId = sent.getMessage(0).getMsgId();
		String imageId = sent.getMessage(1).getMsgId();
		String placeId = sent.getMessage(2).getMsgId();
		long sentBy = System.currentTimeMillis();
		screen.pause().stop().destroy();
		AppTestSupport.logout();

		// B was offline: the three wait for B's next login
		loginAndGoOnline(b);
		final EMConversation got = EMChatManager.getInstance().getConversation(loginName(a));
		assertTrue(waitFor(() -> got.getMsgCount() == 3, 20000));
		assertEquals(3, got.getUnreadMsgCount());
		assertEquals("hello B", ((TextMessageBody) got.getMessage(textId).getBody()).getMessage());
		// the time is the server's stamp of when it was sent, not of its arrival
		assertTrue(got.getMessage(textId).getMsgTime() <= sentBy);
		assertEquals(new File(out.getPath()).getName(), ((ImageMessageBody) got.getMessage(imageId).getBody()).getFileName());
		LocationMessageBody place = (LocationMessageBody) got.getMessage(placeId).getBody();
		assertEquals("Phnom Penh", place.getAddress());
		assertEquals(104.9, place.getLongitude(), 1e-9);
		// B opens the chat: the count is cleared and the shown text is acked
		screen = openChat(loginName(a));
		idle();
		assertEquals(0, got.getUnreadMsgCount());
		assertTrue(waitFor(() -> EMChatDB.getInstance().findMessageByid(textId).isAcked, 10000));
		screen.pause().stop().destroy();
		AppTestSupport.logout();

		loginAndGoOnline(a);
		assertTrue(waitFor(() -> EMChatDB.getInstance().findMessageByid(textId).isAcked, 20000));
	}

	private static void touch(View button, int action, float y) {
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
	}

	@Test
	public void blankOrOverlongTextIsRefused() {
		EMChatDB.getInstance().initDB(RuntimeEnvironment.getApplication(), "me");
		ChatActivity chat = AppTestSupport.open(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra("userId", "0085512345678"));
		type(chat, "   ");
		assertEquals(chat.getString(R.string.empty_message), ShadowToast.getTextOfLatestToast());
		char[] text = new char[ChatActivity.MSG_MAX_LEN];
		Arrays.fill(text, 'x');
		type(chat, new String(text));
		assertEquals(chat.getString(R.string.msg_more_size), ShadowToast.getTextOfLatestToast());
		assertEquals(0, EMChatManager.getInstance().getConversation("0085512345678").getMsgCount());
	}

	/** the microphone writes the file the recorder names: chat id and start time */
	private static void speak(File dir, String chatId, long from) throws Exception {
		for (long t = from; t <= System.currentTimeMillis(); t++)
			Files.write(new File(dir, chatId + t + ".amr").toPath(), "#!AMR\n".getBytes());
	}

	@Test
	public void voiceIsSentOnReleaseAndOnLeavingButNotWhenSlidUpOrTooShort() throws Exception {
		String b = loginName(newUser());
		login(newUser());
		ActivityController<ChatActivity> screen = openChat(b);
		ChatActivity chat = screen.get();
		chat.findViewById(R.id.btn_set_mode_voice).performClick();
		View talk = chat.findViewById(R.id.btn_press_to_speak);
		File dir = PathUtil.getInstance().getVoicePath();
		EMConversation conversation = EMChatManager.getInstance().getConversation(b);

		long t0 = System.currentTimeMillis();
		touch(talk, MotionEvent.ACTION_DOWN, 10);
		speak(dir, b, t0);
		Thread.sleep(1100);
		touch(talk, MotionEvent.ACTION_UP, 10);
		assertEquals(View.GONE, chat.findViewById(R.id.recording_container).getVisibility());
		assertEquals(1, conversation.getMsgCount());
		VoiceMessageBody voice = (VoiceMessageBody) conversation.getLastMessage().getBody();
		assertEquals(1, voice.getLength());
		awaitSent(conversation);

		// released above the button: dropped
		touch(talk, MotionEvent.ACTION_DOWN, 10);
		touch(talk, MotionEvent.ACTION_MOVE, -50);
		assertEquals(chat.getString(R.string.release_to_cancel),
				((TextView) chat.findViewById(R.id.recording_hint)).getText().toString());
		touch(talk, MotionEvent.ACTION_UP, -50);
		// released at once: too short
		touch(talk, MotionEvent.ACTION_DOWN, 10);
		touch(talk, MotionEvent.ACTION_UP, 10);
		assertEquals(chat.getString(R.string.talk_time_to_short), ShadowToast.getTextOfLatestToast());
		assertEquals(1, conversation.getMsgCount());

		// leaving the screen while still talking sends what was said
		t0 = System.currentTimeMillis();
		touch(talk, MotionEvent.ACTION_DOWN, 10);
		speak(dir, b, t0);
		Thread.sleep(1100);
		screen.pause();
		assertEquals(2, conversation.getMsgCount());
		assertEquals(EMMessage.Type.VOICE, conversation.getLastMessage().getType());
		screen.stop().destroy();
	}

	@Test
	public void conversationListOpensTheChatAndANewChatStartsFromAFriend() throws Exception {
		String a = newUser();
		String b = newUser();
		login(a);
		ActivityController<ChatActivity> screen = openChat(loginName(b));
		type(screen.get(), "are you there");
		awaitSent(EMChatManager.getInstance().getConversation(loginName(b)));
		screen.pause().stop().destroy();
		AppTestSupport.logout();

		// B has A in the phone book; A's message comes in and is listed
		AppTestSupport.loginWithFriends(PhoneBookProvider.install(), b, a);
		MainActivity main = AppTestSupport.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("loggedin", true));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		ListView list = (ListView) main.findViewById(R.id.chat_history_list);
		assertTrue(waitFor(() -> list.getCount() == 1, 20000));
		View tab = (View) list.getParent().getParent();
		((EditText) tab.findViewById(R.id.query)).setText("nobody");
		assertTrue(waitFor(() -> list.getCount() == 0, 5000));
		((EditText) tab.findViewById(R.id.query)).setText("Friend");
		assertTrue(waitFor(() -> list.getCount() == 1, 5000));
		shadowOf(main).clearNextStartedActivities();
		shadowOf(list).performItemClick(0);
		assertEquals(loginName(a), shadowOf(main).getNextStartedActivity().getStringExtra("userId"));

		// new chat: pick A, an app user the phone book's matching put into the user store
		tab.findViewById(R.id.iv_initiate_chat).performClick();
		InitiateChatActivity pick = AppTestSupport.open(shadowOf(main).getNextStartedActivity());
		ListView friends = (ListView) pick.findViewById(R.id.list);
		assertEquals(1, friends.getCount());
		shadowOf(friends).performItemClick(0);
		assertEquals(loginName(a), shadowOf(pick).getNextStartedActivity().getStringExtra("userId"));
	}

	/** the row of the chat's list at the position, as the list shows it */
	private static View row(ChatActivity chat, int position) {
		ListView list = (ListView) chat.findViewById(R.id.list);
		return list.getAdapter().getView(position, null, list);
	}

	/** long-presses the text of the row and picks the menu entry */
	private static void menu(ChatActivity chat, int position, int entry) {
		row(chat, position).findViewById(R.id.tv_chatcontent).performLongClick();
		ShadowActivity.IntentForResult started = forResult(chat);
		ContextMenu menu = AppTestSupport.open(started.intent);
		menu.findViewById(entry).performClick();
		answer(chat, started, menu);
	}

	/** the confirm screen the chat asked for: OK */
	private static void confirm(ChatActivity chat) {
		ShadowActivity.IntentForResult started = forResult(chat);
		Activity dialog = AppTestSupport.open(started.intent);
		if (dialog instanceof MAlertDialog)
			dialog.findViewById(R.id.btn_alert_ok).performClick();
		else
			((ConfirmDialog) dialog).ok(null);
		answer(chat, started, dialog);
	}

	@Test
	public void failedMessageIsResentAndMessagesAreCopiedDeletedAndCleared() throws Exception {
		String b = loginName(newUser());
		login(newUser());
		for (String text : new String[] { "first", "again" }) {
			EMMessage msg = EMMessage.createSendMessage(EMMessage.Type.TXT);
			msg.addBody(new TextMessageBody(text));
			msg.setReceipt(b);
			msg.status = "first".equals(text) ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL;
			EMChatDB.getInstance().saveMessage(msg);
		}
		ChatActivity chat = AppTestSupport.open(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra("userId", b));
		EMConversation conversation = EMChatManager.getInstance().getConversation(b);

		// the failed one's status icon -> resend
		row(chat, 1).findViewById(R.id.msg_status).performClick();
		confirm(chat);
		awaitSent(conversation);

		menu(chat, 0, R.id.menu_copy);
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("first", clipboard.getText().toString());

		String first = conversation.getMessage(0).getMsgId();
		menu(chat, 0, R.id.menu_delete);
		confirm(chat);
		assertEquals(1, conversation.getMsgCount());
		assertEquals(null, EMChatDB.getInstance().findMessageByid(first));

		chat.findViewById(R.id.container_remove).performClick();
		confirm(chat);
		assertEquals(0, EMChatManager.getInstance().getConversation(b).getMsgCount());
		assertTrue(chat.isFinishing());
	}

	@Test
	public void contactCardIsPickedConfirmedAndSent() throws Exception {
		String b = loginName(newUser());
		AppTestSupport.loginWithFriends(PhoneBookProvider.install(), newUser());
		ChatActivity chat = AppTestSupport.open(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra("userId", b));
		chat.findViewById(R.id.btn_user_card).performClick();
		ShadowActivity.IntentForResult pickStart = forResult(chat);
		SelectContactsActivity pick = AppTestSupport.open(pickStart.intent);
		ListView contacts = (ListView) pick.findViewById(R.id.list);
		assertTrue(waitFor(() -> contacts.getCount() > 1, 20000));
		// a header "S", then the contact
		shadowOf(contacts).performItemClick(1);
		answer(chat, pickStart, pick);
		confirm(chat);
		EMConversation conversation = EMChatManager.getInstance().getConversation(b);
		assertTrue(waitFor(() -> conversation.getMsgCount() == 1, 20000));
		EMMessage card = conversation.getLastMessage();
		assertEquals("Sok Plain", ((TextMessageBody) card.getBody()).getMessage());
		assertTrue(card.getStringAttribute("usercard").contains("\"nick\":\"Sok Plain\""));
		awaitSent(conversation);
	}

	@Test
	public void burnAfterReadingTextGoesOnBothSidesOnceRead() throws Exception {
		String a = newUser();
		String b = newUser();
		login(a);
		ActivityController<ChatActivity> screen = openChat(loginName(b));
		ChatActivity chat = screen.get();
		chat.findViewById(R.id.btn_readed_destory).performClick();
		assertEquals(View.GONE, chat.findViewById(R.id.locationLayout).getVisibility());
		type(chat, "burn me");
		EMConversation sent = EMChatManager.getInstance().getConversation(loginName(b));
		assertTrue(sent.getLastMessage().getBooleanAttribute("isReadedDestoryMsg", false));
		String id = sent.getLastMessage().getMsgId();
		awaitSent(sent);
		screen.pause().stop().destroy();
		AppTestSupport.logout();

		// B reads it: it goes from B's chat and store, and the read ack leaves
		loginAndGoOnline(b);
		EMConversation got = EMChatManager.getInstance().getConversation(loginName(a));
		assertTrue(waitFor(() -> got.getMsgCount() == 1, 20000));
		screen = openChat(loginName(a));
		row(screen.get(), 0).findViewById(R.id.rl_chatcontent).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, got.getMsgCount());
		assertEquals(null, EMChatDB.getInstance().findMessageByid(id));
		screen.pause().stop().destroy();
		AppTestSupport.logout();

		// A, in the chat, gets the ack: A's copy goes too
		login(a);
		screen = openChat(loginName(b));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		assertTrue(waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return EMChatDB.getInstance().findMessageByid(id) == null;
		}, 20000));
		screen.pause().stop().destroy();
	}

	@Test
	public void olderMessagesLoadOnScrollingUpAndTheHeaderDialsThePeer() throws Exception {
		String b = loginName(newUser());
		login(newUser());
		com.easemob.user.CMTContactService.getInstance().doInitContactsManager();
		for (int i = 0; i < 25; i++) {
			EMMessage msg = EMMessage.createSendMessage(EMMessage.Type.TXT);
			msg.addBody(new TextMessageBody("m" + i));
			msg.setReceipt(b);
			msg.setMsgTime(1000 + i);
			EMChatDB.getInstance().saveMessage(msg);
		}
		ChatActivity chat = AppTestSupport.open(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra("userId", b));
		ListView list = (ListView) chat.findViewById(R.id.list);
		assertEquals(20, list.getCount());
		// settled at the top: the 5 older ones come in above; a short page ends the loading
		list.setSelection(0);
		idle();
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(25, list.getCount());
		assertEquals("m0", ((TextMessageBody) ((EMMessage) list.getAdapter().getItem(0)).getBody()).getMessage());

		// the header's name -> the peer's numbers -> a call through the SIP service
		final String[] dialled = new String[1];
		Field sip = MyApp.class.getDeclaredField("sipservice");
		sip.setAccessible(true);
		sip.set(null, Proxy.newProxyInstance(ISipService.class.getClassLoader(), new Class<?>[] { ISipService.class },
				(proxy, method, args) -> {
					if (method.getName().equals("makeCall"))
						dialled[0] = (String) args[0];
					return null;
				}));
		try {
			chat.findViewById(R.id.name).performClick();
			ListView numbers = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
			View row = numbers.getAdapter().getView(0, null, numbers);
			((ViewGroup) row.findViewById(R.id.ll_phoneList_parent)).getChildAt(0).performClick();
			assertEquals(b, dialled[0]);
		} finally {
			sip.set(null, null);
		}
	}
}
