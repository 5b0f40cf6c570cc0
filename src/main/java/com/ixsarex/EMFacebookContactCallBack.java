/*
 * Single-method callback that hands its implementer a String array result.
 */
package com.ixsarex;

public interface EMFacebookContactCallBack {
	
	public void FacebookContact(String[] result);
	
}
