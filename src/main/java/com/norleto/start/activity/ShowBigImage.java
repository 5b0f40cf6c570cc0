/*
 * Shows one image full screen, taken from the local file in the launching intent's uri extra or
 * else downloaded from its remotepath extra, and falls back to a default drawable when neither
 * gives a bitmap. onCreate picks the source; downloadImage computes localFilePath, runs the
 * download on a new thread, and its callback decodes the file on the UI thread, caches it in
 * ImageCache and may start the countdown. The bitmap, uri and localFilePath fields are shared by
 * the save, countdown and onDestroy paths, which look the bitmap up in ImageCache by path when the
 * field is empty. For read-once images a CountDownTimer drains the remaining milliseconds, then
 * closes the screen through onBackPressed, returning the time left, position and msgId.
 */
package com.norleto.start.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.normetix.R;
import com.normetix.utils.Log;
import com.easemob.user.EMUserManager;
import com.easemob.user.EaseMobUserConfig;
import com.easemob.user.UserUtil;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.ImageCache;
import com.norleto.start.utils.SMTLog;
import com.norleto.start.utils.ToastUtil;
import com.norleto.start.widget.photoview.PhotoView;
import com.ixsarex.chat.EMChatConfig;
import com.ixsarex.chat.EMEncryptUtils;
import com.ixsarex.cloud.CloudOperationCallback;
import com.ixsarex.cloud.HttpFileManager;
import com.norleto.start.utils.ImageUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 下载显示大图
 * 
 */
public class ShowBigImage extends Activity {

	/**
	 * Intent extra key whose value picks the placeholder drawable, but only when no
	 * "default_image" extra is given.
	 */
	public static final String IMAGE_TYPE_KEY = "imageTypeKey";
	public static final int IMAGE_TYPE_CONTACT_PHOTO = 0;
	public static final int IMAGE_TYPE_CHAT_IMAGE = 1;
	private PhotoView image;

	/**
	 * Drawable shown by setDefaultImage whenever no bitmap can be loaded; onCreate replaces it
	 * from the intent.
	 */
	private int default_res = R.drawable.default_avatar;
	/**
	 * Path the remote image is downloaded to; set only in downloadImage and used as the ImageCache
	 * key for the downloaded bitmap.
	 */
	private String localFilePath;
	/**
	 * Bitmap currently shown; onDestroy recycles it unless ImageCache still holds it.
	 */
	private Bitmap bitmap;
	/**
	 * Set once a bitmap is on screen; gates the result set in onBackPressed and the cache lookups
	 * during the countdown.
	 */
	private boolean isDownloaded;
	private ProgressBar loadLocalPb;
	/**
	 * Static, so the value read in onCreate is shared by every instance of this activity.
	 */
	private static boolean encrypt = false;
	private SeekBar seekBar;
	private String fromUser = null;
	private TextView tvCount;
	/**
	 * Maximum of the countdown seek bar; onTick sets progress to the milliseconds remaining, so a
	 * full bar means 15000 ms left.
	 */
	private static final int MAX = 15000;
	/**
	 * Milliseconds left in the countdown; seeds MyCountTimer, is updated on each tick, and is
	 * returned to the caller on close, 0 once the timer ends.
	 */
	private int currentProgress;
	private boolean deleteAfterDownload;// 下载后是否删除服务器上的文件
	/**
	 * When true, the server copy is deleted after download and the image is shown under a
	 * countdown.
	 */
	private boolean isReadedDestory;
	private int position;
	/**
	 * When true and EMUserManager knows the username, the download goes to that user's avatar file
	 * instead of the image folder.
	 */
	private boolean showAvator;
	private String username;
	/**
	 * Local image file from the intent; LoadLocalBigImgTask sets it to the path it loaded.
	 */
	private Uri uri = null;

	private ProgressDialog pd;
	private String remotepath = null;

	/**
	 * Read from the "destroy" extra; when true, long press to save is not offered.
	 */
	private boolean isDestroy = false;
	private static final int REQUEST_CODE_SAVE_PICTURE = 3;
	private MyCountTimer timer;

