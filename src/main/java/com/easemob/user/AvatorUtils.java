/*
 * Loads user avatars for display by trying three sources in order: a shared in-memory LRU cache,
 * then a file on disk, then a network download. Full avatars are cached under the user key.
 * Thumbnails use the same key with a "th" prefix, so both kinds share one cache and one set of
 * downloads in flight. The set methods update the ImageView at once with the cached bitmap or the
 * default avatar. When no file exists, they start a thread that downloads into that file and posts
 * the result back to the main looper.
 */
package com.easemob.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.norleto.start.R;
import com.ixsarex.util.EMLog;
import com.norleto.start.utils.ImageUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AvatorUtils {
	/**
	 * Created lazily by getAvatorCache; every access in this class goes through that getter.
	 */
	private static LruCache<String, Bitmap> avatarCache = null;
	/**
	 * Keys of downloads in flight, synchronized because worker threads remove entries while
	 * callers add them.
	 */
	private static final Set<String> avatarDownloads = Collections.synchronizedSet(new HashSet<String>());

	public static LruCache<String, Bitmap> getAvatorCache() {
		if (AvatorUtils.avatarCache == null) {
			// The budget is one sixteenth of the maximum heap, counted in bytes because sizeOf
			// returns byte counts; a 64 MB heap gives 4,194,304 bytes.
			AvatorUtils.avatarCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
				@Override
				protected int sizeOf(final String key, final Bitmap value) {
					// Row bytes times height is the bitmap's pixel memory, e.g. a 120 by 120
					// ARGB_8888 bitmap costs 480 * 120 = 57,600 bytes.
					return value.getRowBytes() * value.getHeight();
				}
			};
		}
		return AvatorUtils.avatarCache;
	}

	public static Bitmap getAvatorBitmap(final String cmc_user) {
		Bitmap bitmap = AvatorUtils.getAvatorCache().get(cmc_user);
		if (bitmap == null) {
			File file = UserUtil.getAvatorPath(cmc_user);
			if (file.exists()) {
				// The file is decoded through ImageUtils with 120 by 120 passed as the target
				// size.
				bitmap = ImageUtils.decodeScaleImage(file.getAbsolutePath(), 120, 120);
				// An undecodable file is deleted, so the next setAvatorBitmap call finds no file
				// and downloads it again.
				if (bitmap == null) {
					AvatorUtils.getAvatorCache().remove(cmc_user);
					file.delete();
				} else {
					AvatorUtils.getAvatorCache().put(cmc_user, bitmap);
				}
			}
		}
		return bitmap;
	}

	public static Bitmap getThumbAvatorBitmap(final String cmc_user) {
		System.err.println("get avator bitmap for user:" + cmc_user);
		// The "th" prefix keeps a user's thumbnail apart from the full avatar in the shared cache.
		Bitmap bitmap = AvatorUtils.getAvatorCache().get("th" + cmc_user);
		if (bitmap == null) {
			File file = UserUtil.getThumbAvatorPath(cmc_user);
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bitmap == null) {
					AvatorUtils.getAvatorCache().remove("th" + cmc_user);
					file.delete();
				} else {
					// The decoded bitmap is recycled after rounding; only the rounded result is
					// cached and returned.
					final Bitmap tb = bitmap;
					bitmap = ImageUtils.getRoundedCornerBitmap(bitmap);
					tb.recycle();
					AvatorUtils.getAvatorCache().put("th" + cmc_user, bitmap);
					EMLog.d("img", " loaded thumbavator file:" + file.getAbsolutePath());
				}
			}
		}
		return bitmap;
	}

	public static void setAvatorBitmap(final String cmc_user, final String userName, final ImageView iv, final Context cxt) {
		Bitmap bitmap = AvatorUtils.getAvatorCache().get(cmc_user);
		// A null userName always yields the default avatar, whatever the cache holds.
		if (userName == null) {
			iv.setImageResource(R.drawable.default_avatar);
			return;
		}
		if (bitmap == null) {
			final File file = UserUtil.getAvatorPath(cmc_user);
			if (file.exists()) {
				// getAvatorBitmap checks the cache again, decodes and caches the file, and deletes
				// it if decoding fails.
				bitmap = AvatorUtils.getAvatorBitmap(cmc_user);
				if (bitmap != null) {
					iv.setImageBitmap(bitmap);
				} else {
					iv.setImageResource(R.drawable.default_avatar);
				}
			} else {
				iv.setImageResource(R.drawable.default_avatar);
				// add returns false when the key is already present, so only the first caller
				// starts a download; later callers keep the default avatar.
				if (!avatarDownloads.add(cmc_user)) {
					return;
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The URL is the server base URL, a slash and userName; the download
							// is written to the avatar file.
							final String aburl = UserUtil.getServerBaseUrl() + "/" + userName;
							final Bitmap bitmap = HttpHandle.downloadImage(aburl, file, cxt);
							EMLog.i("MoreActivity set avator --||", aburl);
							// the view may only be touched on the main thread
							new Handler(Looper.getMainLooper()).post(new AvatorImageRunnable(bitmap, iv, cmc_user));
						} finally {
							// Releasing the key in finally lets a later call retry after a failed
							// or thrown download.
							avatarDownloads.remove(cmc_user);
						}
					}
				}).start();
			}
		} else {
			iv.setImageBitmap(bitmap);
		}
	}

	public static void setThumbAvatorBitmap(final String cmc_user, final String userName, final ImageView iv, final Context cxt) {

		Bitmap bitmap = AvatorUtils.getAvatorCache().get("th" + cmc_user);
		if (userName == null) {
			iv.setImageResource(R.drawable.default_avatar);
		} else if (bitmap == null) {
			final File file = UserUtil.getThumbAvatorPath(cmc_user);
			if (file.exists()) {
				bitmap = AvatorUtils.getThumbAvatorBitmap(cmc_user);
				if (bitmap != null) {
					iv.setImageBitmap(bitmap);
				} else {
					iv.setImageResource(R.drawable.default_avatar);
				}
			} else {
				iv.setImageResource(R.drawable.default_avatar);
				if (!avatarDownloads.add("th" + cmc_user)) {
					return;
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						final Bitmap bitmap;
						try {
							final String aburl = UserUtil.getThumbAvatarBaseUrl() + "/" + userName;
							bitmap = HttpHandle.downloadImage(aburl, file, cxt);
							EMLog.i("MoreActivity set avator --||", aburl);
						} finally {
							// The key is released even when the download throws; in that case the
							// exception skips the post below, so the view keeps the default
							// avatar.
							avatarDownloads.remove("th" + cmc_user);
						}
						// the view may only be touched on the main thread
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								if (bitmap != null) {
									// On the main thread the downloaded bitmap is rounded, shown,
									// cached under the "th" key and then recycled; a null result
									// falls back to ImageUtils.showCircleImage.
									Bitmap dbitmap = ImageUtils.getRoundedCornerBitmap(bitmap);
									iv.setImageBitmap(dbitmap);
									AvatorUtils.getAvatorCache().put("th" + cmc_user, dbitmap);
									bitmap.recycle();
								} else {
									ImageUtils.showCircleImage(cmc_user, iv,false);
								}
							}
						});

					}
				}).start();
			}
		} else {
			iv.setImageBitmap(bitmap);
		}
	}
}
