package com.ixsarex.chat;

import java.io.File;

public class VoiceMessageBody extends FileMessageBody {

	/** seconds */
	int length;

	VoiceMessageBody() {
	}

	public VoiceMessageBody(File file, int length) {
		super(file);
		this.length = length;
	}

	public int getLength() {
		return length;
	}
}
