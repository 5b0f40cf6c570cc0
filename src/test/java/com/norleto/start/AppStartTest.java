package com.norleto.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.easemob.user.EaseMobUserConfig;
import com.ixsarex.chat.EMChatConfig;
import com.normetix.utils.log.LogService;
import com.norleto.start.activity.CMTLoginActivity;
import com.norleto.start.activity.LoadWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The application start-up and the launcher the phone opens */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startReadsTheSettingsStartsTheServicesAndOpensTheLoginScreen() {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		assertEquals(app, MyApp.getInstance());
		assertEquals("norleto#start", MyApp.APPKEY);
		assertEquals(MyApp.APPKEY, EaseMobUserConfig.getInstance().APPKEY);
		assertEquals(MyApp.APPKEY, EMChatConfig.getInstance().APPKEY);
		assertEquals("http://127.0.0.1:8086", MyApp.REGISTER_ADDRESS);
		assertTrue(LoadWebViewActivity.FORGET_PWD_URL.startsWith("http://127.0.0.1:8086/"));

		ShadowApplication shadow = shadowOf(app);
		assertEquals(ContactService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
		// the SIP service, bound by its action
		assertEquals("com.normetix.service.SipService", shadow.getNextStartedService().getAction());
		assertEquals(LogService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(CMTLoginActivity.class.getName(), launch.getComponent().getClassName());
	}
}
