/*
 * Callback delivering either a fetched EMUser contact or an EaseMobException.
 */
package com.easemob.user.callbacks;

import com.easemob.user.EMUser;
import com.ixsarex.exceptions.EaseMobException;

public interface GetContactCallback {
	public void onSuccess(EMUser user);

	public void onFailure(EaseMobException e);
}
