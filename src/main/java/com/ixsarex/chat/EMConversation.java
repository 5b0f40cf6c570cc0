package com.ixsarex.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * the loaded window of one conversation (a peer, a group or a call-log thread), oldest message
 * first, with its unread counts
 */
public class EMConversation {

	static final int PAGE_SIZE = 20;

	private final String conversationId;
	private final List<EMMessage> messages = Collections.synchronizedList(new ArrayList<EMMessage>());
	private int unreadMsgCount;
	private int missedCallCount;

	EMConversation(String conversationId) {
		this.conversationId = conversationId;
		unreadMsgCount = EMChatDB.getInstance().getUnreadCount(conversationId, false);
		missedCallCount = EMChatDB.getInstance().getUnreadCount(conversationId, true);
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
		addMessage(msg, false);
	}

	/**
	 * appends a stored message; counts it if it is unread and received
	 */
	void addMessage(EMMessage msg, boolean countUnread) {
		synchronized (messages) {
			if (getMessage(msg.msgId) != null) {
				return;
			}
			messages.add(msg);
		}
		if (countUnread && msg.unread && msg.direct == EMMessage.Direct.RECEIVE) {
			if (msg.type == EMMessage.Type.CALL) {
				missedCallCount++;
			} else {
				unreadMsgCount++;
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

	public int getUnreadMsgCount() {
		return unreadMsgCount + missedCallCount;
	}

	/**
	 * @return true if there were unread messages
	 */
	public boolean resetUnsetMsgCount() {
		boolean had = unreadMsgCount > 0;
		unreadMsgCount = 0;
		if (had) {
			EMChatDB.getInstance().resetUnread(conversationId, false);
		}
		return had;
	}

	/**
	 * @return true if there were unread missed calls
	 */
	public boolean resetMissedCall() {
		boolean had = missedCallCount > 0;
		missedCallCount = 0;
		if (had) {
			EMChatDB.getInstance().resetUnread(conversationId, true);
		}
		return had;
	}

	void resetCounts() {
		unreadMsgCount = 0;
		missedCallCount = 0;
	}
}
