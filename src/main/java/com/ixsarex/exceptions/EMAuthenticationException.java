package com.ixsarex.exceptions;

public class EMAuthenticationException extends EaseMobException {

	private static final long serialVersionUID = 1L;

	public EMAuthenticationException(String message) {
		super(message);
	}

}
