package com.norleto.start.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;

import com.ixsarex.chat.EMChat;
import com.ixsarex.chat.EMChatConfig;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMGroupManagerTest;
import com.norleto.start.R;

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

	@Test
	public void listsTheRoomsOfTheGroupService() throws Exception {
		EMChat.getInstance().init(RuntimeEnvironment.getApplication());
		String user = EMGroupManagerTest.newAccount("pub");
		owner = EMGroupManagerTest.connection();
		owner.login(EMGroupManagerTest.localpart(user), PWD, "test");
		String room = "room" + System.nanoTime();
		MultiUserChat muc = new MultiUserChat(owner, room + EMChatConfig.MUC_DOMAIN_SUFFIX);
		// joining creates the room; the submitted form makes it public and unlocks it
		muc.join("owner");
		Form config = muc.getConfigurationForm().createAnswerForm();
		config.setAnswer("muc#roomconfig_publicroom", true);
		config.setAnswer("muc#roomconfig_roomname", "Market " + room);
		muc.sendConfigurationForm(config);

		EMGroupManagerTest.login(user);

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
