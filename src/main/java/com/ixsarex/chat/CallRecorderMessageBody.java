/*
 * Call-record message body carrying the duration, a call type code and a number. It implements
 * Parcelable so it can cross Android Parcel boundaries, which requires writeToParcel and the
 * private Parcel constructor to use the same field order.
 */
package com.ixsarex.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixsarex.util.EMLog;

public class CallRecorderMessageBody extends MessageBody implements Parcelable {

	public enum CallType {
		OUTGOING, INCOMING, MISSED
	}
	public int duration = 0;
	public int callType = 0;
	public String number;

	CallRecorderMessageBody(int duration, int callType, String number) {
		this.duration = duration;
		this.callType = callType;
		this.number = number;
	}
	

	/**
	 * Leaves callType at its default of 0.
	 */
	public CallRecorderMessageBody(int duration, String number) {
		this.duration = duration;
		this.number = number;
		EMLog.d("callrecorder", "create callrecord, message");
	}

	@Override
	public String toString() {
		return "call: " + "," + "duration:" + duration + " " + "callType:" + callType
				+ " " + "number:" + number;
	}

	/**
	 * Reads int, int, string in the exact order writeToParcel writes them; changing either side
	 * alone misreads the fields.
	 */
	private CallRecorderMessageBody(Parcel in) {
		duration = in.readInt();
		callType = in.readInt();
		number = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(duration);
		dest.writeInt(callType);
		dest.writeString(number);
	}

	/**
	 * Android looks up this static CREATOR to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<CallRecorderMessageBody> CREATOR = new Parcelable.Creator<CallRecorderMessageBody>() {
		public CallRecorderMessageBody createFromParcel(Parcel source) {
			CallRecorderMessageBody message = new CallRecorderMessageBody(source);
			return message;
		}

		public CallRecorderMessageBody[] newArray(int size) {
			return new CallRecorderMessageBody[size];
		}
	};

}
