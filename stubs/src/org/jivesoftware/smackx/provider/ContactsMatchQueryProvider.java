/*
 * Stand-in for org.jivesoftware.smackx.provider.ContactsMatchQueryProvider of the patched Smack the app was
 * built on (stock Smack 3.2.1 has none): parses <x xmlns='mcwill:cootalk:contactsmatch'> in an IQ into a
 * ContactsMatchQuery.
 */
package org.jivesoftware.smackx.provider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.packet.ContactsMatchExtension;
import org.jivesoftware.smackx.packet.ContactsMatchQuery;
import org.xmlpull.v1.XmlPullParser;

public class ContactsMatchQueryProvider implements IQProvider {

	public IQ parseIQ(XmlPullParser parser) throws Exception {
		return new ContactsMatchQuery(ContactsMatchExtension.parseItems(parser));
	}

}
