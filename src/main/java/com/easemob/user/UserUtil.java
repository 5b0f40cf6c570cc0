/*
 * Builds per-user storage paths on external storage. Each folder getter joins pathPrefix, the
 * APPKEY when set, the current user name from EMUserManager and a fixed subfolder. initDirs must
 * run first, because it sets pathPrefix and creates the voice, image, history and video folders;
 * the avatar, message and netdisk helpers derive their file paths from these folders. The
 * remaining helpers build the avatar server address, check the storage mount and classify
 * characters.
 */
package com.easemob.user;

import android.os.Build;
import android.os.Environment;

import java.io.File;

public class UserUtil {

	/**
	 * Null until initDirs runs; a getter called earlier concatenates it as text, so user u1 gets
	 * the relative path nullu1/image/.
	 */
	public static String pathPrefix;
	public static final String voicePath = "/voice/";
	public static final String videoPath = "/video/";
	public static final String imagePath = "/image/";
	public static final String netdiskDownloadPath = "/netdisk/";
	public static final String historyPath = "/chat/";
	public static final String meetingPath = "/meeting/";

	public static void initDirs(String packageName) {

		// Package com.x.app, APPKEY org#app and user u1 give
		// <external>/Android/data/com.x.app/org#app/u1/image/, with the # kept in the path.
		pathPrefix = "/Android/data/" + packageName + "/";

		// Folders follow the user current at this call; the netdisk folder is created later, by
		// getNetdiskDownloadPath.
		if (!getVoicePath().exists()) {
			getVoicePath().mkdirs();
		}
		if (!getImagePath().exists()) {
			getImagePath().mkdirs();
		}
		if (!getHistoryPath().exists()) {
			getHistoryPath().mkdirs();
		}
		if (!getVideoPath().exists()) {
			getVideoPath().mkdirs();
		}
	}

	public static File getImagePath() {
		String path = null;
		// Without an APPKEY the user folder sits directly under pathPrefix; with one, an APPKEY
		// folder lies between them.
		if (null == EaseMobUserConfig.getInstance().APPKEY) {
			path = pathPrefix + EMUserManager.getInstance().getCurrentUserName()
					+ imagePath;
		} else {
			path = pathPrefix + EaseMobUserConfig.getInstance().APPKEY
					+ File.separator
					+ EMUserManager.getInstance().getCurrentUserName()
					+ imagePath;
		}

		return new File(Environment.getExternalStorageDirectory(), path);

	}

	public static File getVoicePath() {
		String path = null;
		if (null == EaseMobUserConfig.getInstance().APPKEY) {
			path = pathPrefix + EMUserManager.getInstance().getCurrentUserName()
					+ voicePath;
		} else {
			path = pathPrefix + EaseMobUserConfig.getInstance().APPKEY
					+ File.separator
					+ EMUserManager.getInstance().getCurrentUserName()
					+ voicePath;
		}

		return new File(Environment.getExternalStorageDirectory(), path);
	}

	public static File getVideoPath() {
		String path = null;
		if (null == EaseMobUserConfig.getInstance().APPKEY) {
			path = pathPrefix + EMUserManager.getInstance().getCurrentUserName()
					+ videoPath;
		} else {
			path = pathPrefix + EaseMobUserConfig.getInstance().APPKEY
					+ File.separator
					+ EMUserManager.getInstance().getCurrentUserName()
					+ videoPath;
		}

		return new File(Environment.getExternalStorageDirectory(), path);
	}

	public static File getNetdiskDownloadDir() {
		String path = null;
		if (null == EaseMobUserConfig.getInstance().APPKEY) {
			path = pathPrefix + EMUserManager.getInstance().getCurrentUserName()
					+ netdiskDownloadPath;
		} else {
			path = pathPrefix + EaseMobUserConfig.getInstance().APPKEY
					+ File.separator
					+ EMUserManager.getInstance().getCurrentUserName()
					+ netdiskDownloadPath;
		}

		return new File(Environment.getExternalStorageDirectory(), path);
	}

	public static File getNetdiskDownloadPath(String filename) {

		File dir = getNetdiskDownloadDir();
		// Only the directory is made, when it is missing or a plain file occupies the path; the
		// returned file itself is not created.
		if (!dir.exists() || dir.isFile()) {
			dir.mkdirs();
		}
		return new File(dir, filename);
	}

	public static File getHistoryPath() {
		String path = null;
		if (null == EaseMobUserConfig.getInstance().APPKEY) {
			path = pathPrefix + EMUserManager.getInstance().getCurrentUserName()
					+ historyPath;
		} else {
			path = pathPrefix + EaseMobUserConfig.getInstance().APPKEY
					+ File.separator
					+ EMUserManager.getInstance().getCurrentUserName()
					+ historyPath;
		}
		if (Build.MODEL.equals("ZTE U930HD")) {
			return new File(Environment.getExternalStorageDirectory(), path);
		} else {

			return new File(Environment.getExternalStorageDirectory(), path);
		}
	}

	public static File getAvatorPath(String imageName) {
		File dir = getHistoryPath();
		if (!dir.exists()) {
			dir.mkdirs();
		}

		File filepath = new File(dir, imageName);
		return filepath;
	}

	public static File getThumbAvatorPath(String imageName) {
		File dir = getHistoryPath();
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// The name gets a th prefix, so a.png becomes tha.png beside the full avatar.
		File filepath = new File(dir, "th" + imageName);
		return filepath;
	}

	public static File getMessagePath(String fileName) {

		// Gives <history>/<fileName>/Msg.db; the fileName folder is not created here, and a null
		// fileName becomes the text null.
		File filepath = new File(
				getHistoryPath(),
				new StringBuilder(String.valueOf(fileName)).append(File.separator)
						.append("Msg.db").toString());

		return filepath;
	}

	public static File getPushMessagePath(String fileName) {

		File filepath = new File(
				getHistoryPath(),
				new StringBuilder(String.valueOf(fileName)).append(File.separator)
						.append("PushMsg.db").toString());

		return filepath;
	}

	public static File getTempPath(File file) {

		// Appends .tmp to the absolute path, so /a/b.jpg becomes /a/b.jpg.tmp.
		File filepath = new File(file.getAbsoluteFile() + ".tmp");
		return filepath;
	}

	/**
	 * Base of the avatar URLs on the user API, built as MyProfileActivity builds its upload address:
	 * EASEMOB_API_URL + "/org/app/avator" (from the "org#app" APPKEY). Callers add "/" + name.
	 */
	public static String getServerBaseUrl() {
		String server = EaseMobUser.EASEMOB_API_URL;
		if (!server.contains("http://")) {
			server = "http://" + server;
		}
		return server + "/" + EaseMobUserConfig.getInstance().APPKEY.replaceFirst("#", "/") + "/avator";
	}

	/**
	 * The user API keeps one image per avatar, so thumbnails come from the same base; the caller
	 * makes them small and round.
	 */
	public static String getThumbAvatarBaseUrl() {
		return getServerBaseUrl();
	}

	public static boolean sdCardIsExsit() {
		// Only MEDIA_MOUNTED counts; a read-only mount returns false.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public static boolean isChinese(char c) {
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
		// Punctuation blocks count too, so a fullwidth comma or an em dash returns true.
		if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
				|| ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
				|| ub == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
			return true;
		}
		return false;
	}
}
