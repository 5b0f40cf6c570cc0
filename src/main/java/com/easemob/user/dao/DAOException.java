package com.easemob.user.dao;

import com.easemob.user.service.HandlerException;

/**
 * A database error. It is a HandlerException, so the error code set on it reaches the Document.
 */
public class DAOException extends HandlerException {
	private static final long serialVersionUID = -2931571327476950371L;

	public DAOException() {
		super();
	}
	public DAOException(String detailMessage) {
		super(detailMessage);
	}
}
