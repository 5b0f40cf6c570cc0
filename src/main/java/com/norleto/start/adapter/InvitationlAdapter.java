/*
 * Shows a grouped contact list for sending invitations, with letter header rows and checkable
 * contact rows, and backs a fast-scroll index over the sections "#" and A–Z. The superclass holds
 * the row data in items and provides header lookup, and getView draws each row from it. getView
 * ticks a row when its raw phone number is in selectedPhones, which callers keep up to date
 * through the add and remove methods. getContactFilter snapshots the contacts currently in items
 * into a new ContactFilter. That filter's results are regrouped by AndroidUtilities and handed
 * back through setData, which replaces what the list shows.
 */
package com.norleto.start.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.easemob.user.CMTContact;
import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.utils.AndroidUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InvitationlAdapter extends AbstractGroupedAdapter<String, CMTContact> implements SectionIndexer,
		AbsListView.OnScrollListener {
	/**
	 * Holds the last prefix the filter ran with, and is reset to "" when the query is empty.
	 */
	private String prefixString = "";
	private ContactFilter contactFilter;
	/**
	 * Holds phone numbers exactly as stored in the contact, before the "00" to "+" rewrite,
	 * because getView compares against the raw number.
	 */
	private List<String> selectedPhones = new ArrayList<String>();

	public InvitationlAdapter(Context context) {
		super(context);
		selectedPhones.clear();
	}

	/**
	 * Duplicates are not rejected, and remove drops only one occurrence, so a number added twice
	 * stays selected after one removal.
	 */
	public void addSelectedPhoneToList(String phone) {
		selectedPhones.add(phone);
	}

	public void removeSelectedPhoneFromList(String phone) {
		selectedPhones.remove(phone);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		if (isItemHeader(position)) {
			String header = getHeader(position);

			// Header rows use the group_header layout, whose root view is cast directly to
			// TextView.
			TextView header_content = (TextView) getReusableView(convertView, R.layout.group_header);
			v = header_content;
			header_content.setText(header);
		} else {
			ViewHolder holder;
			int p = position;
			// A TextView convertView is a recycled header row, so it cannot hold a ViewHolder, and
			// a contact row is inflated in its place.
			if (convertView == null || convertView instanceof TextView) {
				convertView = View.inflate(context, R.layout.select_contact, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.signature = (TextView) convertView.findViewById(R.id.signature);
				holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				holder.phone = (TextView) convertView.findViewById(R.id.phone);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
				holder.tag = (ImageView) convertView.findViewById(R.id.iv_tag);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();

			}
			// Recycled rows keep the previous contact's tag, colour, check state and text, so all
			// are reset before binding.
			holder.tag.setVisibility(View.GONE);
			holder.name.setText("");
			holder.phone.setText("");
			holder.name.setTextColor(Color.BLACK);
			holder.checkBox.setChecked(false);
			CMTContact user = (CMTContact) getItem(p);
			// Only contacts of user type 1 get a name, number or check state; any other type is
			// left as the blank reset row.
			if (user.getUserType() == 1) {
				// Uses only the first phone, so a type 1 contact must have at least one phone
				// entry.
				String phone = user.phones.get(0).phoneNumber;
				holder.name.setText(user.getDisplayName());
				// Only a leading "00" is rewritten, for example "0044123" shows as "+44123" while
				// "12300" is left unchanged.
				holder.phone.setText(phone.replaceFirst("^00", "+"));
				if (selectedPhones.contains(phone)) {
					holder.checkBox.setChecked(true);
				}
			}

			v = convertView;
		}
		return v;
	}

	public static class ViewHolder {
		TextView name;
		TextView signature;
		ImageView avatar;
		CheckBox checkBox;
		ImageView tag;
		TextView phone;
	}

	@Override
	public int getCount() {

		return super.getCount();
	}

	/**
	 * Each call rebuilds the snapshot from whatever items holds at that moment, skipping header
	 * strings. After a filtered result has been published, items holds only the matches, so a new
	 * snapshot holds only those. The old filter's list and toFilterUsers are the same object, so
	 * clearing one clears both.
	 */
	public ContactFilter getContactFilter() {
		if (contactFilter != null) {
			contactFilter.mOriginalValues.clear();
		}
		contactFilter = null;
		toFilterUsers.clear();
		for (Object o : items) {
			if (o instanceof CMTContact) {
				toFilterUsers.add(o);
			}
		}
		contactFilter = new ContactFilter(toFilterUsers);

		return contactFilter;
	}

	private List<Object> toFilterUsers = new ArrayList<Object>();

	/**
	 * Filter runs performFiltering on a worker thread and publishResults on the UI thread.
	 */
	public class ContactFilter extends Filter {

		List<Object> mOriginalValues = null;

		public ContactFilter(List<Object> users) {
			mOriginalValues = users;
		}

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {

			FilterResults results = new FilterResults();

			if (mOriginalValues == null) {
				mOriginalValues = new ArrayList<Object>();
			}
			// An empty or null prefix returns the snapshot list itself, which restores every
			// contact.
			if (prefix == null || prefix.length() == 0) {
				results.values = mOriginalValues;
				results.count = mOriginalValues.size();
				prefixString = "";
			} else {
				prefixString = prefix.toString();
				final int count = mOriginalValues.size();
				final ArrayList<Object> newValues = new ArrayList<Object>();
				for (int i = 0; i < count; i++) {
					if (mOriginalValues.get(i) != null) {
						Object c = mOriginalValues.get(i);
						// Whether a contact matches is decided by MyApp.filterAllUser, which
						// receives newValues. The result count is simply the size of newValues
						// afterwards.
						MyApp.getInstance().filterAllUser((CMTContact) c, newValues, prefixString);
					}
				}

				results.values = newValues;
				results.count = newValues.size();
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The flat result list is regrouped into a map of contact lists keyed by String before
			// setData. An empty result invalidates the list instead of only refreshing it.
			@SuppressWarnings("unchecked")
			List<Object> users = (List<Object>) results.values;
			HashMap<String, List<CMTContact>> datas = new HashMap<String, List<CMTContact>>();
			AndroidUtilities.populateHashMapData(datas, users);
			setData(datas);
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}

	}

	@Override
	public Object[] getSections() {

		return sections;
	}

	/**
	 * Section index 0 is "#" and indexes 1 to 26 are A to Z, so 27 sections in all.
	 */
	String[] sections = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
			"R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	/**
	 * Scans rows from the top for the first contact whose head character equals the section
	 * letter. For example, section 2 is "B", and if the first "B" contact sits at row 5 the result
	 * is 5. When no contact matches, it returns the last position it found, so the fast scroller
	 * stays where it was.
	 */
	@Override
	public int getPositionForSection(int section) {
		if (section < sections.length) {
			String sc = sections[section];
			for (int i = 0; i < getCount(); i++) {
				if (!isItemHeader(i) && getItem(i).getHeadChar().equals(sc)) {
					lastP = i;
					return i;
				}
			}
		}
		return lastP;
	}

	private int lastP = 0;

	/**
	 * Header rows are matched by their header text and contact rows by their head character. A
	 * value outside the section list maps to 0, the "#" section.
	 */
	@Override
	public int getSectionForPosition(int position) {
		if (position < items.size()) {
			String sc;
			if (!isItemHeader(position)) {
				sc = getItem(position).getHeadChar();
			} else {
				sc = getHeader(position);
			}
			for (int i = 0; i < sections.length; i++) {
				if (sc != null && sc.equals(sections[i])) {
					return i;
				}
			}
		} else
			return items.size();
		return 0;
	}

	/**
	 * Both scroll callbacks take no action, so scrolling does not change the adapter.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

			break;

		default:
			break;
		}
	}

}
