package com.norleto.start.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * The letter bar beside a contact list. Touching a letter moves the list to that letter's
 * section, as the list's adapter (a SectionIndexer) reports it.
 */
public class Sidebar extends View {
	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private Paint paint;
	private ListView listView;

	public Sidebar(Context context) {
		super(context);
		init();
	}

	public Sidebar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Sidebar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cell = getHeight() / (float) LETTERS.length;
		float x = getWidth() / 2f;
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(LETTERS[i], x, cell * i + cell / 2 - (paint.ascent() + paint.descent()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			setPressed(true);
			scrollToLetter(event.getY());
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	/**
	 * Moves the list to the section whose name is the touched letter. A letter with no section
	 * leaves the list where it is.
	 */
	private void scrollToLetter(float y) {
		if (listView == null || getHeight() == 0) {
			return;
		}
		int index = (int) (y / getHeight() * LETTERS.length);
		if (index < 0 || index >= LETTERS.length) {
			return;
		}
		ListAdapter adapter = listView.getAdapter();
		int headerCount = 0;
		if (adapter instanceof HeaderViewListAdapter) {
			headerCount = ((HeaderViewListAdapter) adapter).getHeadersCount();
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (!(adapter instanceof SectionIndexer)) {
			return;
		}
		SectionIndexer indexer = (SectionIndexer) adapter;
		Object[] sections = indexer.getSections();
		if (sections == null) {
			return;
		}
		for (int i = 0; i < sections.length; i++) {
			if (LETTERS[index].equals(String.valueOf(sections[i]))) {
				listView.setSelection(indexer.getPositionForSection(i) + headerCount);
				return;
			}
		}
	}
}
