package com.ixsarex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.ixsarex.EMCallBack;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * one-to-one chat through EMChatManager against prosody (127.0.0.1:5222, domain localhost); the
 * chat screens' own paths are in ChatJobsTest
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EMChatManagerTest {

	private static final String PWD = "pw123456";
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		EMChat.getInstance().init(context);
	}

	@After
	public void tearDown() {
		EMChatManager.getInstance().logout();
	}

	private static int login(String user, String pwd) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		final int[] code = { 0 };
		EMChatManager.getInstance().login(user, user, pwd, new EMCallBack() {
			public void onSuccess() {
				done.countDown();
			}

			public void onError(int c, String msg) {
				code[0] = c;
				done.countDown();
			}

			public void onProgress(int progress, String status) {
			}
		});
		assertTrue(done.await(30, TimeUnit.SECONDS));
		return code[0];
	}

	@Test
	public void wrongPasswordFailsAsAuthenticationError() throws Exception {
		String a = EMGroupManagerTest.newAccount("a");
		assertEquals(EMChatManager.ERROR_AUTHENTICATION, login(a, "wrong"));
		assertFalse(EMChatManager.getInstance().isConnected());
	}
}
