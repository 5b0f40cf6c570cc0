package com.norleto.start.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

/**
 * Reads phone numbers out of call intents.
 */
public class UriUtils {

	/**
	 * The number of a tel: or sip: URI (sip:user@host gives user; a tel: number is decoded and
	 * stripped of separators), or of a contacts data URI, whose phone number is looked up. Null
	 * when the intent has no usable URI.
	 */
	public static String extractNumberFromIntent(Intent intent, Context context) {
		if (intent == null) {
			return null;
		}
		Uri uri = intent.getData();
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		if ("tel".equals(scheme)) {
			String number = uri.getSchemeSpecificPart();
			return number == null ? null : PhoneNumberUtils.stripSeparators(number);
		}
		if ("sip".equals(scheme)) {
			String number = uri.getSchemeSpecificPart();
			if (number != null && number.contains("@")) {
				number = number.substring(0, number.indexOf('@'));
			}
			return TextUtils.isEmpty(number) ? null : number;
		}
		if ("content".equals(scheme) && ContactsContract.AUTHORITY.equals(uri.getAuthority())) {
			Cursor c = null;
			try {
				c = context.getContentResolver().query(uri,
						new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
				if (c != null && c.moveToFirst()) {
					return c.getString(0);
				}
			} catch (Exception e) {
				SMTLog.e("UriUtils", "cannot read " + uri + ": " + e);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return null;
	}
}
