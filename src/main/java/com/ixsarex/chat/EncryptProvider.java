package com.ixsarex.chat;

/**
 * provide encrypt and decrypt service for message.
 */
public interface EncryptProvider {

	/**
	 * Each call receives the peer id, so the result can depend on the other party.
	 */
	byte[] encrypt(byte[] data, String to);
	
	byte[] decrypt(byte[] data, String from);
	 
}
