/*
 * Stand-in for the usergrid Java client (org.usergrid.java.client.Client) in the modified form this
 * app calls: the REST client of the user server named by the meta-data EASEMOB_API_URL, under the
 * path "org/app" taken from the appkey "org#app". Real HTTP (HttpURLConnection), JSON answers.
 */
package org.usergrid.java.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.easemob.user.EaseMobUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.EaseMobUserConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.usergrid.java.client.response.ApiResponse;
import org.usergrid.java.client.response.ResponseResult;

public class Client {

	/** The result of a query; the response it got. */
	public interface Query {
		ApiResponse getResponse();
	}

	/**
	 * Thrown when the server can't be reached. Callers tell network failures apart by this class
	 * name and by the "I/O error" text of the message.
	 */
	public static class ResourceAccessException extends RuntimeException {
		public ResourceAccessException(String message) {
			super(message);
		}
	}

	private final String apiUrl;
	private final String orgApp;
	private String accessToken;

	public Client(String appkey) {
		String url = EaseMobUser.EASEMOB_API_URL;
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}
		this.apiUrl = url.endsWith("/") ? url : url + "/";
		this.orgApp = appkey.replaceFirst("#", "/");
	}

	/** POST org/app/token with the password grant; answers result, access_token, authResult, voipAccount. */
	public ResponseResult LoginAppUser(String username, String password) {
		String form = "grant_type=password&username=" + encode(username) + "&password=" + encode(password);
		String body = request("POST", orgApp + "/token", "application/x-www-form-urlencoded", form);
		ResponseResult result = JSON.parseObject(body, ResponseResult.class, Feature.SupportNonPublicField);
		if (result != null) {
			accessToken = result.getAccess_token();
		}
		return result;
	}

	/** GET org/app/users?ql=... */
	public Query queryUsers(String ql) {
		final ApiResponse response = apiRequest("GET", "users?ql=" + encode(ql), null);
		return new Query() {
			public ApiResponse getResponse() {
				return response;
			}
		};
	}

	/** A request under org/app with an optional JSON body, answered as a usergrid ApiResponse. */
	protected ApiResponse apiRequest(String method, String path, Object data) {
		String body = request(method, orgApp + "/" + path, data == null ? null : "application/json",
				data == null ? null : JSON.toJSONString(data));
		return ApiResponse.parse(body);
	}

	private String request(String method, String path, String contentType, String body) {
		String url = apiUrl + path;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Accept", "application/json");
			// Without a login in this client, the token saved by the last login is sent.
			String token = accessToken != null ? accessToken
					: EMUserManager.getAccessToken(EaseMobUserConfig.getInstance().applicationContext);
			if (token != null) {
				conn.setRequestProperty("Authorization", "Bearer " + token);
			}
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int status = conn.getResponseCode();
			// 4xx answers carry the error in their JSON body; 5xx ones are failures.
			if (status >= 500) {
				throw new RuntimeException(status + " " + conn.getResponseMessage() + " on " + method + " " + url);
			}
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b)) > 0) {
					buf.write(b, 0, n);
				}
				in.close();
			}
			conn.disconnect();
			return buf.toString("UTF-8");
		} catch (IOException e) {
			throw new ResourceAccessException("I/O error on " + method + " request for \"" + url + "\": " + e.getMessage());
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(String.valueOf(s), "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
