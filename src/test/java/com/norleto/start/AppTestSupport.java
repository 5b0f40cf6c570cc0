package com.norleto.start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.callbacks.LoginCallBack;
import com.ixsarex.exceptions.EaseMobException;
import com.norleto.start.activity.CMTLoginActivity;
import com.norleto.stubs.StandInServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Shared support of the job tests: users registered through the HTTP stand-in's registration
 * (ucenter, SMS code), login through the app's own login screen or EMUserManager, logout, and
 * waiting on the main looper. Country code 855 throughout, as the login screen's default.
 */
public final class AppTestSupport {

	public static final String COUNTRY = "855";
	public static final String PASSWORD = "pw123456";
	private static final AtomicInteger SEQ = new AtomicInteger();

	private AppTestSupport() {
	}

	/** A local number no other test run has used (prosody keeps its accounts between runs). */
	public static String newNumber() {
		return String.valueOf(System.currentTimeMillis() % 100000000L * 10 + SEQ.incrementAndGet() % 10);
	}

	/** The login name the app builds from a local number: "00855" + number. */
	public static String loginName(String number) {
		return "00" + COUNTRY + number;
	}

	/**
	 * Registers the number with PASSWORD as the registration screens do (code request, SMS code,
	 * register), which also creates its chat account; returns the login name.
	 */
	public static String register(String number) throws Exception {
		StandInServer.start();
		String phoneId = "00" + COUNTRY + "#" + number;
		JSONObject req = new JSONObject();
		req.put("userPhoneNo", phoneId);
		post("/ucenter/beforeRegisterForInternetUser", req);
		req.put("encryptPwd", PASSWORD);
		req.put("userName", "u" + number);
		JSONObject resp = post("/ucenter/registerForInternetUser?utalk=2&checkcode=" + StandInServer.smsCode(phoneId), req);
		assertTrue(resp.toJSONString(), resp.getIntValue("result") == 0);
		return loginName(number);
	}

	/** Registers a new user and returns its local number. */
	public static String newUser() throws Exception {
		String number = newNumber();
		register(number);
		return number;
	}

	/** POST of a JSON body to a path on the HTTP stand-in: the JSON answer. */
	public static JSONObject post(String path, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.BASE_URL + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * Fills the login screen with the number and password and clicks login; returns the next
	 * screen it starts (MainActivity, or MAlertDialog with the error).
	 */
	public static Intent loginThroughScreen(String number, String password) {
		CMTLoginActivity login = Robolectric.buildActivity(CMTLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_smt_login_number)).setText(number);
		((EditText) login.findViewById(R.id.et_smt_login_pwd)).setText(password);
		shadowOf(login).clearNextStartedActivities();
		login.findViewById(R.id.bt_smt_login).performClick();
		return nextStarted(30000);
	}

	/**
	 * Waits (idling the main looper) for the next activity any part of the app starts and takes
	 * it off Robolectric's list; null when none came in time.
	 */
	public static Intent nextStarted(long timeoutMs) {
		final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		return waitFor(() -> app.peekNextStartedActivity() != null, timeoutMs) ? app.getNextStartedActivity() : null;
	}

