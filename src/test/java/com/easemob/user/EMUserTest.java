package com.easemob.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.ixsarex.exceptions.EMResourceNotExistException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * the property map of EMUser: what the screens read from it, and that it survives the user
 * database and the saved login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EMUserTest {

	private static EMUser userWithPhones() {
		EMUser user = new EMUser("8613800000001");
		user.setNick("张三");
		user.setMobile("8613800000001");
		user.setEid("org#app_8613800000001@localhost");
		user.contactid = "8613800000001";
		user.setProperty("sex", "1");
		user.setProperty("CONTACT_BIRTHDAY", 631152000000L);
		user.setProperty("CONTACT_ISIDENTIFIED", true);
		List<EMUser.Phone> phones = new ArrayList<EMUser.Phone>();
		EMUser.Phone phone = new EMUser.Phone();
		phone.type = "main_account";
		phone.phoneNumber = "8613800000001";
		phones.add(phone);
		EMUser.Phone sub = new EMUser.Phone();
		sub.type = "sub";
		sub.phoneNumber = "8613800000002";
		phones.add(sub);
		user.addSubPhone(phones);
		return user;
	}

	private static void assertSameProperties(EMUser user) throws Exception {
		assertEquals("1", user.getStringProperty("sex"));
		assertEquals(631152000000L, user.getLongProperty("CONTACT_BIRTHDAY"));
		assertTrue(user.getBoolProperty("CONTACT_ISIDENTIFIED"));
		assertEquals(2, user.getSubPhone().size());
		assertEquals("8613800000002", user.getSubPhone().get(1).phoneNumber);
		assertTrue(user.isCamtalk("8613800000002"));
	}

	@Test
	public void missingPropertyThrowsAndDefaultsApply() throws Exception {
		EMUser user = userWithPhones();
		// a long set by the card reader is read back as text and as a number
		assertEquals("631152000000", user.getStringProperty("CONTACT_BIRTHDAY"));
		try {
			user.getStringProperty("CONTACT_NOTE");
			fail("missing string property");
		} catch (EMResourceNotExistException e) {
		}
		try {
			user.getBoolProperty("CONTACT_ISPRIVATE");
			fail("missing bool property");
		} catch (EMResourceNotExistException e) {
		}
		// a JSON null from a contact card counts as missing
		user.setProperty("CONTACT_ADDRESS", JSONObject.NULL);
		try {
			user.getStringProperty("CONTACT_ADDRESS");
			fail("null property");
		} catch (EMResourceNotExistException e) {
		}
		assertEquals("", user.getStringProperty("CONTACT_NOTE", ""));
		assertFalse(user.getBoolProperty("CONTACT_ISPRIVATE", false));
		assertFalse(user.isCamtalk("8613800000009"));
	}

	@Test
	public void propertiesSurviveTheUserDatabase() throws Exception {
		EMUserDB.initDB(RuntimeEnvironment.getApplication(), "owner");
		EMUserDB.getInstance().saveUser(userWithPhones());

		EMUser loaded = EMUserDB.getInstance().loadUser("8613800000001");
		assertEquals("张三", loaded.getNick());
		assertSameProperties(loaded);
		// loadAllUsers keys each user under its username and every sub phone
		assertTrue(EMUserDB.getInstance().loadAllUsers().containsKey("8613800000002"));
	}

	@Test
	public void propertiesSurviveTheSavedLogin() throws Exception {
		EaseMobUserConfig config = EaseMobUserConfig.getInstance();
		config.applicationContext = RuntimeEnvironment.getApplication();
		config.setCurrentUser(userWithPhones());
		config.saveConfig(true);
		config.setCurrentUser(null);

		config.loadConfig();
		EMUser loaded = config.getCurrentUser();
		assertEquals("8613800000001", loaded.getUsername());
		assertEquals("张三", loaded.getNick());
		assertEquals("8613800000001", loaded.getMobile());
		assertSameProperties(loaded);
	}
}
