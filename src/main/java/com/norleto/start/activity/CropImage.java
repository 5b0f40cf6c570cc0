package com.norleto.start.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.utils.ToastUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Crops the picture at the "uri" extra to its centred square, scaled to the head size, and leaves
 * it in MyApp.myHeadBm for the caller; RESULT_OK when done. A picture that can't be read closes
 * the screen with the cancelled result.
 */
public class CropImage extends Activity {
	/** side of the cropped head picture, in pixels */
	private static final int HEAD_SIZE = 200;
	private Bitmap picture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image);

		Uri uri = getIntent().getParcelableExtra("uri");
		picture = uri == null ? null : load(uri);
		if (picture == null) {
			ToastUtil.showShort(this, R.string.cannot_find_pic);
			finish();
			return;
		}
		((ImageView) findViewById(R.id.iv_crop)).setImageBitmap(picture);
	}

	/**
	 * The picture, read at a size no more than twice the head size on its short side.
	 */
	private Bitmap load(Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			int sample = 1;
			while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= HEAD_SIZE * 2) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}

	public void crop(View v) {
		int side = Math.min(picture.getWidth(), picture.getHeight());
		Bitmap square = Bitmap.createBitmap(picture, (picture.getWidth() - side) / 2,
				(picture.getHeight() - side) / 2, side, side);
		((MyApp) getApplication()).myHeadBm = Bitmap.createScaledBitmap(square, HEAD_SIZE, HEAD_SIZE, true);
		setResult(RESULT_OK);
		finish();
	}

	public void cancel(View v) {
		finish();
	}

}
