/*
 * Reads and writes the Android system contacts through ContentResolver queries and
 * ContentProviderOperation batches, mapping Data-table rows to and from CMTContact_S,
 * CMTContactDetail and CMTALLContactDetail. Read paths either fill a caller-supplied SparseArray
 * keyed by raw contact id, or build one SparseArray per data kind keyed by Data row id. Write
 * paths first build operation lists and then hand them to applyBatch, usually through
 * bulkOperationExecute. UpdateSystemContactWithBatch overwrites rows matched by data id,
 * NetUpdateSystemContactWithBatch only adds values that are not stored yet, and
 * bulkSmallInsertContact creates raw contacts whose data rows back-reference them. The three-way
 * server merge runs deletes, then updates, then inserts in batches of at most 100 contacts, and
 * brackets the work with a success flag in SharedPreferencesUtil.
 */
package com.easemob.user.phonebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.easemob.user.CMTALLContactDetail;
import com.easemob.user.CMTContact;
import com.easemob.user.CMTContactDetail;
import com.easemob.user.CMTContact_S;
import com.easemob.user.ContactAccountData;
import com.easemob.user.EaseMobUserConfig;
import com.easemob.user.Sets;
import com.easemob.user.SharedPreferencesUtil;
import com.easemob.user.dao.DAOException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Keeps no instance fields, so instances are interchangeable; all state lives in the contacts
 * provider and in the SparseArrays that callers pass in or receive back.
 */
public class PhonebookDaoImp implements IPhonebookDao {

	private static final String TAG = "PhonebookDaoImp";

	/**
	 * Holds seventeen Data column names: MIMETYPE, IS_PRIMARY and DATA1 through DATA15.
	 */
	private static final HashSet<String> ALLOWED_DATA_COLUMNS = Sets
			.newHashSet(Data.MIMETYPE, Data.IS_PRIMARY, Data.DATA1, Data.DATA2,
					Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7,
					Data.DATA8, Data.DATA9, Data.DATA10, Data.DATA11,
					Data.DATA12, Data.DATA13, Data.DATA14, Data.DATA15);