	/**
	 * Returned unchanged in the result so the caller can match it to its message.
	 */
	String msgId = "";
	// 图片显示的类型，默认为头像
	int imageType = IMAGE_TYPE_CONTACT_PHOTO;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow()  
		.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(com.norleto.start.R.layout.activity_show_big_image);

		this.getWindow()  
		.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		image = (PhotoView) this.findViewById(com.norleto.start.R.id.image);
		tvCount = (TextView) this.findViewById(com.norleto.start.R.id.tv_count);
		loadLocalPb = (ProgressBar) findViewById(com.norleto.start.R.id.pb_load_local);
		seekBar = (SeekBar) findViewById(com.norleto.start.R.id.seekbar);
		// Options come from the launching intent's extras; missing booleans default to false,
		// position to -1 and currentProgress to 0.
		default_res = getIntent().getIntExtra("default_image", R.drawable.default_avatar);
		showAvator = getIntent().getBooleanExtra("showAvator", false);
		username = getIntent().getStringExtra("username");
		isDestroy = getIntent().getBooleanExtra("destroy", false);
		deleteAfterDownload = getIntent().getBooleanExtra("delete", false);
		fromUser = getIntent().getStringExtra("fromUser");
		encrypt = getIntent().getBooleanExtra("encrypt", false);
		isReadedDestory = getIntent().getBooleanExtra("isReadedDestory", false);
		position = getIntent().getIntExtra("position", -1);
		currentProgress = getIntent().getIntExtra("currentProgress", 0);
		msgId = getIntent().getStringExtra("msgId");
		uri = (Uri) getIntent().getParcelableExtra("uri");
		remotepath = getIntent().getExtras().getString("remotepath");
		System.err.println("show big image uri:" + uri + " remotepath:"+ remotepath);
		Log.v("ShowBigImage", "show big image uri:" + uri + " remotepath:"+ remotepath);
		// When present, the secret is sent as the share-secret header on download.
		String secret = getIntent().getExtras().getString("secret");
		
		//判断显示的类型
		imageType = getIntent().getIntExtra(IMAGE_TYPE_KEY, IMAGE_TYPE_CONTACT_PHOTO);
		// Only when the caller gave no drawable does the type choose it: chat images get the
		// gallery placeholder, anything else the avatar.
		if (!getIntent().hasExtra("default_image")) {
			default_res = (imageType==IMAGE_TYPE_CHAT_IMAGE ? com.norleto.start.R.drawable.signin_local_gallry : R.drawable.default_avatar);
		}

		// local image file
		if (uri != null && new File(uri.getPath()).exists()) {
			Log.v("ShowBigImage", "showbigimage file exists. directly show it");
			System.err.println("showbigimage file exists. directly show it");
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Decode failures are swallowed so that the cache lookup below becomes the fallback.
			try {
				bitmap = ImageUtils.decodeScaleImage(uri.getPath(), 500, 500);
			} catch (Exception e) {
			}
			if (bitmap != null) {
				Log.v("ShowBigImage", "uri!=null&& bitmap!=null");
				isDownloaded = true;
				image.setImageBitmap(bitmap);
				startDestroyTimer();
			} else {
				bitmap = ImageCache.getInstance().get(uri.getPath());
				if (bitmap != null) {
					isDownloaded = true;
					image.setImageBitmap(bitmap);
					startDestroyTimer();
				} else if (!TextUtils.isEmpty(remotepath)) {
					Log.v("ShowBigImage", "bitmpa==null&& remotepath!=null");
					System.err.println("download remote image");
					// Headers carry the bearer token from EMUserManager, the optional share secret
					// and a binary Accept type.
					Map<String, String> maps = new HashMap<String, String>();
					maps.put("Authorization", "Bearer "+ (EMUserManager.getAccessToken(getApplicationContext())));
					if (!TextUtils.isEmpty(secret)) {
						maps.put("share-secret", secret);
					}
					maps.put("Accept", "application/octet-stream");
					downloadImage(remotepath, maps);
				} else {
					setDefaultImage(image);
				}
			}

		} else if (!TextUtils.isEmpty(remotepath)) {
			System.err.println("download remote image");
			Log.v("ShowBigImage", "uri==null&&remotePath!=null");
			Map<String, String> maps = new HashMap<String, String>();
			maps.put("Authorization", "Bearer "+ (EMUserManager.getAccessToken(getApplicationContext())));
			if (!TextUtils.isEmpty(secret)) {
				maps.put("share-secret", secret);
			}
			maps.put("Accept", "application/octet-stream");
			downloadImage(remotepath, maps);
		} else {
			setDefaultImage(image);
		}

