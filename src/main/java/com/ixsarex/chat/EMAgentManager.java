/*
 * Manages gateway agents over a Smack XMPP connection: it finds gateways, registers, re-registers
 * and unregisters accounts on them, logs into and out of them, sends contact invitations and
 * collects contact lists the gateway pushes back. It is a single shared instance, and init must
 * run first because every other method uses the connection and GatewayManager it stores. Most
 * operations report through EMAgentStatusCallBack, with an int code on failure and a message
 * constant on success. Gateway discovery and contact pushes leave their last results in xa_agent
 * and agentlist. Contact listeners are kept per gateway JID in rosterListeners.
 */
package com.ixsarex.chat;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.ixsarex.EMAgentCallBack;
import com.ixsarex.EMAgentStatusCallBack;
import com.ixsarex.EMFacebookContactCallBack;
import com.ixsarex.chat.core.XmppConnectionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.Gateway;
import org.jivesoftware.smackx.GatewayManager;
import org.jivesoftware.smackx.Item;
import org.jivesoftware.smackx.Items;
import org.jivesoftware.smackx.packet.ContactsMatchExtension;
import org.jivesoftware.smackx.packet.ContactsMatchQuery;

public class EMAgentManager {
	
	private static final String TAG = "EMAgentManager";
	
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static EMAgentManager instance = null;
	
	private XmppConnectionManager xmppConnectionManager = null;
	private Context appContext  = null;
	
	//gateWay regist params
	private GatewayManager gatewaymanager;
	/**
	 * agentlist holds "nick,key" entries from the latest contact push. xa_agent holds
	 * "entityJID,name,username,isregister" entries from the latest discovery.
	 */
	public String[] agentlist,xa_agent;
	int heartbeatInterval = 290;
	private XMPPConnection connection = null;
	private boolean loginresult = false;
	/**
	 * Maps each gateway JID to its current contact listener, so attaching a new one can detach the
	 * old one.
	 */
	private HashMap<String, PacketListener> rosterListeners = new HashMap<String, PacketListener>();
	
	/**
	 * Codes passed to EMAgentStatusCallBack.fail. Success goes through the string constants below
	 * instead.
	 */
	public static final int  DiscoverAgentSuccess = 0x1f;
	public static final int GateWayManagerERR = 0x15;
	public static final int HasRegistedERR = 0x16;
	public static final int CannotRegistedERR = 0x17;
	public static final int XMPPExceptionErr = 0x18;
	public static final int UnRegistedSuccessflag = 0x1a;
	public static final int RegistedSuccesflag = 0x1b;
	public static final int ReregistedSuccessflag = 0x1c;
	public static final int LoginAgentSuccessflag = 0x1d;
	public static final int LoginAgentFailfERR = 0x1e;
	public static final int InviteContactSuccessFlag = 0x20;
	public static final int HasUnRegistedERR = 0x19;
	
	public static final String RegistedSuccess = "binding success";
	public static final String UnRegistedSuccess = "logout success";
	public static final String ReregistedSuccess = "rebinding success";
	public static final String LoginAgentSuccess = "open success";
	public static final String LoginAgentFail = "open fail";
	public static final String InviteContactSuccess = "invite contact success";
	
	private EMAgentManager()  {
		
	}

	public static EMAgentManager getInstance() {
		if(instance == null) {
			instance = new EMAgentManager();
		}
		return instance;
	}
	
	/**
	 * The connection is read once here, so a later reconnect needs another init. If getInstanceFor
	 * throws, gatewaymanager keeps its old value, which is null on the first call, and the guarded
	 * methods then fail with GateWayManagerERR.
	 */
	public void init(Context context,XmppConnectionManager xmppconnectionMgr) {

		connection = xmppconnectionMgr.getConnection();
		appContext = context;

		try {
			gatewaymanager = GatewayManager.getInstanceFor(connection);
		} catch (XMPPException e) {
			e.printStackTrace();
		}


	}

