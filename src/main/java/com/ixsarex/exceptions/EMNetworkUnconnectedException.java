package com.ixsarex.exceptions;

public class EMNetworkUnconnectedException extends EaseMobException {

	private static final long serialVersionUID = 1L;

	public EMNetworkUnconnectedException(String message) {
		super(message);
	}

}
