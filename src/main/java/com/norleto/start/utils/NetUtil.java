package com.norleto.start.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network state checks and the JSON exchange with the registration server.
 */
public class NetUtil {
	private static final String TAG = "NetUtil";
	private static NetUtil instance;

	public static synchronized NetUtil getInstance() {
		if (instance == null) {
			instance = new NetUtil();
		}
		return instance;
	}

	/**
	 * POSTs the JSON body to the URL and returns the response body. Any failure, including a
	 * non-2xx status, gives "".
	 */
	public static String exchange(String url, String jsonBody) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			conn.setRequestProperty("Accept", "application/json");
			OutputStream out = conn.getOutputStream();
			out.write((jsonBody == null ? "" : jsonBody).getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				SMTLog.e(TAG, "exchange " + url + " status " + code);
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			in.close();
			return bos.toString("UTF-8");
		} catch (Exception e) {
			SMTLog.e(TAG, "exchange " + url + " failed: " + e);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * True while some network is connected.
	 */
	public boolean hasNetwork(Context context) {
		return isNetworkConnected(context);
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isConnectedToWiFi(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * True when connected over Wi-Fi or a 3G or faster mobile network; 2G and no network give
	 * false.
	 */
	public static boolean isWifi3g4gNetwork(Context context) {
		NetworkInfo info = activeNetwork(context);
		if (info == null || !info.isConnected()) {
			return false;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return true;
		}
		switch (info.getSubtype()) {
		case android.telephony.TelephonyManager.NETWORK_TYPE_GPRS:
		case android.telephony.TelephonyManager.NETWORK_TYPE_EDGE:
		case android.telephony.TelephonyManager.NETWORK_TYPE_CDMA:
		case android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT:
		case android.telephony.TelephonyManager.NETWORK_TYPE_IDEN:
			return false;
		default:
			return true;
		}
	}
}
