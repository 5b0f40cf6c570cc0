/*
 * Stand-in for org.jivesoftware.smackx.packet.ContactsMatchQuery of the patched Smack the app was built on
 * (stock Smack 3.2.1 has none): the IQ a gateway pushes with the matched contacts,
 * <iq type='set'><x xmlns='mcwill:cootalk:contactsmatch'><item .../></x></iq>.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.Items;

public class ContactsMatchQuery extends IQ {

	private final Items items;

	public ContactsMatchQuery(Items items) {
		this.items = items;
	}

	public Items getItems() {
		return items;
	}

	@Override
	public String getChildElementXML() {
		return new ContactsMatchExtension(items).toXML();
	}

}
