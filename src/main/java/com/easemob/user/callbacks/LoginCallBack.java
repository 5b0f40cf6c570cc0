/*
 * Login callback with success result, failure exception and textual progress updates.
 */
package com.easemob.user.callbacks;

import com.ixsarex.exceptions.EaseMobException;

public interface LoginCallBack {
	public void onSuccess(Object result);

	public void onFailure(EaseMobException e);

	public void onProgress(String progress);
}
