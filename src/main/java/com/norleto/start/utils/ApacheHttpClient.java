package com.norleto.start.utils;

import com.alibaba.fastjson.JSON;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Small HTTP client for the REST server: JSON or form POST and JSON PUT. The named headers are
 * sent as given and may be null.
 */
public class ApacheHttpClient {

	/**
	 * POSTs the body (JSON unless the headers say otherwise) and returns the response text. A
	 * status of 400 or more throws an IOException carrying the status and body.
	 */
	public static String httpPost(String url, String body, Map<String, String> headers) throws Exception {
		return send("POST", url, body, "application/json", headers);
	}

	/**
	 * POSTs the pairs as an url-encoded form and returns the response text.
	 */
	public static String httpPost(String url, List<NameValuePair> params, Map<String, String> headers) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (NameValuePair pair : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
			}
		}
		return send("POST", url, sb.toString(), "application/x-www-form-urlencoded", headers);
	}

	/**
	 * PUTs the body and returns the JSON object of the response as a map. A failed request
	 * throws.
	 */
	public static Map<String, Object> httpPut(String url, String body, Map<String, String> headers) throws Exception {
		String content = send("PUT", url, body, "application/json", headers);
		Map<String, Object> result = new HashMap<String, Object>();
		Map<String, Object> parsed = JSON.parseObject(content);
		if (parsed != null) {
			result.putAll(parsed);
		}
		return result;
	}

	private static String send(String method, String url, String body, String contentType,
			Map<String, String> headers) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod(method);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet()) {
					conn.setRequestProperty(e.getKey(), e.getValue());
				}
			}
			OutputStream out = conn.getOutputStream();
			out.write((body == null ? "" : body).getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String text = read(in);
			if (code >= 400) {
				throw new IOException("HTTP " + code + ": " + text);
			}
			return text;
		} finally {
			conn.disconnect();
		}
	}

	static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		in.close();
		return bos.toString("UTF-8");
	}
}
