package com.ixsarex.chat;

import android.text.TextUtils;

import com.ixsarex.cloud.CloudOperationCallback;
import com.ixsarex.cloud.HttpFileManager;
import com.ixsarex.util.EMLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * downloads the attachment of a received message to its local path; the message is INPROGRESS
 * meanwhile and ends SUCCESS or FAIL
 */
public class ReceiveMessageThread implements Runnable {

	private static final String TAG = "receivethread";
	private final EMMessage msg;
	private final boolean encrypted;

	public ReceiveMessageThread(EMMessage msg, boolean encrypted) {
		this.msg = msg;
		this.encrypted = encrypted;
	}

	@Override
	public void run() {
		final FileMessageBody body = (FileMessageBody) msg.body;
		body.onDownloadStart();
		msg.status = EMMessage.Status.INPROGRESS;
		final String[] error = { null };
		final boolean[] ok = { false };
		if (TextUtils.isEmpty(body.remoteUrl) || TextUtils.isEmpty(body.localUrl)) {
			error[0] = "no remote url";
		} else {
			File local = new File(body.localUrl);
			if (local.getParentFile() != null) {
				local.getParentFile().mkdirs();
			}
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Authorization", "Bearer " + EMChatConfig.getInstance().AccessToken);
			headers.put("Accept", "application/octet-stream");
			if (!TextUtils.isEmpty(body.secret)) {
				headers.put("share-secret", body.secret);
			}
			try {
				new HttpFileManager(EMChat.getInstance().getAppContext(), EMChatConfig.getInstance().getStorageUrl())
						.downloadFile(body.remoteUrl, body.localUrl, headers, new CloudOperationCallback() {
							public void onSuccess(String result) {
								ok[0] = true;
							}

							public void onError(String msg) {
								error[0] = msg;
							}

							public void onProgress(int progress) {
								body.onDownloadProgress(progress);
							}
						});
			} catch (Exception e) {
				error[0] = e.toString();
			}
			ok[0] = ok[0] && local.exists();
		}
		if (ok[0] && encrypted) {
			EMEncryptUtils.decryptFile(body.localUrl, msg.getFrom());
		}
		EMLog.d(TAG, "download of " + msg.msgId + (ok[0] ? " done" : " failed: " + error[0]));
		msg.status = ok[0] ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL;
		msg.progress = 100;
		EMChatDB.getInstance().updateMessage(msg);
		body.onDownloadDone(ok[0], error[0]);
	}
}
