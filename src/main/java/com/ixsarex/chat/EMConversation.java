package com.ixsarex.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * the loaded window of one conversation (a peer, a group or a call-log thread), oldest message
 * first. Its unread counts are the unread flags of its stored messages.
 */
public class EMConversation {

	static final int PAGE_SIZE = 20;

	private final String conversationId;
	private final List<EMMessage> messages = Collections.synchronizedList(new ArrayList<EMMessage>());

	EMConversation(String conversationId) {
		this.conversationId = conversationId;
	}

	public String getConversation_Id() {
		return conversationId;
	}

	/**
	 * loads the newest page from the store
	 */
	public void firstLoadMessages() {
		List<EMMessage> list = EMChatDB.getInstance().loadMessages(conversationId, null, 0, PAGE_SIZE);
		synchronized (messages) {
			messages.clear();
			messages.addAll(list);
		}
	}

	public List<EMMessage> loadMoreMsgFromDB(String startMsgId, int count) {
		return loadMore(EMMessage.ChatType.Chat, startMsgId, count);
	}

	public List<EMMessage> loadMoreGroupMsgFromDB(String startMsgId, int count) {
		return loadMore(EMMessage.ChatType.GroupChat, startMsgId, count);
	}

	/**
	 * loads up to count messages older than startMsgId and puts them in front
	 */
	private List<EMMessage> loadMore(EMMessage.ChatType chatType, String startMsgId, int count) {
		EMMessage start = getMessage(startMsgId);
		if (start == null) {
			start = EMChatDB.getInstance().findMessageByid(startMsgId);
		}
		if (start == null) {
			return new ArrayList<EMMessage>();
		}
		List<EMMessage> list = EMChatDB.getInstance().loadMessages(conversationId, chatType, start.msgTime, count);
		messages.addAll(0, list);
		return list;
	}

	public int getMsgCount() {
		return messages.size();
	}

	public EMMessage getMessage(int position) {
		synchronized (messages) {
			if (position < 0 || position >= messages.size()) {
				return null;
			}
			return messages.get(position);
		}
	}

	public EMMessage getMessage(String msgId) {
		synchronized (messages) {
			for (EMMessage msg : messages) {
				if (msg.msgId != null && msg.msgId.equals(msgId)) {
					return msg;
				}
			}
		}
		return null;
	}

	public int getMessagePosition(EMMessage msg) {
		return messages.indexOf(msg);
	}

	/**
	 * the live list: callers may remove from it
	 */
	public List<EMMessage> getAllMessages() {
		return messages;
	}

	/**
	 * the newest message, from the store if none is loaded; null if none
	 */
	public EMMessage getLastMessage() {
		synchronized (messages) {
			if (!messages.isEmpty()) {
				return messages.get(messages.size() - 1);
			}
		}
		List<EMMessage> list = EMChatDB.getInstance().loadMessages(conversationId, null, 0, 1);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * appends and stores a new (outgoing) message
	 */
	public void addMessage(EMMessage msg) {
		EMChatDB.getInstance().saveMessage(msg);
		appendMessage(msg);
	}

	/**
	 * appends a stored message
	 */
	void appendMessage(EMMessage msg) {
		synchronized (messages) {
			if (getMessage(msg.msgId) == null) {
				messages.add(msg);
			}
		}
	}

	/**
	 * removes the message from memory and the store
	 */
	public void removeMessage(String msgId) {
		EMMessage msg = getMessage(msgId);
		if (msg != null) {
			messages.remove(msg);
		}
		EMChatDB.getInstance().deleteMessage(msgId);
	}

	/**
	 * releases the loaded messages only
	 */
	public void clear() {
		messages.clear();
	}

	/**
	 * unread messages and unread missed calls
	 */
	public int getUnreadMsgCount() {
		return EMChatDB.getInstance().getUnreadCount(conversationId, false)
				+ EMChatDB.getInstance().getUnreadCount(conversationId, true);
	}

	/**
	 * @return true if there were unread messages
	 */
	public boolean resetUnsetMsgCount() {
		return resetUnread(false);
	}

	/**
	 * @return true if there were unread missed calls
	 */
	public boolean resetMissedCall() {
		return resetUnread(true);
	}

	private boolean resetUnread(boolean calls) {
		if (EMChatDB.getInstance().getUnreadCount(conversationId, calls) == 0) {
			return false;
		}
		EMChatDB.getInstance().resetUnread(conversationId, calls);
		synchronized (messages) {
			for (EMMessage msg : messages) {
				if ((msg.type == EMMessage.Type.CALL) == calls) {
					msg.unread = false;
				}
			}
		}
		return true;
	}
}
