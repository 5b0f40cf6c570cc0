package com.ixsarex.chat;

import com.ixsarex.util.EMLog;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * hands received command messages to the processor of their action
 */
public class EMCmdManager {

	private static final String TAG = "cmd";
	private static EMCmdManager instance = null;
	private final CopyOnWriteArrayList<CmdMsgProcessor> processors = new CopyOnWriteArrayList<CmdMsgProcessor>();

	private EMCmdManager() {
	}

	public static synchronized EMCmdManager getInstance() {
		if (instance == null) {
			instance = new EMCmdManager();
		}
		return instance;
	}

	public void addCmdProcessor(CmdMsgProcessor processor) {
		processors.add(processor);
	}

	/**
	 * @return true if a processor handled it
	 */
	boolean processCmd(EMMessage cmdMessage) {
		String action = ((TextMessageBody) cmdMessage.getBody()).getMessage();
		for (CmdMsgProcessor processor : processors) {
			if (processor.getAction().equals(action)) {
				return processor.processCmd(cmdMessage);
			}
		}
		EMLog.d(TAG, "no processor for cmd action:" + action);
		return false;
	}
}
