package com.easemob.user.dao;

import com.easemob.user.CMTContact;
import com.easemob.user.EMUser;

/**
 * Converts contacts between CMTContact and EMUser, one method per direction.
 */
public interface IIDataAdapterInterface {
	public EMUser resolveSrouce(CMTContact contact);
	public CMTContact buildDestination(EMUser user);
}
