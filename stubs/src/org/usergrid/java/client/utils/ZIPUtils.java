/*
 * Stand-in for the usergrid client's ZIPUtils: zip files of one text entry in the app's files
 * directory (write one, extract one entry, read a text file).
 */
package org.usergrid.java.client.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZIPUtils {
	private static ZIPUtils instance = new ZIPUtils();

	public static ZIPUtils getInstance() {
		return instance;
	}

	/**
	 * Writes files/<zipName> holding one entry <entryName> with the UTF-8 text. The caller declares
	 * no exception, so a failure comes as a RuntimeException.
	 */
	public void addStreamToZIP(Context context, String zipName, String entryName, String text) {
		try {
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(context.getFilesDir(), zipName)));
			try {
				zip.putNextEntry(new ZipEntry(entryName));
				zip.write(text.getBytes("UTF-8"));
				zip.closeEntry();
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Extracts the entry <fileName> of files/<zipName> to files/<fileName>. */
	public void ExtractSingleFile(Context context, String zipName, String fileName) throws IOException {
		ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(context.getFilesDir(), zipName)));
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (entry.getName().equals(fileName)) {
					OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName));
					try {
						copy(zip, out);
					} finally {
						out.close();
					}
					return;
				}
			}
			throw new IOException(fileName + " not in " + zipName);
		} finally {
			zip.close();
		}
	}

	/** The UTF-8 text of files/<fileName>. */
	public static String readFromFile(Context context, String fileName) throws IOException {
		InputStream in = new FileInputStream(new File(context.getFilesDir(), fileName));
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}
}
