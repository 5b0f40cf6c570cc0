/*
 * Stand-in for org.jivesoftware.smackx.MessageArchiveManager of the patched Smack the app was built on (stock
 * Smack 3.2.1 has none): queries the user's message archive (urn:xmpp:mam:tmp) and gathers the hits.
 * Query:  <iq type='get'><query xmlns='urn:xmpp:mam:tmp' queryid='q'><with/>?<start/>?<end/>?
 *         <set xmlns='http://jabber.org/protocol/rsm'><max>n</max></set></query></iq>
 * Hits:   messages with <result xmlns='urn:xmpp:mam:tmp' queryid='q'><forwarded .../></result>
 * Then:   the IQ result, an ArchMessageIqResult with the end marker.
 */
package org.jivesoftware.smackx;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.ArchMessageIqResult;
import org.jivesoftware.smackx.packet.MamForwardExtension;
import org.jivesoftware.smackx.packet.MamResultExtension;

public class MessageArchiveManager {

	private final Connection connection;

	private ArchMessageIqResult archMessageIqResult;

	public MessageArchiveManager(Connection connection) {
		this.connection = connection;
		ProviderManager.getInstance().addIQProvider("query", ArchMessageIqResult.NAMESPACE,
				new ArchMessageIqResult.Provider());
	}

	/**
	 * the archived messages with withJid (all groups when null) from start to end (either may be null),
	 * at most max of them
	 */
	public List<MamForwardExtension> getHistoryMsg(String withJid, String start, String end, int max)
			throws XMPPException {
		final String queryId = StringUtils.randomString(10);
		IQ query = new ArchQuery(queryId, withJid, start, end, max);
		PacketCollector hits = connection.createPacketCollector(
				new PacketExtensionFilter(MamResultExtension.ELEMENT, MamResultExtension.NAMESPACE));
		PacketCollector answer = connection.createPacketCollector(new PacketIDFilter(query.getPacketID()));
		List<MamForwardExtension> list = new ArrayList<MamForwardExtension>();
		try {
			archMessageIqResult = null;
			connection.sendPacket(query);
			IQ reply = (IQ) answer.nextResult(SmackConfiguration.getPacketReplyTimeout());
			if (reply == null) {
				throw new XMPPException("No response from the server.");
			}
			if (reply.getType() == IQ.Type.ERROR) {
				throw new XMPPException(reply.getError());
			}
			if (reply instanceof ArchMessageIqResult) {
				archMessageIqResult = (ArchMessageIqResult) reply;
			}
			// the server sends the hits before its answer, so they are all collected by now
			Packet packet;
			while ((packet = hits.pollResult()) != null) {
				MamResultExtension result = (MamResultExtension) packet.getExtension(MamResultExtension.ELEMENT,
						MamResultExtension.NAMESPACE);
				if (queryId.equals(result.getQueryId()) && result.getForwarded() != null) {
					list.add(result.getForwarded());
				}
			}
		} finally {
			hits.cancel();
			answer.cancel();
		}
		return list;
	}

	/**
	 * the answer to the last query, or null if it had no end marker
	 */
	public ArchMessageIqResult getArchMessageIqResult() {
		return archMessageIqResult;
	}

	private static class ArchQuery extends IQ {

		private final String queryId, with, start, end;

		private final int max;

		ArchQuery(String queryId, String with, String start, String end, int max) {
			this.queryId = queryId;
			this.with = with;
			this.start = start;
			this.end = end;
			this.max = max;
			setType(IQ.Type.GET);
		}

		@Override
		public String getChildElementXML() {
			StringBuilder buf = new StringBuilder("<query xmlns='" + ArchMessageIqResult.NAMESPACE + "' queryid='"
					+ queryId + "'>");
			element(buf, "with", with);
			element(buf, "start", start);
			element(buf, "end", end);
			buf.append("<set xmlns='http://jabber.org/protocol/rsm'><max>").append(max).append("</max></set>");
			return buf.append("</query>").toString();
		}

		private static void element(StringBuilder buf, String name, String value) {
			if (value != null) {
				buf.append('<').append(name).append('>').append(StringUtils.escapeForXML(value)).append("</")
						.append(name).append('>');
			}
		}

	}

}
