package com.easemob.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandle {

	private static final String TAG = "HttpHandle";

	/**
	 * Downloads url into target and returns the decoded image. Call it off the UI thread. Returns null
	 * when the download or the decoding fails; a failed download leaves no file behind.
	 */
	public static Bitmap downloadImage(String url, File target, Context ctx) {
		File tmp = UserUtil.getTempPath(target);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(20 * 1000);
			conn.setReadTimeout(60 * 1000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "download " + url + " failed: " + conn.getResponseCode());
				return null;
			}
			File dir = target.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			Bitmap bitmap = BitmapFactory.decodeFile(tmp.getAbsolutePath());
			if (bitmap == null || !tmp.renameTo(target)) {
				tmp.delete();
				return null;
			}
			return bitmap;
		} catch (Exception e) {
			Log.e(TAG, "download " + url + " failed", e);
			tmp.delete();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
