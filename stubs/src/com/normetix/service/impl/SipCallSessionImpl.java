/*
 * Stand-in for the SIP library's SipCallSessionImpl: the writable call session the service keeps
 * and the app builds for McWill calls. isAnswer() tells that the user answered or hung up the call
 * himself, so an incoming call so marked is not a missed one.
 */
package com.normetix.service.impl;

import com.normetix.api.SipCallSession;

public class SipCallSessionImpl extends SipCallSession {

	public SipCallSessionImpl() {
	}

	public void setCallId(int callId) {
		this.callId = callId;
	}

	public void setCallState(int callState) {
		this.callState = callState;
	}

	public void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}

	public void setRemoteContact(String remoteContact) {
		this.remoteContact = remoteContact;
	}

	public void setAccId(long accId) {
		this.accId = accId;
	}

	public void setCallStart(long callStart) {
		this.callStart = callStart;
	}

	public void setConnectStart(long connectStart) {
		this.connectStart = connectStart;
	}

	public void setAnswer(boolean answer) {
		this.answer = answer;
	}

	public boolean isAnswer() {
		return answer;
	}
}
