package com.easemob.user;

import android.text.TextUtils;

import com.easemob.user.dao.IIDataAdapterInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts an app user's contact (CMTContact_C) into its user (EMUser): the main account is the
 * user name and mobile, the contact's sub numbers are the user's sub phones. A user with no sub
 * numbers gets its main account as one, as at login.
 */
public class EMUserToContactAdapter implements IIDataAdapterInterface<CMTContact, EMUser> {

	// nothing converts a user into a contact; only the matched app users go into the user store
	@Override
	public CMTContact buildDestination(EMUser source) {
		return null;
	}

	@Override
	public EMUser resolveSrouce(CMTContact dest) {
		CMTContact_C contact = (CMTContact_C) dest;
		EMUser user = new EMUser(contact.keyword);
		user.setMobile(contact.keyword);
		user.setNick(contact.nick);
		user.setSignature(contact.signature);
		if (!TextUtils.isEmpty(contact.remoteLocation)) {
			user.setAvatorUrl(contact.remoteLocation);
		}
		user.setProperty("voipAccount", contact.voipAccount);
		List<EMUser.Phone> subPhones = new ArrayList<EMUser.Phone>();
		for (CMTContact.Phone phone : contact.phones) {
			if (phone.type == CMTContact.Phone.PHONE_TYPE.SUB) {
				subPhones.add(subPhone("sub_account", phone.phoneNumber));
			}
		}
		if (subPhones.isEmpty()) {
			subPhones.add(subPhone("main_account", contact.keyword));
		}
		user.addSubPhone(subPhones);
		return user;
	}

	private static EMUser.Phone subPhone(String type, String number) {
		EMUser.Phone phone = new EMUser.Phone();
		phone.type = type;
		phone.phoneNumber = number;
		return phone;
	}
}
