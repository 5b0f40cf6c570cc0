/*
 * Stand-in for org.jivesoftware.smackx.packet.ContactsMatchExtension of the patched Smack the app was built on
 * (stock Smack 3.2.1 has none): the message extension <x xmlns='mcwill:cootalk:contactsmatch'> that carries
 * Items to a gateway, and its provider.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.Item;
import org.jivesoftware.smackx.Items;
import org.xmlpull.v1.XmlPullParser;

public class ContactsMatchExtension implements PacketExtension {

	public static final String ELEMENT = "x";

	public static final String NAMESPACE = "mcwill:cootalk:contactsmatch";

	private final Items items;

	public ContactsMatchExtension(Items items) {
		this.items = items;
	}

	public Items getItems() {
		return items;
	}

	public String getElementName() {
		return ELEMENT;
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public String toXML() {
		return "<" + ELEMENT + " xmlns='" + NAMESPACE + "'" + items.toXML() + "</" + ELEMENT + ">";
	}

	/**
	 * reads an <x> element from its start tag to its end tag
	 */
	public static Items parseItems(XmlPullParser parser) throws Exception {
		Items items = new Items(parser.getAttributeValue("", "host"), parser.getAttributeValue("", "type"),
				parser.getAttributeValue("", "jid"), parser.getAttributeValue("", "nick"),
				parser.getAttributeValue("", "key"));
		int depth = parser.getDepth();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
				items.getitemlist().add(new Item(parser.getAttributeValue("", "jid"),
						parser.getAttributeValue("", "nick"), parser.getAttributeValue("", "key")));
			} else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				return items;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				return items;
			}
		}
	}

	public static class Provider implements PacketExtensionProvider {

		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			return new ContactsMatchExtension(parseItems(parser));
		}

	}

}
