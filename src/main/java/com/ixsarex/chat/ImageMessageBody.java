package com.ixsarex.chat;

import java.io.File;

public class ImageMessageBody extends FileMessageBody {

	String thumbnailUrl;

	ImageMessageBody() {
	}

	public ImageMessageBody(File file) {
		super(file);
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
}
