/*
 * Callback reporting only whether an asynchronous operation succeeded or failed.
 */
package com.easemob.user.callbacks;

import com.ixsarex.exceptions.EaseMobException;

public interface GenericCallBack {
	public void onFailure(EaseMobException e);

	public void onSuccess();
}
