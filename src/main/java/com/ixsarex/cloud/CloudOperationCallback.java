package com.ixsarex.cloud;

/**
 * the outcome of a file transfer with the file server.
 */
public interface CloudOperationCallback {

	/**
	 * @param result the server's answer of an upload, the local path of a download
	 */
	void onSuccess(String result);

	void onError(String msg);

	/**
	 * @param progress 0..100
	 */
	void onProgress(int progress);

}
