package com.ixsarex.chat;

import android.os.Parcel;

import com.ixsarex.EMCallBack;

import java.io.File;

/**
 * a body with an attachment: the local file and its copy on the file server. Serves FILE and VIDEO
 * messages itself; images and voice have their subclasses.
 */
public class FileMessageBody extends MessageBody {

	public String fileName;
	public String localUrl;
	public String remoteUrl;
	String secret;

	/** 0 while the attachment of a received message is downloading, 1 done, 2 failed */
	int downloadState = 0;
	EMCallBack downloadCallback = null;

	FileMessageBody() {
	}

	public FileMessageBody(File file) {
		fileName = file.getName();
		localUrl = file.getAbsolutePath();
	}

	public String getFileName() {
		return fileName;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	public String getSecret() {
		return secret;
	}

	/**
	 * told when the download of a received attachment ends, also when it ended before this call
	 */
	public synchronized void setDownloadCallback(EMCallBack callback) {
		downloadCallback = callback;
		if (callback != null && downloadState == 1) {
			callback.onSuccess();
		} else if (callback != null && downloadState == 2) {
			callback.onError(-1, "download failed");
		}
	}

	synchronized void onDownloadStart() {
		downloadState = 0;
	}

	synchronized void onDownloadProgress(int progress) {
		if (downloadCallback != null) {
			downloadCallback.onProgress(progress, null);
		}
	}

	synchronized void onDownloadDone(boolean ok, String error) {
		downloadState = ok ? 1 : 2;
		if (downloadCallback != null) {
			if (ok) {
				downloadCallback.onSuccess();
			} else {
				downloadCallback.onError(-1, error);
			}
		}
	}

	@Override
	public String toString() {
		return "file:" + fileName + " local:" + localUrl + " remote:" + remoteUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fileName);
		dest.writeString(localUrl);
		dest.writeString(remoteUrl);
		dest.writeString(secret);
	}
}
