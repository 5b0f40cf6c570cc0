/*
 * Stand-in for org.jivesoftware.smackx.Gateway of the patched Smack the app was built on (stock Smack 3.2.1 has
 * none): a XEP-0100 gateway (transport) to a foreign network. Registration is jabber:iq:register with the
 * gateway's JID, login and logout are directed presence.
 */
package org.jivesoftware.smackx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smackx.packet.DiscoverInfo;

public class Gateway {

	private final Connection connection;

	private final String entityJID;

	private DiscoverInfo info;

	private DiscoverInfo.Identity identity;

	Gateway(Connection connection, String entityJID, DiscoverInfo info) {
		this.connection = connection;
		this.entityJID = entityJID;
		setInfo(info);
	}

	private void setInfo(DiscoverInfo info) {
		this.info = info;
		if (info == null) {
			return;
		}
		Iterator<DiscoverInfo.Identity> it = info.getIdentities();
		while (it.hasNext()) {
			DiscoverInfo.Identity id = it.next();
			if ("gateway".equalsIgnoreCase(id.getCategory())) {
				identity = id;
			}
		}
	}

	private DiscoverInfo getInfo() throws XMPPException {
		if (info == null) {
			setInfo(ServiceDiscoveryManager.getInstanceFor(connection).discoverInfo(entityJID));
		}
		return info;
	}

	private DiscoverInfo.Identity getIdentity() {
		if (identity == null) {
			try {
				getInfo();
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		}
		return identity;
	}

	public String getEntityJID() {
		return entityJID;
	}

	/**
	 * the name of the gateway's disco identity
	 */
	public String getName() {
		DiscoverInfo.Identity id = getIdentity();
		return id == null ? null : id.getName();
	}

	/**
	 * the type of the gateway's disco identity, the foreign network ("facebook")
	 */
	public String getType() {
		DiscoverInfo.Identity id = getIdentity();
		return id == null ? null : id.getType();
	}

	public boolean canRegister() throws XMPPException {
		return getInfo().containsFeature("jabber:iq:register");
	}

	/**
	 * asks the gateway for our registration (fields, and <registered/> when we are registered)
	 */
	private Registration getRegisterInfo() throws XMPPException {
		Registration request = new Registration();
		request.setType(IQ.Type.GET);
		return send(request);
	}

	public boolean isRegistered() throws XMPPException {
		return getRegisterInfo().getAttributes().containsKey("registered");
	}

	public String getUsername() throws XMPPException {
		return getRegisterInfo().getAttributes().get("username");
	}

	public String getPassword() throws XMPPException {
		return getRegisterInfo().getAttributes().get("password");
	}

	public void register(String username, String password) throws XMPPException {
		registerEdit(username, password, new HashMap<String, Object>());
	}

	/**
	 * registers, or while registered changes the registration (XEP-0100 4.2), with more fields if given
	 */
	public void registerEdit(String username, String password, Map<String, Object> fields) throws XMPPException {
		Map<String, String> attributes = new HashMap<String, String>();
		for (Map.Entry<String, Object> field : fields.entrySet()) {
			attributes.put(field.getKey(), String.valueOf(field.getValue()));
		}
		attributes.put("username", username);
		attributes.put("password", password);
		Registration request = new Registration();
		request.setType(IQ.Type.SET);
		request.setAttributes(attributes);
		send(request);
	}

	public void unregister() throws XMPPException {
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("remove", "");
		Registration request = new Registration();
		request.setType(IQ.Type.SET);
		request.setAttributes(attributes);
		send(request);
	}

	/**
	 * goes online at the gateway
	 */
	public void login() {
		Presence presence = new Presence(Presence.Type.available);
		presence.setTo(entityJID);
		connection.sendPacket(presence);
	}

	/**
	 * goes offline at the gateway
	 */
	public void logout() {
		Presence presence = new Presence(Presence.Type.unavailable);
		presence.setTo(entityJID);
		connection.sendPacket(presence);
	}

	private Registration send(Registration request) throws XMPPException {
		request.setTo(entityJID);
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
		try {
			connection.sendPacket(request);
			IQ reply = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			if (reply == null) {
				throw new XMPPException("No response from the gateway " + entityJID);
			}
			if (reply.getType() == IQ.Type.ERROR) {
				throw new XMPPException(reply.getError());
			}
			return reply instanceof Registration ? (Registration) reply : new Registration();
		} finally {
			collector.cancel();
		}
	}

}
