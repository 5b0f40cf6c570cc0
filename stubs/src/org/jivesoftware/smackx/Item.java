/*
 * Stand-in for org.jivesoftware.smackx.Item of the patched Smack the app was built on (stock Smack 3.2.1 has
 * none): one contact of the mcwill:cootalk:contactsmatch protocol, <item jid='' nick='' key=''/>.
 */
package org.jivesoftware.smackx;

public class Item {

	private final String jid;

	// the friend's name
	private final String nick;

	// the friend's id at the foreign network
	private final String key;

	public Item(String jid, String nick, String key) {
		this.jid = jid;
		this.nick = nick;
		this.key = key;
	}

	public String getJid() {
		return jid;
	}

	public String getNick() {
		return nick;
	}

	public String getKey() {
		return key;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder("<item");
		Items.attribute(buf, "jid", jid);
		Items.attribute(buf, "nick", nick);
		Items.attribute(buf, "key", key);
		return buf.append("/>").toString();
	}

}
