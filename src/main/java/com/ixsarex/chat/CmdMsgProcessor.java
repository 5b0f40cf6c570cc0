package com.ixsarex.chat;

/**
 * handles the command messages of one action (EMCmdManager.addCmdProcessor).
 */
public interface CmdMsgProcessor {

	String getAction();

	/**
	 * @return true if the command was handled
	 */
	boolean processCmd(EMMessage cmdMessage);

}
