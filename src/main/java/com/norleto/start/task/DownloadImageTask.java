package com.norleto.start.task;

import com.easemob.user.UserUtil;

import java.io.File;

/**
 * Where received chat images are kept: the image folder, under the last part of the remote URL
 * (thumbnails with "th" in front).
 */
public class DownloadImageTask {

	public static String getImagePath(String remoteUrl) {
		return new File(UserUtil.getImagePath(), fileName(remoteUrl)).getAbsolutePath();
	}

	public static String getThumbnailImagePath(String thumbRemoteUrl) {
		return new File(UserUtil.getImagePath(), "th" + fileName(thumbRemoteUrl)).getAbsolutePath();
	}

	/**
	 * The part after the last "/", without any query.
	 */
	private static String fileName(String url) {
		if (url == null) {
			return "";
		}
		String name = url.substring(url.lastIndexOf('/') + 1);
		int q = name.indexOf('?');
		return q >= 0 ? name.substring(0, q) : name;
	}
}
