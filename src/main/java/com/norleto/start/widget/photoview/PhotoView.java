package com.norleto.start.widget.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that zooms with two fingers (1x to 3x), zooms in and out on a double tap and is
 * dragged while zoomed. At 1x the image fits the view, centred. A single tap is a click and a long
 * press a long click, so the listeners set on it work as on an ImageView.
 */
public class PhotoView extends ImageView {
	private static final float MIN_SCALE = 1f;
	private static final float MID_SCALE = 1.75f;
	private static final float MAX_SCALE = 3f;

	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private final float[] values = new float[9];
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float factor = detector.getScaleFactor();
				if ((scale < MAX_SCALE || factor < 1f) && (scale > MIN_SCALE || factor > 1f)) {
					factor = Math.max(MIN_SCALE / scale, Math.min(factor, MAX_SCALE / scale));
					suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
					applyMatrix();
				}
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (!scaleDetector.isInProgress()) {
					suppMatrix.postTranslate(-dx, -dy);
					applyMatrix();
				}
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public void onLongPress(MotionEvent e) {
				performLongClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float target = getScale() < MID_SCALE ? MID_SCALE : MIN_SCALE;
				post(new AnimatedZoom(getScale(), target, e.getX(), e.getY()));
				return true;
			}
		});
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		// the matrix is this view's own
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView's constructor sets an image from the layout before this class's fields exist
		if (suppMatrix != null) {
			resetMatrix();
		}
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		if (changed) {
			resetMatrix();
		}
		return changed;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * The zoom over the fitted image: 1 when not zoomed.
	 */
	public float getScale() {
		suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Fits the image into the view, centred, at 1x.
	 */
	private void resetMatrix() {
		Drawable d = getDrawable();
		suppMatrix.reset();
		baseMatrix.reset();
		int vw = getWidth() - getPaddingLeft() - getPaddingRight();
		int vh = getHeight() - getPaddingTop() - getPaddingBottom();
		if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
		}
		applyMatrix();
	}

	/**
	 * Keeps the image on screen: a side smaller than the view is centred, a larger one covers the
	 * view edge to edge.
	 */
	private void applyMatrix() {
		Drawable d = getDrawable();
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		if (d != null) {
			RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			drawMatrix.mapRect(rect);
			int vw = getWidth() - getPaddingLeft() - getPaddingRight();
			int vh = getHeight() - getPaddingTop() - getPaddingBottom();
			float dx = 0, dy = 0;
			if (rect.width() <= vw) {
				dx = (vw - rect.width()) / 2 - rect.left;
			} else if (rect.left > 0) {
				dx = -rect.left;
			} else if (rect.right < vw) {
				dx = vw - rect.right;
			}
			if (rect.height() <= vh) {
				dy = (vh - rect.height()) / 2 - rect.top;
			} else if (rect.top > 0) {
				dy = -rect.top;
			} else if (rect.bottom < vh) {
				dy = vh - rect.bottom;
			}
			suppMatrix.postTranslate(dx, dy);
			drawMatrix.postTranslate(dx, dy);
		}
		setImageMatrix(drawMatrix);
	}

	/**
	 * Steps the zoom toward the target on each animation frame, about 200 ms in all.
	 */
	private class AnimatedZoom implements Runnable {
		private static final long DURATION = 200;
		private final float from;
		private final float to;
		private final float x;
		private final float y;
		private final long start = System.currentTimeMillis();

		AnimatedZoom(float from, float to, float x, float y) {
			this.from = from;
			this.to = to;
			this.x = x;
			this.y = y;
		}

		@Override
		public void run() {
			float t = Math.min(1f, (System.currentTimeMillis() - start) / (float) DURATION);
			float scale = from + (to - from) * t;
			float factor = scale / getScale();
			suppMatrix.postScale(factor, factor, x, y);
			applyMatrix();
			if (t < 1f) {
				SDK16.postOnAnimation(PhotoView.this, this);
			}
		}
	}
}
