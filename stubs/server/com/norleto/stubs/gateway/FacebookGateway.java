/*
 * Stand-in for the Facebook gateway, the XEP-0100 transport from the chat server to Facebook (a sign-in
 * service that is not rebuilt): an external component of prosody (XEP-0114, facebook.localhost, component
 * port 127.0.0.1:5347). It answers disco as category "gateway" type "facebook", takes jabber:iq:register
 * (register, edit, remove) of a Facebook account per chat user, answers the user's presence, pushes the
 * account's friends as <iq type='set'><x xmlns='mcwill:cootalk:contactsmatch'><item nick='' key=''/></x></iq>
 * and keeps the invites the user sends. Facebook is never asked: any account name and password are taken, and
 * an account's friends are those in FRIENDS.
 */
package com.norleto.stubs.gateway;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class FacebookGateway {

	public static final String HOST = "127.0.0.1";
	public static final int PORT = 5347;
	public static final String JID = "facebook.localhost";
	public static final String SECRET = "facebook-gateway-secret";
	/** the disco identity name; the settings screen knows the gateway by it */
	public static final String NAME = "Facebook Gateway";

	static final String REGISTER = "jabber:iq:register";
	static final String CONTACTSMATCH = "mcwill:cootalk:contactsmatch";
	static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";

	/**
	 * The friends of each Facebook account name, friend key (the id at Facebook) -> name, filled by tests. Kept
	 * in the system properties (like the HTTP stand-in's maps), so a test sees them whichever class loader
	 * started the gateway.
	 */
	public static final Map<String, Map<String, String>> FRIENDS = shared("standin.facebook.friends");
	/** The friend keys each Facebook account name has invited, oldest first. */
	public static final Map<String, List<String>> INVITES = shared("standin.facebook.invites");

	/** The registration of each chat user (bare JID): { Facebook account name, password }. */
	private static final Map<String, String[]> ACCOUNTS = new ConcurrentHashMap<String, String[]>();

	private static Writer out;
	private static int nextId;

	/** Connects to prosody's component port (waiting up to 10 s for it) and serves from then on. */
	public static synchronized void start() throws Exception {
		if (System.getProperties().containsKey("standin.facebook.running")) {
			return;
		}
		XMLStreamReader first = null;
		for (int i = 0; first == null; i++) {
			try {
				first = connect();
			} catch (IOException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
		System.getProperties().put("standin.facebook.running", "true");
		final XMLStreamReader in = first;
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// serves the stream; when prosody closes it (a restart), connects again
				XMLStreamReader reader = in;
				while (true) {
					try {
						if (reader == null) {
							reader = connect();
						}
						serve(reader);
					} catch (Exception e) {
						// the stream broke: connect again
					}
					reader = null;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "facebook-gateway");
		thread.setDaemon(true);
		thread.start();
	}

	/** opens the component stream and does the handshake (XEP-0114) */
	private static XMLStreamReader connect() throws IOException, XMLStreamException {
		Socket socket = new Socket(HOST, PORT);
		synchronized (FacebookGateway.class) {
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}
		send("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='"
				+ JID + "'>");
		XMLStreamReader in = XMLInputFactory.newDefaultFactory().createXMLStreamReader(socket.getInputStream(),
				"UTF-8");
		in.nextTag();
		send("<handshake>" + sha1(in.getAttributeValue(null, "id") + SECRET) + "</handshake>");
		in.nextTag();
		Element reply = Element.read(in);
		if (!"handshake".equals(reply.name)) {
			socket.close();
			throw new IOException("prosody refused the component " + JID + ": " + reply.name);
		}
		return in;
	}

	private static void serve(XMLStreamReader in) throws Exception {
		while (in.hasNext()) {
			int event = in.next();
			if (event == XMLStreamConstants.START_ELEMENT) {
				handle(Element.read(in));
			} else if (event == XMLStreamConstants.END_ELEMENT) {
				// </stream:stream>
				return;
			}
		}
	}

	static void handle(Element stanza) throws IOException {
		String from = stanza.attr("from");
		String user = from == null ? null : from.split("/")[0];
		if ("iq".equals(stanza.name)) {
			String type = stanza.attr("type");
			if ("get".equals(type) || "set".equals(type)) {
				handleIq(stanza, type, from, user);
			}
		} else if ("presence".equals(stanza.name)) {
			handlePresence(stanza.attr("type"), from, user);
		} else if ("message".equals(stanza.name)) {
			Element x = stanza.child("x", CONTACTSMATCH);
			String[] account = ACCOUNTS.get(user);
			if (x != null && account != null) {
				invite(account[0], x);
			}
		}
	}

	private static void handleIq(Element iq, String type, String from, String user) throws IOException {
		String head = "<iq type='result' id='" + esc(iq.attr("id")) + "' from='" + JID + "' to='" + esc(from) + "'>";
		Element query = iq.child("query", null);
		String ns = query == null ? null : query.ns;
		if ("get".equals(type) && "http://jabber.org/protocol/disco#info".equals(ns)) {
			send(head + "<query xmlns='" + ns + "'><identity category='gateway' type='facebook' name='" + NAME
					+ "'/><feature var='" + ns + "'/><feature var='" + REGISTER + "'/></query></iq>");
		} else if ("get".equals(type) && REGISTER.equals(ns)) {
			// the fields to fill; while registered with their values and <registered/>
			String[] account = ACCOUNTS.get(user);
			send(head + "<query xmlns='" + REGISTER + "'><instructions>Enter your Facebook account name and password."
					+ "</instructions>" + (account == null ? "<username/><password/>"
							: "<registered/><username>" + esc(account[0]) + "</username><password>" + esc(account[1])
									+ "</password>")
					+ "</query></iq>");
		} else if ("set".equals(type) && REGISTER.equals(ns)) {
			if (query.child("remove", REGISTER) != null) {
				ACCOUNTS.remove(user);
				send(head + "</iq>");
			} else {
				String username = query.childText("username", REGISTER);
				String password = query.childText("password", REGISTER);
				if (username.length() == 0 || password.length() == 0) {
					error(iq, "modify", "not-acceptable");
				} else {
					// a new registration, or while registered a change of account (XEP-0100 4.2)
					ACCOUNTS.put(user, new String[] { username, password });
					send(head + "</iq>");
				}
			}
		} else {
			error(iq, "cancel", "service-unavailable");
		}
	}

	/** going online at the gateway "signs in" to Facebook and sends the friends; offline is answered */
	private static void handlePresence(String type, String from, String user) throws IOException {
		String[] account = ACCOUNTS.get(user);
		if (type == null) {
			if (account == null) {
				send("<presence type='error' from='" + JID + "' to='" + esc(from) + "'><error type='auth'>"
						+ "<registration-required xmlns='" + STANZAS + "'/></error></presence>");
				return;
			}
			send("<presence from='" + JID + "' to='" + esc(from) + "'/>");
			StringBuilder items = new StringBuilder();
			Map<String, String> friends = FRIENDS.get(account[0]);
			if (friends != null) {
				synchronized (friends) {
					for (Map.Entry<String, String> friend : friends.entrySet()) {
						items.append("<item nick='").append(esc(friend.getValue())).append("' key='")
								.append(esc(friend.getKey())).append("'/>");
					}
				}
			}
			send("<iq type='set' id='fb" + (++nextId) + "' from='" + JID + "' to='" + esc(from) + "'><x xmlns='"
					+ CONTACTSMATCH + "' host='" + JID + "'>" + items + "</x></iq>");
		} else if ("unavailable".equals(type)) {
			send("<presence type='unavailable' from='" + JID + "' to='" + esc(from) + "'/>");
		}
	}

	/** "invite" names the friends by the items' jid (their key); "invite_all" invites every friend */
	private static void invite(String account, Element x) {
		List<String> keys = new ArrayList<String>();
		if ("invite_all".equals(x.attr("type"))) {
			Map<String, String> friends = FRIENDS.get(account);
			if (friends != null) {
				synchronized (friends) {
					keys.addAll(friends.keySet());
				}
			}
		} else if ("invite".equals(x.attr("type"))) {
			for (Element item : x.children) {
				if ("item".equals(item.name) && item.attr("jid") != null) {
					keys.add(item.attr("jid"));
				}
			}
		}
		List<String> invited = INVITES.get(account);
		if (invited == null) {
			invited = Collections.synchronizedList(new ArrayList<String>());
			INVITES.put(account, invited);
		}
		invited.addAll(keys);
	}

	private static void error(Element iq, String type, String condition) throws IOException {
		send("<iq type='error' id='" + esc(iq.attr("id")) + "' from='" + JID + "' to='" + esc(iq.attr("from"))
				+ "'><error type='" + type + "'><" + condition + " xmlns='" + STANZAS + "'/></error></iq>");
	}

	private static synchronized void send(String xml) throws IOException {
		out.write(xml);
		out.flush();
	}

	static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;")
				.replace("\"", "&quot;");
	}

	private static String sha1(String s) throws IOException {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <V> Map<String, V> shared(String key) {
		synchronized (System.getProperties()) {
			Object map = System.getProperties().get(key);
			if (map == null) {
				map = new ConcurrentHashMap<String, V>();
				System.getProperties().put(key, map);
			}
			return (Map<String, V>) map;
		}
	}

	/** one element of the stream with its attributes, children and text */
	static class Element {

		String name;
		String ns;
		final Map<String, String> attributes = new LinkedHashMap<String, String>();
		final List<Element> children = new ArrayList<Element>();
		final StringBuilder text = new StringBuilder();

		/** reads the element whose start tag the reader is on, up to its end tag */
		static Element read(XMLStreamReader in) throws XMLStreamException {
			Element e = new Element();
			e.name = in.getLocalName();
			e.ns = in.getNamespaceURI();
			for (int i = 0; i < in.getAttributeCount(); i++) {
				e.attributes.put(in.getAttributeLocalName(i), in.getAttributeValue(i));
			}
			while (true) {
				int event = in.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					e.children.add(read(in));
				} else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
					e.text.append(in.getText());
				} else if (event == XMLStreamConstants.END_ELEMENT) {
					return e;
				}
			}
		}

		String attr(String name) {
			return attributes.get(name);
		}

		/** the first child of that name (and namespace, unless null) */
		Element child(String name, String ns) {
			for (Element c : children) {
				if (c.name.equals(name) && (ns == null || ns.equals(c.ns))) {
					return c;
				}
			}
			return null;
		}

		String childText(String name, String ns) {
			Element c = child(name, ns);
			return c == null ? "" : c.text.toString().trim();
		}

	}

}
