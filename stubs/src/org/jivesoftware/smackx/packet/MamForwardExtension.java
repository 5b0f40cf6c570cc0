/*
 * Stand-in for org.jivesoftware.smackx.packet.MamForwardExtension of the patched Smack the app was built on
 * (stock Smack 3.2.1 has none): an archived stanza as the archive sends it back (XEP-0297),
 * <forwarded xmlns='urn:xmpp:forward:0'><delay xmlns='urn:xmpp:delay' stamp=''/><message>...</message></forwarded>,
 * and its provider.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.xmlpull.v1.XmlPullParser;

public class MamForwardExtension implements PacketExtension {

	public static final String ELEMENT = "forwarded";

	public static final String NAMESPACE = "urn:xmpp:forward:0";

	private final DelayInfo delayInfo;

	private final Message message;

	public MamForwardExtension(DelayInfo delayInfo, Message message) {
		this.delayInfo = delayInfo;
		this.message = message;
	}

	/**
	 * the archived stanza; for a groupchat message from is room@conference/nick
	 */
	public Message getMessage() {
		return message;
	}

	/**
	 * when the message was archived, or null
	 */
	public DelayInfo getDelayInfo() {
		return delayInfo;
	}

	public String getElementName() {
		return ELEMENT;
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");
		if (delayInfo != null) {
			buf.append(delayInfo.toXML());
		}
		if (message != null) {
			buf.append(message.toXML());
		}
		return buf.append("</" + ELEMENT + ">").toString();
	}

	public static class Provider implements PacketExtensionProvider {

		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			DelayInfo delayInfo = null;
			Message message = null;
			int depth = parser.getDepth();
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.START_TAG) {
					if ("delay".equals(parser.getName())) {
						delayInfo = (DelayInfo) new DelayInfoProvider().parseExtension(parser);
					} else if ("message".equals(parser.getName())) {
						message = (Message) PacketParserUtils.parseMessage(parser);
					}
				} else if ((event == XmlPullParser.END_TAG && parser.getDepth() == depth)
						|| event == XmlPullParser.END_DOCUMENT) {
					return new MamForwardExtension(delayInfo, message);
				}
			}
		}

	}

}
