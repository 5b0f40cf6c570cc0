package com.ixsarex.chat.asmack.ping;

import org.jivesoftware.smack.packet.IQ;

/**
 * XEP-0199 ping (urn:xmpp:ping); registered as IQ provider by class, so it needs the no-arg constructor.
 */
public class PingExtension extends IQ {

	public PingExtension() {
		setType(IQ.Type.GET);
	}

	@Override
	public String getChildElementXML() {
		// a result carries no child
		if (getType() != IQ.Type.GET) {
			return null;
		}
		return "<ping xmlns='urn:xmpp:ping'/>";
	}

}
