/*
 * Implements the merge contract by building a one-contact SparseArray keyed by that contact's
 * hashCode. It then returns -1, the contract's no-data value, on every call.
 */
package com.easemob.user.phonebook;

import android.util.SparseArray;

import com.easemob.user.CMTContact;
import com.easemob.user.CMTContact_S;

public class MergeContactPhoneImp implements IMergeContactStrategy {

	@Override
	public long mergeContact(){

		// new contact
		SparseArray<CMTContact> contacts = new SparseArray<CMTContact>();
		CMTContact_S contact = new CMTContact_S();
		contact.firstName = "taro";
		contact.lastName = "sample";
        CMTContact.Phone phone = new CMTContact.Phone();
        phone.phoneNumber = "10000000000";
        phone.type = CMTContact.Phone.PHONE_TYPE.NORMAL;
        contact.phones.add(phone);
		contacts.put(contact.hashCode(), contact);

		return -1;
	}

}
