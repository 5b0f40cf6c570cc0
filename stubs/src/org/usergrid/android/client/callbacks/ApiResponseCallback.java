/*
 * Stand-in for the usergrid Android client's ApiResponseCallback: the answer, or the failure, of
 * an asynchronous request.
 */
package org.usergrid.android.client.callbacks;

import org.usergrid.java.client.response.ApiResponse;

public interface ApiResponseCallback {
	void onException(Exception e);

	void onResponse(ApiResponse response);
}
