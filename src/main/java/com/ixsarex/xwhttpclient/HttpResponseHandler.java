package com.ixsarex.xwhttpclient;

import org.apache.http.Header;

/**
 * the outcome of an XWHttpClient request. Called on the client's worker thread.
 */
public abstract class HttpResponseHandler {

	public HttpResponseHandler() {
	}

	/**
	 * a 2xx answer
	 */
	public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

	/**
	 * any other answer (statusCode and body of the server), or no answer (statusCode 0; error tells why)
	 */
	public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

}
