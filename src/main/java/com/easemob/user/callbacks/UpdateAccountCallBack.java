/*
 * Callback receiving the updated EMUser after an account change, or the failure.
 */
package com.easemob.user.callbacks;

import com.easemob.user.EMUser;
import com.ixsarex.exceptions.EaseMobException;

public interface UpdateAccountCallBack {

	public void onSuccess(EMUser user);

	public void onFailure(EaseMobException e);

}
