/*
 * Stand-in for the SIP library's SipUri: takes the user part out of a SIP contact such as
 * "Name" <sip:user@host>; anything else is taken whole as the user name.
 */
package com.normetix.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipUri {
	private static final Pattern SIP_CONTACT = Pattern.compile("^(?:\"?[^\"<]*\"?\\s*)?<?sips?:([^@>]+)(?:@[^>]*)?>?$");

	public static class ParsedSipContactInfos {
		public String userName = "";
	}

	public static ParsedSipContactInfos parseSipContact(String contact) {
		ParsedSipContactInfos infos = new ParsedSipContactInfos();
		if (contact != null) {
			Matcher m = SIP_CONTACT.matcher(contact.trim());
			infos.userName = m.matches() ? m.group(1) : contact;
		}
		return infos;
	}
}
