package com.ixsarex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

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
 * group chat through EMGroupManager against prosody (127.0.0.1:5222, MUC conference.localhost); the
 * group screens' own paths are in GroupJobsTest, which uses the plain clients made here
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EMGroupManagerTest {

	private static final String PWD = "pw123456";

	@Before
	public void setUp() {
		EMChat.getInstance().init(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		EMChatManager.getInstance().logout();
	}

	public static String localpart(String user) {
		return (EMChatConfig.getInstance().APPKEY + "_" + user).toLowerCase();
	}

	public static XMPPConnection connection() throws XMPPException {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection conn = new XMPPConnection(config);
		conn.connect();
		return conn;
	}

	public static String newAccount(String prefix) throws XMPPException {
		String user = prefix + System.nanoTime();
		XMPPConnection conn = connection();
		new AccountManager(conn).createAccount(localpart(user), PWD);
		conn.disconnect();
		return user;
	}

	public static void login(String user) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		final int[] code = { -99 };
		EMChatManager.getInstance().login(user, user, PWD, new EMCallBack() {
			public void onSuccess() {
				code[0] = 0;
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
		assertEquals(0, code[0]);
	}

	@Test
	public void myGroupsComeBackFromTheServerAtLogin() throws Exception {
		String a = newAccount("a");
		String other = newAccount("x");
		login(a);
		String groupId = EMGroupManager.getInstance().createPrivateGroup("kept", "", new String[0], true).getGroupId();
		// this device forgets the group
		EMChatDB.getInstance().deleteGroup(groupId);
		EMChatManager.getInstance().logout();
		login(other);
		assertNull(EMGroupManager.getInstance().getGroup(groupId));
		EMChatManager.getInstance().logout();

		login(a);
		EMGroup group = null;
		for (int i = 0; i < 100 && group == null; i++) {
			Thread.sleep(100);
			group = EMGroupManager.getInstance().getGroup(groupId);
		}
		assertNotNull(group);
		assertEquals("kept", group.getGroupName());
		assertEquals(a, group.getOwner());
	}
}