		// A single tap closes through finish(), so, unlike the back key, it sets no result.
		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Long press asks for confirmation in MAlertDialog; a RESULT_OK answer reaches
		// saveOnePicture through onActivityResult.
		if (!isDestroy) {
			image.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {

					startActivityForResult(
							new Intent(ShowBigImage.this, MAlertDialog.class)
									.putExtra(
											"msg",
											getString(com.norleto.start.R.string.tip_save_picture))
									.putExtra("cancel", true),
							REQUEST_CODE_SAVE_PICTURE);
					return true;
				}
			});
		}

	}

	/**
	 * 功能描述:保存图片
	 */
	private void saveOnePicture() {

		// Writes a .jpg named by the current milliseconds under external storage/title_name/image;
		// sources are tried in order: the shown or cached local-file bitmap, then the cached
		// downloaded bitmap, then the bitmap field, and each miss shows save_failed.
		if (CommonUtils.isExitsSdcard()) {
			String dir_name = getString(com.norleto.start.R.string.title_name);
			File file = new File(Environment.getExternalStorageDirectory()
					+ File.separator + dir_name + File.separator + "image"
					+ File.separator, System.currentTimeMillis() + ".jpg");

			// Parent folders are created first so the write has a directory to go into.
			File filedir = file.getParentFile();
			if (!filedir.exists()) {
				filedir.mkdirs();
			}
			if (uri != null && new File(uri.getPath()).exists()) {
				if (bitmap == null){
					bitmap = ImageCache.getInstance().get(uri.getPath());
				}
				if (bitmap != null) {
					if (CommonUtils.saveBitmapToPath(getBaseContext(), bitmap,
							file)) {
						ToastUtil.showShort(
								ShowBigImage.this,
								getString(com.norleto.start.R.string.save_sucess_at)
										+ file.getAbsolutePath());
					} else {
						ToastUtil.showShort(ShowBigImage.this,
								com.norleto.start.R.string.save_failed);
					}
				} else {
					ToastUtil.showShort(ShowBigImage.this, com.norleto.start.R.string.save_failed);
				}

			} else if (remotepath != null && localFilePath != null) {
				// Read from the cache rather than the field, because the download callback stored
				// the decoded bitmap there under localFilePath.
				bitmap = ImageCache.getInstance().get(localFilePath);
				if (bitmap != null) {
					if (CommonUtils.saveBitmapToPath(getBaseContext(), bitmap,
							file)) {
						ToastUtil.showShort(
								ShowBigImage.this,
								getString(com.norleto.start.R.string.save_sucess_at)
										+ file.getAbsolutePath());
					} else {
						ToastUtil.showShort(ShowBigImage.this,
								com.norleto.start.R.string.save_failed);
					}
				} else {
					ToastUtil.showShort(ShowBigImage.this, com.norleto.start.R.string.save_failed);
				}
			} else if (bitmap != null) {
				if (CommonUtils.saveBitmapToPath(getBaseContext(), bitmap, file)) {
					ToastUtil.showShort(
							ShowBigImage.this,
							getString(com.norleto.start.R.string.save_sucess_at)
									+ file.getAbsolutePath());
				} else {
					ToastUtil.showShort(ShowBigImage.this, com.norleto.start.R.string.save_failed);
				}
			} else {
				ToastUtil.showShort(ShowBigImage.this, com.norleto.start.R.string.save_failed);
			}

		} else {
			ToastUtil.showShort(this, com.norleto.start.R.string.sdcard_not_exist);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// Bitmaps still held by ImageCache are not recycled, since a later lookup by the same path
		// would return a recycled bitmap.
		if (bitmap != null && !isCached(bitmap)) {
			bitmap.recycle();
		}
		bitmap = null;
	}

	/**
	 * Compares by reference against the cache entries under localFilePath and under the uri path.
	 */
	private boolean isCached(Bitmap bmp) {
		ImageCache cache = ImageCache.getInstance();
		return (localFilePath != null && cache.get(localFilePath) == bmp)
				|| (uri != null && uri.getPath() != null && cache.get(uri.getPath()) == bmp);
	}

	/**
	 * 下载图片
	 * 
	 * @param remoteFilePath
	 * @param headers
	 */
	private void downloadImage(final String remoteFilePath,
			final Map<String, String> headers) {
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage(getString(com.norleto.start.R.string.image_downloading));
		pd.show();
		// The local name is the last segment of the remote path, e.g. "files/abc123" becomes image
		// dir + "/abc123"; a path without "/" is used whole.
		if (!showAvator) {
			if (remoteFilePath.contains("/")) {
				localFilePath = UserUtil.getImagePath().getAbsolutePath()
						+ "/"
						+ remoteFilePath.substring(
								remoteFilePath.lastIndexOf("/") + 1,
								remoteFilePath.length()
								);
			} else {
				localFilePath = UserUtil.getImagePath().getAbsolutePath() + "/"+ remoteFilePath;
			}
		} else {
			if (EMUserManager.getInstance().hasUser(username)) {
				localFilePath = UserUtil.getAvatorPath(username).getAbsolutePath();
			} else {
				if (remoteFilePath.contains("/")) {
					localFilePath = UserUtil.getImagePath().getAbsolutePath()
							+ "/"
							+ remoteFilePath.substring(
									remoteFilePath.lastIndexOf("/") + 1,
									remoteFilePath.length()
							);
				} else {
					localFilePath = UserUtil.getImagePath().getAbsolutePath()  + "/" + remoteFilePath;
				}
			}
		}
		SMTLog.d("###", "download picture from remote "+remoteFilePath + " to local:" +localFilePath);
		// Uploads and deletes go through the storage base URL from EMChatConfig.
		final HttpFileManager httpFileMgr = new HttpFileManager(
				this, EMChatConfig.getInstance().getStorageUrl());
		final CloudOperationCallback callback = new CloudOperationCallback() {
			public void onSuccess(String resultMsg) {

				// Decryption with fromUser runs on the download side, before the UI thread decodes
				// the file.
				if (encrypt) {
					SMTLog.d("ShowBigImage","encrypt:localFilePath:"+localFilePath +";fromUser:"+fromUser);
					EMEncryptUtils.decryptFile(localFilePath, fromUser);
				}
				SMTLog.d("###", "onComplete file saved to "+localFilePath);
				// Read-once or delete-flagged images have their server copy removed once the file
				// is local; exceptions are only printed.
				if (deleteAfterDownload || isReadedDestory) {
					try {
						httpFileMgr.deleteFileInBackground(remoteFilePath,
								EaseMobUserConfig.getInstance().APPKEY, null,
								null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Decoding and view updates are posted to the UI thread because downloadFile is
				// called on the background thread started below.
				ShowBigImage.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						DisplayMetrics metrics = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(
								metrics);
						int screenWidth = metrics.widthPixels;
						int screenHeight = metrics.heightPixels;
						// Scaled to the screen size, unlike the 500x500 decode of a local file.
						bitmap = ImageUtils.decodeScaleImage(localFilePath,
								screenWidth, screenHeight);
						if (bitmap == null) {
							setDefaultImage(image);
						} else {
							image.setImageBitmap(bitmap);
							ImageCache.getInstance()
									.put(localFilePath, bitmap);
							isDownloaded = true;
							// Read-once images show the bar here; startDestroyTimer then counts
							// down only if currentProgress > 0.
							if (isReadedDestory) {
								seekBar.setVisibility(View.VISIBLE);
								tvCount.setVisibility(View.VISIBLE);
								seekBar.setMax(MAX);
								startDestroyTimer();
							}
						}
						if (pd != null) {
							pd.dismiss();
						}
					}
				});
			}

			@Override
			public void onError(String msg) {
				SMTLog.e("###", "offline file transfer error:" + msg);
				// A failed download removes whatever part of the file was written.
				File file = new File(localFilePath);
				if (file.exists()) {
					file.delete();
				}
				ShowBigImage.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (pd != null&&pd.isShowing()) {
							pd.dismiss();
						}
						setDefaultImage(image);
					}
				});
			}

			@Override
			public void onProgress(int progress) {

			}
		};

		// The download call runs on its own thread; results come back only through the callback.
		new Thread(new Runnable() {

			public void run() {
				httpFileMgr.downloadFile(remoteFilePath, localFilePath,
						EaseMobUserConfig.getInstance().APPKEY, headers,
						callback);
			}
		}).start();
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any answer other than OK from the dialog, including cancel, leaves the picture unsaved.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		// 点击保存照片
		case REQUEST_CODE_SAVE_PICTURE:
			saveOnePicture();
			break;

		default:
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// A result is set only after an image was shown, carrying the remaining countdown
		// milliseconds, position and msgId.
		if (isDownloaded) {
			this.setResult(RESULT_OK, new Intent()
					.putExtra("currentProgress", currentProgress)
					.putExtra("position", position).putExtra("msgId", msgId));
		}
		finish();
	}

	/**
	 * Decodes a local image off the UI thread at width x height, then shows and caches it, records
	 * its path as uri and starts the countdown.
	 */
	public class LoadLocalBigImgTask extends AsyncTask<Void, Void, Bitmap> {

		private String path;
		private PhotoView photoView;
		private ProgressBar pb;
		private int width;
		private int height;

		public LoadLocalBigImgTask(String path, PhotoView photoView,
				ProgressBar pb, int width, int height) {
			this.path = path;
			this.photoView = photoView;
			this.pb = pb;
			this.width = width;
			this.height = height;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A picture with a nonzero rotation degree shows the spinner and hides the view until
			// onPostExecute restores both.
			int degree = ImageUtils.readPictureDegree(path);
			if (degree != 0) {
				pb.setVisibility(View.VISIBLE);
				photoView.setVisibility(View.INVISIBLE);
			} else {
				pb.setVisibility(View.INVISIBLE);
				photoView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = ImageUtils.decodeScaleImage(path, width, height);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			pb.setVisibility(View.INVISIBLE);
			photoView.setVisibility(View.VISIBLE);
			if (result != null) {
				isDownloaded = true;
				photoView.setImageBitmap(result);
				ImageCache.getInstance().put(path, result);
				uri = Uri.parse(path);
				startDestroyTimer();
			} else {
				setDefaultImage(photoView);
			}
		}
	}

	/**
	 * 自动销毁倒计时
	 * 
	 */
	public void startDestroyTimer() {
		// Counts only for read-once images with time left; e.g. currentProgress 15000 ticks every
		// 200 ms for 15 seconds.
		if (isReadedDestory && currentProgress > 0) {
			seekBar.setVisibility(View.VISIBLE);
			tvCount.setVisibility(View.VISIBLE);
			seekBar.setMax(MAX);
			timer = new MyCountTimer(currentProgress, 200);
			// If the field is empty but an image was shown, it is restored from the cache by the
			// uri path.
			if (bitmap == null && isDownloaded && uri != null) {
				bitmap = ImageCache.getInstance().get(uri.getPath());
				if (bitmap != null) {
					image.setImageBitmap(bitmap);
				}
			}
			timer.start();
		}
	}

	/**
	 * Each tick moves the bar, shows whole seconds left and stores the remaining milliseconds in
	 * currentProgress.
	 */
	private class MyCountTimer extends CountDownTimer {

		public MyCountTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			seekBar.setProgress((int) millisUntilFinished);
			// Integer division drops the fraction: 9800 ms shows 9''.
			tvCount.setText((millisUntilFinished / 1000) + "''");
			currentProgress = (int) millisUntilFinished;
			if (bitmap == null && isDownloaded && uri != null) {
				bitmap = ImageCache.getInstance().get(uri.getPath());
				if (bitmap != null) {
					image.setImageBitmap(bitmap);
				}
			}
		}

		@Override
		public void onFinish() {
			// Skipped if the screen is already closing; zeroing progress makes the returned result
			// report no time left.
			if (!ShowBigImage.this.isFinishing()) {
				currentProgress = 0;
				onBackPressed();
			}
		}
	}

	public void setDefaultImage(ImageView imageView) {
		imageView.setImageResource(default_res);
	}

}
