package com.norleto.start.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * File helpers.
 */
public class FileUtils {

	/**
	 * Downloads the URL to the local path with the given request headers (may be null). The file
	 * is written to a temporary name first, so a failed download leaves no partial file. Throws on
	 * any failure, including a status of 400 or more.
	 */
	public static void DownloadFile(String url, String localPath, Map<String, String> headers) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		File target = new File(localPath);
		File tmp = new File(localPath + ".tmp");
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet()) {
					conn.setRequestProperty(e.getKey(), e.getValue());
				}
			}
			int code = conn.getResponseCode();
			if (code >= 400) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			if (target.getParentFile() != null) {
				target.getParentFile().mkdirs();
			}
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(tmp);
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
			if (!tmp.renameTo(target)) {
				throw new IOException("cannot write " + localPath);
			}
		} finally {
			tmp.delete();
			conn.disconnect();
		}
	}
}
