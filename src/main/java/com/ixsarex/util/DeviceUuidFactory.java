package com.ixsarex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings.Secure;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * a UUID that stays the same for this device: made once from ANDROID_ID (or at random when it is
 * missing or the well-known broken value) and kept in the preferences.
 */
public class DeviceUuidFactory {

	protected static final String PREFS_FILE = "device_id.xml";
	protected static final String PREFS_DEVICE_ID = "device_id";

	// the ANDROID_ID many devices of one model share
	private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

	protected static UUID uuid;

	public DeviceUuidFactory(Context context) {
		if (uuid != null) {
			return;
		}
		synchronized (DeviceUuidFactory.class) {
			if (uuid != null) {
				return;
			}
			SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
			String id = prefs.getString(PREFS_DEVICE_ID, null);
			if (id != null) {
				uuid = UUID.fromString(id);
				return;
			}
			String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
			if (androidId != null && !BROKEN_ANDROID_ID.equals(androidId)) {
				try {
					uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
			} else {
				uuid = UUID.randomUUID();
			}
			prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}

}
