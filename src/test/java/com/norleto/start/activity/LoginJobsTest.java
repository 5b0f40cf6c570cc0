package com.norleto.start.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.ixsarex.chat.EMChatConfig;
import com.ixsarex.chat.EMChatManager;
import com.norleto.start.AppTestSupport;
import com.norleto.start.ContactService;
import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.stubs.StandInServer;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, register, forgot password, log out, kicked out, change the login password, personal info */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	@After
	public void tearDown() {
		AppTestSupport.logout();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String className(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void loginWithNumberAndPasswordOpensMainScreen() throws Exception {
		String number = AppTestSupport.newUser();
		Intent next = AppTestSupport.loginThroughScreen("0" + number, AppTestSupport.PASSWORD);
		assertEquals(MainActivity.class.getName(), className(next));
		assertTrue(next.getBooleanExtra("loggedin", false));
		assertEquals(AppTestSupport.loginName(number), MyApp.getInstance().getUserName());
		assertTrue(EMChatManager.getInstance().isConnected());
	}

	@Test
	public void loginAgainAfterLeavingTheMainScreenOpensItAgain() throws Exception {
		String number = AppTestSupport.newUser();
		Intent first = AppTestSupport.loginThroughScreen(number, AppTestSupport.PASSWORD);
		// Back on the main screen, then the launcher's login screen again: still logged in
		Robolectric.buildActivity(MainActivity.class, first).setup().get().onBackPressed();
		Intent again = AppTestSupport.loginThroughScreen(number, AppTestSupport.PASSWORD);
		assertEquals(MainActivity.class.getName(), className(again));
	}

	@Test
	public void loginFormRejectsEmptyFieldsAndWrongPassword() throws Exception {
		CMTLoginActivity login = Robolectric.buildActivity(CMTLoginActivity.class).setup().get();
		login.findViewById(R.id.bt_smt_login).performClick();
		assertEquals(login.getString(R.string.phone_number_not_null), ShadowToast.getTextOfLatestToast());
		type(login, R.id.et_smt_login_number, "12345");
		login.findViewById(R.id.bt_smt_login).performClick();
		assertEquals(login.getString(R.string.password_not_null), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(login).peekNextStartedActivity());

		String number = AppTestSupport.newUser();
		Intent alert = AppTestSupport.loginThroughScreen(number, "wrong");
		assertEquals(MAlertDialog.class.getName(), className(alert));
		assertTrue(alert.getStringExtra("msg").endsWith(login.getString(R.string.login_failuer_pswerror)));
	}

	@Test
	public void registerButtonRunsTheThreeStepsAndLogsIn() throws Exception {
		CMTLoginActivity login = Robolectric.buildActivity(CMTLoginActivity.class).setup().get();
		login.findViewById(R.id.bt_smt_login_regist).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(RegisterStepOneActivity.class.getName(), className(next));

		// step one: the number; the server "sends" the code, the confirmation leads on
		StandInServer.start();
		String number = AppTestSupport.newNumber();
		RegisterStepOneActivity one = Robolectric.buildActivity(RegisterStepOneActivity.class, next).setup().get();
		one.findViewById(R.id.bt_get_varify_code).performClick();
		AppTestSupport.idle();
		assertEquals(one.getString(R.string.phone_number_empty_tips), ShadowToast.getTextOfLatestToast());
		type(one, R.id.et_regist_number, "0" + number);
		one.findViewById(R.id.bt_get_varify_code).performClick();
		assertEquals(MAlertDialog.class.getName(), className(AppTestSupport.nextStarted(10000)));
		one.onActivityResult(0, Activity.RESULT_OK, new Intent());
		next = AppTestSupport.nextStarted(0);
		assertEquals(RegisterStepTwoActivity.class.getName(), className(next));

		// step two: a wrong code, then the code of the SMS
		RegisterStepTwoActivity two = Robolectric.buildActivity(RegisterStepTwoActivity.class, next).setup().get();
		type(two, R.id.et_verify_code, "x");
		two.findViewById(R.id.bt_verify_next).performClick();
		assertTrue(AppTestSupport.waitFor(() -> two.getString(R.string.server_reback_error).equals(ShadowToast.getTextOfLatestToast()), 10000));
		type(two, R.id.et_verify_code, StandInServer.smsCode("00855#" + number));
		two.findViewById(R.id.bt_verify_next).performClick();
		next = AppTestSupport.nextStarted(10000);
		assertEquals(RegisterStepThreeActivity.class.getName(), className(next));

		// step three: a name that breaks the rule, then a free one (checked when the field is left), the password
		RegisterStepThreeActivity three = Robolectric.buildActivity(RegisterStepThreeActivity.class, next).setup().get();
		EditText name = (EditText) three.findViewById(R.id.et_regist_username);
		name.setText("no spaces");
		name.getOnFocusChangeListener().onFocusChange(name, false);
		AppTestSupport.idle();
		assertEquals(three.getString(R.string.username_regular_tips), ShadowToast.getTextOfLatestToast());
		name.setText("n" + number);
		name.getOnFocusChangeListener().onFocusChange(name, false);
		assertTrue(AppTestSupport.waitFor(() -> three.getString(R.string.username_can_been_used).equals(ShadowToast.getTextOfLatestToast()), 10000));
		type(three, R.id.et_regist_pwd, AppTestSupport.PASSWORD);
		three.findViewById(R.id.bt_regist_submit).performClick();
		next = AppTestSupport.nextStarted(10000);
		assertEquals(number, next.getStringExtra("account"));

		// back on the login screen, which logs in at once
		Robolectric.buildActivity(CMTLoginActivity.class, next).setup();
		assertEquals(MainActivity.class.getName(), className(AppTestSupport.nextStarted(30000)));
	}

	@Test
	public void forgotPasswordOpensTheStandInPageForTheTypedNumber() {
		CMTLoginActivity login = Robolectric.buildActivity(CMTLoginActivity.class).setup().get();
		type(login, R.id.et_smt_login_number, "012345678");
		login.findViewById(R.id.forget_pwd).performClick();
		Intent page = shadowOf(login).getNextStartedActivity();
		assertEquals(LoadWebViewActivity.class.getName(), className(page));
		assertEquals("http://127.0.0.1:8086/user_app/page/userCenter/retrieve-password.html", page.getStringExtra("loadurl"));
		assertEquals("0085512345678", page.getStringExtra("username"));
	}

	@Test
	public void logoutEndsTheSessionAndReturnsToLogin() throws Exception {
		AppTestSupport.login(AppTestSupport.newUser());
		LogoutActivity sheet = Robolectric.buildActivity(LogoutActivity.class).setup().get();
		shadowOf(sheet).clearStartedServices();
		sheet.logout(null);
		Intent start = shadowOf(sheet).getNextStartedService();
		assertEquals(ContactService.class.getName(), className(start));
		Robolectric.buildService(ContactService.class, start).create().startCommand(0, 1);
		assertEquals(CMTLoginActivity.class.getName(), className(AppTestSupport.nextStarted(10000)));
		assertFalse(EMChatManager.getInstance().isConnected());
		assertEquals(null, MyApp.getInstance().getPassword());
	}

	/** The same account logged in to the chat server from another phone. */
	private static XMPPConnection loginElsewhere(String number) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection other = new XMPPConnection(config);
		other.connect();
		other.login((EMChatConfig.getInstance().APPKEY + "_" + AppTestSupport.loginName(number)).toLowerCase(),
				AppTestSupport.PASSWORD, "mobile");
		return other;
	}

	@Test
	public void sameAccountLoggedInElsewhereLeadsBackToLogin() throws Exception {
		String number = AppTestSupport.newUser();
		AppTestSupport.login(number);
		XMPPConnection other = loginElsewhere(number);
		try {
			MyApp app = MyApp.getInstance();
			Intent kicked = AppTestSupport.nextStarted(15000);
			assertEquals(MainActivity.class.getName(), className(kicked));
			assertTrue(kicked.getBooleanExtra("conflict", false));

			org.robolectric.android.controller.ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class,
					new Intent(app, MainActivity.class).putExtra("loggedin", true)).setup();
			MainActivity main = running.newIntent(kicked).get();
			AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals(main.getString(R.string.connect_conflict), shadowOf(notice).getMessage().toString());
			notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppTestSupport.idle();
			assertEquals(CMTLoginActivity.class.getName(), className(AppTestSupport.nextStarted(0)));
		} finally {
			other.disconnect();
		}
	}

	@Test
	public void aDestroyedContactServiceNoLongerActsOnTheSession() throws Exception {
		MyApp app = MyApp.getInstance();
		Intent call = new Intent("de.ub0r.android.callmeter.INSERT_CALLLOG");
		int receivers = shadowOf(app).getReceiversForIntent(call).size();
		int bindings = shadowOf(app).getBoundServiceConnections().size();
		long threads = serviceThreads();
		Robolectric.buildService(ContactService.class).create().destroy();
		assertEquals(receivers, shadowOf(app).getReceiversForIntent(call).size());
		assertEquals(bindings, shadowOf(app).getBoundServiceConnections().size());
		assertTrue(AppTestSupport.waitFor(() -> serviceThreads() == threads, 5000));

		// created again, as a sticky service is: only the new one answers the account logged in elsewhere
		ServiceController<ContactService> service = Robolectric.buildService(ContactService.class).create();
		String number = AppTestSupport.newUser();
		AppTestSupport.login(number);
		XMPPConnection other = loginElsewhere(number);
		try {
			assertTrue(AppTestSupport.waitFor(() -> conflicts() > 0, 15000));
			AppTestSupport.waitFor(() -> false, 1000);
			assertEquals(1, conflicts());
		} finally {
			other.disconnect();
			service.destroy();
		}
	}

	private static long serviceThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> ContactService.TAG.equals(t.getName())).count();
	}

	private static long conflicts() {
		return shadowOf(MyApp.getInstance()).getBroadcastIntents().stream()
				.filter(i -> ContactService.CAMTALK_CONFLICT.equals(i.getAction())).count();
	}

	@Test
	public void firstLoginAsksToCompleteThePersonalInfo() throws Exception {
		Intent main = AppTestSupport.loginThroughScreen(AppTestSupport.newUser(), AppTestSupport.PASSWORD);
		Robolectric.buildActivity(MainActivity.class, main).setup();
		// contacts loaded -> personal info checked with the server (no nick yet) -> prompt
		assertNotNull(AppTestSupport.nextStarted(DialogActivity.class, 30000));
	}

	@Test
	public void changeLoginPasswordChecksTheFormThenLogsOut() throws Exception {
		String number = AppTestSupport.newUser();
		AppTestSupport.login(number);
		ModifyLoginPwdActivity screen = Robolectric.buildActivity(ModifyLoginPwdActivity.class).setup().get();
		type(screen, R.id.et_current_pwd, "not mine");
		type(screen, R.id.et_new_pwd, "new123456");
		type(screen, R.id.et_second_pwd, "new654321");
		screen.findViewById(R.id.btn_commit).performClick();
		assertEquals(screen.getString(R.string.twice_input_not_match), ShadowToast.getTextOfLatestToast());
		type(screen, R.id.et_new_pwd, "new123456");
		type(screen, R.id.et_second_pwd, "new123456");
		screen.findViewById(R.id.btn_commit).performClick();
		assertEquals(screen.getString(R.string.password_does_not_match), ShadowToast.getTextOfLatestToast());

		type(screen, R.id.et_current_pwd, AppTestSupport.PASSWORD);
		screen.findViewById(R.id.btn_commit).performClick();
		assertEquals(CMTLoginActivity.class.getName(), className(AppTestSupport.nextStarted(15000)));
		assertTrue(ShadowToast.showedToast(screen.getString(R.string.pwd_modify_success)));

		// the new password logs in through the screen
		assertEquals(MainActivity.class.getName(), className(AppTestSupport.loginThroughScreen(number, "new123456")));
	}
}
