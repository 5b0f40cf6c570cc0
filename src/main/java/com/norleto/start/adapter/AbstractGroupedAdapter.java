package com.norleto.start.adapter;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A list of items grouped under header rows. items holds the headers (H) and items (I) in list
 * order; subclasses draw both in getView.
 */
public abstract class AbstractGroupedAdapter<H, I> extends BaseAdapter {
	protected Context context;
	protected List<Object> items = new ArrayList<Object>();

	/**
	 * Positions in items that hold headers.
	 */
	private Set<Integer> headerPositions = new HashSet<Integer>();

	public AbstractGroupedAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Rebuilds the rows: for each key in sorted order its header, then its items. A key whose text
	 * is empty adds its items without a header (the fixed rows above the letter groups). Does not
	 * notify the list.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setData(Map<H, List<I>> data) {
		items.clear();
		headerPositions.clear();
		if (data == null) {
			return;
		}
		List<H> keys = new ArrayList<H>(data.keySet());
		Collections.sort((List) keys);
		for (H key : keys) {
			List<I> list = data.get(key);
			if (list == null) {
				continue;
			}
			if (key != null && key.toString().length() > 0) {
				headerPositions.add(items.size());
				items.add(key);
			}
			items.addAll(list);
		}
	}

	public boolean isItemHeader(int position) {
		return headerPositions.contains(position);
	}

	@SuppressWarnings("unchecked")
	public H getHeader(int position) {
		return (H) items.get(position);
	}

	@SuppressWarnings("unchecked")
	@Override
	public I getItem(int position) {
		return (I) items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The convert view when it was inflated from the layout, else a new view from the layout.
	 */
	protected View getReusableView(View convertView, int layoutRes) {
		if (convertView != null && Integer.valueOf(layoutRes).equals(convertView.getTag(layoutRes))) {
			return convertView;
		}
		View view = View.inflate(context, layoutRes, null);
		view.setTag(layoutRes, layoutRes);
		return view;
	}
}
