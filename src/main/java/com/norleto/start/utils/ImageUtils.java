package com.norleto.start.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.widget.ImageView;

import com.easemob.user.UserUtil;

import java.io.File;
import java.io.IOException;

/**
 * Bitmap helpers for chat images and avatars. com.ixsarex.util.ImageUtils is the same API under
 * the chat SDK's name.
 */
public class ImageUtils {

	/**
	 * Decodes the file at no less than the requested size (a power-of-two subsample) and turns it
	 * upright by its EXIF rotation. Null when the file cannot be decoded.
	 */
	public static Bitmap decodeScaleImage(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
				sample *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		int degree = readPictureDegree(path);
		if (degree != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			if (rotated != bitmap) {
				bitmap.recycle();
			}
			bitmap = rotated;
		}
		return bitmap;
	}

	/**
	 * The EXIF rotation of the picture in degrees (0, 90, 180 or 270); 0 when it has none or
	 * cannot be read.
	 */
	public static int readPictureDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * A copy of the bitmap cropped to a circle around its centre.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		RectF rect = new RectF(0, 0, size, size);
		canvas.drawOval(rect, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	/**
	 * The thumbnail of a local image: the same folder, the name with "th" in front.
	 */
	public static String getThumbnailImagePath(String imagePath) {
		File file = new File(imagePath);
		return new File(file.getParentFile(), "th" + file.getName()).getAbsolutePath();
	}

	/**
	 * Shows the user's stored avatar (the full one when isBig, else the thumbnail) cut to a
	 * circle, or the default avatar when none is stored.
	 */
	public static void showCircleImage(String user, ImageView iv, boolean isBig) {
		File file = isBig ? UserUtil.getAvatorPath(user) : UserUtil.getThumbAvatorPath(user);
		Bitmap bitmap = file.exists() ? decodeScaleImage(file.getAbsolutePath(), 120, 120) : null;
		if (bitmap != null) {
			iv.setImageBitmap(getRoundedCornerBitmap(bitmap));
		} else {
			iv.setImageResource(com.normetix.R.drawable.default_avatar);
		}
	}
}