	/**
	 * Toast.makeText needs a thread with a Looper, normally the UI thread.
	 */
	public void toastUtil(Context ccontext, String msg) {
		Toast reToast = Toast.makeText(ccontext, msg, Toast.LENGTH_SHORT);
		reToast.show();
	}
	
	
	/**
	 * 邀请联系人
	 * @param host
	 * @param agent_name
	 * @param agent_jid
	 * @param type
	 */
	public void inviteAgent(String host,String agent_name,List<String> agent_jid,String type,EMAgentStatusCallBack callback) {
		
		// "invite" adds one Item per JID in agent_jid. "invite_all" sends an Items built without
		// any entries. Any other type sends nothing and never calls the callback.
		if("invite".equals(type)){
			android.util.Log.v("agentList", "invite");
			Items items = new Items(host,"invite",null,null);
			List<Item> itemlist = items.getitemlist();
			for(int i=0 ;i<agent_jid.size(); i++){
				Item item = new Item(agent_jid.get(i), null, null);
				itemlist.add(item);
			}
			ContactsMatchExtension x = new ContactsMatchExtension(items);
			Message msg = new Message();
			msg.addExtension(x);
			msg.setTo(agent_name);
			msg.setBody("invite sms todo");
			android.util.Log.v("agentList", "MSG　XML invite　："+msg.toXML());
			connection.sendPacket(msg);
			// Success is reported as soon as the packet is queued, not when a reply arrives.
			callback.success(InviteContactSuccess);
		}else if("invite_all".equals(type)){
			android.util.Log.v("agentList", "invite_all");
			Items items = new Items(host,"invite_all",null,null,null);
			ContactsMatchExtension x = new ContactsMatchExtension(items);
			Message msg = new Message();
			msg.addExtension(x);
			msg.setTo(agent_name);
			msg.setBody("invite sms todo");
			android.util.Log.v("agentList", "MSG　XML invite　all："+msg.toXML());
			connection.sendPacket(msg);
			callback.success(InviteContactSuccess);
		}
	}
	
	
	/**
	 * Returns true when the connection or the gateway manager is not set up
	 */
	public boolean isGatewayManagerNull() {
		
		return connection==null||gatewaymanager==null?true:false;
		
		
	}
	
	/**
	 * here is the deal with searching the gateway's feature
	 */
	
	public void getAgentAbility(EMAgentCallBack agentback) throws XMPPException {

		// Uses the connection stored by init. An XMPPException from discovery reaches the caller.
		discoverAgentFeatures(connection,agentback);

	}
	
	
	private void discoverAgentFeatures(XMPPConnection connection,EMAgentCallBack agentback) throws XMPPException {

		// Looks up the manager again and overwrites the field, so the guarded methods can see a
		// manager set here.
		gatewaymanager = GatewayManager.getInstanceFor(connection);

		// Declared outside the loop, so a non-facebook gateway listed after a facebook one repeats
		// that gateway's username and status. For [facebook registered as "a", other], the second
		// entry becomes "jid2,name2,a,registed". Before any facebook gateway they give "" and
		// "null".
		String username = "";
		String isregister = null;

		List<Gateway> myGatewayList = gatewaymanager.getGatewayslist();
		
		String[] temp = new String[myGatewayList.size()];

		// With no gateways, xa_agent is left as it was, so a non-empty earlier result is sent to
		// the callback again.
		if (myGatewayList.size() != 0) {

			Iterator<Gateway> iterator = myGatewayList.iterator();
			int i = 0;
			while (iterator.hasNext()) {

				Gateway gateway = iterator.next();

				String type = gateway.getType();
				String entityJID = gateway.getEntityJID();
				String name = gateway.getName();

				
				if ("facebook".equalsIgnoreCase(type)) {

					boolean isbangding = gateway.isRegistered();

					username = gateway.getUsername();

					gateway.getPassword();

					if (isbangding) {

						isregister = "registed";

					}else{
						
						isregister = "unregisted";
						
					}

				}

				Log.v("gateway", "gateway: entityJID=" + entityJID + " name="
						+ name + " username=" + username + " isRegistered="
						+ isregister);
				
				temp[i] = entityJID + "," +name + "," +username + "," +isregister;
				i++;

			}
			
			xa_agent = new String[temp.length];
			xa_agent = temp;

		}
		
		// The callback runs only when there is at least one entry and agentback is not null.
		if((xa_agent != null)&&(xa_agent.length !=0)){
			if(agentback != null){
				agentback.AgentCallBack(xa_agent);
			}
		}

	}

