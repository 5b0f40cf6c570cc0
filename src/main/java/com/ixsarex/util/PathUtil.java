package com.ixsarex.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * the media folders of the logged-in user: <external>/Android/data/<package>/<appkey>/<user>/image|voice|video|file.
 * Set up at login by initDirs; the getters give null before that.
 */
public class PathUtil {

	public static final String imagePathName = "/image/";
	public static final String voicePathName = "/voice/";
	public static final String videoPathName = "/video/";
	public static final String filePathName = "/file/";

	private static PathUtil instance = new PathUtil();

	private File imagePath;
	private File voicePath;
	private File videoPath;
	private File filePath;

	private PathUtil() {
	}

	public static PathUtil getInstance() {
		return instance;
	}

	public void initDirs(String appKey, String userName, Context context) {
		String base = "/Android/data/" + context.getPackageName() + "/";
		if (appKey != null) {
			base += appKey.replace('#', '_') + "/";
		}
		base += userName;
		imagePath = makeDir(base + imagePathName);
		voicePath = makeDir(base + voicePathName);
		videoPath = makeDir(base + videoPathName);
		filePath = makeDir(base + filePathName);
	}

	private static File makeDir(String path) {
		File dir = new File(Environment.getExternalStorageDirectory(), path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public File getImagePath() {
		return imagePath;
	}

	public File getVoicePath() {
		return voicePath;
	}

	public File getVideoPath() {
		return videoPath;
	}

	public File getFilePath() {
		return filePath;
	}

}
