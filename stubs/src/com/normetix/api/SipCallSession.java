/*
 * Stand-in for the SIP library's SipCallSession: a parcelable snapshot of one call, with the states
 * and getters the in-call screen reads. getConnectStart() is on the SystemClock.elapsedRealtime()
 * base (it feeds Chronometer.setBase); getCallStart() is wall-clock time.
 */
package com.normetix.api;

import android.os.Parcel;
import android.os.Parcelable;

public class SipCallSession implements Parcelable {

	public static class InvState {
		public static final int INVALID = -1;
		public static final int NULL = 0;
		public static final int CALLING = 1;
		public static final int INCOMING = 2;
		public static final int EARLY = 3;
		public static final int CONNECTING = 4;
		public static final int CONFIRMED = 5;
		public static final int DISCONNECTED = 6;
	}

	protected int callId = -1;
	protected int callState = InvState.INVALID;
	protected boolean incoming;
	protected String remoteContact;
	protected long accId = SipProfile.INVALID_ID;
	protected long callStart;
	protected long connectStart;
	protected boolean answer;

	public SipCallSession() {
	}

	public SipCallSession(SipCallSession s) {
		callId = s.callId;
		callState = s.callState;
		incoming = s.incoming;
		remoteContact = s.remoteContact;
		accId = s.accId;
		callStart = s.callStart;
		connectStart = s.connectStart;
		answer = s.answer;
	}

	private SipCallSession(Parcel in) {
		callId = in.readInt();
		callState = in.readInt();
		incoming = in.readInt() != 0;
		remoteContact = in.readString();
		accId = in.readLong();
		callStart = in.readLong();
		connectStart = in.readLong();
		answer = in.readInt() != 0;
	}

	public int getCallId() {
		return callId;
	}

	public int getCallState() {
		return callState;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public String getRemoteContact() {
		return remoteContact;
	}

	public long getAccId() {
		return accId;
	}

	public long getCallStart() {
		return callStart;
	}

	public long getConnectStart() {
		return connectStart;
	}

	public boolean isAfterEnded() {
		return callState == InvState.DISCONNECTED || callState == InvState.NULL || callState == InvState.INVALID;
	}

	// The stand-in has no hold: a call is never held locally.
	public boolean isLocalHeld() {
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(callId);
		dest.writeInt(callState);
		dest.writeInt(incoming ? 1 : 0);
		dest.writeString(remoteContact);
		dest.writeLong(accId);
		dest.writeLong(callStart);
		dest.writeLong(connectStart);
		dest.writeInt(answer ? 1 : 0);
	}

	public static final Parcelable.Creator<SipCallSession> CREATOR = new Parcelable.Creator<SipCallSession>() {
		public SipCallSession createFromParcel(Parcel in) {
			return new SipCallSession(in);
		}

		public SipCallSession[] newArray(int size) {
			return new SipCallSession[size];
		}
	};
}
