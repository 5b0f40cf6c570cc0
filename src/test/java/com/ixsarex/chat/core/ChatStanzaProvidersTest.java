package com.ixsarex.chat.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.Item;
import org.jivesoftware.smackx.Items;
import org.jivesoftware.smackx.packet.ArchMessageIqResult;
import org.jivesoftware.smackx.packet.ContactsMatchExtension;
import org.jivesoftware.smackx.packet.ContactsMatchQuery;
import org.jivesoftware.smackx.packet.DelayInfo;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.packet.MamForwardExtension;
import org.jivesoftware.smackx.packet.MamResultExtension;
import org.jivesoftware.smackx.provider.ContactsMatchQueryProvider;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * the stanzas of the Smack stand-ins: built, written as XML, and read back through the providers
 * registered as XmppConnectionManager registers them.
 */
public class ChatStanzaProvidersTest {

	@BeforeClass
	public static void registerProviders() {
		ProviderManager pm = ProviderManager.getInstance();
		pm.addExtensionProvider("delay", "urn:xmpp:delay", new DelayInfoProvider());
		pm.addExtensionProvider("result", "urn:xmpp:mam:tmp", new MamResultExtension.Provider());
		pm.addExtensionProvider("forwarded", "urn:xmpp:forward:0", new MamForwardExtension.Provider());
		pm.addIQProvider("x", "mcwill:cootalk:contactsmatch", new ContactsMatchQueryProvider());
		pm.addExtensionProvider("x", "mcwill:cootalk:contactsmatch", new ContactsMatchExtension.Provider());
		pm.addIQProvider("query", "urn:xmpp:mam:tmp", new ArchMessageIqResult.Provider());
	}

	private static XmlPullParser parserAtRoot(String xml) throws Exception {
		XmlPullParser parser = new MXParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader(xml));
		parser.next();
		return parser;
	}

	@Test
	public void contactsMatchInviteMessageAndGatewayPushRoundTrip() throws Exception {
		Items items = new Items("facebook.localhost", "invite", null, null);
		items.getitemlist().add(new Item("fb_1@facebook.localhost", "Ann & Bo", "1001"));
		items.getitemlist().add(new Item("fb_2@facebook.localhost", null, null));
		Message msg = new Message("facebook.localhost");
		msg.setBody("invite sms todo");
		msg.addExtension(new ContactsMatchExtension(items));

		Message parsed = (Message) PacketParserUtils.parseMessage(parserAtRoot(msg.toXML()));
		ContactsMatchExtension x = (ContactsMatchExtension) parsed.getExtension("x", "mcwill:cootalk:contactsmatch");
		assertEquals("invite sms todo", parsed.getBody());
		assertEquals("facebook.localhost", x.getItems().getHost());
		assertEquals("invite", x.getItems().getType());
		List<Item> list = x.getItems().getitemlist();
		assertEquals(2, list.size());
		assertEquals("fb_1@facebook.localhost", list.get(0).getJid());
		assertEquals("Ann & Bo", list.get(0).getNick());
		assertEquals("1001", list.get(0).getKey());
		assertNull(list.get(1).getNick());

		// the gateway's push of matched friends: an IQ set read by ContactsMatchQueryProvider
		ContactsMatchQuery push = new ContactsMatchQuery(items);
		push.setType(IQ.Type.SET);
		push.setFrom("facebook.localhost");
		IQ iq = PacketParserUtils.parseIQ(parserAtRoot(push.toXML()), null);
		assertTrue(iq instanceof ContactsMatchQuery);
		assertEquals(IQ.Type.SET, iq.getType());
		Item first = ((ContactsMatchQuery) iq).getItems().getitemlist().get(0);
		assertEquals("Ann & Bo", first.getNick());
		assertEquals("1001", first.getKey());
	}

	@Test
	public void archivedGroupMessageAndQueryEndRoundTrip() throws Exception {
		Message archived = new Message("appkey_u1@localhost", Message.Type.groupchat);
		archived.setFrom("appkey_123@conference.localhost/alice");
		archived.setBody("{\"bodies\":[]}");
		Date stamp = new Date(1700000000000L);
		DelayInfo delay = new DelayInfo(new DelayInformation(stamp));
		Message hit = new Message("appkey_u1@localhost/mobile");
		hit.addExtension(new MamResultExtension("q1", "a-7", new MamForwardExtension(delay, archived)));

		Message parsed = (Message) PacketParserUtils.parseMessage(parserAtRoot(hit.toXML()));
		MamResultExtension result = (MamResultExtension) parsed.getExtension("result", "urn:xmpp:mam:tmp");
		assertEquals("q1", result.getQueryId());
		assertEquals("a-7", result.getId());
		Message inner = result.getForwarded().getMessage();
		assertEquals(Message.Type.groupchat, inner.getType());
		assertEquals("appkey_123@conference.localhost/alice", inner.getFrom());
		assertEquals("{\"bodies\":[]}", inner.getBody());
		assertEquals(stamp, result.getForwarded().getDelayInfo().getStamp());

		ArchMessageIqResult end = new ArchMessageIqResult();
		end.setType(IQ.Type.RESULT);
		end.setEnd("1700000000000");
		IQ iq = PacketParserUtils.parseIQ(parserAtRoot(end.toXML()), null);
		assertEquals("1700000000000", ((ArchMessageIqResult) iq).getEnd());
	}

}
