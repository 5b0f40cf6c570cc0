package com.ixsarex.chat;

import com.ixsarex.util.EMLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * encryption of attachments through the app's EncryptProvider; files stay as they are while none
 * is set
 */
public class EMEncryptUtils {

	private static final String TAG = "encrypt";
	private static EncryptProvider encryptProvider = null;

	public static void setEncryptProvider(EncryptProvider provider) {
		encryptProvider = provider;
	}

	/**
	 * decrypts the file in place
	 */
	public static void decryptFile(String path, String fromUser) {
		if (encryptProvider == null) {
			return;
		}
		try {
			File file = new File(path);
			byte[] data = new byte[(int) file.length()];
			FileInputStream in = new FileInputStream(file);
			try {
				int off = 0;
				while (off < data.length) {
					int n = in.read(data, off, data.length - off);
					if (n < 0) {
						break;
					}
					off += n;
				}
			} finally {
				in.close();
			}
			byte[] plain = encryptProvider.decrypt(data, fromUser);
			if (plain == null) {
				return;
			}
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(plain);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			EMLog.e(TAG, "decrypt file failed: " + e);
		}
	}
}
