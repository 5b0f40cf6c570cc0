package com.ixsarex.chat.core;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * tells the server the SDK version after login (jabber:iq:version); the reply is ignored.
 */
public class VersionIQ extends IQ {

	private final String version;

	public VersionIQ(String version) {
		this.version = version;
		setType(IQ.Type.GET);
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<query xmlns='jabber:iq:version'>");
		if (version != null) {
			buf.append("<version>").append(StringUtils.escapeForXML(version)).append("</version>");
		}
		return buf.append("</query>").toString();
	}

}
