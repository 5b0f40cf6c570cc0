/*
 * Uploads one local file to a server as a multipart HTTP POST on a background thread, reporting
 * progress, success and errors through a callback. The constructor normalizes the server base URL
 * into a static field. uploadFileInBackground starts a thread that calls sendFiletoServerHttp,
 * which checks the file, builds the target URL and body, sends the request and reads the reply.
 * Progress percentages depend on the body length stored in a field just before sending.
 */
package com.norleto.start.utils;

import android.content.Context;

import com.easemob.user.domain.CustomMultiPartEntity;
import com.ixsarex.chat.EMChatConfig;
import com.ixsarex.cloud.CloudOperationCallback;
import com.ixsarex.exceptions.EaseMobException;
import com.ixsarex.util.EMLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UploadUtils {

	public static final String TAG = "UploadUtils";
	/**
	 * Byte length of the whole multipart body; the progress listener divides the transferred byte
	 * count by it.
	 */
	private long totalSize;
	private Context appContext;
	/**
	 * Static, so every instance uses the URL from whichever instance was constructed last.
	 */
	private static String USER_SERVER_URL;

	public UploadUtils(Context context, String userServerUrl) {
		appContext = context.getApplicationContext();

		if (userServerUrl.startsWith("http")) {
			USER_SERVER_URL = userServerUrl;
		} else {
			if (EMChatConfig.getInstance().getIsHttps()) {
				USER_SERVER_URL = "https://" + userServerUrl;
			} else {
				USER_SERVER_URL = "http://" + userServerUrl;
			}
		}
	}

	/**
	 * Runs synchronously. A missing source file or one over the size limit calls onError and
	 * returns false without throwing. Any exception during the request, including a non-2xx
	 * status, is rethrown as the declared exception with only the original message.
	 */
	private boolean sendFiletoServerHttp(String srcFile_path,
			String dstFile_path, String uuid, String sid,
			Map<String, String> headers, final CloudOperationCallback listener)
			throws EaseMobException {

		File sourceFile = new File(srcFile_path);
		if (!sourceFile.isFile()) {
			EMLog.e(TAG, "Source file doesn't exist");
			listener.onError("Source file doesn't exist");
			return false;
		}

		long filelen = sourceFile.length();
		// The limit is 10 * 1024 * 1024 = 10,485,760 bytes, and a file of exactly that size
		// passes.
		if (filelen > 10 * 1024 * 1024) {
			listener.onError("file doesn't bigger than 10 M");
			return false;
		}

		String serverUrl = USER_SERVER_URL;
		if (serverUrl != null && !serverUrl.endsWith("/")) {
			serverUrl += "/";
		}
		if (uuid != null) {
			// Only the first '#' becomes a path separator, so "org#app" appends "org/app/" to the
			// base.
			serverUrl += uuid.replaceFirst("#", "/") + "/";
		}

		String actionUrl;
		if (dstFile_path.startsWith("http")) {
			actionUrl = dstFile_path;
		} else {
			actionUrl = serverUrl + dstFile_path;
		}

		DefaultHttpClient client = null;
		try {
			HttpPost httppost;
			try {
				httppost = new HttpPost(actionUrl);

				CustomMultiPartEntity reqEntity = new CustomMultiPartEntity(
						new CustomMultiPartEntity.ProgressListener() {

							public void transferred(long num) {
								// Gives an integer percent, so 512 of 2048 bytes yields 25.
								listener.onProgress((int) ((num / (float) totalSize) * 100));
							}
						});
				if (uuid != null) {
					reqEntity.addPart("app", new StringBody(uuid));
				}
				if (sid != null) {
					reqEntity.addPart("id", new StringBody(sid));
				}
				if (headers != null) {
					for (Map.Entry<String, String> entry : headers.entrySet()) {
						httppost.addHeader(entry.getKey(), entry.getValue());
					}
				}
				String fn = dstFile_path;
				// The lastIndexOf substring keeps the slash, so "dir/sub/a.png" sends path
				// "dir/sub" and file name "/a.png". A path whose only slash is at index 0 is not
				// split.
				if (fn.indexOf("/") > 0) {
					String path = fn.substring(0, fn.lastIndexOf("/"));
					fn = fn.substring(fn.lastIndexOf("/"));
					reqEntity.addPart("path", new StringBody(path));
				}
				// The content type depends only on the source extension: .3gp or .amr send
				// audio/3gp, and every other file is labelled image/png.
				String mimetype = "image/png";
				if (sourceFile.getName().endsWith(".3gp")
						|| sourceFile.getName().endsWith(".amr")) {
					mimetype = "audio/3gp";
				}
				reqEntity.addPart("file", new FileBody(sourceFile, fn,
						mimetype, "UTF-8"));
				totalSize = reqEntity.getContentLength();
				httppost.setEntity(reqEntity);
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						20 * 1000);
				HttpConnectionParams.setSoTimeout(httpParameters, 60 * 1000);
				HttpConnectionParams.setTcpNoDelay(httpParameters, true);
				client = new DefaultHttpClient(httpParameters);
				client.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy());
				client.setReuseStrategy(new DefaultConnectionReuseStrategy());
				httppost.setHeader("Connection", "Keep-Alive");
				HttpResponse response = client.execute(httppost);
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent()));
				String line, lastline = null;
				StringBuilder builder = new StringBuilder();
				// The reply lines are joined without separators for onSuccess, and the last line
				// is kept for the check below.
				while ((line = rd.readLine()) != null) {
					EMLog.d(TAG, "RESULT Message: " + line);
					lastline = line;
					builder.append(line);
				}
				rd.close();
				EMLog.d(TAG, "server resp:" + response.getStatusLine());

				// The last response line is checked for "Invalid file"; any other non-2xx status is rethrown.
				if (lastline != null && lastline.contains("Invalid file")) {
					listener.onError("Invalid file");
					return false;
				}
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode < 200 || statusCode >= 300) {
					throw new EaseMobException("server resp:" + response.getStatusLine());
				}
				listener.onProgress(100);
				listener.onSuccess(builder.toString());
			} catch (Exception e) {
				e.printStackTrace();
				throw new EaseMobException(e.getMessage());
			}
		} finally {
			if (client != null) {
				// Runs after success, early return or exception. The validation returns above
				// happen before the client exists, so they never reach this shutdown.
				client.getConnectionManager().shutdown();
			}
		}

		return true;
	}

	/**
	 * Returns at once, and the callbacks run on the new thread, not the caller's. A thrown
	 * exception is reported with its toString.
	 */
	public void uploadFileInBackground(final String srcFile_path,
			final String dstFile_path, final String uuid, final String sid,
			final Map<String, String> headers,
			final CloudOperationCallback listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					sendFiletoServerHttp(srcFile_path, dstFile_path, uuid,
							sid, headers, listener);
				} catch (Exception e) {
					e.printStackTrace();
					listener.onError(e.toString());
				}
			}
		}.start();
	}

}
