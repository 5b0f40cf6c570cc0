/*
 * Saves a call record as a chat message. addCallLogToMessage builds a sent or received CALL
 * message whose body holds the duration, call type and number. It saves the message to EMChatDB,
 * and only when that save succeeds does it add the message to EMChatManager and notify every
 * registered data-changed listener.
 */
package com.ixsarex.chat;

import android.text.TextUtils;

import com.ixsarex.util.DateUtils;
import com.ixsarex.util.EasyUtils;

public class CallLogMsgManager {
	
	public static final int OUT_GOING = 0;			//主叫方
	public static final int IN_GOING = 1;			//被叫方
	public static final int LOST_GOING = 2;			//呼入未接

	private static CallLogMsgManager instance;

	private CallLogMsgManager() {
	}

	/**
	 * Creates the single instance on the first call and returns that same one afterwards.
	 */
	public static CallLogMsgManager getInstance() {
		if (instance == null) {
			instance = new CallLogMsgManager();
		}
		return instance;
	}

	/**
	 * 存储历史通话记录
	 * addCallLogToMessage
	 * @param threadid
	 * @param from
	 * @param direct
	 * @param duration
	 * @param callType
	 */

	public void addCallLogToMessage(String threadid, String from, int direct, int duration, int callType) {
		String threadId = "";
		// A null or empty threadid falls back to an id generated from the from value.
		if (!TextUtils.isEmpty(threadid)) {
			threadId = threadid;
		} else {
			threadId = EasyUtils.generateCallLogThreadId(from);
		}
		EMMessage message;
		// Any direct value other than the SEND ordinal is treated as received. A sent record puts
		// the thread id in the receipt and is marked read; a received one puts it in from and is
		// marked unread.
		if (direct == EMMessage.Direct.SEND.ordinal()) {
			message = EMMessage.createSendMessage(EMMessage.Type.CALL);
			MessageBody txtBody = new CallRecorderMessageBody(duration, callType, from);
			message.addBody(txtBody);
			message.setReceipt(threadId);
			message.status = EMMessage.Status.SUCCESS;
			message.unread = false;
			message.isAcked = true;
		} else {
			message = EMMessage.createReceiveMessage(EMMessage.Type.CALL);
			MessageBody txtBody = new CallRecorderMessageBody(duration, callType, from);
			message.addBody(txtBody);
			message.setFrom(threadId);
			message.status = EMMessage.Status.SUCCESS;
			message.unread = true;
			message.isAcked = true;
		}
		message.msgTime = System.currentTimeMillis();
		// The message id is a timestamp string produced at save time.
		message.msgId = DateUtils.getTimestampStr();
		if (EMChatDB.getInstance().saveMessage(message)) {
			EMChatManager.getInstance().addMessage(message);
			for (EMChatManager.MsgDataChangedListener ml : EMChatManager.getInstance().getMsgDataChangedListeners()) {
				ml.onUpdate(message);
			}
		}
		
	}
}
