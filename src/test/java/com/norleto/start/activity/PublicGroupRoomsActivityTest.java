package com.norleto.start.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;

import com.ixsarex.EMCallBack;
import com.ixsarex.chat.EMChat;
import com.ixsarex.chat.EMChatConfig;
import com.ixsarex.chat.EMChatManager;
import com.norleto.start.R;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * the public groups that GroupRoomsActivity opens: the rooms prosody's group service lists
 * (127.0.0.1:5222, domain localhost).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PublicGroupRoomsActivityTest {
	private static final String PWD = "pw123456";
	private XMPPConnection owner;

	@After
	public void tearDown() {
		EMChatManager.getInstance().logout();
		if (owner != null) {
			owner.disconnect();
		}
	}

	private static XMPPConnection connection() throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection conn = new XMPPConnection(config);
		conn.connect();
		return conn;
	}

	@Test
	public void listsTheRoomsOfTheGroupService() throws Exception {
		EMChat.getInstance().init(RuntimeEnvironment.getApplication());
		String user = "pub" + System.nanoTime();
		String localpart = (EMChatConfig.getInstance().APPKEY + "_" + user).toLowerCase();
		owner = connection();
		new AccountManager(owner).createAccount(localpart, PWD);
		owner.login(localpart, PWD, "test");
		String room = "room" + System.nanoTime();
		MultiUserChat muc = new MultiUserChat(owner, room + EMChatConfig.MUC_DOMAIN_SUFFIX);
		// joining creates the room; the submitted form makes it public and unlocks it
		muc.join("owner");
		Form config = muc.getConfigurationForm().createAnswerForm();
		config.setAnswer("muc#roomconfig_publicroom", true);
		config.setAnswer("muc#roomconfig_roomname", "Market " + room);
		muc.sendConfigurationForm(config);

		final CountDownLatch loggedIn = new CountDownLatch(1);
		EMChatManager.getInstance().login(user, user, PWD, new EMCallBack() {
			public void onSuccess() {
				loggedIn.countDown();
			}

			public void onError(int code, String msg) {
			}

			public void onProgress(int progress, String status) {
			}
		});
		assertTrue(loggedIn.await(30, TimeUnit.SECONDS));

		PublicGroupRoomsActivity screen = Robolectric.buildActivity(PublicGroupRoomsActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lv_screen_list);
		long end = System.currentTimeMillis() + 20000;
		while (list.getAdapter() == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add((String) list.getItemAtPosition(i));
		}
		assertTrue(names.toString(), names.contains("Market " + room));
		assertEquals(screen.getString(R.string.no_public_groups),
				((android.widget.TextView) screen.findViewById(R.id.tv_list_empty)).getText().toString());
	}
}
