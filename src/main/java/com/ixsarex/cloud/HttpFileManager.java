package com.ixsarex.cloud;

import android.content.Context;

import com.ixsarex.chat.EMChatConfig;
import com.ixsarex.util.EMLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * downloads and deletes files of the file server. A remote path is a full URL, or a name relative to
 * the storage URL (and to its org/app folder when the appkey "org#app" is given). The upload half is
 * com.norleto.start.utils.UploadUtils.
 */
public class HttpFileManager {

	private static final String TAG = "HttpFileManager";

	private static final int CONNECT_TIMEOUT = 20 * 1000;

	private static final int READ_TIMEOUT = 60 * 1000;

	private final String storageUrl;

	public HttpFileManager(Context context, String storageUrl) {
		this.storageUrl = storageUrl;
	}

	/**
	 * GET remote into the file local, on the calling thread. The callback may be null.
	 */
	public void downloadFile(String remote, String local, Map<String, String> headers, CloudOperationCallback callback) {
		download(getUrl(remote, null), local, headers, false, callback);
	}

	public void downloadFile(String remote, String local, String appKey, Map<String, String> headers,
			CloudOperationCallback callback) {
		download(getUrl(remote, appKey), local, headers, false, callback);
	}

	/**
	 * like downloadFile, but asks the server for the thumbnail of the file (header "thumbnail: true")
	 */
	public void downloadThumbnailFile(String remote, String local, String appKey, String secret,
			Map<String, String> headers, CloudOperationCallback callback) {
		download(getUrl(remote, appKey), local, headers, true, callback);
	}

	/**
	 * DELETE remote on the server, on a new thread. The callback may be null.
	 */
	public void deleteFileInBackground(final String remote, final String appKey, final Map<String, String> headers,
			final CloudOperationCallback callback) {
		final String url = getUrl(remote, appKey);
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = open(url, headers);
					conn.setRequestMethod("DELETE");
					int status = conn.getResponseCode();
					EMLog.d(TAG, "delete " + url + ": " + status);
					if (callback != null) {
						if (status >= 200 && status < 300) {
							callback.onSuccess(url);
						} else {
							callback.onError("delete failed: HTTP " + status);
						}
					}
				} catch (IOException e) {
					EMLog.e(TAG, "delete " + url + " failed: " + e);
					if (callback != null) {
						callback.onError(e.toString());
					}
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}.start();
	}

	private String getUrl(String remote, String appKey) {
		if (remote.startsWith("http://") || remote.startsWith("https://")) {
			return remote;
		}
		String base = storageUrl == null ? "" : storageUrl;
		if (!base.startsWith("http")) {
			base = (EMChatConfig.getInstance().getIsHttps() ? "https://" : "http://") + base;
		}
		if (!base.endsWith("/")) {
			base += "/";
		}
		if (appKey != null) {
			base += appKey.replaceFirst("#", "/") + "/";
		}
		return base + (remote.startsWith("/") ? remote.substring(1) : remote);
	}

	private static HttpURLConnection open(String url, Map<String, String> headers) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		if (headers != null) {
			for (Map.Entry<String, String> h : headers.entrySet()) {
				conn.setRequestProperty(h.getKey(), h.getValue());
			}
		}
		return conn;
	}

	private void download(String url, String local, Map<String, String> headers, boolean thumbnail,
			CloudOperationCallback callback) {
		EMLog.d(TAG, "download " + url + " to " + local);
		File file = new File(local);
		HttpURLConnection conn = null;
		try {
			conn = open(url, headers);
			if (thumbnail) {
				conn.setRequestProperty("thumbnail", "true");
			}
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				throw new IOException("HTTP " + status + " " + conn.getResponseMessage());
			}
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			long total = conn.getContentLength();
			long done = 0;
			int lastPercent = -1;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					done += n;
					if (total > 0 && callback != null) {
						int percent = (int) (done * 100 / total);
						if (percent != lastPercent) {
							lastPercent = percent;
							callback.onProgress(percent);
						}
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (callback != null) {
				callback.onSuccess(local);
			}
		} catch (IOException e) {
			EMLog.e(TAG, "download " + url + " failed: " + e);
			file.delete();
			if (callback != null) {
				callback.onError(e.toString());
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

}
