/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: raw contacts and their data rows in SQLite, the Data views (all, phones, emails) with
 * display_name and contact_id, inserts, updates and deletes by id or selection, batches, and
 * change notices on the Data URI.
 */
package com.norleto.start;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

public class PhoneBookProvider extends ContentProvider {

	private SQLiteDatabase db;

	/** Installs a fresh, empty phone book; returns it. */
	public static PhoneBookProvider install() {
		return Robolectric.setupContentProvider(PhoneBookProvider.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			public void onCreate(SQLiteDatabase d) {
				d.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT,"
						+ " account_name TEXT, custom_ringtone TEXT, deleted INTEGER DEFAULT 0)");
				StringBuilder cols = new StringBuilder();
				for (int i = 1; i <= 15; i++) {
					cols.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
				}
				d.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
						+ " mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0" + cols + ")");
				String name = "(SELECT n.data1 FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = '"
						+ StructuredName.CONTENT_ITEM_TYPE + "' LIMIT 1)";
				d.execSQL("CREATE VIEW v_raw AS SELECT r.*, r._id AS contact_id, " + name + " AS display_name FROM raw_contacts r");
				d.execSQL("CREATE VIEW v_data AS SELECT d.*, r.contact_id, r.display_name, r.custom_ringtone, r.account_type"
						+ " FROM data d JOIN v_raw r ON r._id = d.raw_contact_id");
			}

			public void onUpgrade(SQLiteDatabase d, int o, int n) {
			}
		}.getWritableDatabase();
		return true;
	}

	/** Adds a contact with a display name and numbers as the phone's contacts app does; returns its raw id. */
	public long add(String name, String... numbers) {
		ContentValues raw = new ContentValues();
		raw.putNull("account_type");
		long id = db.insert("raw_contacts", null, raw);
		ContentValues v = new ContentValues();
		v.put("raw_contact_id", id);
		v.put("mimetype", StructuredName.CONTENT_ITEM_TYPE);
		v.put("data1", name);
		v.put("data2", name);
		db.insert("data", null, v);
		for (String number : numbers) {
			v.clear();
			v.put("raw_contact_id", id);
			v.put("mimetype", Phone.CONTENT_ITEM_TYPE);
			v.put("data1", number);
			v.put("data2", Phone.TYPE_MOBILE);
			db.insert("data", null, v);
		}
		notifyData();
		return id;
	}

	private void notifyData() {
		getContext().getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
	}

	private static boolean isRaw(Uri uri) {
		return "raw_contacts".equals(uri.getPathSegments().get(0));
	}

	/** The rows the URI names: by trailing id, and the phones / emails views by mimetype. */
	private static String where(Uri uri, String selection) {
		String last = uri.getLastPathSegment();
		String w = null;
		if (uri.getPathSegments().size() > 1 && last.matches("\\d+")) {
			w = "_id = " + last;
		} else if ("phones".equals(last)) {
			w = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";
		} else if ("emails".equals(last)) {
			w = "mimetype = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";
		}
		if (selection == null || selection.isEmpty()) {
			return w;
		}
		return w == null ? selection : "(" + w + ") AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return db.query(isRaw(uri) ? "v_raw" : "v_data", projection, where(uri, selection), args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insertOrThrow(isRaw(uri) ? "raw_contacts" : "data", null, values);
		notifyData();
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		int n = db.update(isRaw(uri) ? "raw_contacts" : "data", values, where(uri, selection), args);
		notifyData();
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int n;
		if (isRaw(uri)) {
			String w = where(uri, selection);
			db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts" + (w == null ? "" : " WHERE " + w) + ")", args);
			n = db.delete("raw_contacts", w, args);
		} else {
			n = db.delete("data", where(uri, selection), args);
		}
		notifyData();
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
