package com.easemob.user;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.ixsarex.chat.EMContact;
import com.ixsarex.exceptions.EMResourceNotExistException;
import com.ixsarex.util.PinYin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A CamTalk user. The fields are stored by EMUserDB column by column; everything else (sex, uid,
 * voip account, note, birthday, sub phones ...) lives in the property map, which EMUserDB keeps as
 * one JSON text and EaseMobUserConfig saves through the "properties" bean property.
 */
public class EMUser extends EMContact implements Cloneable {

	/** property that holds the sub phone list, as a JSON array of {type, phoneNumber} */
	private static final String PROPERTY_SUBPHONE = "property_subphone";

	public String signature;
	public String avatorUrl;
	public String avatorPath;
	public String email;
	public String mobile;
	public String telephone;
	public String organization;
	public String permissions;
	public String contactid;
	public boolean actived;

	private Map<String, Object> properties = new HashMap<String, Object>();

	/**
	 * One number of a user. type "main_account" marks the login name itself.
	 */
	public static class Phone {
		public String type;
		public String phoneNumber;

		public Phone() {
		}
	}

	public EMUser() {
	}

	public EMUser(String username) {
		super(username);
	}

	public void setUserName(String username) {
		setUsername(username);
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getAvatorUrl() {
		return avatorUrl;
	}

	public void setAvatorUrl(String avatorUrl) {
		this.avatorUrl = avatorUrl;
	}

	public String getAvatorPath() {
		return avatorPath;
	}

	public void setAvatorPath(String avatorPath) {
		this.avatorPath = avatorPath;
	}

	// sorting calls getHeader().compareTo, so a user without a header sorts under "#"
	@Override
	public String getHeader() {
		return header == null ? "#" : header;
	}

	/**
	 * the name shown in lists: the nick, or the username when there is no nick.
	 */
	private String getShowName() {
		return TextUtils.isEmpty(nick) ? (username == null ? "" : username) : nick;
	}

	/**
	 * pinyin of the shown name, for search ("张三" gives "zhang san").
	 */
	@JSONField(serialize = false)
	public String getPingyin() {
		try {
			return PinYin.getPinYin(getShowName());
		} catch (Exception e) {
			return getShowName();
		}
	}

	/**
	 * pinyin initials of the shown name ("张三" gives "zs").
	 */
	@JSONField(serialize = false)
	public String getPinyinHead() {
		try {
			return PinYin.getPinYinSimpleHeader(getShowName());
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * the sub phones, read from the property map; never null.
	 */
	@JSONField(serialize = false)
	public List<Phone> getSubPhone() {
		Object json = properties.get(PROPERTY_SUBPHONE);
		if (json == null) {
			return new ArrayList<Phone>();
		}
		List<Phone> list = JSON.parseArray(json.toString(), Phone.class);
		return list == null ? new ArrayList<Phone>() : list;
	}

	public void addSubPhone(List<Phone> phones) {
		List<Phone> list = getSubPhone();
		list.addAll(phones);
		properties.put(PROPERTY_SUBPHONE, JSON.toJSONString(list));
	}

	/**
	 * true when the number is one of this user's CamTalk numbers (its sub phones).
	 */
	public boolean isCamtalk(String number) {
		if (number == null) {
			return false;
		}
		for (Phone phone : getSubPhone()) {
			if (number.equals(phone.phoneNumber)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * list order: by header letter ("#" last), then by the pinyin of the shown name.
	 */
	public int compare(EMUser other) {
		String h1 = getHeader();
		String h2 = other.getHeader();
		if (!h1.equals(h2)) {
			if ("#".equals(h1)) {
				return 1;
			}
			if ("#".equals(h2)) {
				return -1;
			}
			return h1.compareTo(h2);
		}
		return getPingyin().compareTo(other.getPingyin());
	}

	@Override
	public EMUser clone() throws CloneNotSupportedException {
		EMUser user = (EMUser) super.clone();
		user.properties = new HashMap<String, Object>(properties);
		return user;
	}

	// the property map as a bean property, for EaseMobUserConfig's JSON round trip
	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties == null ? new HashMap<String, Object>() : properties;
	}

	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	private Object getPropertyValue(String key) throws EMResourceNotExistException {
		Object value = properties.get(key);
		if (value == null || JSONObject.NULL.equals(value)) {
			throw new EMResourceNotExistException("property not exist: " + key);
		}
		return value;
	}

	public String getStringProperty(String key) throws EMResourceNotExistException {
		return getPropertyValue(key).toString();
	}

	public String getStringProperty(String key, String def) {
		try {
			return getStringProperty(key);
		} catch (EMResourceNotExistException e) {
			return def;
		}
	}

	public long getLongProperty(String key) throws EMResourceNotExistException {
		Object value = getPropertyValue(key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return Long.parseLong(value.toString());
	}

	public boolean getBoolProperty(String key) throws EMResourceNotExistException {
		Object value = getPropertyValue(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return Boolean.parseBoolean(value.toString());
	}

	public boolean getBoolProperty(String key, boolean def) {
		try {
			return getBoolProperty(key);
		} catch (EMResourceNotExistException e) {
			return def;
		}
	}

	/**
	 * the property map as JSON text (EMUserDB's attributes column).
	 */
	@JSONField(serialize = false)
	public String getPropertiesJson() {
		return new JSONObject(properties).toString();
	}

	/**
	 * replaces the property map with the keys of the given JSON object.
	 */
	@JSONField(deserialize = false)
	public void setPropertiesJson(JSONObject json) {
		properties = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			properties.put(key, json.opt(key));
		}
	}

	public String dumpAttributes() {
		return "username:" + username + " nick:" + nick + " eid:" + eid + " mobile:" + mobile + " contactid:"
				+ contactid + " avatorUrl:" + avatorUrl + " attributes:" + getPropertiesJson();
	}
}
