package com.ixsarex.chat;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixsarex.EMCallBack;
import com.ixsarex.chat.asmack.ping.PingExtension;
import com.ixsarex.chat.core.XmppConnectionManager;
import com.ixsarex.cloud.CloudOperationCallback;
import com.ixsarex.exceptions.EMAuthenticationException;
import com.ixsarex.exceptions.EMNetworkUnconnectedException;
import com.ixsarex.exceptions.EaseMobException;
import com.ixsarex.util.EMLog;
import com.ixsarex.util.PathUtil;
import com.norleto.start.utils.UploadUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * the chat core: login over XMPP, sending and receiving messages, read acks, conversations and their
 * unread counts
 */
public class EMChatManager {

	private static final String TAG = "chat";

	/** read receipt: <acked xmlns='urn:ixsarex:ack'><id>msgId</id></acked> in a body-less message */
	static final String ACK_ELEMENT = "acked";
	static final String ACK_NAMESPACE = "urn:ixsarex:ack";

	public static final int ERROR_UNABLE_CONNECT = -1001;
	public static final int ERROR_AUTHENTICATION = -1005;
	public static final int ERROR_GENERAL = -1;

	public interface MsgDataChangedListener {
		void onUpdate(EMMessage message);
	}

	private static EMChatManager instance = null;

	private Context appContext;
	private XmppConnectionManager xmppManager;
	private String currentUser = null;
	private String chattingWithId = null;
	private EMChatOptions chatOptions = new EMChatOptions();
	private boolean everConnected = false;
	private final Map<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
	private final CopyOnWriteArrayList<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
	private final CopyOnWriteArrayList<MsgDataChangedListener> msgListeners = new CopyOnWriteArrayList<MsgDataChangedListener>();
	private final ExecutorService workers = Executors.newCachedThreadPool();
	private final PacketFilter messageFilter = new PacketTypeFilter(Message.class);
	private final PacketListener messageListener = new PacketListener() {
		public void processPacket(Packet packet) {
			processMessage((Message) packet);
		}
	};
	private final org.jivesoftware.smack.ConnectionListener smackListener = new org.jivesoftware.smack.ConnectionListener() {
		public void connectionClosed() {
		}

		public void connectionClosedOnError(Exception e) {
			String error = e == null ? null : e.getMessage();
			for (ConnectionListener l : connectionListeners) {
				l.onDisConnected(error);
			}
			// smack's own reconnection is off: reconnect here, unless logged in elsewhere
			if (xmppManager != null && (error == null || !error.contains("conflict"))) {
				xmppManager.reconnectASync(false);
			}
		}

		public void reconnectingIn(int seconds) {
			for (ConnectionListener l : connectionListeners) {
				l.onReConnecting();
			}
		}

		public void reconnectionFailed(Exception e) {
		}

		public void reconnectionSuccessful() {
		}
	};

	private EMChatManager() {
	}

	public static synchronized EMChatManager getInstance() {
		if (instance == null) {
			instance = new EMChatManager();
		}
		return instance;
	}

