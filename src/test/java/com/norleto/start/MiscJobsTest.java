package com.norleto.start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.ixsarex.chat.EMChatConfig;
import com.ixsarex.chat.EMChatManager;

import java.io.File;
import java.security.Permission;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The remote wipe command, obeyed only from the admin sender */
@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {

	private XMPPConnection peer;

	@After
	public void tearDown() {
		System.setSecurityManager(null);
		if (peer != null) {
			peer.disconnect();
		}
		AppTestSupport.logout();
	}

	private static String jid(String user) {
		return (EMChatConfig.getInstance().APPKEY + "_" + user).toLowerCase() + "@localhost";
	}

	/** A chat account of the given name sends the "swipe" command to the user. */
	private void sendSwipe(String from, String to) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		peer = new XMPPConnection(config);
		peer.connect();
		String localpart = jid(from).substring(0, jid(from).indexOf('@'));
		try {
			new AccountManager(peer).createAccount(localpart, AppTestSupport.PASSWORD);
		} catch (XMPPException e) {
			// made by an earlier run against the same server
		}
		peer.login(localpart, AppTestSupport.PASSWORD, "console");
		// to the app's session (its presence goes out only later)
		Message cmd = new Message(jid(to) + "/mobile", Message.Type.chat);
		cmd.setBody("{\"bodies\":[{\"type\":\"cmd\",\"action\":\"swipe\"}]}");
		peer.sendPacket(cmd);
	}

	@Test
	public void swipeFromAdminLogsOutAndDeletesTheUsersDataOthersAreIgnored() throws Exception {
		String number = AppTestSupport.newUser();
		String user = AppTestSupport.loginName(number);
		AppTestSupport.login(number);
		MyApp app = MyApp.getInstance();
		app.openOrCreateDatabase(user + "_BusinessLinkDB.db", 0, null).close();
		File images = new File(Environment.getExternalStorageDirectory(), "smt/image");
		images.mkdirs();
		new File(images, "a.jpg").createNewFile();

		sendSwipe("admin" + number, user);
		Thread.sleep(1500);
		AppTestSupport.idle();
		assertTrue(EMChatManager.getInstance().isConnected());
		peer.disconnect();

		// the app ends with System.exit: keep the test's JVM
		final boolean[] exited = { false };
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				exited[0] = true;
				throw new SecurityException("exit");
			}
		});
		sendSwipe("admin", user);
		assertTrue(AppTestSupport.waitFor(() -> exited[0], 10000));
		assertFalse(app.getDatabasePath(user + "_BusinessLinkDB.db").exists());
		assertFalse(images.exists());
		assertFalse(EMChatManager.getInstance().isConnected());
	}
}
