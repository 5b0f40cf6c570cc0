package com.ixsarex.chat;

/**
 * state of the chat connection, as told by EMChatManager.
 */
public interface ConnectionListener {

	void onConnected();

	void onConnecting(String progress);

	/**
	 * @param errorString "conflict" when the account has logged in elsewhere
	 */
	void onDisConnected(String errorString);

	void onReConnected();

	void onReConnecting();

}
