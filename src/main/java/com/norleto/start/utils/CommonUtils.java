package com.norleto.start.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.easemob.user.AvatorUtils;
import com.ixsarex.chat.EMChatConfig;
import com.ixsarex.cloud.CloudOperationCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Common static helpers.
 */
public class CommonUtils {
	private static final String TAG = "CommonUtils";

	public static boolean isNetWorkConnected(Context context) {
		return NetUtil.isNetworkConnected(context);
	}

	/**
	 * True for null, "" and text of blanks only.
	 */
	public static boolean isStrEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * The thumbnail form of an avatar URL: the same URL with "thumbnail=true" in its query. Empty
	 * input is returned as it is.
	 */
	public static String getThumbnailFileUrl(String avatorUrl) {
		if (TextUtils.isEmpty(avatorUrl)) {
			return avatorUrl;
		}
		return avatorUrl + (avatorUrl.contains("?") ? "&" : "?") + "thumbnail=true";
	}

	/**
	 * Density-independent pixels to pixels, rounded.
	 */
	public static int convertDipOrPx(Context context, int dip) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				context.getResources().getDisplayMetrics()));
	}

	public static Bitmap convertBitmap(Bitmap src, int width, int height) {
		return Bitmap.createScaledBitmap(src, width, height, true);
	}

	/**
	 * Class name of the activity on top of this app's task; "" when it cannot be read.
	 */
	@SuppressWarnings("deprecation")
	public static String getTopActivity(Context context) {
		try {
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
			if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
				return tasks.get(0).topActivity.getClassName();
			}
		} catch (Exception e) {
			SMTLog.e(TAG, "getTopActivity: " + e);
		}
		return "";
	}

	/**
	 * Writes the bitmap as JPEG to the file; false when writing fails.
	 */
	public static boolean saveBitmapToPath(Context context, Bitmap bitmap, File file) {
		FileOutputStream out = null;
		try {
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			out = new FileOutputStream(file);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (Exception e) {
			SMTLog.e(TAG, "saveBitmapToPath: " + e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public static boolean isEmail(String email) {
		return email != null && Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", email.trim());
	}

	/**
	 * A phone number: 5 to 20 digits with an optional leading "+".
	 */
	public static boolean isMobileNO(String mobile) {
		return mobile != null && Pattern.matches("^\\+?[0-9]{5,20}$", mobile.trim());
	}

	/**
	 * A new random id of 32 hex digits, used for file names and record ids.
	 */
	public static String getUniqueID() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * The manifest meta-data value under the key, or def when it is missing.
	 */
	public static String getMetaDataValue(Context context, String key, String def) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get(key) != null) {
				return String.valueOf(info.metaData.get(key));
			}
		} catch (Exception e) {
			SMTLog.e(TAG, "getMetaDataValue " + key + ": " + e);
		}
		return def;
	}

	/**
	 * Opens the SMS app with the number filled in.
	 */
	public static void sendMsg(Context context, String phone) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static String getRestBaseUrl(Context context) {
		return context.getString(com.normetix.R.string.REST_BASE_URL);
	}

	/**
	 * The file path behind a file: or media content: URI; the URI text itself when it has none.
	 */
	public static String getPathByUri(Context context, String uri) {
		if (uri == null) {
			return null;
		}
		Uri u = Uri.parse(uri);
		if ("file".equals(u.getScheme())) {
			return u.getPath();
		}
		Cursor c = null;
		try {
			c = context.getContentResolver().query(u, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (c != null && c.moveToFirst() && c.getString(0) != null) {
				return c.getString(0);
			}
		} catch (Exception e) {
			SMTLog.e(TAG, "getPathByUri " + uri + ": " + e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return uri;
	}

	/**
	 * Uploads the local file to remotePath on the storage server with the current access token;
	 * the callback gets the server's answer on a worker thread.
	 */
	public static void uploadFileInBackground(Activity activity, String localPath, String remotePath, String remoteName,
			String appKey, CloudOperationCallback callback) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + EMChatConfig.getInstance().AccessToken);
		new UploadUtils(activity, EMChatConfig.getInstance().getStorageUrl()).uploadFileInBackground(localPath,
				remotePath, EMChatConfig.getInstance().AccessToken, null, headers, callback);
	}

	public static boolean isExitsSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 text.
	 */
	public static String getMd5Hash(String input) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The view's bounds on screen.
	 */
	public static Rect getAnchorRect(View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		return new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
	}

	/**
	 * A duration as "mm:ss", or "h:mm:ss" from one hour on.
	 */
	public static String formatDurTime(int millis) {
		int seconds = millis / 1000;
		int h = seconds / 3600;
		int m = seconds % 3600 / 60;
		int s = seconds % 60;
		if (h > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
		}
		return String.format(Locale.US, "%02d:%02d", m, s);
	}

	public static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * A group picture made of the stored thumbnails of the first four members in a 2 x 2 grid.
	 * Members without a stored avatar leave their cell empty; null when no member has one.
	 */
	public static Bitmap getGroupRoomPhoto(Context context, List<String> members) {
		int cell = convertDipOrPx(context, 40);
		Bitmap result = null;
		Canvas canvas = null;
		for (int i = 0; members != null && i < members.size() && i < 4; i++) {
			Bitmap avatar = AvatorUtils.getThumbAvatorBitmap(members.get(i));
			if (avatar == null) {
				continue;
			}
			if (result == null) {
				result = Bitmap.createBitmap(cell * 2, cell * 2, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(result);
			}
			int left = (i % 2) * cell;
			int top = (i / 2) * cell;
			canvas.drawBitmap(avatar, null, new Rect(left, top, left + cell, top + cell), null);
		}
		return result;
	}
}
