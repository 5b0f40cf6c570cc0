package com.ixsarex.chat;

/**
 * encrypts and decrypts message values stored in the chat database.
 */
public interface DBEncryptProvider {

	byte[] encrypt(byte[] value, String from, String tId);

	byte[] decrypt(byte[] value, String from, String tId);

}
