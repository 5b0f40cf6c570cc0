/*
 * Drives a phone-contact picker list in which position 0 is a search bar and every later position
 * is a checkable contact row with an optional letter header. Typing in the search bar runs the
 * inherited contact filter and swaps the clear button with the sidebar. Ticking a row records it
 * in two maps. checkedContacts holds the tick state per username, and checkedUsers holds the
 * chosen users per mobile number, which getCheckedUsers returns. The Context passed in must be an
 * Activity, because getView casts it.
 */
package com.norleto.start.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.easemob.user.EMUser;
import com.norleto.start.R;
import com.norleto.start.widget.Sidebar;
import com.ixsarex.exceptions.EMResourceNotExistException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 联系人列表页的适配器
 * 
 */
public class PhoneContactAdapter extends ContactAdapter {
	private Context mContext;
	/**
	 * Seeded with false for every username in the starting list. getView unboxes the value, so
	 * every username shown needs an entry, added here or by setCheckedContact.
	 */
	private Map<String, Boolean> checkedContacts;
	/**
	 * Keyed by mobile number, so two contacts with the same mobile share one entry.
	 */
	private Map<String, EMUser> checkedUsers = new HashMap<String, EMUser>();
	private ImageButton clearSearch;
	private Sidebar sidebar;
	private EditText query;
	private LayoutInflater inflater;

	public PhoneContactAdapter(Context context, int textViewResourceId, List<EMUser> contactList, Sidebar sidebar) {
		super(context, textViewResourceId, contactList, sidebar);
		this.mContext = context;
		this.sidebar = sidebar;
		inflater = LayoutInflater.from(context);

		checkedContacts = new HashMap<String, Boolean>();
		for (EMUser contact : contactList) {
			checkedContacts.put(contact.getUsername(), false);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// The search bar view is created once and kept in searchView. The text watcher is attached
		// only on that first inflation, so rebinding does not stack duplicate watchers.
		if (position == 0) {
			if (convertView == null) {
				boolean first = searchView == null;
				if (first) {
					searchView = inflater.inflate(com.norleto.start.R.layout.search_bar_with_padding, parent, false);
				}
				
				convertView = searchView;
			
				query = (EditText) convertView.findViewById(R.id.query);
				query.requestFocus();
				clearSearch = (ImageButton) convertView.findViewById(R.id.search_clear);
				if (first) query.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Every keystroke, including clearing the field, filters the list again
						// with the full current text.
						getContactFilter().filter(s);
						if (s.length() > 0) {
							clearSearch.setVisibility(View.VISIBLE);
							if (sidebar != null)
								sidebar.setVisibility(View.GONE);
						} else {
							clearSearch.setVisibility(View.INVISIBLE);
							if (sidebar != null)
								sidebar.setVisibility(View.VISIBLE);
						}
						// Keeps the cursor at the end of the query after each change.
						Selection.setSelection(query.getText(), query.getText().length());
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
				// Clearing the text fires onTextChanged with an empty query, which hides the clear
				// button and shows the sidebar again.
				clearSearch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						closeSoftInput(mContext, query);
						query.getText().clear();
					}
				});
			}
			
		} else {
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_phone_contact, null);
			}
			// Binding any contact row takes focus away from whichever view holds it, such as the
			// search field that requested focus above.
			final Activity activity = (Activity) mContext;
			final View focusView = activity.getCurrentFocus();
			if (focusView != null) {
				focusView.clearFocus();
			}

			ViewHolder mHolder = (ViewHolder) convertView.getTag();
			if (mHolder == null) {
				mHolder = new ViewHolder();
				mHolder.headerTV = (TextView) convertView.findViewById(R.id.header);
				mHolder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
				mHolder.nameTV = (TextView) convertView.findViewById(R.id.name);
				mHolder.mobileTV = (TextView) convertView.findViewById(R.id.mobile);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			// 获取与此行相关的username
			final EMUser contact = getItem(position);
			final String header = contact.getHeader();
			// Shows the header on the first contact row, position 1, and wherever the header
			// differs from the row above. For example, rows 1 "A", 2 "A" and 3 "B" show headers
			// only on rows 1 and 3.
			if (position == 1 || (position > 0 && null != header && !header.equals(getItem(position - 1).getHeader()))) {
				mHolder.headerTV.setVisibility(View.VISIBLE);
				mHolder.headerTV.setText(header);
			} else {
				mHolder.headerTV.setVisibility(View.GONE);
			}
			mHolder.nameTV.setText(contact.getNick());
			boolean isidentified = false;
			// A contact without the CONTACT_ISIDENTIFIED property counts as not identified and is
			// drawn in black.
			try {
				isidentified = contact.getBoolProperty("CONTACT_ISIDENTIFIED");
			} catch (EMResourceNotExistException e) {
			}
			if (isidentified){
				mHolder.nameTV.setTextColor(Color.GREEN);
			}else{
				mHolder.nameTV.setTextColor(Color.BLACK);
			}
			mHolder.mobileTV.setText(contact.getMobile());

			// 设置checkbox监听
			mHolder.checkbox.setOnCheckedChangeListener(null);
			mHolder.checkbox.setChecked(checkedContacts.get(contact.getUsername()));
			mHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Looks up the contact by position when the box is clicked, and
							// updates both maps so the tick state and the chosen user set stay in
							// step.
							EMUser user = getItem(position);
							if (isChecked) {
								if (!checkedUsers.containsKey(user.getMobile())) {
									checkedUsers.put(user.getMobile(), user);
								}
								checkedContacts.put(user.getUsername(), true);
							} else {
								if (checkedUsers.containsKey(user.getMobile())) {
									checkedUsers.remove(user.getMobile());
								}
								checkedContacts.put(user.getUsername(), false);
							}
							notifyDataSetChanged();
						}
					});

		}

		return convertView;
	}

	public Map<String, EMUser> getCheckedUsers() {
		return checkedUsers;
	}

	/**
	 * Changes only the drawn tick state, and checkedUsers, which getCheckedUsers returns, is left
	 * untouched.
	 */
	public void setCheckedContact(String username, boolean isChecked) {
		checkedContacts.put(username, isChecked);
	}

	public static class ViewHolder {
		public CheckBox checkbox;
		TextView headerTV;
		TextView nameTV;
		TextView mobileTV;
	}
}
