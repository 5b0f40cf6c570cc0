package com.norleto.start.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.easemob.user.CMTContact;
import com.easemob.user.CMTContact_S;
import com.norleto.start.adapter.GeneralAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * the contact lists: contacts grouped by the head letter of their name, and the rows the grouped
 * adapter shows from those groups.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactGroupingTest {

	private static CMTContact_S contact(String first, String last) {
		CMTContact_S c = new CMTContact_S();
		c.firstName = first;
		c.lastName = last;
		return c;
	}

	@Test
	public void contactsAreGroupedByHeadLetterAndShownUnderHeaders() {
		CMTContact_S brown = contact("Anna", "Brown");
		CMTContact_S zhang = contact("三", "张");
		CMTContact_S number = contact("", "123");
		CMTContact_S bell = contact("Bob", "bell");
		List<CMTContact> users = new ArrayList<CMTContact>(Arrays.asList(brown, zhang, number, bell));

		Map<String, List<CMTContact>> datas = new HashMap<String, List<CMTContact>>();
		AndroidUtilities.populateHashMapData(datas, users);

		// sorted by last name (the default), lower case grouped with upper, Chinese by pinyin,
		// anything else under "#"; letters without contacts have no group
		assertEquals(3, datas.size());
		assertEquals(Arrays.asList(brown, bell), datas.get("B"));
		assertEquals(Arrays.asList(zhang), datas.get("Z"));
		assertEquals(Arrays.asList(number), datas.get("#"));

		GeneralAdapter adapter = new GeneralAdapter(RuntimeEnvironment.getApplication());
		adapter.setData(datas);
		assertEquals(7, adapter.getCount());
		assertTrue(adapter.isItemHeader(0));
		assertEquals("#", adapter.getHeader(0));
		assertEquals(number, adapter.getItem(1));
		assertEquals("B", adapter.getHeader(2));
		assertEquals(bell, adapter.getItem(4));
		assertEquals("Z", adapter.getHeader(5));
		assertFalse(adapter.isItemHeader(6));
	}

	@Test
	public void fixedRowsComeFirstWithoutHeader() {
		List<CMTContact> users = new ArrayList<CMTContact>(Arrays.asList(contact("Anna", "Brown")));
		Map<String, List<CMTContact>> datas = new HashMap<String, List<CMTContact>>();

		// all contacts: group chat (3) and invite (4) rows
		AndroidUtilities.populateHashMapData(datas, users, true, true, true);
		GeneralAdapter adapter = new GeneralAdapter(RuntimeEnvironment.getApplication());
		adapter.setData(datas);
		assertEquals(4, adapter.getCount());
		assertEquals(3, adapter.getItem(0).getUserType());
		assertEquals(4, adapter.getItem(1).getUserType());
		assertEquals("B", adapter.getHeader(2));

		// Facebook friends: the invite-friends row (5)
		AndroidUtilities.populateHashMapData(datas, users, true);
		assertEquals(5, datas.get("").get(0).getUserType());
		assertEquals(2, datas.size());

		// the Facebook invite list and a null list: contacts only
		AndroidUtilities.populateHashMapData(datas, users, true, true);
		assertEquals(1, datas.size());
		AndroidUtilities.populateHashMapData(datas, null);
		assertTrue(datas.isEmpty());
	}
}
