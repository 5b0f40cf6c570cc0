package com.norleto.start.dao;

import com.ixsarex.chat.DBEncryptProvider;

public class MyDBEncryptProvider implements DBEncryptProvider {

	@Override
	public byte[] encrypt(byte[] value, String from, String tId) {
		return null;
	}

	@Override
	public byte[] decrypt(byte[] value, String from, String tId) {
		return null;
	}

}
