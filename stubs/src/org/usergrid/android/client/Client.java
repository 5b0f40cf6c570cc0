/*
 * Stand-in for the usergrid Android client (org.usergrid.android.client.Client) as this app's
 * modified copy is called: the Java client plus profile updates on a background thread and the
 * conversion of a user entity into the app's EMUser.
 */
package org.usergrid.android.client;

import com.alibaba.fastjson.JSON;
import com.easemob.user.EMUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.usergrid.android.client.callbacks.ApiResponseCallback;
import org.usergrid.java.client.entities.Entity;
import org.usergrid.java.client.response.ApiResponse;

public class Client extends org.usergrid.java.client.Client {

	public Client(String appkey) {
		super(appkey);
	}

	/** PUT org/app/users/<username> with the named attributes of the user. */
	public void updateUserAsync(EMUser user, String[] mandatoryList, ApiResponseCallback callback) {
		Map<String, Object> data = new HashMap<String, Object>();
		for (String attr : mandatoryList) {
			data.put(attr, attributeOf(user, attr));
		}
		putAsync(user.getUsername(), data, callback);
	}

	/** PUT org/app/users/<username> with one attribute. */
	public void updateUserAttrAsync(String username, String attr, Object value, ApiResponseCallback callback) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put(attr, value);
		putAsync(username, data, callback);
	}

	private void putAsync(final String username, final Map<String, Object> data, final ApiResponseCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				ApiResponse response;
				try {
					response = apiRequest("PUT", "users/" + username, data);
				} catch (Exception e) {
					callback.onException(e);
					return;
				}
				callback.onResponse(response);
			}
		}).start();
	}

	private static Object attributeOf(EMUser user, String attr) {
		if ("nick".equals(attr)) {
			return user.getNick();
		} else if ("signature".equals(attr)) {
			return user.getSignature();
		} else if ("picture".equals(attr)) {
			return user.getAvatorUrl();
		} else if ("mobile".equals(attr)) {
			return user.getMobile();
		} else if ("email".equals(attr)) {
			return user.getEmail();
		}
		return user.getStringProperty(attr, null);
	}

	/**
	 * The user's name, nick, mobile, email, signature and picture (as avatar URL) go to the EMUser
	 * fields, "subPhoneList" (a JSON array, or its text) to its sub phones, and every property
	 * (those too) to its property map.
	 */
	public static EMUser createUserFromEntity(Entity entity) {
		EMUser user = new EMUser(entity.getStringProperty("username"));
		user.setNick(entity.getStringProperty("nick"));
		user.setMobile(entity.getStringProperty("mobile"));
		user.setEmail(entity.getStringProperty("email"));
		user.setSignature(entity.getStringProperty("signature"));
		user.setAvatorUrl(entity.getStringProperty("picture"));
		for (Map.Entry<String, Object> e : entity.getProperties().entrySet()) {
			if ("subPhoneList".equals(e.getKey())) {
				Object value = e.getValue();
				List<String> numbers = value instanceof String ? JSON.parseArray((String) value, String.class)
						: JSON.parseArray(JSON.toJSONString(value), String.class);
				List<EMUser.Phone> phones = new ArrayList<EMUser.Phone>();
				for (String number : numbers) {
					EMUser.Phone phone = new EMUser.Phone();
					phone.type = "sub_account";
					phone.phoneNumber = number;
					phones.add(phone);
				}
				if (!phones.isEmpty()) {
					user.addSubPhone(phones);
				}
			} else {
				user.setProperty(e.getKey(), e.getValue());
			}
		}
		return user;
	}
}
