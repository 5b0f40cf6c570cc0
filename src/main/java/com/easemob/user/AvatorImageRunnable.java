/*
 * Shows the result of a background avatar load in an ImageView. A non-null bitmap is displayed and
 * cached under the key passed as path; a null bitmap shows the default avatar drawable instead.
 */
package com.easemob.user;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.norleto.start.R;

class AvatorImageRunnable implements Runnable {
	private final Bitmap bitmap;
	private final ImageView imageView;
	private final String imagePath;

	AvatorImageRunnable(final Bitmap bitmap, final ImageView imageView, final String path) {
		super();
		this.bitmap = bitmap;
		this.imageView = imageView;
		this.imagePath = path;
	}

	@Override
	public void run() {
		if (this.bitmap != null) {
			this.imageView.setImageBitmap(this.bitmap);
			AvatorUtils.getAvatorCache().put(this.imagePath, this.bitmap);
		} else {
			this.imageView.setImageResource(R.drawable.default_avatar);
		}
	}
}
