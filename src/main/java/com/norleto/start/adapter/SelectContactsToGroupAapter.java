/*
 * Lists contacts for adding to a group chat, one row per main phone number, grouped under letter
 * headers with a side index led by a search entry. setArrayListData expands each contact into
 * GroupChatAdaterItem rows, buckets them by head character and hands the map to the base adapter.
 * Rows whose number is in the numbers list given at construction are reported disabled and drawn
 * checked. A row is also drawn checked when the hosting activity's checked list or the shared
 * MyApp.checkboxStatus holds it. ContactFilter matches a snapshot of the shown items through
 * MyApp.filterAllUser and republishes the result without clearing check state.
 */
package com.norleto.start.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.normetix.R;
import com.easemob.user.CMTContact;
import com.easemob.user.CMTContact_S;
import com.easemob.user.domain.GroupChatAdaterItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.norleto.start.MyApp;
import com.norleto.start.activity.SelectContactsToGroupChatActivity;
import com.ixsarex.chat.EMChatConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SelectContactsToGroupAapter extends AbstractGroupedAdapter<String, GroupChatAdaterItem> implements 
SectionIndexer{
	protected DisplayImageOptions options;
	private Map<String, List<GroupChatAdaterItem>> datas = new HashMap<String, List<GroupChatAdaterItem>>();
	private SelectContactsToGroupChatActivity act;
	/**
	 * Numbers already present; the list is kept by reference, not copied.
	 */
	private ArrayList<String> numbers;

	public static class ViewHolder {
		TextView name;
		TextView signature;
		ImageView avatar;
		CheckBox checkBox;
		ImageView tag;
	}

	/**
	 * The context must be a SelectContactsToGroupChatActivity, since the cast throws otherwise and
	 * getView asks it for checked numbers.
	 */
	public SelectContactsToGroupAapter(Context context, ArrayList<String> numbers) {
		super(context);
		act = (SelectContactsToGroupChatActivity)context;
		this.numbers = numbers;
		MyApp.checkboxStatus.clear();
		
		Map<String,String> maps = new HashMap<String, String>();
		maps.put("Authorization", "Bearer "+EMChatConfig.getInstance().AccessToken);
        maps.put("Accept", "application/octet-stream");
        
        options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.default_avatar)
        .showImageForEmptyUri(R.drawable.default_avatar)
        .showImageOnFail(R.drawable.default_avatar)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .extraForDownloader(maps)
        .displayer(new RoundedBitmapDisplayer(45))
        .build();
		
	}

	/**
	 * Each element must be a CMTContact_S. A contact with two main phones becomes two rows with
	 * the same name, each holding one number and a one-entry phone list typed MAIN. Check state is
	 * not cleared here.
	 */
	public void setArrayListData(List<CMTContact> camTalkUsers) {
		datas.clear();
		List<GroupChatAdaterItem> models = new ArrayList<GroupChatAdaterItem>();
		for(CMTContact c:camTalkUsers){
			CMTContact_S sC =(CMTContact_S)c;
			List<CMTContact.Phone> mainPhones = sC.getCamTalkMainPhones();
			for(CMTContact.Phone p:mainPhones){
				GroupChatAdaterItem model = new GroupChatAdaterItem();
				model.name =c.getDisplayName();
				model.number = p.phoneNumber;
				CMTContact.Phone phone = new CMTContact.Phone();
				phone.phoneNumber = p.phoneNumber;
				phone.type = CMTContact.Phone.PHONE_TYPE.MAIN;
				model.phones.add(phone);
				models.add(model);
			}
			
			
		}
		
		populateHashMapData(datas, models);
		setData(datas);
		notifyDataSetChanged();
	}
	
	@Override
	public boolean isEnabled(int position) {
		if (!isItemHeader(position)) {
			GroupChatAdaterItem model = getItem(position);
			if (numbers.contains(model.number))
				return false;
			else
				return true;
		} else
			return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ======= 标题栏 =================
		View headerView;
		if (isItemHeader(position)) {
			String header = getHeader(position);
			TextView tv = (TextView) getReusableView(convertView, com.norleto.start.R.layout.group_header);
			tv.setText(header);
			headerView = tv;
			return headerView;
		}

		// ======= 联系人item =================
		ViewHolder holder;
		// A null view or a recycled header TextView has no ViewHolder tag, so a fresh row is
		// inflated.
		if (convertView == null || convertView instanceof TextView) {

			convertView = View.inflate(context, com.norleto.start.R.layout.select_contact_nandt, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(com.norleto.start.R.id.name);
			holder.signature = (TextView) convertView.findViewById(com.norleto.start.R.id.telephone);
			holder.avatar = (ImageView) convertView.findViewById(com.norleto.start.R.id.avatar);
			holder.checkBox = (CheckBox) convertView.findViewById(com.norleto.start.R.id.checkbox);

			holder.tag = (ImageView) convertView.findViewById(com.norleto.start.R.id.iv_tag);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();

		}

		holder.tag.setVisibility(View.GONE);
		holder.name.setTextColor(Color.BLACK);
		boolean isChecked = false;
		// Three sources can only turn the box on: stored position state, the existing numbers and
		// the activity's checked list.
		if (MyApp.checkboxStatus.indexOfKey(position) >= 0) {
			isChecked = MyApp.checkboxStatus.get(position);
		}

		GroupChatAdaterItem model = (GroupChatAdaterItem) getItem(position);

		// The box does not take taps itself, which leaves them to the row.
		holder.checkBox.setClickable(false);
		holder.checkBox.setChecked(isChecked);
		// A recycled row may have been disabled for an existing number, so each bind enables it
		// first.
		convertView.setEnabled(true);
		holder.name.setText(model.name);
		// A leading 00 is shown as a plus, so 0044123 becomes +44123; only the start of the string
		// is matched.
		holder.signature.setText(model.number.replaceFirst("^00", "+"));
		if (null != numbers && numbers.contains(model.number)) {
			holder.checkBox.setChecked(true);
			convertView.setEnabled(false);
		}
		if (act.getHasCheckedList().contains(model.number))
			holder.checkBox.setChecked(true);

		if (model.name != null) {
			if (prefixString != null) {
				// Same first-match highlighting as in the contact list; with the empty starting
				// prefix the match is at index 0 and nothing is coloured.
				if (model.name.contains(prefixString)) {
					int index = model.name.indexOf(prefixString);
					int len = prefixString.length();
					holder.name.setText(Html.fromHtml(TextUtils.htmlEncode(model.name.substring(0, index))
							+ "<font color='#FF7A73'>" + TextUtils.htmlEncode(model.name.substring(index, index + len)) + "</font>"
							+ TextUtils.htmlEncode(model.name.substring(index + len, model.name.length()))));
				}
			}
		}

		if (model.number != null) {
			if (prefixString != null) {
				if (model.number.contains(prefixString)) {
					int index = model.number.indexOf(prefixString);
					int len = prefixString.length();
					holder.signature.setText((Html.fromHtml(model.number.substring(0, index)
							+ "<font color='#FF7A73'>" + model.number.substring(index, index + len) + "</font>"
							+ model.number.substring(index + len, model.number.length()))));
				}

			}
		}

		// The tag icon is shown on every contact row here.
		holder.tag.setVisibility(View.VISIBLE);

		return convertView;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	/**
	 * Each call snapshots the GroupChatAdaterItem entries now in items into the reused
	 * toFilterUsers list, so a new filter starts from whatever rows are shown.
	 */
	public ContactFilter getContactFilter() {
		if (contactFilter != null) {
			contactFilter.mOriginalValues.clear();
		}
		contactFilter = null;
		toFilterUsers.clear();
		for (Object o : items) {
			if (o instanceof GroupChatAdaterItem) {
				toFilterUsers.add((GroupChatAdaterItem) o);
			}
		}
		contactFilter = new ContactFilter(toFilterUsers);
		return contactFilter;
	}

	public class ContactFilter extends Filter {

		List<GroupChatAdaterItem> mOriginalValues = null;

		public ContactFilter(List<GroupChatAdaterItem> list) {
			mOriginalValues = list;
		}

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			if (mOriginalValues == null) {
				mOriginalValues = new ArrayList<GroupChatAdaterItem>();
			}

			// A null or empty prefix returns the snapshot list itself.
			if (prefix == null || prefix.length() == 0) {
				results.values = mOriginalValues;
				results.count = mOriginalValues.size();

			} else {
				// Whitespace is trimmed before matching, so "  an " searches for "an"; a prefix of
				// only spaces still takes this branch with an empty string.
				final String trimmedPrefix = prefix.toString().trim();
				final int count = mOriginalValues.size();
				final ArrayList<Object> newValues = new ArrayList<Object>();
				for (int i = 0; i < count; i++) {
					if (mOriginalValues.get(i) != null) {

						GroupChatAdaterItem c = mOriginalValues.get(i);

						MyApp.getInstance().filterAllUser(c, newValues, trimmedPrefix);
					}
				}
				results.values = newValues;
				results.count = newValues.size();
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			@SuppressWarnings("unchecked")
			List<GroupChatAdaterItem> users = (List<GroupChatAdaterItem>) results.values;
			// Stored trimmed, as in performFiltering, so highlighting looks for the same text that
			// was matched.
			prefixString = (constraint == null || constraint.length() == 0) ? "" : constraint.toString().trim();
			// Rebuilds the rows directly and leaves MyApp.checkboxStatus untouched.
			populateHashMapData(datas, users);
			setData(datas);
			notifyDataSetChanged();
		}
	}

	private String prefixString = "";

	List<GroupChatAdaterItem> toFilterUsers = new ArrayList<GroupChatAdaterItem>();
	private ContactFilter contactFilter;

	@Override
	public Object[] getSections() {
		SparseIntArray p1 = new SparseIntArray();
		SparseIntArray p2 = new SparseIntArray();
		int count = getCount();
		List<String> sections = new ArrayList<String>();
		// first section is the search entry
		sections.add(context.getString(com.norleto.start.R.string.search_header));
		p1.put(0, 0);
		p2.put(0, 0);

		for (int i = 1; i < count; i++) {

			if (!isItemHeader(i)) {
				String letter =getItem(i).getHeadChar();
				int section = sections.size() - 1;
				if (sections.get(section) != null && !sections.get(section).equals(letter)) {
					sections.add(letter);
					section++;
					p1.put(section, i);
				}
				p2.put(i, section);
			}

		}
		positionOfSection = p1;
		sectionOfPosition = p2;
		return sections.toArray(new String[sections.size()]);

	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// Valid only after getSections has built the map; unknown indexes give 0.
		return positionOfSection.get(sectionIndex);
	}

	@Override
	public int getSectionForPosition(int position) {
		return sectionOfPosition.get(position);
	}

	private SparseIntArray positionOfSection;
	private SparseIntArray sectionOfPosition;

	/**
	 * Buckets items under the 27 keys by head char upper-cased in the default locale. Items with
	 * any other head char are dropped, then empty buckets are removed; a null users list gives an
	 * empty map and a null datas throws.
	 */
	public void populateHashMapData(Map<String, List<GroupChatAdaterItem>> datas, List<GroupChatAdaterItem> users) {

		if (users == null) {
			users = new ArrayList<GroupChatAdaterItem>();
		}
		if (datas == null) {
			throw new RuntimeException("datas can not be null");
		}
		datas.clear();

		String[] keys = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
				"U", "V", "W", "X", "Y", "Z" };

		for (String key : keys) {
			datas.put(key, new ArrayList<GroupChatAdaterItem>());
		}

		for (GroupChatAdaterItem uu : users) {

			List<GroupChatAdaterItem> userList = datas.get(uu.getHeadChar().toUpperCase(Locale.getDefault()));
			if (userList != null) {
				userList.add(uu);
			}
		}

		for (int i = 0; i < keys.length; i++) {
			if (datas.get(keys[i]).size() == 0) {
				datas.remove(keys[i]);
			}
		}

	}
}
