/*
 * Stand-in for org.jivesoftware.smackx.packet.MamResultExtension of the patched Smack the app was built on
 * (stock Smack 3.2.1 has none): one hit of an archive query, sent as a message with
 * <result xmlns='urn:xmpp:mam:tmp' queryid='' id=''><forwarded .../></result>, and its provider.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class MamResultExtension implements PacketExtension {

	public static final String ELEMENT = "result";

	public static final String NAMESPACE = "urn:xmpp:mam:tmp";

	private final String queryId;

	private final String id;

	private final MamForwardExtension forwarded;

	public MamResultExtension(String queryId, String id, MamForwardExtension forwarded) {
		this.queryId = queryId;
		this.id = id;
		this.forwarded = forwarded;
	}

	/**
	 * the queryid of the query this answers
	 */
	public String getQueryId() {
		return queryId;
	}

	/**
	 * the archive's id of the message
	 */
	public String getId() {
		return id;
	}

	public MamForwardExtension getForwarded() {
		return forwarded;
	}

	public String getElementName() {
		return ELEMENT;
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder("<" + ELEMENT + " xmlns='" + NAMESPACE + "'");
		if (queryId != null) {
			buf.append(" queryid='").append(StringUtils.escapeForXML(queryId)).append('\'');
		}
		if (id != null) {
			buf.append(" id='").append(StringUtils.escapeForXML(id)).append('\'');
		}
		buf.append('>');
		if (forwarded != null) {
			buf.append(forwarded.toXML());
		}
		return buf.append("</" + ELEMENT + ">").toString();
	}

	public static class Provider implements PacketExtensionProvider {

		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			String queryId = parser.getAttributeValue("", "queryid");
			String id = parser.getAttributeValue("", "id");
			MamForwardExtension forwarded = null;
			int depth = parser.getDepth();
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.START_TAG && MamForwardExtension.ELEMENT.equals(parser.getName())) {
					forwarded = (MamForwardExtension) new MamForwardExtension.Provider().parseExtension(parser);
				} else if ((event == XmlPullParser.END_TAG && parser.getDepth() == depth)
						|| event == XmlPullParser.END_DOCUMENT) {
					return new MamResultExtension(queryId, id, forwarded);
				}
			}
		}

	}

}
