package com.easemob.user;

import com.easemob.user.dao.IIDataAdapterInterface;

/**
 * Both conversions return null for any input.
 */
public class EMUserToContactAdapter implements IIDataAdapterInterface<CMTContact, EMUser> {

	@Override
	public CMTContact buildDestination(EMUser source) {
		return null;
	}

	@Override
	public EMUser resolveSrouce(CMTContact dest) {
		return null;
	}

}
