/*
 * Callback with a success path taking text and a failure path taking an int code and error text.
 */
package com.ixsarex;

public interface EMAgentStatusCallBack {
	public void success(String success);
	public void fail(int i, String error);
}