	void init(Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * opens the store and the media folders of the user
	 */
	synchronized void initUserStore(String user) {
		if (!user.equals(currentUser)) {
			conversations.clear();
		}
		currentUser = user;
		EMChatDB.getInstance().initDB(appContext, user);
		PathUtil.getInstance().initDirs(EMChatConfig.getInstance().APPKEY, user, appContext);
	}

	/**
	 * logs in to the chat server in the background as APPKEY_userName
	 */
	public void login(String nick, final String userName, final String password, final EMCallBack callback) {
		workers.execute(new Runnable() {
			public void run() {
				try {
					closeConnection();
					initUserStore(userName);
					String bareJid = (EMChatConfig.getInstance().APPKEY + "_" + userName).toLowerCase();
					XmppConnectionManager mgr = new XmppConnectionManager(bareJid, password,
							EMChatConfig.getInstance().getChatHost(), appContext);
					mgr.setConnectionCreateListener(new XmppConnectionManager.NewConnectionCreated() {
						public void onCreated(Connection xmpp) {
							xmpp.addPacketListener(messageListener, messageFilter);
						}
					});
					mgr.getConnection().addPacketListener(messageListener, messageFilter);
					xmppManager = mgr;
					everConnected = false;
					mgr.connectSync(false);
					EMSessionManager.getInstance(appContext).setLastLoginUser(userName);
					EMLog.d(TAG, "logged in as " + userName);
					if (callback != null) {
						callback.onSuccess();
					}
				} catch (EaseMobException e) {
					EMLog.e(TAG, "login failed: " + e.getMessage());
					closeConnection();
					if (callback != null) {
						int code = e instanceof EMAuthenticationException ? ERROR_AUTHENTICATION
								: e instanceof EMNetworkUnconnectedException ? ERROR_UNABLE_CONNECT : ERROR_GENERAL;
						callback.onError(code, e.getMessage());
					}
				}
			}
		});
	}

	private synchronized void closeConnection() {
		if (xmppManager != null) {
			// Smack 3.2.1's shutdown can block in closing its reader until the server closes the
			// stream, so it gets a few seconds on a thread of its own
			final XmppConnectionManager closing = xmppManager;
			Thread t = new Thread(new Runnable() {
				public void run() {
					closing.disconnect();
				}
			}, "xmpp-disconnect");
			t.setDaemon(true);
			t.start();
			try {
				t.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			xmppManager = null;
			XmppConnectionManager.resetInstance();
		}
	}

	/**
	 * ends the session: no reconnecting after this
	 */
	public void logout() {
		EMSessionManager.getInstance(appContext).clearLastLoginUser();
		closeConnection();
		EMChatDB.getInstance().closeDB();
		conversations.clear();
		chattingWithId = null;
		currentUser = null;
	}

	/**
	 * connected and logged in
	 */
	public boolean isConnected() {
		XMPPConnection conn = xmppManager == null ? null : xmppManager.getConnection();
		return conn != null && conn.isConnected() && conn.isAuthenticated();
	}

	/**
	 * starts reconnecting if the connection is down
	 */
	public void checkConnection() throws EaseMobException {
		if (xmppManager == null) {
			throw new EMNetworkUnconnectedException("not logged in");
		}
		if (!isConnected()) {
			xmppManager.reconnectASync(false);
		}
	}

	/**
	 * called by XmppConnectionManager after every (re)login
	 */
	public void onconnectionSuccessful() {
		XmppConnectionManager mgr = XmppConnectionManager.getInstance();
		if (mgr == null) {
			return;
		}
		xmppManager = mgr;
		mgr.getConnection().addPacketListener(messageListener, messageFilter);
		mgr.setChatConnectionListener(smackListener);
		EMXMPPGroupManger.getInstance().init(appContext, mgr);
		EMGroupManager.getInstance().onConnected(mgr.getConnection());
		EMAgentManager.getInstance().init(appContext, mgr);
		boolean reconnected = everConnected;
		everConnected = true;
		for (ConnectionListener l : connectionListeners) {
			l.onConnected();
			if (reconnected) {
				l.onReConnected();
			}
		}
	}

	/**
	 * the logged-in username (without APPKEY and domain)
	 */
	public String getCurrentUser() {
		return currentUser;
	}

	public EMChatOptions getChatOptions() {
		return chatOptions;
	}

	public void setChatOptions(EMChatOptions options) {
		chatOptions = options;
	}

	public void addConnectionListener(ConnectionListener listener) {
		if (!connectionListeners.contains(listener)) {
			connectionListeners.add(listener);
		}
	}

	public void removeConnectionListener(ConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	public void addMsgDataChangedListener(MsgDataChangedListener listener) {
		if (!msgListeners.contains(listener)) {
			msgListeners.add(listener);
		}
	}

	public List<MsgDataChangedListener> getMsgDataChangedListeners() {
		return msgListeners;
	}

	/**
	 * the conversation with a user, a group or a call-log thread; created if new
	 */
	public EMConversation getConversation(String id) {
		synchronized (conversations) {
			EMConversation conversation = conversations.get(id);
			if (conversation == null) {
				conversation = new EMConversation(id);
				conversations.put(id, conversation);
			}
			return conversation;
		}
	}

	/**
	 * the open conversation: its messages are neither counted unread nor notified
	 */
	public void setChattingWithId(String id) {
		chattingWithId = id;
	}

	public void activityResumed() {
		EMNotifier.getInstance(appContext).cancelNotification();
	}

	/**
	 * adds a stored message to its conversation; one for the open conversation counts as read
	 */
	public void addMessage(EMMessage msg) {
		String id = msg.getConversationId();
		if (msg.direct == EMMessage.Direct.RECEIVE && msg.unread && id != null && id.equals(chattingWithId)) {
			msg.unread = false;
			EMChatDB.getInstance().updateMessageUnread(msg.msgId, false);
		}
		getConversation(id).appendMessage(msg);
	}

	public void saveMessage(EMMessage msg) {
		if (EMChatDB.getInstance().saveMessage(msg)) {
			addMessage(msg);
		}
	}

	/**
	 * tells the listeners of a new message, and notifies the user unless muted
	 */
	public void notifyMessage(EMMessage msg) {
		for (MsgDataChangedListener l : msgListeners) {
			l.onUpdate(msg);
		}
		if (msg.direct != EMMessage.Direct.RECEIVE || !chatOptions.getNotificationEnable() || !EMChat.getInstance().appInited) {
			return;
		}
		if (msg.getChatType() == EMMessage.ChatType.GroupChat && chatOptions.getCloseGroupMsgAlert()) {
			return;
		}
		String id = msg.getConversationId();
		if (id != null && id.equals(chattingWithId)) {
			return;
		}
		EMNotifier.getInstance(appContext).notifyOnNewMsg();
	}

	public void deleteMsgFromDb(EMMessage msg) {
		EMChatDB.getInstance().deleteMessage(msg.msgId);
	}

	/**
	 * deletes the messages of the conversation and resets its counts
	 */
	public void clearConversation(String id, boolean isGroup) {
		EMChatDB.getInstance().deleteConversation(id, isGroup);
		EMConversation conversation = conversations.get(id);
		if (conversation != null) {
			conversation.clear();
		}
	}

	public void deleteAllConversation() {
		EMChatDB.getInstance().deleteAllMessages();
		conversations.clear();
	}

	public String getAckMessageBroadcastAction() {
		return "easemob.ackmsg." + appContext.getPackageName();
	}

	/**
	 * sends the peer a read receipt for the message and marks it acked
	 */
	public void ackMessageRead(String fromUser, String msgId) throws EaseMobException {
		XMPPConnection conn = xmppManager == null ? null : xmppManager.getConnection();
		if (conn == null || !conn.isAuthenticated()) {
			throw new EMNetworkUnconnectedException("not connected to chat server");
		}
		Message ack = new Message(EMContactManager.getEidFromUserName(fromUser), Message.Type.chat);
		DefaultPacketExtension ext = new DefaultPacketExtension(ACK_ELEMENT, ACK_NAMESPACE);
		ext.setValue("id", msgId);
		ack.addExtension(ext);
		conn.sendPacket(ack);
		EMChatDB.getInstance().updateMessageAck(msgId, true);
	}

	/**
	 * downloads again the attachment of a received message
	 */
	public void asyncFetchMessage(EMMessage msg) {
		msg.status = EMMessage.Status.INPROGRESS;
		workers.execute(new ReceiveMessageThread(msg, msg.getBooleanAttribute("isencrypted", false)));
	}

	/**
	 * sends in the background: the attachment first goes to the file server, then the message;
	 * INPROGRESS, then SUCCESS or FAIL with progress 100
	 */
	public void sendMessage(final EMMessage msg, final EMCallBack callback) {
		msg.status = EMMessage.Status.INPROGRESS;
		msg.progress = 0;
		if (!EMChatDB.getInstance().saveMessage(msg)) {
			EMChatDB.getInstance().updateMessage(msg);
		}
		workers.execute(new Runnable() {
			public void run() {
				String error = null;
				try {
					if (msg.body instanceof FileMessageBody) {
						uploadAttachment(msg, callback);
					}
					sendXmppMessage(msg);
					msg.status = EMMessage.Status.SUCCESS;
				} catch (EaseMobException e) {
					error = e.getMessage();
					EMLog.e(TAG, "send message " + msg.msgId + " failed: " + error);
					msg.status = EMMessage.Status.FAIL;
				}
				msg.progress = 100;
				EMChatDB.getInstance().updateMessage(msg);
				if (callback != null) {
					if (error == null) {
						callback.onSuccess();
					} else {
						callback.onError(ERROR_GENERAL, error);
					}
				}
			}
		});
	}

	private void sendXmppMessage(EMMessage msg) throws EaseMobException {
		XMPPConnection conn = xmppManager == null ? null : xmppManager.getConnection();
		if (conn == null || !conn.isAuthenticated()) {
			throw new EMNetworkUnconnectedException("not connected to chat server");
		}
		Message xmppMsg;
		if (msg.getChatType() == EMMessage.ChatType.GroupChat) {
			xmppMsg = new Message(EMContactManager.getEidFromGroupId(msg.getTo()), Message.Type.groupchat);
		} else {
			xmppMsg = new Message(EMContactManager.getEidFromUserName(msg.getTo()), Message.Type.chat);
		}
		xmppMsg.setPacketID(msg.msgId);
		xmppMsg.setBody(MessageEncoder.getJSONMsg(msg, false));
		if (!chatOptions.getRequireServerAck()) {
			conn.sendPacket(xmppMsg);
			return;
		}
		// the server handles a session's stanzas in order: its answer to the ping that follows
		// the message acks the message
		PingExtension ping = new PingExtension();
		ping.setTo(EMChatConfig.getInstance().getDomain());
		PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
		try {
			conn.sendPacket(xmppMsg);
			conn.sendPacket(ping);
			Packet reply = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			if (reply == null || (reply instanceof IQ && ((IQ) reply).getType() == IQ.Type.ERROR && reply.getError() == null)) {
				throw new EaseMobException("no server ack");
			}
		} finally {
			collector.cancel();
		}
	}

	/**
	 * uploads the attachment with the bearer token; sets remote url, thumbnail url and secret
	 */
	private void uploadAttachment(final EMMessage msg, final EMCallBack callback) throws EaseMobException {
		final FileMessageBody body = (FileMessageBody) msg.body;
		if (body.remoteUrl != null) {
			return;
		}
		if (body.localUrl == null || !new File(body.localUrl).isFile()) {
			throw new EaseMobException("file not found: " + body.localUrl);
		}
		String storageUrl = EMChatConfig.getInstance().getStorageUrl();
		final String appKey = EMChatConfig.getInstance().APPKEY;
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + EMChatConfig.getInstance().AccessToken);
		final CountDownLatch done = new CountDownLatch(1);
		final String[] result = new String[2];
		new UploadUtils(appContext, storageUrl).uploadFileInBackground(body.localUrl, "chatfiles", appKey, null,
				headers, new CloudOperationCallback() {
					public void onSuccess(String response) {
						result[0] = response;
						done.countDown();
					}

					public void onError(String error) {
						result[1] = error;
						done.countDown();
					}

					public void onProgress(int progress) {
						msg.progress = Math.min(progress, 99);
						if (callback != null) {
							callback.onProgress(msg.progress, "");
						}
					}
				});
		try {
			done.await();
		} catch (InterruptedException e) {
			throw new EaseMobException("upload interrupted");
		}
		if (result[0] == null) {
			throw new EaseMobException("upload failed: " + result[1]);
		}
		try {
			JSONObject json = new JSONObject(result[0]);
			JSONArray entities = json.getJSONArray("entities");
			JSONObject entity = entities.getJSONObject(0);
			String base = storageUrl.startsWith("http") ? storageUrl
					: (EMChatConfig.getInstance().getIsHttps() ? "https://" : "http://") + storageUrl;
			if (!base.endsWith("/")) {
				base += "/";
			}
			body.remoteUrl = base + appKey.replaceFirst("#", "/") + "/chatfiles/" + entity.getString("uuid");
			body.secret = entity.optString("share-secret", null);
			if (body instanceof ImageMessageBody) {
				// the file server gives the thumbnail of the same url (header "thumbnail: true")
				((ImageMessageBody) body).thumbnailUrl = body.remoteUrl;
			}
		} catch (Exception e) {
			throw new EaseMobException("bad upload response: " + result[0]);
		}
	}

	/**
	 * every message stanza: read acks, commands, and chat messages to store
	 */
	void processMessage(Message xmppMsg) {
		if (xmppMsg.getType() == Message.Type.error) {
			return;
		}
		PacketExtension ack = xmppMsg.getExtension(ACK_ELEMENT, ACK_NAMESPACE);
		if (ack instanceof DefaultPacketExtension) {
			onAckReceived(EMContactManager.getUserNameFromEid(xmppMsg.getFrom()),
					((DefaultPacketExtension) ack).getValue("id"));
			return;
		}
		EMMessage msg = MessageEncoder.parseXmppMsg(xmppMsg);
		if (msg == null) {
			return;
		}
		if (msg.type == EMMessage.Type.CMD) {
			EMCmdManager.getInstance().processCmd(msg);
			return;
		}
		if (msg.chatType == EMMessage.ChatType.GroupChat) {
			// own messages come back from the room
			if (TextUtils.isEmpty(msg.getFrom()) || msg.getFrom().equals(currentUser)) {
				return;
			}
			msg.setTo(EMContactManager.getGroupIdFromEid(msg.getTo()));
			if (EMGroupManager.getInstance().getGroup(msg.getTo()) == null) {
				EMLog.d(TAG, "drop a message of an unknown group:" + msg.getTo());
				return;
			}
		}
		if (msg.msgId == null) {
			msg.msgId = java.util.UUID.randomUUID().toString();
		}
		receiveMessage(msg);
	}

	/**
	 * stores a received message, downloads its attachment and tells the listeners
	 */
	void receiveMessage(EMMessage msg) {
		boolean download = false;
		if (msg.body instanceof FileMessageBody) {
			setLocalUrl(msg);
			download = msg.type != EMMessage.Type.FILE;
		}
		msg.status = download ? EMMessage.Status.INPROGRESS : EMMessage.Status.SUCCESS;
		if (!EMChatDB.getInstance().saveMessage(msg)) {
			return;
		}
		addMessage(msg);
		if (download) {
			workers.execute(new ReceiveMessageThread(msg, msg.getBooleanAttribute("isencrypted", false)));
		}
		notifyMessage(msg);
	}

	private void setLocalUrl(EMMessage msg) {
		FileMessageBody body = (FileMessageBody) msg.body;
		String remote = body.remoteUrl == null ? msg.msgId : body.remoteUrl;
		String name = remote.substring(remote.lastIndexOf('/') + 1);
		File dir;
		if (msg.type == EMMessage.Type.IMAGE) {
			dir = PathUtil.getInstance().getImagePath();
		} else if (msg.type == EMMessage.Type.VOICE) {
			dir = PathUtil.getInstance().getVoicePath();
		} else if (msg.type == EMMessage.Type.FILE) {
			dir = PathUtil.getInstance().getFilePath();
			if (!TextUtils.isEmpty(body.fileName) && !new File(body.fileName).getName().startsWith(".")) {
				name = new File(body.fileName).getName();
			}
		} else {
			dir = PathUtil.getInstance().getVideoPath();
		}
		body.localUrl = new File(dir, name).getAbsolutePath();
	}

	/**
	 * a peer has read our message: persist, then the ordered ack broadcast
	 */
	private void onAckReceived(String from, String msgId) {
		if (msgId == null) {
			return;
		}
		EMChatDB.getInstance().updateMessageAck(msgId, true);
		EMConversation conversation = conversations.get(from);
		EMMessage msg = conversation == null ? null : conversation.getMessage(msgId);
		if (msg != null) {
			msg.isAcked = true;
		}
		Intent intent = new Intent(getAckMessageBroadcastAction());
		intent.setPackage(appContext.getPackageName());
		intent.putExtra("msgid", msgId);
		intent.putExtra("from", from);
		appContext.sendOrderedBroadcast(intent, null);
	}
}
