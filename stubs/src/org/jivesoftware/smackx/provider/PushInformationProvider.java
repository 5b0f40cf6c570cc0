/*
 * Stand-in for org.jivesoftware.smackx.provider.PushInformationProvider of the patched Smack the app was built
 * on (stock Smack 3.2.1 has none): parses the server's push metadata <x xmlns='jabber:x:push'> into a
 * DefaultPacketExtension (child element name -> text). Nothing in the app reads it.
 */
package org.jivesoftware.smackx.provider;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class PushInformationProvider implements PacketExtensionProvider {

	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		DefaultPacketExtension extension = new DefaultPacketExtension(parser.getName(), parser.getNamespace());
		int depth = parser.getDepth();
		String name = null;
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				name = parser.getName();
			} else if (event == XmlPullParser.TEXT && name != null) {
				extension.setValue(name, parser.getText());
			} else if (event == XmlPullParser.END_TAG) {
				name = null;
				if (parser.getDepth() == depth) {
					return extension;
				}
			} else if (event == XmlPullParser.END_DOCUMENT) {
				return extension;
			}
		}
	}

}