	/**
	 * Fills contactsMap with one CMTContact_S per raw contact that has at least one phone row,
	 * reading phones and structured names in a single Data query. Entries already in the map are
	 * not cleared first; an entry whose key matches a raw contact is replaced. Any failure is
	 * rethrown as DAOException after the cursor is closed.
	 */
	@Override
	public void readContactsFromPhoneBookNew(
			SparseArray<CMTContact_S> contactsMap, boolean... filterPhone)
			throws DAOException {
		Log.i(TAG, "readContactsFromPhoneBookNew ");
		Cursor cursor = null;
		// Restricts the query to phone and structured-name rows; the two placeholders are bound in
		// order to the two content item types below.
		String where = "(" + Data.MIMETYPE + " = ? or " + Data.MIMETYPE
				+ " = ?)";
		String[] WhereParams = new String[] { Phone.CONTENT_ITEM_TYPE,
				StructuredName.CONTENT_ITEM_TYPE };
		Uri uri = Data.CONTENT_URI;
		try {
			ContentResolver cr = EaseMobUserConfig.getInstance().applicationContext
					.getContentResolver();
			// Sorting by display_name and then raw_contact_id keeps the rows of one raw contact
			// next to each other, which the tmpid change detection in the loop depends on.
			cursor = cr.query(uri, projection_getContractList, where,
					WhereParams, "display_name,raw_contact_id");
			if (cursor != null && cursor.getCount() > 0) {
				CMTContact_S contact = null;
				int tmpid = -1;
				while (cursor.moveToNext()) {
					// The projection is read by position: index 0 raw contact id, 1 mimetype, 2 to
					// 4 the first three value columns, 5 the Data row id.
					int rawContactId = cursor.getInt(0);
					String mimetype = cursor.getString(1);
					String data1 = cursor.getString(2);
					int data2 = cursor.getInt(3);
					String data3 = cursor.getString(4);
					long dataId = cursor.getLong(5);
					// rows come grouped by raw contact; a finished contact
					// without phone numbers is dropped
					if (tmpid != rawContactId) {
						// Example: rows for raw contact 5 (name, phone) then raw contact 7 (name
						// only). When the first row of 7 arrives, contact 5 has one phone and
						// stays; contact 7 is only checked by the test after the loop, where it is
						// removed.
						if (contact != null && contact.phones.size() == 0) {
							contactsMap.remove(tmpid);
						}
						contact = new CMTContact_S();
						contact.ID = rawContactId;
						contactsMap.put(rawContactId, contact);
					}
					tmpid = rawContactId;
					if (mimetype.equals(Phone.CONTENT_ITEM_TYPE)) {
						CMTContact.Phone phone = new CMTContact.Phone();
						phone.phoneNumber = data1;
						phone.type_phone = data2;
						phone.dataid = dataId;
						phone.label = data3;
						Log.i(TAG,
								"load contact from system count phone number is   "
										+ data1 + "  teype: " + data2
										+ " dataid: " + dataId + " label: "
										+ data3);
						// Compares by CMTContact.Phone equals, so a repeated phone row does not
						// add a second entry.
						if (!contact.phones.contains(phone)) {
							contact.phones.add(phone);
						}
					}
					if (mimetype.equals(StructuredName.CONTENT_ITEM_TYPE)) {
						// The value read from index 2 is only a placeholder here; it is replaced a
						// few lines down by the joined name parts. Middle name comes from index 6
						// because index 5 holds the data row id.
						contact.contact_note = cursor.getString(2);
						contact.firstName = cursor.getString(3);
						contact.lastName = cursor.getString(4);
						contact.middleName = cursor.getString(6);
						if (contact.firstName == null)
							contact.firstName = "";
						if (contact.contact_note == null)
							contact.contact_note = "";
						if (contact.lastName == null)
							contact.lastName = "";
						if (contact.middleName == null)
							contact.middleName = "";
						// Nulls were turned into empty strings first, so the join never shows
						// "null". Example: first "Ann", no middle, last "Lee" gives "Ann  Lee"
						// with two spaces.
						contact.contact_note = contact.firstName + " "
								+ contact.middleName + " " + contact.lastName;
						Log.i(TAG,
								"load contact from system count contact note value is  "
										+ contact.contact_note);
					}
				}
				// The final raw contact never sees an id change inside the loop, so its phone
				// check has to be repeated here.
				if (contact != null && contact.phones.size() == 0) {
					contactsMap.remove(tmpid);
				}
			}
			Log.i(TAG, "load contact from system count is  "
					+ contactsMap.size());
		} catch (Exception e) {
			e.printStackTrace();
			// Callers only see DAOException with a fixed message; the original exception goes to
			// the stack trace log.
			throw new DAOException("read contact from sys error");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Builds the contact map in two queries: first every phone row, then the structured names of
	 * the raw contacts found. Passing any filterPhone value keeps rows whose number is empty and
	 * loads names for all raw contacts. Errors are not thrown; the map is emptied instead.
	 */
	@Override
	public void readContactsFromPhoneBook(
			SparseArray<CMTContact_S> contactsMap, boolean... filterPhone) {
		Log.i(TAG, "readContactsFromPhoneBook ");
		// The map is rebuilt from scratch, so callers lose any entries they put in before the
		// call.
		contactsMap.clear();
		Cursor pCur = null;
		try {
			// get all phones and ids
			ContentResolver cr = EaseMobUserConfig.getInstance().applicationContext
					.getContentResolver();
			String ids = "";
			// Phone projection read by position: index 0 raw contact id, 1 number, 2 type, 3
			// label, 4 data row id.
			pCur = cr
					.query(Phone.CONTENT_URI, projectionPhones, null, null,
							null);
			if (pCur != null) {
				if (pCur.getCount() > 0) {
					while (pCur.moveToNext()) {
						String number = pCur.getString(1);
						int type_phone = pCur.getInt(2);
						String dataid = pCur.getString(4);
						String label_phone = null;
						// Type 0 is the custom phone type, the only case where the label column
						// carries meaning, so other types keep a null label.
						if (type_phone == 0) {
							label_phone = pCur.getString(3);
						}
						// skip empty numbers unless no filtering is requested
						if (number == null || number.trim().length() == 0) {
							if (filterPhone.length == 0) {
								continue;
							}
						}
						if (number != null) {
							// Normalizes the number before storing it. Example: "+86 (10) 123-45"
							// becomes "+86(10)123-45", then "+86(10)12345", then "0086(10)12345",
							// and finally "00861012345".
							number = number.replaceAll("\\s+", "");
							number = number.replaceAll("-", "");
							number = number.replace("+", "00");
							number = number.replaceAll("\\(", "");
							number = number.replaceAll("\\)", "");
						}
							// ids gets one entry per phone row, so a raw contact with two phones
							// appears twice, as in "5,5,7"; the IN clause below tolerates the
							// repeats.
							Integer id = pCur.getInt(0);
							if (ids.length() != 0)
								ids += (",");
							ids += (id);
							// The first phone of a raw contact creates its entry with empty names,
							// keyword set to the id text, and ID equal to the raw id.
							CMTContact_S contact = contactsMap.get(id);
							if (contact == null) {
								contact = new CMTContact_S();
								contact.firstName = "";
								contact.lastName = "";
								contact.keyword = String.valueOf(id);
								contact.ID = id;
								contactsMap.put(id, contact);
							}
							CMTContact.Phone phone = new CMTContact.Phone();
							phone.phoneNumber = number;
							phone.type_phone = type_phone;

								if (label_phone != null
										&& !label_phone.equals("")) {

									phone.label = label_phone;
								}
 
								// The data id is read as text and parsed; a value that cannot be
								// parsed throws, and the catch below then empties the whole map.
								phone.dataid = Long.parseLong(dataid);
							if (!contact.phones.contains(phone)) {
								contact.phones.add(phone);
							}
						}
					}
				
				pCur.close();
			}
			// get the structured names
			String selectArgs = "raw_contact_id IN (" + ids + ") AND "
					+ Contacts.Data.MIMETYPE + " = '"
					+ StructuredName.CONTENT_ITEM_TYPE + "'";
			// With a filter flag, the raw-contact restriction is dropped and names of every raw
			// contact are fetched; rows for ids without a map entry are skipped below.
			if (filterPhone.length != 0) {
				selectArgs = Contacts.Data.MIMETYPE + " = '"
						+ StructuredName.CONTENT_ITEM_TYPE + "'";

			}
			// Name projection read by position: index 0 raw contact id, 1 given name, 2 family
			// name, 3 prefix, 4 middle name.
			pCur = cr.query(Data.CONTENT_URI, projectionNames, selectArgs,
					null, null);
			if (pCur != null) {
				if (pCur.getCount() > 0) {
					while (pCur.moveToNext()) {
						Integer id = pCur.getInt(0);
						String fname = pCur.getString(1);
						String sname = pCur.getString(2);
						// 前缀
						@SuppressWarnings("unused")
						String prename = pCur.getString(3);
						String mname = pCur.getString(4);
						CMTContact_S contact = contactsMap.get(id);
						if (contact != null) {
							// Names were initialized to empty, so the first name row for a contact
							// is applied. A later row for the same contact is applied only if the
							// earlier one left both first and last empty.
							if (contact.firstName.length() == 0
									&& contact.lastName.length() == 0) {
								contact.firstName = fname;
								contact.lastName = sname;
								contact.middleName = mname;
								if (contact.firstName == null)
									contact.firstName = "";
								if (contact.contact_note == null)
									contact.contact_note = "";
								if (contact.lastName == null)
									contact.lastName = "";
								if (contact.middleName == null)
									contact.middleName = "";
								// Same joining as the phone-first reader. Example: "Bo", "",
								// "Chen" gives "Bo  Chen".
								contact.contact_note = contact.firstName + " "
										+ contact.middleName + " "
										+ contact.lastName;
							}
						}
					}
					pCur.close();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			e.printStackTrace();
			// Any failure leaves an empty map rather than a partial one, so callers cannot tell
			// "no contacts" from "read failed" except through the log.
			contactsMap.clear();
		} finally {
			if (pCur != null) {
				pCur.close();
			}
		}

	}

	/**
	 * Runs the update batch and narrows its long result to int: the number of applied operations,
	 * or -1 on failure.
	 */
	@Override
	public int updateContact(CMTALLContactDetail contact) {
		Log.i(TAG, "updateContact ");
		return (int) updateSystemContact(contact);
	}

	/**
	 * Inserts a single contact by reusing the bulk insert path; returns the new raw contact id
	 * taken from the first batch result, or -1 when the insert fails.
	 */
	@Override
	public long addContact(CMTALLContactDetail contact) {
		SparseArray<CMTALLContactDetail> arrays = new SparseArray<CMTALLContactDetail>();
		// The key only needs to be unique inside this one-entry array; the bulk insert iterates by
		// position.
		arrays.append(contact.getContact().ID, contact);
		try {
			return bulkSmallInsertContact(arrays);
		} catch (DAOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	@Override
	public int removeContact(String rawcontactid) {

		return (int) deleteSystemContact(rawcontactid);
	}

	/**
	 * Deletes one raw contact row by id and returns how many rows the provider reports deleted, or
	 * -1 when the call throws.
	 */
	public long deleteSystemContact(String rawcontactid) {
		// Parsing happens outside the try block, so a non-numeric id throws NumberFormatException
		// to the caller instead of returning -1.
		long rawid = Integer.parseInt(rawcontactid);
		Context context = EaseMobUserConfig.getInstance().applicationContext;
		long ret = -1;// delete systemContact faild
		try {
			// ContentUris.withAppendedId targets exactly one RawContacts row, so the null
			// selection does not widen the delete.
			ret = context.getContentResolver().delete(
					ContentUris.withAppendedId(
							ContactsContract.RawContacts.CONTENT_URI, rawid),
					null, null);
			Log.d("delete", "delete systemContact ret:  " + ret);
		} catch (Exception e) {
			Log.e(TAG, "deleteSystemContact exception:" + e.getMessage());
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Builds the overwrite batch for one contact and runs it; the result is the count of applied
	 * operations, -1 on a DAOException, or -1 when the batch is empty.
	 */
	public long updateSystemContact(CMTALLContactDetail contact) {
		Context context = EaseMobUserConfig.getInstance().applicationContext;
		ArrayList<ContentProviderOperation> opts = UpdateSystemContactWithBatch(
				contact.getContact().ID, contact);
		try {
			return bulkOperationExecute(opts, context);
		} catch (DAOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Builds, without running, the operations that make the stored raw contact match contact. Each
	 * existence check queries the provider immediately, so the list reflects the state at build
	 * time. Items with a known data id are overwritten in place; other items are inserted only
	 * when their main value is non-empty, except phones, which are always inserted.
	 */
	public ArrayList<ContentProviderOperation> UpdateSystemContactWithBatch(
			int rawContactId, CMTALLContactDetail contact) {
		Context context = EaseMobUserConfig.getInstance().applicationContext;
		ArrayList<ContentProviderOperation> opts = new ArrayList<ContentProviderOperation>();
		CMTContact_S contact_s = (CMTContact_S) contact.getContact();
		CMTContactDetail detail = contact.getDetail();
		// The no-dataid form of the check looks for any name row of this raw contact, so an
		// existing name is updated in place instead of adding a second one.
		if (SelectItemExistDataTable(rawContactId, context,
				StructuredName.CONTENT_ITEM_TYPE)) {
			opts.add(ContentProviderOperation
					.newUpdate(
							android.provider.ContactsContract.Data.CONTENT_URI)
					.withSelection(
							Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE
									+ "=?",
							new String[] { rawContactId + "",
									StructuredName.CONTENT_ITEM_TYPE })
					.withValue(StructuredName.GIVEN_NAME,
							contact_s.getFirstName())
					.withValue(StructuredName.FAMILY_NAME,
							contact_s.getLastName())
					.withValue(StructuredName.MIDDLE_NAME,
							contact_s.getMiddleName()).withYieldAllowed(true)
					.build());
		} else if (!TextUtils.isEmpty(contact_s.getFirstName())
				|| !TextUtils.isEmpty(contact_s.getLastName())) {
			// A missing name row is created only if a first or last name is given; a middle name
			// alone does not trigger the insert.
			opts.add(ContentProviderOperation
					.newInsert(
							android.provider.ContactsContract.Data.CONTENT_URI)
					.withValue(android.provider.ContactsContract.Data.RAW_CONTACT_ID,
							rawContactId)
					.withValue(
							android.provider.ContactsContract.Data.MIMETYPE,
							StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.GIVEN_NAME,
							contact_s.getFirstName())
					.withValue(StructuredName.FAMILY_NAME,
							contact_s.getLastName())
					.withValue(StructuredName.MIDDLE_NAME,
							contact_s.getMiddleName()).withYieldAllowed(true)
					.build());
		}

		// update phones
		for (int i = 0; i < contact_s.phones.size(); i++) {
			// A phone counts as stored when any Data row has its dataid as _ID; the check does not
			// look at raw contact or mimetype in this mode.
			if (SelectItemExistDataTable(rawContactId, context,
					Phone.CONTENT_ITEM_TYPE, contact_s.phones.get(i).dataid)) {
				// An update rewrites only the number; the phone's type and label stay as they are
				// stored.
				opts.add(ContentProviderOperation
						.newUpdate(
								android.provider.ContactsContract.Data.CONTENT_URI)
						.withSelection(
								android.provider.BaseColumns._ID + "=?",
								new String[] { contact_s.phones.get(i).dataid
										+ "" })
						.withValue(Phone.NUMBER,
								contact_s.phones.get(i).phoneNumber)
						.withYieldAllowed(true).build());
			} else {
				// Phones without a matching data row are inserted with number, type and label,
				// even when the number is empty.
				opts.add(ContentProviderOperation
						.newInsert(
								android.provider.ContactsContract.Data.CONTENT_URI)
						.withValue(android.provider.ContactsContract.Data.RAW_CONTACT_ID,
								rawContactId)
						.withValue(
								android.provider.ContactsContract.Data.MIMETYPE,
								Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.NUMBER,
								contact_s.phones.get(i).phoneNumber)
						.withValue(Phone.TYPE,
								contact_s.phones.get(i).type_phone)
						.withValue(Phone.LABEL, contact_s.phones.get(i).label)
						.withYieldAllowed(true).build());
			}

		}

		// update other detail
		if (detail != null) {
			// Email
			if (detail.EmailArray != null) {
				// Emails are visited in key order of the SparseArray; each becomes either an
				// address update on its data row or, for unknown ids, a new row.
				if (detail.EmailArray.size() >= 0) {
					for (int j = 0; j < detail.EmailArray.size(); j++) {
						CMTContactDetail.Email email = (CMTContactDetail.Email) detail.EmailArray
								.get(detail.EmailArray.keyAt(j));
						// Matching is by email.id against Data._ID, so the row is found even if
						// its mimetype differs.
						if (SelectItemExistDataTable(rawContactId, context,
								Email.CONTENT_ITEM_TYPE, email.id)) {
							opts.add(ContentProviderOperation
									.newUpdate(
											android.provider.ContactsContract.Data.CONTENT_URI)
									.withSelection(
											android.provider.BaseColumns._ID
													+ "=?",
											new String[] { email.id + "" })
									.withValue(Email.ADDRESS, email.emailAdress)
									.withYieldAllowed(true).build());
						} else {
							// An empty address is not inserted, but the update branch above does
							// write an empty address onto an existing row.
							if (!TextUtils.isEmpty(email.emailAdress))
								opts.add(ContentProviderOperation
										.newInsert(
												android.provider.ContactsContract.Data.CONTENT_URI)
										.withValue(
												android.provider.ContactsContract.Data.RAW_CONTACT_ID,
												rawContactId)
										.withValue(
												android.provider.ContactsContract.Data.MIMETYPE,
												Email.CONTENT_ITEM_TYPE)
										.withValue(Email.ADDRESS,
												email.emailAdress)
										.withValue(Email.TYPE, email.type)
										.withValue(Email.LABEL, email.label)
										.withYieldAllowed(true).build());
						}
					}
				}
			}
			// Event
			if (detail.EventArray != null) {
				if (detail.EventArray.size() >= 0) {
					for (int j = 0; j < detail.EventArray.size(); j++) {
						CMTContactDetail.Event event = (CMTContactDetail.Event) detail.EventArray
								.get(detail.EventArray.keyAt(j));
						// Events follow the email pattern: existing ids get their start date
						// rewritten, new non-empty dates are inserted with type and label.
						if (SelectItemExistDataTable(rawContactId, context,
								Event.CONTENT_ITEM_TYPE, event.id)) {
							opts.add(ContentProviderOperation
									.newUpdate(
											android.provider.ContactsContract.Data.CONTENT_URI)
									.withSelection(
											android.provider.BaseColumns._ID
													+ "=?",
											new String[] { event.id + "" })
									.withValue(Event.START_DATE, event.date)
									.withYieldAllowed(true).build());
						} else {
							if (!TextUtils.isEmpty(event.date))
								opts.add(ContentProviderOperation
										.newInsert(
												android.provider.ContactsContract.Data.CONTENT_URI)
										.withValue(
												android.provider.ContactsContract.Data.RAW_CONTACT_ID,
												rawContactId)
										.withValue(
												android.provider.ContactsContract.Data.MIMETYPE,
												Event.CONTENT_ITEM_TYPE)
										.withValue(Event.START_DATE, event.date)
										.withValue(Event.TYPE, event.type)
										.withValue(Event.LABEL, event.label)
										.withYieldAllowed(true).build());
						}
					}
				}
			}

			// Company
			if (detail.CompanyArray != null) {
				if (detail.CompanyArray.size() >= 0) {
					for (int j = 0; j < detail.CompanyArray.size(); j++) {
						CMTContactDetail.Company company = detail.CompanyArray
								.get(detail.CompanyArray.keyAt(j));
						// Companies follow the same pattern, writing only the company name on
						// update and name, type and label on insert.
						if (SelectItemExistDataTable(rawContactId, context,
								Organization.CONTENT_ITEM_TYPE, company.id)) {
							opts.add(ContentProviderOperation
									.newUpdate(
											android.provider.ContactsContract.Data.CONTENT_URI)
									.withSelection(
											android.provider.BaseColumns._ID
													+ "=?",
											new String[] { company.id + "" })
									.withValue(Organization.COMPANY,
											company.companyName)
									.withYieldAllowed(true).build());
						} else {
							if (!TextUtils.isEmpty(company.companyName))
								opts.add(ContentProviderOperation
										.newInsert(
												android.provider.ContactsContract.Data.CONTENT_URI)
										.withValue(
												android.provider.ContactsContract.Data.RAW_CONTACT_ID,
												rawContactId)
										.withValue(
												android.provider.ContactsContract.Data.MIMETYPE,
												Organization.CONTENT_ITEM_TYPE)
										.withValue(Organization.COMPANY,
												company.companyName)
										.withValue(Organization.TYPE,
												company.type)
										.withValue(Organization.LABEL,
												company.label)
										.withYieldAllowed(true).build());
						}
					}
				}
			}
			// address
			if (detail.AddressArray != null) {
				if (detail.AddressArray.size() >= 0) {
					for (int j = 0; j < detail.AddressArray.size(); j++) {
						CMTContactDetail.Address address = detail.AddressArray
								.get(detail.AddressArray.keyAt(j));
						// Addresses store only the formatted address; the individual postal fields
						// are not written in either branch.
						if (SelectItemExistDataTable(rawContactId, context,
								StructuredPostal.CONTENT_ITEM_TYPE, address.id)) {
							opts.add(ContentProviderOperation
									.newUpdate(
											android.provider.ContactsContract.Data.CONTENT_URI)
									.withSelection(
											android.provider.BaseColumns._ID
													+ "=?",
											new String[] { address.id + "" })
									.withValue(StructuredPostal.FORMATTED_ADDRESS, address.formattedAddress)
									.withYieldAllowed(true).build());
						} else {
							if (!TextUtils
									.isEmpty(address.formattedAddress))
								opts.add(ContentProviderOperation
										.newInsert(
												android.provider.ContactsContract.Data.CONTENT_URI)
										.withValue(
												android.provider.ContactsContract.Data.RAW_CONTACT_ID,
												rawContactId)
										.withValue(
												android.provider.ContactsContract.Data.MIMETYPE,
												StructuredPostal.CONTENT_ITEM_TYPE)
										.withValue(StructuredPostal.FORMATTED_ADDRESS,
												address.formattedAddress)
										.withValue(StructuredPostal.TYPE,
												address.type)
										.withValue(StructuredPostal.LABEL,
												address.label)
										.withYieldAllowed(true).build());
						}
					}
				}
			}

			// ringtone
			if (detail.custom_ringtone_uri != null
					&& !detail.custom_ringtone_uri.equals("")) {
				// The ringtone lives on the RawContacts row, not in Data, so it is updated through
				// the RawContacts URI by raw id.
				opts.add(ContentProviderOperation
						.newUpdate(RawContacts.CONTENT_URI)
						.withSelection(
								BaseColumns._ID + "=?",
								new String[] { String.valueOf(rawContactId) })
						.withValue(RawContacts.CUSTOM_RINGTONE,
								detail.custom_ringtone_uri)
						.withYieldAllowed(true).build());
			}
			// common photo--thumbnail
			if (detail.icons != null && detail.icons.length > 0) {

				// delete photo first
				if (SelectItemExistDataTable(rawContactId, context, "",
						detail.iconId)) {
					// The old photo row is found by iconId alone, because the empty mimetype is
					// ignored in the dataid form of the check. Its delete is queued before the
					// insert so that applyBatch runs them in that order.
					opts.add(ContentProviderOperation
							.newDelete(
									android.provider.ContactsContract.Data.CONTENT_URI)
							.withSelection(
									android.provider.BaseColumns._ID + "=?",
									new String[] { detail.iconId + "" })
							.withYieldAllowed(true).build());
				}

				// The photo bytes are inserted whenever icons is non-empty, whether or not an
				// older photo row was found.
				opts.add(ContentProviderOperation
						.newInsert(
								android.provider.ContactsContract.Data.CONTENT_URI)
						.withValue(android.provider.ContactsContract.Data.RAW_CONTACT_ID,
								rawContactId)
						.withValue(
								android.provider.ContactsContract.Data.MIMETYPE,
								Photo.CONTENT_ITEM_TYPE)
						.withValue(Photo.PHOTO, detail.icons)
						.withYieldAllowed(true).build());

			}
		}
		// Nothing has run yet; the caller decides whether to apply this list alone or merged into
		// a larger batch.
		return opts;
	}
	
	
	
	/**
	 * Builds an add-only batch for server data: a phone, email, event, company or address is
	 * inserted only when the raw contact has no row of that kind with the same stored value.
	 * Nothing is updated or deleted except the ringtone, and names and photos are not touched.
	 */
	public ArrayList<ContentProviderOperation> NetUpdateSystemContactWithBatch(
			int rawContactId, CMTALLContactDetail contact) {
		Context context = EaseMobUserConfig.getInstance().applicationContext;
		ArrayList<ContentProviderOperation> opts = new ArrayList<ContentProviderOperation>();
		CMTContact_S contact_s = (CMTContact_S) contact.getContact();
		CMTContactDetail detail = contact.getDetail();
	
		// update phones
		for (int i = 0; i < contact_s.phones.size(); i++) {
			// The match is an exact string compare on the stored value, so "123 45" and "12345"
			// count as different and the second form is inserted as another phone row.
			if (!NetSelectItemExistDataTable(rawContactId, context,
					Phone.CONTENT_ITEM_TYPE,Phone.NUMBER,contact_s.phones.get(i).phoneNumber)) {
				opts.add(ContentProviderOperation
						.newInsert(
								android.provider.ContactsContract.Data.CONTENT_URI)
						.withValue(android.provider.ContactsContract.Data.RAW_CONTACT_ID,
								rawContactId)
						.withValue(
								android.provider.ContactsContract.Data.MIMETYPE,
								Phone.CONTENT_ITEM_TYPE)
						.withValue(Phone.NUMBER,
								contact_s.phones.get(i).phoneNumber)
						.withValue(Phone.TYPE,
								contact_s.phones.get(i).type_phone)
						.withValue(Phone.LABEL, contact_s.phones.get(i).label)
						.withYieldAllowed(true).build());
			} 
		}

		// update other detail
		if (detail != null) {
			// Email
			if (detail.EmailArray != null) {
				if (detail.EmailArray.size() >= 0) {
					for (int j = 0; j < detail.EmailArray.size(); j++) {
						CMTContactDetail.Email email = (CMTContactDetail.Email) detail.EmailArray
								.get(detail.EmailArray.keyAt(j));
						// Empty addresses are skipped before the lookup, which also avoids a query
						// with an empty value.
						if (!TextUtils.isEmpty(email.emailAdress)
								&& !NetSelectItemExistDataTable(rawContactId, context,
										Email.CONTENT_ITEM_TYPE,Email.ADDRESS, email.emailAdress)) {

								opts.add(ContentProviderOperation
										.newInsert(
												android.provider.ContactsContract.Data.CONTENT_URI)
										.withValue(
												android.provider.ContactsContract.Data.RAW_CONTACT_ID,
												rawContactId)
										.withValue(
												android.provider.ContactsContract.Data.MIMETYPE,
												Email.CONTENT_ITEM_TYPE)
										.withValue(Email.ADDRESS,
												email.emailAdress)
										.withValue(Email.TYPE, email.type)
										.withValue(Email.LABEL, email.label)
										.withYieldAllowed(true).build());
						}
						
					}
				}
			}
			// Event
			if (detail.EventArray != null) {
				if (detail.EventArray.size() >= 0) {
					for (int j = 0; j < detail.EventArray.size(); j++) {
						CMTContactDetail.Event event = (CMTContactDetail.Event) detail.EventArray
								.get(detail.EventArray.keyAt(j));
						// Event dates are compared as stored text, so the same day written in
						// another format is inserted again.
						if (!TextUtils.isEmpty(event.date)
								&& !NetSelectItemExistDataTable(rawContactId, context,
										Event.CONTENT_ITEM_TYPE,Event.START_DATE, event.date)) {
							
								opts.add(ContentProviderOperation
										.newInsert(
												android.provider.ContactsContract.Data.CONTENT_URI)
										.withValue(
												android.provider.ContactsContract.Data.RAW_CONTACT_ID,
												rawContactId)
										.withValue(
												android.provider.ContactsContract.Data.MIMETYPE,
												Event.CONTENT_ITEM_TYPE)
										.withValue(Event.START_DATE, event.date)
										.withValue(Event.TYPE, event.type)
										.withValue(Event.LABEL, event.label)
										.withYieldAllowed(true).build());
						}
					}
				}
			}

			// Company
			if (detail.CompanyArray != null) {
				if (detail.CompanyArray.size() >= 0) {
					for (int j = 0; j < detail.CompanyArray.size(); j++) {
						CMTContactDetail.Company company = detail.CompanyArray
								.get(detail.CompanyArray.keyAt(j));
						// Company and address entries use the same guard: non-empty value and no
						// equal DATA1 value under this raw contact and mimetype.
						if (!TextUtils.isEmpty(company.companyName)
								&& !NetSelectItemExistDataTable(rawContactId, context,
										Organization.CONTENT_ITEM_TYPE,Organization.COMPANY, company.companyName)) {
								opts.add(ContentProviderOperation
										.newInsert(
												android.provider.ContactsContract.Data.CONTENT_URI)
										.withValue(
												android.provider.ContactsContract.Data.RAW_CONTACT_ID,
												rawContactId)
										.withValue(
												android.provider.ContactsContract.Data.MIMETYPE,
												Organization.CONTENT_ITEM_TYPE)
										.withValue(Organization.COMPANY,
												company.companyName)
										.withValue(Organization.TYPE,
												company.type)
										.withValue(Organization.LABEL,
												company.label)
										.withYieldAllowed(true).build());
						}
					}
				}
			}
			// address
			if (detail.AddressArray != null) {
				if (detail.AddressArray.size() >= 0) {
					for (int j = 0; j < detail.AddressArray.size(); j++) {
						CMTContactDetail.Address address = detail.AddressArray
								.get(detail.AddressArray.keyAt(j));
						if (!TextUtils
								.isEmpty(address.formattedAddress)
								&&!NetSelectItemExistDataTable(rawContactId, context,
										StructuredPostal.CONTENT_ITEM_TYPE,StructuredPostal.FORMATTED_ADDRESS, address.formattedAddress)) {
								opts.add(ContentProviderOperation
										.newInsert(
												android.provider.ContactsContract.Data.CONTENT_URI)
										.withValue(
												android.provider.ContactsContract.Data.RAW_CONTACT_ID,
												rawContactId)
										.withValue(
												android.provider.ContactsContract.Data.MIMETYPE,
												StructuredPostal.CONTENT_ITEM_TYPE)
										.withValue(StructuredPostal.FORMATTED_ADDRESS,
												address.formattedAddress)
										.withValue(StructuredPostal.TYPE,
												address.type)
										.withValue(StructuredPostal.LABEL,
												address.label)
										.withYieldAllowed(true).build());
						}
					}
				}
			}

			// ringtone
			if (detail.custom_ringtone_uri != null
					&& !detail.custom_ringtone_uri.equals("")) {
				// The ringtone is the one field the merge overwrites, whenever the server detail
				// carries a non-empty value.
				opts.add(ContentProviderOperation
						.newUpdate(RawContacts.CONTENT_URI)
						.withSelection(
								BaseColumns._ID + "=?",
								new String[] { String.valueOf(rawContactId) })
						.withValue(RawContacts.CUSTOM_RINGTONE,
								detail.custom_ringtone_uri)
						.withYieldAllowed(true).build());
			}
		}
		return opts;
	}
	/**
	 * Applies opts as one batch under the contacts authority and returns the number of results, or
	 * -1 when none came back, as with an empty list. Remote and operation failures become
	 * DAOException.
	 */
	public int bulkOperationExecute(ArrayList<ContentProviderOperation> opts,
			Context context) throws DAOException {
		int flag = -1;
		try {
			ContentProviderResult[] results = context.getContentResolver()
					.applyBatch(ContactsContract.AUTHORITY, opts);
			// One result is produced per operation, so the count equals opts.size() after a
			// successful apply.
			if (results.length != 0) {
				flag = results.length;
			}
		} catch (RemoteException e) {
			throw new DAOException("delete contact from server error!");
		} catch (OperationApplicationException e) {
			throw new DAOException("delete contact from server error!");
		} finally {
			Uri uri = null;
			// The finally block notifies observers even when the batch failed. It sends one
			// notification per run of consecutive operations on the same URI; for example, URIs
			// Data, Data, RawContacts, Data give three notifications.
			for (ContentProviderOperation opt : opts) {
				if (!opt.getUri().equals(uri)) {
					uri = opt.getUri();
					context.getContentResolver().notifyChange(opt.getUri(),
							null);
				}
			}
		}
		return flag;
	}

	/**
	 * Returns whether a matching Data row exists. Without dataid it matches raw contact and
	 * mimetype; with dataid it matches only _ID = dataid[0], and further dataid values are
	 * ignored.
	 */
	public boolean SelectItemExistDataTable(long rawContactId, Context context,
			String mimetype, long... dataid) {
		boolean flag = false;
		Cursor cursor = null;
		String Where;
		String[] WhereParams;
		if (dataid.length == 0) {
			Where = Contacts.Data.RAW_CONTACT_ID + " = ?" + " AND "
					+ Contacts.Data.MIMETYPE + " = ?";
			WhereParams = new String[] { rawContactId + "", mimetype };
		} else {
			// In this mode rawContactId and mimetype play no part, so any row with that id passes,
			// whatever contact or kind it belongs to.
			long id = dataid[0];
			Where = Contacts.Data._ID + " = ?";
			WhereParams = new String[] { id + "" };
		}
		try {
			cursor = context.getContentResolver().query(Data.CONTENT_URI, null,
					Where, WhereParams, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					flag = true;
				}
			}
		} catch (Exception e) {
			// A failed query is reported as "not found", which makes callers queue an insert
			// instead of an update.
			flag = false;
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return flag;
	}
	
	
	/**
	 * Returns whether the raw contact already has a row of the given mimetype whose DATA1 equals
	 * data. DATA1 is the column where phone numbers, email addresses, event dates, company names
	 * and formatted addresses are stored.
	 */
	public boolean NetSelectItemExistDataTable(long rawContactId, Context context,
			String mimetype,String key,String data) {
		boolean flag = false;
		Cursor cursor = null;
		String Where;
		String[] WhereParams;
			// All three values are bound as parameters, so the value text is never spliced into
			// the SQL.
			Where = Contacts.Data.RAW_CONTACT_ID + " = ?" + " AND "
					+ Contacts.Data.MIMETYPE + " = ?" +" and "+ Data.DATA1+" = ?";
			WhereParams = new String[] { rawContactId + "", mimetype,data };

		try {
			cursor = context.getContentResolver().query(Data.CONTENT_URI, null,
					Where, WhereParams, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					flag = true;
				}
			}
		} catch (Exception e) {
			flag = false;
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return flag;
	}

	/**
	 * get contact detail
	 */
	@Override
	public CMTContactDetail loadContactDetail(String rawContactId) {
		// Assembles a full detail by running one query per data kind; each of the eleven getters
		// below opens and closes its own cursor. Kinds with no rows stay null rather than empty. A
		// non-numeric rawContactId throws NumberFormatException from the first parse.
		CMTContactDetail detail = new CMTContactDetail();
		Context context = EaseMobUserConfig.getInstance().applicationContext;
		detail.EmailArray = getEmailList(Integer.parseInt(rawContactId),
				context.getContentResolver());
		detail.AddressArray = getAddressList(Integer.parseInt(rawContactId),
				context.getContentResolver());
		detail.CompanyArray = getCompanyList(Integer.parseInt(rawContactId),
				context.getContentResolver());
		detail.EventArray = getEventList(Integer.parseInt(rawContactId),
				context.getContentResolver());
		// The id is stored as the caller's string, not the parsed number.
		detail.RawContactId = rawContactId;
		detail.signature = getSignatureString(Integer.parseInt(rawContactId),
				context.getContentResolver());
		detail.custom_ringtone_uri = getRingtone_url(
				Integer.parseInt(rawContactId), context.getContentResolver());
		// Stays -1 when the raw contact has no photo row.
		detail.iconId = getContactPhoto_DataID(
				Integer.parseInt(rawContactId), context.getContentResolver());
		detail.MemberShipArray = getMemberShipArray(
				Integer.parseInt(rawContactId), context.getContentResolver());
		detail.NicknameArray = getNickNameArray(
				Integer.parseInt(rawContactId), context.getContentResolver());
		detail.RelationArray = getRelationArray(
				Integer.parseInt(rawContactId), context.getContentResolver());
		detail.IMArray = getIMArray(Integer.parseInt(rawContactId),
				context.getContentResolver());
		detail.WebsiteArray = getWebSiteArray(Integer.parseInt(rawContactId),
				context.getContentResolver());
		return detail;
	}

	/**
	 * Returns this raw contact's emails keyed by data id, or null when there are none. On a
	 * failure mid-read, the entries built so far are returned.
	 */
	public SparseArray<CMTContactDetail.Email> getEmailList(long rawContactId,
			ContentResolver CR) {
		SparseArray<CMTContactDetail.Email> emailArray = null;
		Cursor cursor = null;
		try {
			cursor = CR.query(Email.CONTENT_URI, projection_getEmailList,
					Data.RAW_CONTACT_ID + " = ?",
					new String[] { rawContactId + "" }, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						// The array is created only when a row arrives, which is why "no emails"
						// comes back as null.
						if (emailArray == null)
							emailArray = new SparseArray<CMTContactDetail.Email>();
						// Projection read by position: index 0 address, 1 type, 2 label, 3 data
						// row id.
						String emailAddress = cursor.getString(0);
						int emailType = cursor.getInt(1);
						long id = cursor.getLong(3);
						CMTContactDetail.Email email;
						// Type 0 is the custom type, so the label text is passed in place of the
						// numeric type.
						if (emailType == 0) {
							String emailCustomLabel = cursor.getString(2);
							email = new CMTContactDetail.Email(id,
									emailCustomLabel, emailAddress);
						} else {
							email = new CMTContactDetail.Email(id, emailType,
									emailAddress);
						}

						// The data id is narrowed to int for the SparseArray key; ids beyond the
						// int range would wrap.
						emailArray.put((int) id, email);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return emailArray;

	}

	/**
	 * Returns the organization rows of a raw contact keyed by data id, or null when there are
	 * none. Projection order: 0 company, 1 type, 2 department, 3 label, 4 data id.
	 */
	public SparseArray<CMTContactDetail.Company> getCompanyList(
			long rawContactId, ContentResolver CR) {
		SparseArray<CMTContactDetail.Company> CompanyArray = null;
		Cursor cursor = null;
		String Where = Contacts.Data.RAW_CONTACT_ID + " = ?" + " AND "
				+ Contacts.Data.MIMETYPE + " = ?";
		String[] WhereParams = new String[] { rawContactId + "",
				Organization.CONTENT_ITEM_TYPE };
		try {
			cursor = CR.query(Data.CONTENT_URI,
					projection_getOrganizationList, Where, WhereParams, null);

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						if (CompanyArray == null)
							CompanyArray = new SparseArray<CMTContactDetail.Company>();
						String company = cursor.getString(0);
						int type = cursor.getInt(1);
						@SuppressWarnings("unused")
						String dept = cursor.getString(2);
						long dataId = cursor.getLong(4);
						CMTContactDetail.Company com;
						if (type == 0) {

							String customLabel = cursor.getString(3);
							com = new CMTContactDetail.Company(dataId,
									customLabel, company);

						} else {
							com = new CMTContactDetail.Company(dataId, type,
									company);
						}
						CompanyArray.put((int) dataId, com);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return CompanyArray;

	}

	/**
	 * Returns the postal rows keyed by data id, or null. Only index 0, the formatted address, type
	 * at 7, label at 8 and id at 9 are kept; the postal parts in between are read and dropped.
	 */
	public SparseArray<CMTContactDetail.Address> getAddressList(
			long rawContactId, ContentResolver CR) {
		SparseArray<CMTContactDetail.Address> addressArray = null;
		Cursor cursor = null;
		String Where = Contacts.Data.RAW_CONTACT_ID + " = ?" + " AND "
				+ Contacts.Data.MIMETYPE + " = ?";
		String[] WhereParams = new String[] { rawContactId + "",
				StructuredPostal.CONTENT_ITEM_TYPE };
		try {
			cursor = CR.query(Data.CONTENT_URI, projection_getAddressList,
					Where, WhereParams, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						if (addressArray == null)
							addressArray = new SparseArray<CMTContactDetail.Address>();
						String formattedAddress = cursor.getString(0);
						@SuppressWarnings("unused")
						String POBox = cursor.getString(1);
						@SuppressWarnings("unused")
						String Street = cursor.getString(2);
						@SuppressWarnings("unused")
						String City = cursor.getString(3);
						@SuppressWarnings("unused")
						String State = cursor.getString(4);
						@SuppressWarnings("unused")
						String PostalCode = cursor.getString(5);
						@SuppressWarnings("unused")
						String Country = cursor.getString(6);
						int type = cursor.getInt(7);
						long id = cursor.getLong(9);
						CMTContactDetail.Address address;
						if (type == 0) {
							String customLabel = cursor.getString(8);
							address = new CMTContactDetail.Address(id,
									customLabel, formattedAddress);

						} else {
							address = new CMTContactDetail.Address(id, type,
									formattedAddress);
						}
						addressArray.put((int) id, address);
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}
		return addressArray;

	}

	/**
	 * Returns the event rows keyed by data id, or null. Projection order: 0 type, 1 start date, 2
	 * data id, 3 label.
	 */
	public SparseArray<CMTContactDetail.Event> getEventList(long rawContactId,
			ContentResolver CR) {
		SparseArray<CMTContactDetail.Event> EventArray = null;
		Cursor cursor = null;
		String Where = Contacts.Data.RAW_CONTACT_ID + " = ?" + " AND "
				+ Contacts.Data.MIMETYPE + " = ?";
		String[] WhereParams = new String[] { rawContactId + "",
				Event.CONTENT_ITEM_TYPE };
		try {
			cursor = CR.query(Data.CONTENT_URI, projection_getEventList,
					Where, WhereParams, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					// Unlike email, company and address, the array is created as soon as the
					// cursor has rows.
					EventArray = new SparseArray<CMTContactDetail.Event>();
					while (cursor.moveToNext()) {
						int type = cursor.getInt(0);
						long dataid = cursor.getInt(2);
						String date = cursor.getString(1);
						CMTContactDetail.Event event;
						if (type == 0) {
							String customLabel = cursor.getString(3);
							event = new CMTContactDetail.Event(dataid,
									customLabel, date);
						} else {
							event = new CMTContactDetail.Event(dataid, type,
									date);
						}
						EventArray.put((int) dataid, event);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return EventArray;

	}

	/**
	 * @param rawContactId
	 * @param CR
	 * @return SparseArray<MemberShip>
	 * @Description: get the group memberships of a raw contact
	 */
	public SparseArray<CMTContactDetail.MemberShip> getMemberShipArray(
			long rawContactId, ContentResolver CR) {
		// Projection order: index 0 group row id, 1 data id; every membership keeps its group id
		// as text.
		SparseArray<CMTContactDetail.MemberShip> Memberships = null;
		Cursor cursor = null;
		String Where = Contacts.Data.RAW_CONTACT_ID + " = ?" + " AND "
				+ Contacts.Data.MIMETYPE + " = ?";
		String[] WhereParams = new String[] { rawContactId + "",
				GroupMembership.CONTENT_ITEM_TYPE };
		try {
			cursor = CR.query(Data.CONTENT_URI, projection_getMebmerShipList,
					Where, WhereParams, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					Memberships = new SparseArray<CMTContactDetail.MemberShip>();
					while (cursor.moveToNext()) {
						long dataid = cursor.getInt(1);
						String group_row_id = cursor.getString(0);
						CMTContactDetail.MemberShip membership = new CMTContactDetail.MemberShip(
								dataid, group_row_id);
						Memberships.put((int) dataid, membership);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return Memberships;

	}

	/**
	 * Returns nicknames keyed by data id, or null. Projection order: 0 data id, 1 name, 2 type, 3
	 * label, with type 0 taking the label.
	 */
	public SparseArray<CMTContactDetail.Nickname> getNickNameArray(
			long rawContactId, ContentResolver CR) {
		SparseArray<CMTContactDetail.Nickname> nicknames = null;
		Cursor cursor = null;
		String Where = Contacts.Data.RAW_CONTACT_ID + " = ?" + " AND "
				+ Contacts.Data.MIMETYPE + " = ?";
		String[] WhereParams = new String[] { rawContactId + "",
				Nickname.CONTENT_ITEM_TYPE };
		try {
			cursor = CR.query(Data.CONTENT_URI, projection_getNickNameList,
					Where, WhereParams, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					nicknames = new SparseArray<CMTContactDetail.Nickname>();
					while (cursor.moveToNext()) {
						long dataid = cursor.getInt(0);
						int type = cursor.getInt(2);
						String name = cursor.getString(1);
						CMTContactDetail.Nickname nickname;
						if (type == 0) {
							String customLabel = cursor.getString(3);
							nickname = new CMTContactDetail.Nickname(dataid,
									customLabel, name);
						} else {
							nickname = new CMTContactDetail.Nickname(dataid,
									type, name);
						}
						nicknames.put((int) dataid, nickname);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return nicknames;
	}

	/**
	 * Returns websites keyed by data id, or null, using the same column layout as nicknames: id,
	 * url, type, label.
	 */
	public SparseArray<CMTContactDetail.Website> getWebSiteArray(
			long rawContactId, ContentResolver CR) {
		SparseArray<CMTContactDetail.Website> websites = null;
		Cursor cursor = null;
		String Where = Contacts.Data.RAW_CONTACT_ID + " = ?" + " AND "
				+ Contacts.Data.MIMETYPE + " = ?";
		String[] WhereParams = new String[] { rawContactId + "",
				Website.CONTENT_ITEM_TYPE };
		try {
			cursor = CR.query(Data.CONTENT_URI, projection_getWebSiteList,
					Where, WhereParams, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					websites = new SparseArray<CMTContactDetail.Website>();
					while (cursor.moveToNext()) {
						long dataid = cursor.getInt(0);
						int type = cursor.getInt(2);
						String url = cursor.getString(1);
						CMTContactDetail.Website website;
						if (type == 0) {
							String customLabel = cursor.getString(3);
							website = new CMTContactDetail.Website(dataid,
									customLabel, url);
						} else {
							website = new CMTContactDetail.Website(dataid,
									type, url);
						}

						websites.put((int) dataid, website);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return websites;

	}

	/**
	 * Returns relations keyed by data id, or null; the relation name is at index 1, and type 0
	 * takes the custom label from index 3.
	 */
	public SparseArray<CMTContactDetail.Relation> getRelationArray(
			long rawContactId, ContentResolver CR) {
		SparseArray<CMTContactDetail.Relation> relations = null;
		Cursor cursor = null;
		String Where = Contacts.Data.RAW_CONTACT_ID + " = ?" + " AND "
				+ Contacts.Data.MIMETYPE + " = ?";
		String[] WhereParams = new String[] { rawContactId + "",
				Relation.CONTENT_ITEM_TYPE };
		try {
			cursor = CR.query(Data.CONTENT_URI, projection_getRelationList,
					Where, WhereParams, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					relations = new SparseArray<CMTContactDetail.Relation>();
					while (cursor.moveToNext()) {
						long dataid = cursor.getInt(0);
						int type = cursor.getInt(2);
						String name = cursor.getString(1);
						CMTContactDetail.Relation relation;
						if (type == 0) {
							String customLabel = cursor.getString(3);
							relation = new CMTContactDetail.Relation(dataid,
									customLabel, name);
						} else {
							relation = new CMTContactDetail.Relation(dataid,
									type, name);
						}
						relations.put((int) dataid, relation);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return relations;

	}

	/**
	 * Returns IM rows keyed by data id, or null. Indices: 0 id, 1 handle, 2 type, 3 label, 4
	 * protocol, 5 custom protocol.
	 */
	public SparseArray<CMTContactDetail.IM> getIMArray(long rawContactId,
			ContentResolver CR) {
		SparseArray<CMTContactDetail.IM> IMs = null;
		Cursor cursor = null;
		String Where = Contacts.Data.RAW_CONTACT_ID + " = ?" + " AND "
				+ Contacts.Data.MIMETYPE + " = ?";
		String[] WhereParams = new String[] { rawContactId + "",
				Im.CONTENT_ITEM_TYPE };
		try {
			cursor = CR.query(Data.CONTENT_URI, projection_getIMList, Where,
					WhereParams, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					IMs = new SparseArray<CMTContactDetail.IM>();
					while (cursor.moveToNext()) {
						long dataid = cursor.getInt(0);
						int type = cursor.getInt(2);
						String data = cursor.getString(1);
						String protocol = cursor.getString(4);
						CMTContactDetail.IM im;
						if (type == 0) {
							String customLabel = cursor.getString(3);
							im = new CMTContactDetail.IM(dataid, customLabel,
									data);
						} else {
							im = new CMTContactDetail.IM(dataid, type, data);
						}
						// Compares the protocol as text against PROTOCOL_CUSTOM. Otherwise the
						// protocol is parsed as an int, so a null protocol throws and the catch
						// returns the entries read so far.
						if (String.valueOf(Im.PROTOCOL_CUSTOM).equals(protocol)) {
							String custom_protocol = cursor.getString(5);
							im.setProtocol(custom_protocol);
						} else {
							im.setProtocol(Integer.parseInt(protocol));
						}
						IMs.put((int) dataid, im);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return IMs;

	}

	/**
	 * Returns the note text of the raw contact, or null when there is no note row or the query
	 * fails.
	 */
	public String getSignatureString(int rawContactId, ContentResolver CR) {
		String note = null;
		Cursor cursor = null;
		String Where = Contacts.Data.RAW_CONTACT_ID + " = ?" + " AND "
				+ Contacts.Data.MIMETYPE + " = ?";
		String[] WhereParams = new String[] { rawContactId + "",
				Note.CONTENT_ITEM_TYPE };
		try {

			cursor = CR.query(Data.CONTENT_URI, projection_getNoteList, Where,
					WhereParams, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					// With several note rows, the last one read wins.
					while (cursor.moveToNext()) {
						note = cursor.getString(0);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}

		return note;
	}

	/**
	 * Reads CUSTOM_RINGTONE from the RawContacts row itself; returns null when the row is missing
	 * or has no ringtone.
	 */
	public String getRingtone_url(int rawContactId, ContentResolver CR) {
		String uri = null;
		Cursor cursor = null;
		String where = BaseColumns._ID + "=?";
		String[] WhereParams = new String[] { rawContactId + "" };
		try {

			cursor = CR.query(RawContacts.CONTENT_URI,
					new String[] { RawContacts.CUSTOM_RINGTONE }, where,
					WhereParams, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {

					cursor.moveToFirst();
					uri = cursor.getString(0);

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return uri;
	}

	/**
	 * Returns the _ID of the first photo row, or -1 when there is none or the query fails.
	 */
	public long getContactPhoto_DataID(int rawContactId, ContentResolver CR) {
		long dataID = -1;
		Cursor cursor = null;
		String Where = Contacts.Data.RAW_CONTACT_ID + " = ?" + " AND "
				+ Contacts.Data.MIMETYPE + " = ?";
		String[] WhereParams = new String[] { rawContactId + "",
				Photo.CONTENT_ITEM_TYPE };
		try {
			cursor = CR.query(Data.CONTENT_URI,
					new String[] { BaseColumns._ID }, Where, WhereParams, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					if (cursor.moveToNext()) {
						dataID = Long.parseLong(cursor.getString(0));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return dataID;
	}

	/**
	 * set the phone number's type to custom with the given label
	 * 
	 * @param type
	 *            the custom label stored for the phone number.
	 * @param rawId
	 *            the contact's rawid by the phoen number get it.
	 * @param mobile
	 *            the phone number that you wan to choose type
	 * 
	 * @return -1
	 */
	@Override
	public long updatePhoneType(String type, int rawId, String mobile) {
		// Stays -1 on every path, since the batch result is never read.
		long res = -1;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Every phone row of this raw contact whose stored number equals mobile exactly gets type
		// 0, the custom type, with the given text as its label.
		ops.add(ContentProviderOperation
				.newUpdate(Data.CONTENT_URI)
				.withSelection(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=? AND " + Phone.NUMBER + "=?", new String[] {String.valueOf(rawId), Phone.CONTENT_ITEM_TYPE, mobile})
				.withValue(Phone.TYPE, 0)
				.withValue(Phone.LABEL, type)
				.withYieldAllowed(true).build());
		// Failures are swallowed, so a caller cannot tell whether any row changed.
		try {
			EaseMobUserConfig.getInstance().applicationContext.getContentResolver()
					.applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {

		}
		return res;
	}

	/**
	 * Deletes the Data row with this id, whatever its kind. Returns dataId when the batch ran,
	 * even if no row matched, and -1 when it threw.
	 */
	@Override
	public long deletePhoneNumberByDataId(long dataId) {
		long res = dataId;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newDelete(
				android.provider.ContactsContract.Data.CONTENT_URI)
				.withSelection(
						android.provider.BaseColumns._ID + "=?",
						new String[] { dataId + "" }).withYieldAllowed(true)
				.build());
		ContentResolver contentResolver = EaseMobUserConfig.getInstance().applicationContext
				.getContentResolver();
		try {
			contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (RemoteException e) {
			e.printStackTrace();
			res = -1;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			res = -1;
		}
		return res;
	}

	/**
	 * Builds one batch that deletes the raw contacts in raw_contactList and then overwrites each
	 * contact in mergeContacts. Returns the result count, or -1 if the batch failed or was empty.
	 */
	@Override
	public int bulkMergeContact(SparseArray<CMTALLContactDetail> mergeContacts,
			HashSet<Integer> raw_contactList) {
		int flag = -1;
		Context context = EaseMobUserConfig.getInstance().applicationContext;
		ArrayList<ContentProviderOperation> opts = new ArrayList<ContentProviderOperation>();
		// The existence checks inside UpdateSystemContactWithBatch run while the list is built,
		// before any queued delete has taken effect.
		opts.addAll(mergeContactWithDelete(raw_contactList));
		for (int i = 0; i < mergeContacts.size(); i++) {
			CMTALLContactDetail contact = mergeContacts.get(mergeContacts
					.keyAt(i));
			opts.addAll(UpdateSystemContactWithBatch(contact.getContact().ID,
					contact));
		}
		try {
			flag = bulkOperationExecute(opts, context);
		} catch (DAOException e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * @param list
	 * @return ArrayList<ContentProviderOperation>
	 * @Description: build the delete operations for the given raw contact ids
	 */
	public ArrayList<ContentProviderOperation> mergeContactWithDelete(
			HashSet<Integer> list) {
		int rawContact_id = -1;
		ArrayList<ContentProviderOperation> opts = new ArrayList<ContentProviderOperation>();
		Iterator<Integer> it = list.iterator();
		while (it.hasNext()) {
			rawContact_id = (it.next()).intValue();
			// Each id becomes its own delete on RawContacts by _ID, in HashSet iteration order, so
			// the order is not defined.
			opts.add(ContentProviderOperation
					.newDelete(RawContacts.CONTENT_URI)
					.withSelection(
							BaseColumns._ID + "=?",
							new String[] { rawContact_id
									+ "" }).build());
		}
		return opts;
	}

	/**
	 * Same deletes as the HashSet overload, but the raw ids are taken from each contact's
	 * getContact().ID.
	 */
	public ArrayList<ContentProviderOperation> mergeContactWithDelete(
			SparseArray<CMTALLContactDetail> deleteContacts) {
		int rawContact_id = -1;
		ArrayList<ContentProviderOperation> opts = new ArrayList<ContentProviderOperation>();
		CMTALLContactDetail contact;
		for (int i = 0; i < deleteContacts.size(); i++) {
			contact = deleteContacts.get(deleteContacts.keyAt(i));
			rawContact_id = contact.getContact().ID;
			opts.add(ContentProviderOperation
					.newDelete(RawContacts.CONTENT_URI)
					.withSelection(
							BaseColumns._ID + "=?",
							new String[] { rawContact_id
									+ "" }).build());
		}
		return opts;
	}

	/**
	 * Merges server contacts with add-only semantics in one batch. Contacts with a known raw id
	 * get NetUpdateSystemContactWithBatch; contacts with ID -1 are created first. Returns the
	 * batch result count, or -1.
	 */
	@Override
	public int NetBulkMergeContact(SparseArray<CMTALLContactDetail> mergeContacts) {
		int flag = -1;
		Log.i(TAG, "NetBulkMergeContact ");

		Context context = EaseMobUserConfig.getInstance().applicationContext;
		ArrayList<ContentProviderOperation> opts = new ArrayList<ContentProviderOperation>();
		
			for (int index = 0; index < mergeContacts.size(); index++) {
				CMTALLContactDetail contact = mergeContacts.get(mergeContacts.keyAt(index));
				// An ID of -1 marks a contact that has no raw contact yet.
				if(contact.getContact().ID!=-1){
					opts.addAll(NetUpdateSystemContactWithBatch(contact.getContact().ID,contact));
				}
				else{
					ContentValues values = new ContentValues();  
					if (contact.getDetail() != null && contact.getDetail().custom_ringtone_uri != null && !contact.getDetail().custom_ringtone_uri.equals("") ) {
						values.put(RawContacts.CUSTOM_RINGTONE, contact.getDetail().custom_ringtone_uri);
					}
					// This insert runs right away, outside the batch, so the new raw contact stays
					// even if the later batch fails. The values carry only the optional ringtone
					// and no account fields.
					Uri rawContactUri = context.getContentResolver().insert(  
					        RawContacts.CONTENT_URI, values);    
					long newRawId = ContentUris.parseId(rawContactUri);
					CMTContact_S contact_s = (CMTContact_S) contact.getContact();
					// The name row is queued with the new raw id directly, so no back reference is
					// needed.
					opts.add(ContentProviderOperation
							.newInsert(Data.CONTENT_URI)
							.withValue(Data.RAW_CONTACT_ID, newRawId)
							.withValue(Data.MIMETYPE,
									StructuredName.CONTENT_ITEM_TYPE)
							.withValue(StructuredName.FAMILY_NAME,
									contact_s.getLastName())
							.withValue(StructuredName.GIVEN_NAME,
									contact_s.getFirstName())
							.withValue(StructuredName.MIDDLE_NAME,
									contact_s.getMiddleName())
							.withValue(StructuredName.DISPLAY_NAME,
									contact_s.getDisplayName()).build());
					// On a brand-new raw contact every lookup finds nothing, so all phones and
					// every non-empty detail value are queued for insert.
					opts.addAll(NetUpdateSystemContactWithBatch((int) newRawId, contact));
			    }
			}
		
		
		try {
				flag = bulkOperationExecute(opts, context);
			} catch (DAOException e) {
				e.printStackTrace();
			}
		return flag;
	}
	
	/**
	 * Three-phase server merge: deletes in one batch, then updates, then inserts, each in batches
	 * of 100. DAOException from any phase propagates and leaves the success flag false.
	 */
	@Override
	public int NetBulkMergeContact(
			SparseArray<CMTALLContactDetail> updateContacts,
			SparseArray<CMTALLContactDetail> deleteContacts,
			SparseArray<CMTALLContactDetail> insertContacts) throws DAOException {
		Log.i(TAG, "NetBulkMergeContact ");
		// The return value is the sum of the three sizes plus 2, computed before any work.
		// Example: 3 updates, 1 delete and 2 inserts give 8. It does not reflect how many rows
		// changed.
		int flag = updateContacts.size() + deleteContacts.size()
				+ insertContacts.size() + 2;
		Context context = EaseMobUserConfig.getInstance().applicationContext;
		// Cleared first and set again only after all three phases finish, so a crash or exception
		// in between leaves false on record.
		SharedPreferencesUtil.getInstance().setNetMergeOperationSuccess(
				context, false);
		ArrayList<ContentProviderOperation> opts = new ArrayList<ContentProviderOperation>();
		if (deleteContacts != null && deleteContacts.size() > 0) {
			opts.addAll(mergeContactWithDelete(deleteContacts));
		}
		SharedPreferencesUtil.getInstance().setNetMergeAndBackupInterface(
				context, true);
		// The delete batch runs even when opts is empty; its result count is not used.
		bulkOperationExecute(opts, context);
		opts.clear();
		// Updates run before inserts, and each batch inside them commits separately.
		bulkUpdateSystemContact(updateContacts);
		bulkInsertSystemContacts(insertContacts);
		SharedPreferencesUtil.getInstance().setNetMergeOperationSuccess(
				context, true);
		return flag;
	}

	/**
	 * Applies add-only updates in batches of 100 contacts, each batch with its own applyBatch. A
	 * failing batch throws DAOException, and batches before it stay applied. No change
	 * notifications are sent on this path.
	 */
	private void bulkUpdateSystemContact(
			SparseArray<CMTALLContactDetail> updateContacts)
			throws DAOException {
		Log.i(TAG, "bulkUpdateSystemContact ");
		if (updateContacts == null || updateContacts.size() == 0) {
			Log.d(TAG, "contact from server is null");
			return;
		}
		int initsize = 100;// 每次批量更新100个
		int total = updateContacts.size();
		int cycelTotal = 0;
		// Ceiling division. Example: 250 contacts give 250 / 100 = 2 with remainder 50, so 3
		// batches covering positions 0–99, 100–199 and 200–249.
		if (total % initsize != 0)
			cycelTotal = total / initsize + 1;
		else
			cycelTotal = total / initsize;
		CMTALLContactDetail contact = null;
		for (int batch = 0; batch < cycelTotal; batch++) {
			try {
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				// Only the last batch can be short, so it runs to total instead of a fixed 100
				// entries.
				if (batch == (cycelTotal - 1)) {
					for (int j = (batch * initsize); j < total; j++) {
						contact = updateContacts.get(updateContacts.keyAt(j));
						if (contact != null)
							ops.addAll(NetUpdateSystemContactWithBatch(contact
									.getContact().ID, contact));
					}
				} else {
					for (int j = 0; j < initsize; j++) {
						contact = updateContacts.get(updateContacts
								.keyAt(batch * initsize + j));
						if (contact != null)
							ops.addAll(NetUpdateSystemContactWithBatch(contact
									.getContact().ID, contact));
					}
				}
				Context context = EaseMobUserConfig.getInstance().applicationContext;
				SharedPreferencesUtil.getInstance().setNetMergeAndBackupInterface(
						context, true);
				// Called directly rather than through bulkOperationExecute, so the result count is
				// ignored and observers are not notified.
				context.getContentResolver().applyBatch(
						ContactsContract.AUTHORITY, ops);
				ops.clear();
			} catch (Exception e) {
				e.printStackTrace();
				throw new DAOException("update contact from server error!");
			}
		}
	}

	/**
	 * Inserts contacts in batches of 100 by repacking each batch into temp and handing it to
	 * bulkSmallInsertContact. A failing batch throws DAOException, and earlier batches remain
	 * inserted.
	 */
	private void bulkInsertSystemContacts(
			SparseArray<CMTALLContactDetail> insertContacts)
			throws DAOException {
		Log.i(TAG, "bulkInsertSystemContacts ");
		if (insertContacts == null || insertContacts.size() == 0) {
			Log.d(TAG, "contact from server is null");
			return;
		}
		int initsize = 100;// 每次插入100个
		int total = insertContacts.size();
		int cycelTotal = 0;

		if (total % initsize != 0)
			cycelTotal = total / initsize + 1;
		else
			cycelTotal = total / initsize;

		// collect the non-null contacts of each batch into temp
		int k = 0;
		// temp is keyed 0, 1, 2 … in order, skipping null entries, so a batch with two nulls among
		// 100 sends 98 contacts.
		SparseArray<CMTALLContactDetail> temp = new SparseArray<CMTALLContactDetail>();
		for (int batch = 0; batch < cycelTotal; batch++) {
			if (batch == (cycelTotal - 1)) {
				for (int j = (batch * initsize); j < total; j++) {
					if (insertContacts.get(insertContacts.keyAt(j)) == null)
						continue;
					temp.put(k, insertContacts.get(insertContacts.keyAt(j)));
					k += 1;
				}
			} else {
				for (int j = 0; j < initsize; j++) {
					if (insertContacts
							.get(insertContacts.keyAt(batch * initsize + j)) == null)
						continue;
					temp.put(k, insertContacts.get(insertContacts.keyAt(batch
							* initsize + j)));
					k += 1;
				}
			}
			Context context = EaseMobUserConfig.getInstance().applicationContext;
			SharedPreferencesUtil.getInstance().setNetMergeAndBackupInterface(
					context, true);
			// Runs even if every entry of the batch was null; an empty temp gives an empty batch,
			// and the returned id is ignored.
			bulkSmallInsertContact(temp);
			temp.clear();
			k = 0;
		}
	}

	/**
	 * @param insertContacts
	 * @return the id of the first inserted raw contact, or -1
	 * @throws DAOException
	 *             long
	 * @Description: insert the given contacts into the system contacts in one
	 *               batch
	 */
	private long bulkSmallInsertContact(
			SparseArray<CMTALLContactDetail> insertContacts)
			throws DAOException {
		Log.i(TAG, "bulkSmallInsertContact ");
		// Returns the raw id of the first inserted contact, or -1 when the batch produced no
		// results.
		long flag = -1;
		ArrayList<ContentProviderOperation> ops = null;
		try {
			ops = new ArrayList<ContentProviderOperation>();
			// Looked up once for the whole batch; a null account writes null account type and
			// name, so the raw contacts are not tied to any account.
			ContactAccountData account = getDefaultAccount();
			for (int contactIndex = 0; contactIndex < insertContacts.size(); contactIndex++) {
				// The index of the RawContacts insert within ops; every data row of this contact
				// back-references it to get the new raw id. Example: contact A takes index 0, name
				// 1 and two phones 2 and 3, so contact B's raw insert gets index 4.
				int rawContactInsertIndex = ops.size();
				Log.d(TAG, "bulk insert contact opt size is "
						+ rawContactInsertIndex);
				CMTALLContactDetail contact = insertContacts
						.get(insertContacts.keyAt(contactIndex));
				CMTContact_S contact_s = (CMTContact_S) contact.getContact();
				CMTContactDetail detail = contact.getDetail();

				// base information
				ops.add(ContentProviderOperation
						.newInsert(RawContacts.CONTENT_URI)
						.withValue(
								RawContacts.ACCOUNT_TYPE,
								account == null ? null : account.getmType())
						.withValue(
								RawContacts.ACCOUNT_NAME,
								account == null ? null : account.getmName())
						.build());

				// Name
				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Data.RAW_CONTACT_ID,
								rawContactInsertIndex)
						.withValue(Data.MIMETYPE,
								StructuredName.CONTENT_ITEM_TYPE)
						.withValue(StructuredName.FAMILY_NAME,
								contact_s.getLastName())
						.withValue(StructuredName.GIVEN_NAME,
								contact_s.getFirstName())
						.withValue(StructuredName.MIDDLE_NAME,
								contact_s.getMiddleName())
						.withValue(StructuredName.DISPLAY_NAME,
								contact_s.getDisplayName()).build());

				// Phone
				for (int j = 0; j < contact_s.phones.size(); j++) {
					// Phones are inserted with number and type only; labels are not written on
					// this path, and empty numbers are not skipped.
					ops.add(ContentProviderOperation
							.newInsert(Data.CONTENT_URI)
							.withValueBackReference(Data.RAW_CONTACT_ID,
									rawContactInsertIndex)
							.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
							.withValue(Phone.NUMBER,
									contact_s.phones.get(j).phoneNumber)
							.withValue(Phone.TYPE,
									contact_s.phones.get(j).type_phone).build());
				}
				// Detail
				if (detail != null) {
					// Email
					if (detail.EmailArray != null) {
						if (detail.EmailArray.size() >= 0) {
							for (int j = 0; j < detail.EmailArray.size(); j++) {
								CMTContactDetail.Email email = (CMTContactDetail.Email) detail.EmailArray
										.get(detail.EmailArray.keyAt(j));
								// The inserted email type is always 1, whatever type the source
								// email had.
								if (!TextUtils.isEmpty(email.emailAdress))
									ops.add(ContentProviderOperation
											.newInsert(
													android.provider.ContactsContract.Data.CONTENT_URI)
											.withValueBackReference(
													android.provider.ContactsContract.Data.RAW_CONTACT_ID,
													rawContactInsertIndex)
											.withValue(
													android.provider.ContactsContract.Data.MIMETYPE,
													Email.CONTENT_ITEM_TYPE)
											.withValue(Email.ADDRESS,
													email.emailAdress)
											.withValue(Email.TYPE, 1)
											.withYieldAllowed(true).build());
							}
						}
					}
					// Event
					if (detail.EventArray != null) {
						if (detail.EventArray.size() >= 0) {
							for (int j = 0; j < detail.EventArray.size(); j++) {
								CMTContactDetail.Event event = (CMTContactDetail.Event) detail.EventArray
										.get(detail.EventArray.keyAt(j));
								// Every inserted event gets TYPE_BIRTHDAY, whatever its source
								// type.
								if (!TextUtils.isEmpty(event.date))
									ops.add(ContentProviderOperation
											.newInsert(
													android.provider.ContactsContract.Data.CONTENT_URI)
											.withValueBackReference(
													android.provider.ContactsContract.Data.RAW_CONTACT_ID,
													rawContactInsertIndex)
											.withValue(
													android.provider.ContactsContract.Data.MIMETYPE,
													Event.CONTENT_ITEM_TYPE)
											.withValue(Event.START_DATE,
													event.date)
											.withValue(Event.TYPE, Event.TYPE_BIRTHDAY)
											.withYieldAllowed(true).build());
							}
						}
					}

					// Company
					if (detail.CompanyArray != null) {
						if (detail.CompanyArray.size() >= 0) {
							for (int j = 0; j < detail.CompanyArray.size(); j++) {
								CMTContactDetail.Company company = detail.CompanyArray
										.get(detail.CompanyArray.keyAt(j));
								// Companies and, below, addresses are inserted with type fixed at
								// 1; empty names and addresses are skipped.
								if (!TextUtils.isEmpty(company.companyName))
									ops.add(ContentProviderOperation
											.newInsert(
													android.provider.ContactsContract.Data.CONTENT_URI)
											.withValueBackReference(
													android.provider.ContactsContract.Data.RAW_CONTACT_ID,
													rawContactInsertIndex)
											.withValue(
													android.provider.ContactsContract.Data.MIMETYPE,
													Organization.CONTENT_ITEM_TYPE)
											.withValue(Organization.COMPANY,
													company.companyName)
											.withValue(Organization.TYPE,1)
											.withYieldAllowed(true).build());
							}
						}
					}
					// address
					if (detail.AddressArray != null) {
						if (detail.AddressArray.size() >= 0) {
							for (int j = 0; j < detail.AddressArray.size(); j++) {
								CMTContactDetail.Address address = detail.AddressArray
										.get(detail.AddressArray.keyAt(j));
								if (!TextUtils
										.isEmpty(address.formattedAddress))
									ops.add(ContentProviderOperation
											.newInsert(
													android.provider.ContactsContract.Data.CONTENT_URI)
											.withValueBackReference(
													android.provider.ContactsContract.Data.RAW_CONTACT_ID,
													rawContactInsertIndex)
											.withValue(
													android.provider.ContactsContract.Data.MIMETYPE,
													StructuredPostal.CONTENT_ITEM_TYPE)
											.withValue(
													StructuredPostal.FORMATTED_ADDRESS,
													address.formattedAddress)
											.withValue(
													StructuredPostal.TYPE,
													1)
											.withYieldAllowed(true).build());
							}
						}
					}

					// photo--thumbnail
					if (detail.icons != null && detail.icons.length > 0)
						ops.add(ContentProviderOperation
								.newInsert(
										android.provider.ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(
										android.provider.ContactsContract.Data.RAW_CONTACT_ID,
										rawContactInsertIndex)
								.withValue(
										android.provider.ContactsContract.Data.MIMETYPE,
										Photo.CONTENT_ITEM_TYPE)
								.withValue(Photo.PHOTO, detail.icons)
								.withYieldAllowed(true).build());
				}

			}
			Context context = EaseMobUserConfig.getInstance().applicationContext;
			// 執行新增資料操作
			ContentProviderResult[] results = context.getContentResolver()
					.applyBatch(ContactsContract.AUTHORITY, ops);
			// results[0] belongs to the first operation, the first contact's RawContacts insert,
			// so its URI ends in that contact's new raw id.
			if (results.length > 0) {
				Uri uri = results[0].uri;
				flag = ContentUris.parseId(uri);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new DAOException("insert contact from server error!");
		} finally {
			if (ops != null) {
				ops.clear();
			}
		}
		return flag;
	}

	/**
	 * Builds a detail from a single Data query for the raw contact, dispatching rows by mimetype.
	 * Returns null when the contact has no data rows or the query fails. Unlike loadContactDetail,
	 * it leaves ringtone, photo id and nicknames unset.
	 */
	@Override
	public CMTContactDetail findContactDetail(String rawContactId) {
		CMTContactDetail detail = null;
		Context context = EaseMobUserConfig.getInstance().applicationContext;
		String mimetype = null;
		Cursor cursor = null;
		String where = Contacts.Data.RAW_CONTACT_ID + " = ?";
		try {
			// Rows are sorted by mimetype, so rows of one kind arrive together.
			cursor = context.getContentResolver().query(
					Data.CONTENT_URI, projection_getContract, where,
					new String[] { rawContactId }, Contacts.Data.MIMETYPE);
			if (cursor != null) {

				if (cursor.getCount() > 0) {
					detail = new CMTContactDetail();
					detail.RawContactId = rawContactId;
					SparseArray<CMTContactDetail.Event> eventList = null;
					SparseArray<CMTContactDetail.MemberShip> gmList = null;
					SparseArray<CMTContactDetail.Company> orgList = null;
					SparseArray<CMTContactDetail.Address> addressList = null;
					SparseArray<CMTContactDetail.Email> emailList = null;
					SparseArray<CMTContactDetail.IM> imList = null;
					SparseArray<CMTContactDetail.Website> websites = null;
					SparseArray<CMTContactDetail.Relation> relation = null;
					while (cursor.moveToNext()) {
						// Shared layout for all kinds: index 0 data id, 1 mimetype, 2 main value,
						// 3 type, 4 label; IM rows also use 6 for protocol and 7 for custom
						// protocol.
						long id = cursor.getLong(0);
						mimetype = cursor.getString(1);
						if (Event.CONTENT_ITEM_TYPE.equals(mimetype)) {
							if (eventList == null)
								eventList = new SparseArray<CMTContactDetail.Event>();
							CMTContactDetail.Event event;
							if (cursor.getInt(3) == 0) {
								event = new CMTContactDetail.Event(id, cursor.getString(4),
										cursor.getString(2));
							} else {
								event = new CMTContactDetail.Event(id, cursor.getInt(3),
										cursor.getString(2));
							}
							eventList.put((int) id, event);
						} else if (GroupMembership.CONTENT_ITEM_TYPE
								.equals(mimetype)) {
							if (gmList == null)
								gmList = new SparseArray<CMTContactDetail.MemberShip>();
							CMTContactDetail.MemberShip gm = new CMTContactDetail.MemberShip(
									id, cursor.getString(2));
							gmList.put((int) id, gm);
						} else if (Photo.CONTENT_ITEM_TYPE.equals(mimetype)) {

						} else if (Organization.CONTENT_ITEM_TYPE
								.equals(mimetype)) {
							if (orgList == null)
								orgList = new SparseArray<CMTContactDetail.Company>();
							CMTContactDetail.Company org;
							if (cursor.getInt(3) == 0) {
								org = new CMTContactDetail.Company(id, cursor.getString(4),
										cursor.getString(2));
							} else {
								org = new CMTContactDetail.Company(id, cursor.getInt(3),
										cursor.getString(2));
							}
							orgList.put((int) id, org);
						} else if (StructuredPostal.CONTENT_ITEM_TYPE
								.equals(mimetype)) {
							if (addressList == null)
								addressList = new SparseArray<CMTContactDetail.Address>();
							CMTContactDetail.Address address;
							if (cursor.getInt(3) == 0) {
								address = new CMTContactDetail.Address(id, cursor.getString(4),
										cursor.getString(2));
							} else {
								address = new CMTContactDetail.Address(id, cursor.getInt(3),
										cursor.getString(2));
							}
							addressList.put((int) id, address);
						} else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
							if (emailList == null)
								emailList = new SparseArray<CMTContactDetail.Email>();
							CMTContactDetail.Email email;
							if (cursor.getInt(3) == 0) {
								email = new CMTContactDetail.Email(id, cursor.getString(4),
										cursor.getString(2));
							} else {
								email = new CMTContactDetail.Email(id, cursor.getInt(3),
										cursor.getString(2));
							}
							emailList.put((int) id, email);
						} else if (Im.CONTENT_ITEM_TYPE.equals(mimetype)) {
							if (imList == null)
								imList = new SparseArray<CMTContactDetail.IM>();
							CMTContactDetail.IM im;
							// The IM branch chooses its constructor by protocol, not by type:
							// custom protocol passes the text from index 7, any other passes the
							// protocol number.
							if (Im.PROTOCOL_CUSTOM == cursor.getInt(6)) {
								im = new CMTContactDetail.IM(id, cursor.getString(7),
										cursor.getString(2));
							} else {
								im = new CMTContactDetail.IM(id, cursor.getInt(6),
										cursor.getString(2));
							}
							imList.put((int) id, im);
						} else if (Note.CONTENT_ITEM_TYPE.equals(mimetype)) {
							// Notes are not collected into an array; with several note rows, the
							// last one read wins.
							detail.signature = cursor.getString(2);
						} else if (Website.CONTENT_ITEM_TYPE.equals(mimetype)) {
							if (websites == null)
								websites = new SparseArray<CMTContactDetail.Website>();
							CMTContactDetail.Website website;
							if (cursor.getInt(3) == 0) {
								website = new CMTContactDetail.Website(id, cursor.getString(4),
										cursor.getString(2));
							} else {
								website = new CMTContactDetail.Website(id, cursor.getInt(3),
										cursor.getString(2));
							}
							websites.put((int) id, website);
						} else if (Relation.CONTENT_ITEM_TYPE.equals(mimetype)) {
							if (relation == null)
								relation = new SparseArray<CMTContactDetail.Relation>();
							CMTContactDetail.Relation rel;
							if (cursor.getInt(3) == 0) {
								rel = new CMTContactDetail.Relation(id, cursor.getString(4),
										cursor.getString(2));
							} else {
								rel = new CMTContactDetail.Relation(id, cursor.getInt(3),
										cursor.getString(2));
							}
							relation.put((int) id, rel);
						}
						// The arrays are assigned to the detail after every row; the assignment
						// repeats but always stores the same objects, so kinds with no rows stay
						// null.
						if (eventList != null)
							detail.EventArray = eventList;
						if (gmList != null)
							detail.MemberShipArray = gmList;
						if (emailList != null)
							detail.EmailArray = emailList;
						if (addressList != null)
							detail.AddressArray = addressList;
						if (imList != null)
							detail.IMArray = imList;
						if (orgList != null)
							detail.CompanyArray = orgList;
						if (websites != null)
							detail.WebsiteArray = websites;
						if (relation != null)
							detail.RelationArray = relation;
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return detail;
	}

	/**
	 * Linear search for the authenticator whose type equals type; returns the first match, or null
	 * when none matches.
	 */
	private static AuthenticatorDescription getAuthenticatorDescription(
			String type, AuthenticatorDescription[] dictionary) {
		for (int i = 0; i < dictionary.length; i++) {
			if (dictionary[i].type.equals(type)) {
				return dictionary[i];
			}
		}
		return null;
	}

	/**
	 * Picks the account used for new raw contacts: among accounts whose type has a registered
	 * authenticator, the first whose type contains "phone" in any case. Returns null when none
	 * qualifies or the lookup throws. Example: account types "mail.sync" and "local.Phone" give
	 * the second one.
	 */
	@SuppressLint("DefaultLocale")
	protected ContactAccountData getDefaultAccount() {
		try {

			ContactAccountData account = null;
			AccountManager accountManager = AccountManager.get(EaseMobUserConfig
					.getInstance().applicationContext);
			AuthenticatorDescription[] accountTypes = AccountManager.get(EaseMobUserConfig
					.getInstance().applicationContext)
					.getAuthenticatorTypes();
			ArrayList<ContactAccountData> accountsData = new ArrayList<ContactAccountData>();
			Account[] accounts = accountManager.getAccounts();
			for (int i = 0; i < accounts.length; i++) {
				String systemAccountType = accounts[i].type;
				AuthenticatorDescription ad = getAuthenticatorDescription(
						systemAccountType, accountTypes);
				if (ad != null) {
					ContactAccountData data = new ContactAccountData(
							accounts[i].name, ad.type);
					accountsData.add(data);
				}
			}
			// Account order follows AccountManager.getAccounts, so with several phone-like
			// accounts the one listed first is chosen.
			if (accountsData.size() > 0) {
				// return the first account whose type contains "phone",
				// otherwise null
				for (int i = 0; i < accountsData.size(); i++) {
					ContactAccountData datas = accountsData.get(i);
				// The type is lowercased with the default locale before the match, which is what
				// the DefaultLocale suppression on the method covers.
				if (datas.getmType().toLowerCase().contains("phone")) {
					account = accountsData.get(i);
					return account;
				}	
				}
			}
			return account;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception; callers treat it the same as having no phone-type
		// account.
		return null;
	}

}
