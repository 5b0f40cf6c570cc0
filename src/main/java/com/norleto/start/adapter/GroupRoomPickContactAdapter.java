package com.norleto.start.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.user.EMUser;
import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.widget.Sidebar;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Contacts to pick for a group, under letter headers (row_contact), with a checkbox per row.
 * Members already in the group stay checked; the rest checked are the new members.
 */
public class GroupRoomPickContactAdapter extends EaseMobAdapter {
	private Context context;
	private List<EMUser> list;
	private List<String> existingMembers;
	private Set<String> newSelected = new LinkedHashSet<String>();
	private Sidebar sidebar;
	private LayoutInflater inflater;
	private ContactFilter contactFilter;
	private SparseIntArray positionOfSection;
	private SparseIntArray sectionOfPosition;

	public GroupRoomPickContactAdapter(Context context, List<EMUser> users, List<String> existingMembers, Sidebar sidebar) {
		this.context = context;
		this.list = users;
		this.existingMembers = existingMembers == null ? new ArrayList<String>() : existingMembers;
		this.sidebar = sidebar;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Usernames checked here that were not members yet.
	 */
	public Collection<String> getNewSelectedMembers() {
		return newSelected;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public EMUser getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_contact, parent, false);
			convertView.findViewById(R.id.signature).setVisibility(View.GONE);
			convertView.findViewById(R.id.iv_tag).setVisibility(View.GONE);
			convertView.findViewById(R.id.ll_indicator).setVisibility(View.GONE);
			convertView.findViewById(R.id.ll_indicator1).setVisibility(View.GONE);
		}
		TextView header = (TextView) convertView.findViewById(R.id.header);
		TextView name = (TextView) convertView.findViewById(R.id.name);
		ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

		final EMUser user = getItem(position);
		String head = user.getHeader();
		if (position == 0 || !head.equals(getItem(position - 1).getHeader())) {
			header.setVisibility(View.VISIBLE);
			header.setText(head);
		} else {
			header.setVisibility(View.GONE);
		}
		String shown = !TextUtils.isEmpty(user.getNick()) ? user.getNick() : user.getUsername();
		if (shown != null && shown.startsWith("00")) {
			shown = "+" + shown.substring(2);
		}
		name.setText(shown);
		if (!TextUtils.isEmpty(user.getAvatorUrl())) {
			ImageLoader.getInstance().displayImage(CommonUtils.getThumbnailFileUrl(user.getAvatorUrl()), avatar);
		} else {
			ImageLoader.getInstance().cancelDisplayTask(avatar);
			avatar.setImageResource(com.normetix.R.drawable.default_avatar);
		}

		final String username = user.getUsername();
		final boolean isMember = existingMembers.contains(username);
		checkBox.setVisibility(View.VISIBLE);
		// The row click toggles the box (the activity does it), so the box itself takes no clicks.
		checkBox.setClickable(false);
		checkBox.setFocusable(false);
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setChecked(isMember || newSelected.contains(username));
		checkBox.setEnabled(!isMember);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isMember) {
					// members cannot be unchecked here
					buttonView.setChecked(true);
				} else if (isChecked) {
					newSelected.add(username);
				} else {
					newSelected.remove(username);
				}
			}
		});
		return convertView;
	}

	@Override
	public int getPositionForSection(int section) {
		return positionOfSection.get(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return sectionOfPosition.get(position);
	}

	/**
	 * One section per run of rows with the same header.
	 */
	@Override
	public Object[] getSections() {
		positionOfSection = new SparseIntArray();
		sectionOfPosition = new SparseIntArray();
		List<String> sections = new ArrayList<String>();
		for (int i = 0; i < getCount(); i++) {
			String letter = getItem(i).getHeader();
			if (sections.isEmpty() || !sections.get(sections.size() - 1).equals(letter)) {
				sections.add(letter);
				positionOfSection.put(sections.size() - 1, i);
			}
			sectionOfPosition.put(i, sections.size() - 1);
		}
		return sections.toArray(new String[sections.size()]);
	}

	public Filter getContactFilter() {
		if (contactFilter == null) {
			contactFilter = new ContactFilter(list);
		}
		return contactFilter;
	}

	/**
	 * Matches as the contact list does (MyApp.filterUser); an empty text shows everyone again.
	 * Checked rows stay checked while hidden.
	 */
	private class ContactFilter extends Filter {
		private final List<EMUser> original;

		ContactFilter(List<EMUser> original) {
			this.original = original == null ? new ArrayList<EMUser>() : original;
		}

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			if (prefix == null || prefix.length() == 0) {
				results.values = original;
				results.count = original.size();
			} else {
				ArrayList<EMUser> newValues = new ArrayList<EMUser>();
				String prefixString = prefix.toString().toLowerCase();
				for (EMUser u : original) {
					if (u != null) {
						MyApp.getInstance().filterUser(u, newValues, prefixString);
					}
				}
				results.values = newValues;
				results.count = newValues.size();
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			list = (List<EMUser>) results.values;
			notifyDataSetChanged();
			if (sidebar != null) {
				sidebar.setVisibility(constraint == null || constraint.length() == 0 ? View.VISIBLE : View.GONE);
			}
		}
	}
}
