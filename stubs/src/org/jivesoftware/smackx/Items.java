/*
 * Stand-in for org.jivesoftware.smackx.Items of the patched Smack the app was built on (stock Smack 3.2.1 has
 * none): the content of <x xmlns='mcwill:cootalk:contactsmatch' host='' type=''>, a list of Item. type is
 * "invite" or "invite_all" when the app asks a gateway to invite contacts; the optional jid, nick and key
 * attributes are those of an item, for the whole list.
 */
package org.jivesoftware.smackx;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class Items {

	private final String host;

	private final String type;

	private final String jid;

	private final String nick;

	private final String key;

	private final List<Item> itemlist = new ArrayList<Item>();

	public Items(String host, String type, String jid, String nick) {
		this(host, type, jid, nick, null);
	}

	public Items(String host, String type, String jid, String nick, String key) {
		this.host = host;
		this.type = type;
		this.jid = jid;
		this.nick = nick;
		this.key = key;
	}

	public String getHost() {
		return host;
	}

	public String getType() {
		return type;
	}

	/**
	 * the live list: add to it to send more items
	 */
	public List<Item> getitemlist() {
		return itemlist;
	}

	/**
	 * the attributes and items, to go inside the <x> element
	 */
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		attribute(buf, "host", host);
		attribute(buf, "type", type);
		attribute(buf, "jid", jid);
		attribute(buf, "nick", nick);
		attribute(buf, "key", key);
		buf.append('>');
		for (Item item : itemlist) {
			buf.append(item.toXML());
		}
		return buf.toString();
	}

	static void attribute(StringBuilder buf, String name, String value) {
		if (value != null) {
			buf.append(' ').append(name).append("='").append(StringUtils.escapeForXML(value)).append('\'');
		}
	}

}
