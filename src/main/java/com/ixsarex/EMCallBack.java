package com.ixsarex;

/**
 * result callback of an asynchronous chat operation; may be called on any thread.
 */
public interface EMCallBack {

	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);

}
