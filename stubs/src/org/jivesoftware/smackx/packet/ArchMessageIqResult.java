/*
 * Stand-in for org.jivesoftware.smackx.packet.ArchMessageIqResult of the patched Smack the app was built on
 * (stock Smack 3.2.1 has none): the final answer of an archive query,
 * <iq type='result'><query xmlns='urn:xmpp:mam:tmp'><end>marker</end></query></iq>, and its provider.
 * The end marker is where the next query starts.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class ArchMessageIqResult extends IQ {

	public static final String NAMESPACE = "urn:xmpp:mam:tmp";

	private String end;

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<query xmlns='" + NAMESPACE + "'>");
		if (end != null) {
			buf.append("<end>").append(StringUtils.escapeForXML(end)).append("</end>");
		}
		return buf.append("</query>").toString();
	}

	public static class Provider implements IQProvider {

		public IQ parseIQ(XmlPullParser parser) throws Exception {
			ArchMessageIqResult result = new ArchMessageIqResult();
			int depth = parser.getDepth();
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.START_TAG && "end".equals(parser.getName())) {
					result.setEnd(parser.nextText());
				} else if ((event == XmlPullParser.END_TAG && parser.getDepth() == depth)
						|| event == XmlPullParser.END_DOCUMENT) {
					return result;
				}
			}
		}

	}

}