	/**
	 * Listens for IQ set packets from the gateway JID and turns each pushed item into "nick,key".
	 * The cast assumes every matching IQ is a ContactsMatchQuery.
	 */
	private void newlistenGatewayRoster(String entityJID,final EMFacebookContactCallBack back) {

		PacketFilter filter = new AndFilter(new IQTypeFilter(IQ.Type.SET),
				new FromMatchesFilter(entityJID));

		PacketListener listener = new PacketListener() {

			@Override
			public void processPacket(Packet packet) {

				ContactsMatchQuery contactmatchquery = (ContactsMatchQuery) packet;

				Items items1 = contactmatchquery.getItems();

				if (items1 != null) {

					List<Item> itemlist = items1.getitemlist();

					Iterator<Item> i = itemlist.iterator();
					
					String[] temp = new String[itemlist.size()];
					
					int j = 0;
					
					while (i.hasNext()) {

						Item item = i.next();

						String nikename = item.getNick();

						String fjid = item.getKey();

						temp[j] = nikename + "," + fjid;
						j++;

					}
					
					// agentlist is replaced even when the push is empty, but the callback is
					// skipped in that case.
					agentlist = temp;
					
					if((agentlist != null)&&(agentlist.length !=0)){
						
						if(back != null){
							
							back.FacebookContact(agentlist);
						}
					}

				}

			}

		};

		// put returns the listener it replaces, which is removed so that one push does not call
		// two callbacks.
		PacketListener oldListener = rosterListeners.put(entityJID, listener);
		if (oldListener != null) {
			connection.removePacketListener(oldListener);
		}
		connection.addPacketListener(listener, filter);

	}
	
	/**
	 * Returns false only when gatewaymanager is null. Otherwise it returns true whatever logout
	 * does.
	 */
	public boolean AgentLoginOut(String agentname, String agentService){
		
		boolean isRight = true;
		
		if (gatewaymanager == null) {
			System.out.println("----AgentLoginOut---gatewaymanager--is null---");
			isRight =false;
		} else {
			
			String entityJID = agentService;
			
			Gateway gateway = gatewaymanager.getGateway(entityJID);
			
			gateway.logout();
			

		}
		
		return isRight;
		
		
	}
	
	
	/**
	 * here is the deal with the gateway's regist operation
	 */
	
