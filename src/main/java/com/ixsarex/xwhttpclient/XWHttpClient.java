package com.ixsarex.xwhttpclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicHeader;

import com.ixsarex.util.EMLog;

/**
 * an HTTP client: post() sends the request, tries again on a network error up to the retry count,
 * and calls the handler with the outcome; on the main thread it returns at once and a worker
 * thread does this, on any other thread (ResourceHandler's workers) it is done before post returns,
 * so the results the handlers set are there when the handler method ends.
 */
public class XWHttpClient {

	private static final String TAG = "XWHttpClient";

	private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "xwhttpclient");
			t.setDaemon(true);
			return t;
		}
	});

	private int maxRetries = 5;

	private int timeout = 10 * 1000;

	public XWHttpClient() {
	}

	/**
	 * @param retries how often a request that got no answer is sent again
	 * @param timeout connect and read timeout in milliseconds
	 */
	public void setMaxRetriesAndTimeout(int retries, int timeout) {
		this.maxRetries = retries;
		this.timeout = timeout;
	}

	public void post(final String url, final RequestParams params, final HttpResponseHandler handler) {
		final int retries = maxRetries;
		final int timeoutMs = timeout;
		Runnable task = new Runnable() {
			public void run() {
				IOException error = null;
				for (int i = 0; i <= retries; i++) {
					HttpURLConnection conn = null;
					try {
						conn = (HttpURLConnection) new URL(url).openConnection();
						conn.setConnectTimeout(timeoutMs);
						conn.setReadTimeout(timeoutMs);
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						HttpEntity entity = (params == null ? new RequestParams() : params).getEntity();
						conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
						OutputStream out = conn.getOutputStream();
						entity.writeTo(out);
						out.close();
						int status = conn.getResponseCode();
						InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
						byte[] body = readAll(in);
						Header[] headers = headersOf(conn);
						if (status >= 200 && status < 300) {
							handler.onSuccess(status, headers, body);
						} else {
							handler.onFailure(status, headers, body, new HttpResponseException(status, "HTTP " + status + " " + conn.getResponseMessage()));
						}
						return;
					} catch (IOException e) {
						EMLog.e(TAG, "post " + url + " failed (try " + (i + 1) + "): " + e);
						error = e.getMessage() != null ? e : new IOException(e.toString(), e);
					} finally {
						if (conn != null) {
							conn.disconnect();
						}
					}
				}
				handler.onFailure(0, null, null, error);
			}
		};
		if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
			executor.execute(task);
		} else {
			task.run();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in == null) {
			return out.toByteArray();
		}
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static Header[] headersOf(HttpURLConnection conn) {
		List<Header> headers = new ArrayList<Header>();
		for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
			if (e.getKey() == null) {
				// the status line
				continue;
			}
			for (String v : e.getValue()) {
				headers.add(new BasicHeader(e.getKey(), v));
			}
		}
		return headers.toArray(new Header[headers.size()]);
	}

}
