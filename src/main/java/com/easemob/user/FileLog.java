package com.easemob.user;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The debug log on the sd card. Lines and file copies go to the log folder that the log upload
 * (com.almefen.tools.FtpUploadLogThread.LOGCAT_FILE_DIRECTORY) sends to the server.
 */
public class FileLog {

	private static final String TAG = "FileLog";

	private static final String LOG_FILE = "filelog.txt";

	private static FileLog instance;

	private FileLog() {
	}

	public static synchronized FileLog getInstance() {
		if (instance == null) {
			instance = new FileLog();
		}
		return instance;
	}

	private static File getLogDir() {
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/ACME/log/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	private static String now(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}

	/**
	 * Logs an error and appends it, with the time, to the log file.
	 */
	public static synchronized void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
		FileWriter writer = null;
		try {
			writer = new FileWriter(new File(getLogDir(), LOG_FILE), true);
			writer.write(now("yyyy-MM-dd HH:mm:ss.SSS") + " E/" + tag + ": " + msg + "\n");
		} catch (IOException ex) {
			Log.e(TAG, "write log failed", ex);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * Copies src into the log folder as name_time plus src's extension ("phonebook_20150101120000.zip").
	 */
	public void fileChannelCopy(File src, String name) {
		String ext = "";
		int dot = src.getName().lastIndexOf('.');
		if (dot >= 0) {
			ext = src.getName().substring(dot);
		}
		File dst = new File(getLogDir(), name + "_" + now("yyyyMMddHHmmss") + ext);
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			FileChannel inChannel = in.getChannel();
			inChannel.transferTo(0, inChannel.size(), out.getChannel());
		} catch (IOException ex) {
			Log.e(TAG, "copy " + src + " failed", ex);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException ex) {
			}
		}
	}
}