	/** Waits for the app to start an activity of the class, passing over others; null if none came in time. */
	public static Intent nextStarted(Class<?> activity, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		for (Intent next; (next = nextStarted(Math.max(0, end - System.currentTimeMillis()))) != null;) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
				return next;
			}
		}
		return null;
	}

	/** Logs the registered number in through EMUserManager as the login screen does; returns the user. */
	public static EMUser login(String number) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		final Object[] result = new Object[1];
		MyApp.getInstance().setUserName(loginName(number));
		MyApp.getInstance().setCountryCode("00" + COUNTRY);
		MyApp.getInstance().setPassword(PASSWORD);
		EMUserManager.getInstance().login(loginName(number), PASSWORD, new LoginCallBack() {
			public void onSuccess(Object user) {
				result[0] = user;
				done.countDown();
			}

			public void onFailure(EaseMobException e) {
				result[0] = e;
				done.countDown();
			}

			public void onProgress(String progress) {
			}
		});
		assertTrue(done.await(30, TimeUnit.SECONDS));
		assertTrue(String.valueOf(result[0]), result[0] instanceof EMUser);
		return (EMUser) result[0];
	}

	/** Logs out as the app does (chat, user manager, flags); call from @After. */
	public static void logout() {
		if (MyApp.getInstance() != null) {
			MyApp.getInstance().logout();
		}
		com.ixsarex.chat.EMChatManager.getInstance().logout();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds or the time is up; returns the condition. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** GET of a path on the HTTP stand-in: the body. */
	public static byte[] get(String path) throws Exception {
		try (InputStream in = new URL(StandInServer.BASE_URL + path).openStream()) {
			return in.readAllBytes();
		}
	}

	public static JSONObject getJson(String path) throws Exception {
		return JSONObject.parseObject(new String(get(path), StandardCharsets.UTF_8));
	}

	/**
	 * Logs the number in and opens the main screen, then reads the phone book as the app does for
	 * a logged-in user at its start (MyApp); returns the screen.
	 */
	public static com.norleto.start.activity.MainActivity openMainScreen(String number) throws Exception {
		login(number);
		com.norleto.start.activity.MainActivity main = open(new Intent(MyApp.getInstance(),
				com.norleto.start.activity.MainActivity.class).putExtra("loggedin", true));
		com.easemob.user.CMTContactService.getInstance().doInitContactsManager();
		return main;
	}

	private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> OPEN = new java.util.ArrayList<>();

	/** Starts the intent's activity (set up and resumed) and keeps it for closeScreens. */
	@SuppressWarnings("unchecked")
	public static <T extends android.app.Activity> T open(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
			OPEN.add(c);
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Ends the screens open() started (pause, stop, destroy), so none keeps listening into the next test. */
	public static void closeScreens() {
		for (org.robolectric.android.controller.ActivityController<?> c : OPEN) {
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
		OPEN.clear();
	}

	/** Waits until the app has read the phone book's n (> 0) contacts into its cache. */
	public static void phoneBookRead(int n) {
		assertTrue(waitFor(() -> com.easemob.user.ContactManager.getInstance().getContactList().size() == n, 20000));
	}

	/** How many contacts (raw contacts) the phone book holds. */
	public static int phoneBookContacts() {
		try (android.database.Cursor c = MyApp.getInstance().getContentResolver()
				.query(android.provider.ContactsContract.RawContacts.CONTENT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}

	/**
	 * Logs in through the login screen, then the friends' numbers come into the phone book and the
	 * app matches them with the server.
	 */
	public static void loginWithFriends(PhoneBookProvider book, String me, String... friends) throws Exception {
		book.add("Sok Plain", "012345678");
		loginThroughScreen(me, PASSWORD);
		phoneBookRead(1);
		for (String friend : friends)
			book.add("Friend " + friend, "0" + friend);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		assertTrue(waitFor(() -> {
			try {
				return com.easemob.user.ContactManager.getInstance().getContactList().stream()
						.filter(contact -> contact.isHasCamTalkMainPhone).count() == friends.length;
			} catch (java.util.ConcurrentModificationException e) {
				return false; // the app is still reading the phone book
			}
		}, 20000));
	}

	/** The screen the activity started for a result, taken off both of Robolectric's lists. */
	public static org.robolectric.shadows.ShadowActivity.IntentForResult forResult(android.app.Activity from) {
		shadowOf(from).getNextStartedActivity();
		return shadowOf(from).getNextStartedActivityForResult();
	}

	/** Hands the finished screen's result back to the screen that started it. */
	public static void answer(android.app.Activity from, org.robolectric.shadows.ShadowActivity.IntentForResult started,
			android.app.Activity screen) {
		assertTrue(screen.isFinishing());
		shadowOf(from).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Whether the latest toast shows the string. */
	public static boolean toastIs(int text) {
		return MyApp.getInstance().getString(text).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Waits for the main screen's personal-info reminder (it comes while the nick is empty) and
	 * answers it with "later".
	 */
	public static void remindMeLater(com.norleto.start.activity.MainActivity main) {
		assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 30000));
		org.robolectric.shadows.ShadowActivity.IntentForResult remind = shadowOf(main).getNextStartedActivityForResult();
		android.app.Activity later = open(remind.intent);
		later.findViewById(R.id.btn_dialog_cancel).performClick();
		shadowOf(main).receiveResult(remind.intent, shadowOf(later).getResultCode(), null);
	}
}
