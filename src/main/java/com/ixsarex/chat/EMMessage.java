package com.ixsarex.chat;

import com.ixsarex.exceptions.EaseMobException;

import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

import org.jivesoftware.smack.util.StringUtils;

/**
 * one chat message: a sent or received text, image, voice, location, file, call record or command
 */
public class EMMessage {

	/** ordinals travel as "type" next to the values 20/21: keep them below 20 */
	public enum Type {
		TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CALL, CMD
	}

	/** order fixed: CallLogMsgManager compares the ordinals */
	public enum Direct {
		SEND, RECEIVE
	}

	public enum Status {
		SUCCESS, FAIL, INPROGRESS, CREATE
	}

	public enum ChatType {
		Chat, GroupChat
	}

	public Type type;
	public Direct direct;
	public Status status = Status.CREATE;
	public EMContact from;
	public EMContact to;
	public String msgId;
	public long msgTime;
	public boolean unread = false;
	public boolean isAcked = false;
	/** 0..100 while sending */
	public int progress = 0;
	public MessageBody body;
	/** the gateway the peer belongs to; null for users of this server */
	public String gate;
	ChatType chatType = ChatType.Chat;
	Map<String, Object> attributes = new Hashtable<String, Object>();

	EMMessage(Type type) {
		this.type = type;
		this.msgTime = System.currentTimeMillis();
	}

	public static EMMessage createSendMessage(Type type) {
		EMMessage msg = new EMMessage(type);
		msg.direct = Direct.SEND;
		msg.from = new EMContact(EMChatManager.getInstance().getCurrentUser());
		msg.msgId = UUID.randomUUID().toString();
		msg.status = Status.CREATE;
		return msg;
	}

	public static EMMessage createReceiveMessage(Type type) {
		EMMessage msg = new EMMessage(type);
		msg.direct = Direct.RECEIVE;
		msg.to = new EMContact(EMChatManager.getInstance().getCurrentUser());
		msg.unread = true;
		return msg;
	}

	/**
	 * the gateway (transport) a jid belongs to: null for this server and its conference service
	 */
	public static String getGateWayByJid(String jid) {
		if (jid == null) {
			return null;
		}
		String server = StringUtils.parseServer(jid);
		String domain = EMChatConfig.getInstance().getDomain();
		if (server.length() == 0 || server.equals(domain) || EMChatConfig.MUC_DOMAIN_SUFFIX.equals("@" + server)) {
			return null;
		}
		return server;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	public Type getType() {
		return type;
	}

	public ChatType getChatType() {
		return chatType;
	}

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}

	public String getFrom() {
		return from == null ? null : from.getUsername();
	}

	public void setFrom(String from) {
		this.from = new EMContact(from);
	}

	public String getTo() {
		return to == null ? null : to.getUsername();
	}

	public void setTo(String to) {
		this.to = new EMContact(to);
	}

	/**
	 * sets the recipient: a username or a group id
	 */
	public void setReceipt(String to) {
		setTo(to);
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(long msgTime) {
		this.msgTime = msgTime;
	}

	/**
	 * the conversation the message belongs to: the group, else the peer
	 */
	public String getConversationId() {
		if (chatType == ChatType.GroupChat || direct == Direct.SEND) {
			return getTo();
		}
		return getFrom();
	}

	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public void setAttribute(String key, boolean value) {
		attributes.put(key, Boolean.valueOf(value));
	}

	public void setAttribute(String key, int value) {
		attributes.put(key, Integer.valueOf(value));
	}

	public String getStringAttribute(String key) throws EaseMobException {
		Object value = attributes.get(key);
		if (value == null) {
			throw new EaseMobException("attribute " + key + " not found");
		}
		return value.toString();
	}

	public boolean getBooleanAttribute(String key, boolean defaultValue) {
		Object value = attributes.get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof String) {
			return Boolean.parseBoolean((String) value);
		}
		return defaultValue;
	}

	public int getIntAttribute(String key, int defaultValue) {
		Object value = attributes.get(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof String) {
			try {
				return Integer.parseInt((String) value);
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	@Override
	public String toString() {
		return "msg{id:" + msgId + " type:" + type + " direct:" + direct + " from:" + getFrom() + " to:" + getTo()
				+ " status:" + status + " body:" + body + "}";
	}
}