	public void registedAgent(String serviceName, String agentname,
			String username, String userpassword,EMAgentStatusCallBack callback) {
		
		if (gatewaymanager == null) {
			callback.fail(GateWayManagerERR, "RegisterInfo from gateway is null caused by bad network!");
		} else {
			
			String entityJID = serviceName;
			
			try {
				
				Gateway gateway = gatewaymanager.getGateway(entityJID);

				// canRegister is checked before isRegistered, so a gateway that cannot register
				// gets CannotRegistedERR even if it is already registered.
				if (!gateway.canRegister()) {
					
					callback.fail(CannotRegistedERR, "this gateway can't register!  jid=" + gateway.getEntityJID());

				} else if (gateway.isRegistered()) {

					callback.fail(HasRegistedERR, gateway.getUsername() + " gateway is already registerd!");
					
				} else {

					// If register throws, the catch reports XMPPExceptionErr and success is not
					// sent.
					gateway.register(username, userpassword);
					
					callback.success(RegistedSuccess);

				}
			} catch (XMPPException e) {
				e.printStackTrace();
				callback.fail(XMPPExceptionErr, e.getMessage());
			}
		}
	}
	
	
	public void newRegisterGatewayEdit(String serviceName, String agentname,
			String username, String userpassword,EMFacebookContactCallBack callback,EMAgentStatusCallBack callbackstatus) {
		
		if (gatewaymanager == null) {
			callbackstatus.fail(GateWayManagerERR, "RegisterInfo from gateway is null caused by bad network!");
		} else {
			
			String entityJID = serviceName;

			try {
				Gateway gateway = gatewaymanager.getGateway(entityJID);

				// Sends the new credentials with an empty map of extra fields. The contact
				// listener is attached only after this succeeds, so a failed edit attaches none.
				gateway.registerEdit(username, userpassword,
						new HashMap<String, Object>());
				callbackstatus.success(ReregistedSuccess);

				newlistenGatewayRoster(serviceName,callback);

			} catch (XMPPException e) {

				e.printStackTrace();
				callbackstatus.fail(XMPPExceptionErr, e.getMessage());
			}
		}
	}
	
	
	/**
	 * Declares XMPPException but catches it itself and reports XMPPExceptionErr through callBack.
	 */
	public void deregisted(String agentname, String agentservice, String username,EMAgentStatusCallBack callBack) throws XMPPException {
		
		if (gatewaymanager == null) {

			callBack.fail(GateWayManagerERR, "RegisterInfo from gateway is null caused by bad network!");
			
		} else {
			
			String entityJID = agentservice;

			try {
				Gateway gateway = gatewaymanager.getGateway(entityJID);

				if (!gateway.isRegistered()) {
					
					callBack.fail(HasUnRegistedERR, username + " has unregisted agent");

				} else {
					gateway.unregister();
					
					callBack.success(UnRegistedSuccess);

				}
			} catch (XMPPException e) {
				
				callBack.fail(XMPPExceptionErr, e.getMessage());
			}
			
		}
	}
	
	
	/**
	 * Logs into the gateway. The outcome arrives as a presence from the gateway JID, which a
	 * one-shot listener turns into success or fail. Contact pushes go to back.
	 */
	public void loadAgent(final String agentName,final String agentService,final EMFacebookContactCallBack back,final EMAgentStatusCallBack statusback) {
		
		if (gatewaymanager == null) {
			
			statusback.fail(GateWayManagerERR, "RegisterInfo from gateway is null caused by bad network!");
		   
			
		} else {

			String entityJID = agentService;
			Gateway gateway = gatewaymanager.getGateway(entityJID);

			// Matches only presence packets whose sender matches the gateway JID.
			PacketFilter filter = new AndFilter(new PacketTypeFilter(
					Presence.class), new FromMatchesFilter(entityJID));

			PacketListener listener = new PacketListener() {
				@Override
				public void processPacket(Packet packet) {

					if (packet instanceof Presence) {

						Presence presence = (Presence) packet;

						// error or unavailable means failure and available means success. Each
						// case removes the listener, so statusback is called at most once. Other
						// presence types are ignored and the listener stays attached.
						if (presence.getType().equals(Presence.Type.error)
								|| presence.getType().equals(
										Presence.Type.unavailable)) {
							
							statusback.fail(LoginAgentFailfERR, LoginAgentFail);

							connection.removePacketListener(this);

						} else if (presence.getType() == Presence.Type.available) {

							statusback.success(LoginAgentSuccess);

							connection.removePacketListener(this);

						}
					}
				}

			};

			// Attached before login so that a fast presence reply cannot arrive before anyone is
			// listening.
			connection.addPacketListener(listener, filter);
			// The roster listener is attached before login for the same reason. It replaces any
			// earlier roster listener for the same gateway.
			newlistenGatewayRoster(agentService,back);
			// Returns without waiting. The result comes later on the connection's
			// packet-processing thread.
			gateway.login();
		}
		

	}
	

}
