/*
 * Stand-in for org.jivesoftware.smackx.GatewayManager of the patched Smack the app was built on (stock Smack
 * 3.2.1 has none): finds the XEP-0100 gateways of the server (disco items of the domain) and of the roster
 * (component JIDs) by their disco identity of category "gateway".
 */
package org.jivesoftware.smackx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;

public class GatewayManager {

	private static final Map<Connection, GatewayManager> instances = new WeakHashMap<Connection, GatewayManager>();

	private final Connection connection;

	private final Map<String, Gateway> gateways = new LinkedHashMap<String, Gateway>();

	private GatewayManager(Connection connection) {
		this.connection = connection;
	}

	public static synchronized GatewayManager getInstanceFor(Connection connection) throws XMPPException {
		if (connection == null) {
			throw new XMPPException("no connection");
		}
		GatewayManager manager = instances.get(connection);
		if (manager == null) {
			manager = new GatewayManager(connection);
			instances.put(connection, manager);
		}
		return manager;
	}

	/**
	 * the gateways on the server and in the roster, found anew
	 */
	public synchronized List<Gateway> getGatewayslist() throws XMPPException {
		ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(connection);
		List<String> jids = new ArrayList<String>();
		Iterator<DiscoverItems.Item> items = sdm.discoverItems(connection.getServiceName()).getItems();
		while (items.hasNext()) {
			jids.add(items.next().getEntityID());
		}
		Roster roster = connection.getRoster();
		if (roster != null) {
			for (RosterEntry entry : roster.getEntries()) {
				if (entry.getUser().indexOf('@') < 0 && !jids.contains(entry.getUser())) {
					jids.add(entry.getUser());
				}
			}
		}
		List<Gateway> list = new ArrayList<Gateway>();
		for (String jid : jids) {
			DiscoverInfo info;
			try {
				info = sdm.discoverInfo(jid);
			} catch (XMPPException e) {
				continue;
			}
			Iterator<DiscoverInfo.Identity> ids = info.getIdentities();
			while (ids.hasNext()) {
				if ("gateway".equalsIgnoreCase(ids.next().getCategory())) {
					Gateway gateway = new Gateway(connection, jid, info);
					gateways.put(jid, gateway);
					list.add(gateway);
					break;
				}
			}
		}
		return list;
	}

	/**
	 * the gateway with this JID; one not found yet is looked up when first used
	 */
	public synchronized Gateway getGateway(String entityJID) {
		Gateway gateway = gateways.get(entityJID);
		if (gateway == null) {
			gateway = new Gateway(connection, entityJID, null);
			gateways.put(entityJID, gateway);
		}
		return gateway;
	}

}
