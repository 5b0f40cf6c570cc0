package com.ixsarex.chat;

import android.os.Parcelable;

/**
 * the content of a message; one subclass per message type
 */
public abstract class MessageBody implements Parcelable {

	public MessageBody() {
	}
}
