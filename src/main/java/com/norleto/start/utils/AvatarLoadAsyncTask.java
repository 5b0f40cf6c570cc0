/*
 * Loads a user's avatar off the UI thread and puts it into an ImageView. The background step first
 * looks for an existing local thumbnail or a previously downloaded file, and only when neither
 * exists does it download the remote file and decode the download target. Each decoded image is
 * scaled toward 80 by 80 and given rounded corners. On the UI thread the result is shown and
 * cached under "th" plus the image name, or the default avatar resource is shown when nothing
 * could be decoded.
 */
package com.norleto.start.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.normetix.R;
import com.easemob.user.AvatorUtils;
import com.easemob.user.EMUserManager;
import com.easemob.user.EaseMobUserConfig;
import com.easemob.user.UserUtil;
import com.norleto.start.MyApp;
import com.ixsarex.chat.EMChatConfig;
import com.ixsarex.cloud.HttpFileManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AvatarLoadAsyncTask extends AsyncTask<Void, Void, Bitmap> {

	ImageView avatar;

	String userName;
	String remotePath;
	/**
	 * Set only by downloadImage, so it stays null when no download was attempted, and decoding a
	 * null path yields null.
	 */
	String localFilePath;
	String imageName;

	public AvatarLoadAsyncTask(ImageView avatar, String userName,
			String remotePath, String imageName) {
		this.avatar = avatar;
		this.userName = userName;
		this.remotePath = remotePath;
		this.imageName = imageName;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap bitmap = getBitmap();
		if (bitmap == null) {
			// Decodes whatever downloadImage wrote to localFilePath; with an empty remote path
			// nothing is downloaded, the field stays null and the default avatar is shown.
			downloadImage(remotePath);
			bitmap = decodeScaleImage(localFilePath);
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		if (result != null) {
			avatar.setImageBitmap(result);
			AvatorUtils.getAvatorCache().put("th" + imageName, result);
		} else {
			avatar.setImageResource(R.drawable.default_avatar);
		}
	}

	private Bitmap getBitmap() {
		Bitmap bp = null;
		try {
			if (!TextUtils.isEmpty(remotePath)) {
				File file = UserUtil.getThumbAvatorPath(imageName);
				// This local is separate from the localFilePath field, so a path found here is
				// never seen by doInBackground.
				String localFilePath = null;
				// Falls back from the thumbnail to the download path for this user and remote
				// path, and returns null when neither file exists so that the caller downloads.
				if (!file.exists()) {
					localFilePath = MyApp.getInstance().getDownloadedImagePath(
							userName, remotePath);
					file = new File(localFilePath);
					if (!file.exists()) {
						return null;
					}
				}
				bp = decodeScaleImage(file.getAbsolutePath());

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bp;
	}

	private Bitmap decodeScaleImage(String filePath) {
		Bitmap bp = null;
		if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
			try {
				bp = com.norleto.start.utils.ImageUtils.decodeScaleImage(filePath, 80, 80);
				if (bp != null) {
					// If rounding throws, bp still holds the unrounded scaled bitmap, and that
					// bitmap is returned.
					Bitmap roundedBitmap = com.norleto.start.utils.ImageUtils
							.getRoundedCornerBitmap(bp);
					// The original is recycled because only the rounded copy is returned.
					bp.recycle();
					bp = roundedBitmap;
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bp;
	}

	private void downloadImage(String remoteFilePath) {
		if (!TextUtils.isEmpty(remoteFilePath)) {
			Map<String, String> maps = new HashMap<String, String>();
			maps.put("Authorization",
					"Bearer " + EMChatConfig.getInstance().AccessToken);
			maps.put("Accept", "application/octet-stream");
			// known users are stored at their fixed avatar path
			if (EMUserManager.getInstance().hasUser(userName)) {
				localFilePath = UserUtil.getAvatorPath(userName)
						.getAbsolutePath();
			} else {
				// Other images keep the last path segment as the file name, so remote "files/abc"
				// is saved as the image directory plus "/abc".
				if (remoteFilePath.contains("/")) {
					localFilePath = UserUtil.getImagePath().getAbsolutePath()
							+ "/"
							+ remoteFilePath.substring(remoteFilePath
									.lastIndexOf("/") + 1);
				} else {
					localFilePath = UserUtil.getImagePath().getAbsolutePath()
							+ "/" + remoteFilePath;
				}
			}
			SMTLog.d("###", "download picture from remote " + remoteFilePath
					+ " to local:" + localFilePath);
			HttpFileManager httpFileMgr = new HttpFileManager(MyApp.getInstance(), EMChatConfig
					.getInstance().getStorageUrl());
			httpFileMgr.downloadFile(remoteFilePath, localFilePath,
					EaseMobUserConfig.getInstance().APPKEY, maps, null);

		}
	}

}
