package com.ixsarex.chat;

/**
 * chat options, set by the app through EMChatManager.setChatOptions
 */
public class EMChatOptions {

	private boolean useEncryption = false;
	private boolean msgdbEncrypt = false;
	private boolean requireServerAck = false;
	private boolean notificationEnable = true;
	private boolean showNotificationOnBackgroud = true;
	private boolean closeGroupMsgAlert = false;
	private boolean useSpeaker = true;

	public void setUseEncryption(boolean useEncryption) {
		this.useEncryption = useEncryption;
	}

	public void setMsgdbEncrypt(boolean msgdbEncrypt) {
		this.msgdbEncrypt = msgdbEncrypt;
	}

	/**
	 * a sent message becomes SUCCESS only once the server has answered the ping that follows it
	 */
	public void setRequireServerAck(boolean requireServerAck) {
		this.requireServerAck = requireServerAck;
	}

	public boolean getRequireServerAck() {
		return requireServerAck;
	}

	public void setNotificationEnable(boolean notificationEnable) {
		this.notificationEnable = notificationEnable;
	}

	public boolean getNotificationEnable() {
		return notificationEnable;
	}

	public void setShowNotificationOnBackgroud(boolean showNotificationOnBackgroud) {
		this.showNotificationOnBackgroud = showNotificationOnBackgroud;
	}

	public boolean getShowNotificationOnBackgroud() {
		return showNotificationOnBackgroud;
	}

	/**
	 * mutes the notifications of every group
	 */
	public void setCloseGroupMsgAlert(boolean closeGroupMsgAlert) {
		this.closeGroupMsgAlert = closeGroupMsgAlert;
	}

	public boolean getCloseGroupMsgAlert() {
		return closeGroupMsgAlert;
	}

	public boolean getUseSpeaker() {
		return useSpeaker;
	}
}
