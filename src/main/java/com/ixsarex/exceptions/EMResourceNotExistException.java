package com.ixsarex.exceptions;

public class EMResourceNotExistException extends EaseMobException {

	private static final long serialVersionUID = 1L;

	public EMResourceNotExistException(String message) {
		super(message);
	}

}
