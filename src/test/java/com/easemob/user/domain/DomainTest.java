package com.easemob.user.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.easemob.user.CMTContact;

import org.junit.Test;

/**
 * the recent calls and dial search rows.
 */
public class DomainTest {

	@Test
	public void dialModelCloneIsIndependent() {
		DialModel contact = new DialModel("Zhang San", "111");
		contact.phones.add("111");
		contact.setContactType(1);

		// the dial search clones a contact row and gives the clone the number that matched
		DialModel result = (DialModel) contact.clone();
		result.setContactType(2);
		result.setTelnum("222");
		result.phones.add("222");

		assertEquals("111", contact.telnum);
		assertEquals(1, contact.phones.size());
		assertEquals(1, contact.getContactType());
		assertEquals("Zhang San", result.getName());
		assertEquals(2, result.phones.size());
	}

	@Test
	public void groupInTheChatHistoryIsAGroupRow() {
		CMTGroup group = new CMTGroup();
		group.keyword = "1001";
		group.setGroupId("1001");
		group.setDisplayName("北京");
		CMTContact row = group;

		// the recent calls list makes a group row (msgfromtype 5) of user type 7 only
		assertEquals(7, row.getUserType());
		assertTrue(row instanceof CMTGroup);
		assertEquals("北京", row.getDisplayName());
		assertEquals("B", row.getHeadChar());
	}
}
