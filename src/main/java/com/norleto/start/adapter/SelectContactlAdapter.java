/*
 * Shows contacts grouped under letter headers for picking, either with a check box per row or, in
 * select-one mode, without. Contacts given to setArrayListData are bucketed by upper-cased head
 * character into a map that is handed to the base adapter's setData. getView then binds either a
 * header TextView or a contact row, highlighting the current filter text in the name and loading
 * remote avatars for CMTContact_S entries. ContactFilter snapshots the shown contacts and matches
 * them off the UI thread through MyApp.filterAllUser. It republishes the result through
 * setArrayListData, which also clears the shared check state. getSections builds the index maps
 * that getPositionForSection and getSectionForPosition later read.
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
import com.easemob.user.CMTContact_C;
import com.easemob.user.CMTContact_F;
import com.easemob.user.CMTContact_S;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.norleto.start.MyApp;
import com.ixsarex.chat.EMChatConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lists contacts under letter headers, with a side index whose first entry is a search item. Row
 * check state lives in the shared MyApp.checkboxStatus, keyed by list position, header rows
 * included, and is emptied when the rows are replaced.
 */
public class SelectContactlAdapter extends AbstractGroupedAdapter<String, CMTContact> implements
SectionIndexer {
	/**
	 * Head letter to the contacts under it; refilled in place by populateHashMapData and passed to
	 * setData on every data change.
	 */
	private Map<String, List<CMTContact>> datas = new HashMap<String, List<CMTContact>>();
	private Context context;

	/**
	 * When true, rows hide their check box and stored check state is not read.
	 */
	private boolean selectOne = false;

	/**
	 * Cached child views of one contact row, stored as the row's tag so a recycled row skips
	 * findViewById.
	 */
	public static class ViewHolder {
		TextView name;
		TextView signature;
		ImageView avatar;
		CheckBox checkBox;
		ImageView tag;
	}

	/**
	 * Clears check state left from any earlier list, then builds image options once for all rows:
	 * the default avatar covers loading, empty URI and failure, bitmaps are cached in memory and
	 * on disk, decoded as RGB_565, and drawn with rounded corners of radius 45.
	 */
	public SelectContactlAdapter(Context context) {
		super(context);
		this.context = context;
		MyApp.checkboxStatus.clear();
		
		Map<String,String> maps = new HashMap<String, String>();
		// Given to the image loader as the downloader extra, so a downloader that reads it can
		// send the chat access token with each avatar request; the token is read once, at
		// construction.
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
	 * Rebuilds all rows from a flat contact list; a null list is treated as empty by
	 * populateHashMapData.
	 */
	public void setArrayListData(List<CMTContact> users) {
		// The checks are kept by position, so they are dropped with the rows they were made on.
		MyApp.checkboxStatus.clear();
		datas.clear();
		populateHashMapData(datas, users);
		setData(datas);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ======= 标题栏 =================
		View headerView;
		// Header rows are bare TextViews, so a recycled header view cannot hold a contact row's
		// ViewHolder.
		if (isItemHeader(position)) {
			String header = getHeader(position);
			TextView tv = (TextView) getReusableView(convertView, com.norleto.start.R.layout.group_header);
			tv.setText(header);
			headerView = tv;
			return headerView;
		}

		// ======= 联系人item =================
		ViewHolder holder;
		// A null view or a recycled header TextView has no ViewHolder tag, so a fresh contact row
		// is inflated.
		if (convertView == null || convertView instanceof TextView) {

			convertView = View.inflate(context, com.norleto.start.R.layout.select_contact, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(com.norleto.start.R.id.name);
			holder.signature = (TextView) convertView.findViewById(com.norleto.start.R.id.signature);
			holder.avatar = (ImageView) convertView.findViewById(com.norleto.start.R.id.avatar);
			holder.checkBox = (CheckBox) convertView.findViewById(com.norleto.start.R.id.checkbox);

			holder.tag = (ImageView) convertView.findViewById(com.norleto.start.R.id.iv_tag);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();

		}

		// Recycled rows keep state from their previous contact, so tag visibility, text color
		// and avatar are reset before each bind.
		holder.tag.setVisibility(View.GONE);
		holder.name.setTextColor(Color.BLACK);
		// Cancelling the pending load keeps an older avatar request from finishing into this
		// reused view, and the null tag makes the load listener ignore any late result.
		ImageLoader.getInstance().cancelDisplayTask(holder.avatar);
		holder.avatar.setTag(null);
		holder.avatar.setImageResource(R.drawable.default_avatar);
		if (!selectOne) {
			boolean isChecked = false;
			// Positions with no stored entry show unchecked.
			if (MyApp.checkboxStatus.indexOfKey(position) >= 0) {
				isChecked = MyApp.checkboxStatus.get(position);

			}
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setChecked(isChecked);

		} else {
			holder.checkBox.setVisibility(View.GONE);
		}

		CMTContact user = (CMTContact) getItem(position);

		// Types 0, 1 and 2 are cast to CMTContact_C, CMTContact_S and CMTContact_F; only type 0
		// shows the tag icon, and only type 1 stores an avatar URL as the image tag.
		if (user.getUserType() == 0) {
			CMTContact_C cUser = (CMTContact_C) user;
			holder.name.setText(cUser.getDisplayName());

			if (cUser.getDisplayName() != null) {
				// prefixString starts empty, and an empty string is found at index 0, so even
				// without a filter the whole name passes through htmlEncode and Html.fromHtml.
				// With filter "an" and name "Joanna", index 2 and len 2 give "Jo", a coloured
				// "an", then "na"; only the first match is coloured.
				if (prefixString != null) {
					if (cUser.getDisplayName().contains(prefixString)) {
						int index = cUser.getDisplayName().indexOf(prefixString);
						int len = prefixString.length();
						holder.name.setText(Html.fromHtml(TextUtils.htmlEncode(cUser.getDisplayName().substring(0, index))
								+ "<font color='#FF7A73'>" + TextUtils.htmlEncode(cUser.getDisplayName().substring(index, index + len))
								+ "</font>" + TextUtils.htmlEncode(cUser.getDisplayName().substring(index + len, cUser.getDisplayName().length()))));
					}

				}

			}
			holder.tag.setVisibility(View.VISIBLE);

		} else if (user.getUserType() == 1) {
			CMTContact_S sUser = (CMTContact_S) user;
			holder.name.setText(sUser.getDisplayName());

			if (sUser.getDisplayName() != null) {
				if (prefixString != null) {
					if (sUser.getDisplayName().contains(prefixString)) {
						int index = sUser.getDisplayName().indexOf(prefixString);
						int len = prefixString.length();
						holder.name.setText(Html.fromHtml(TextUtils.htmlEncode(sUser.getDisplayName().substring(0, index))
								+ "<font color='#FF7A73'>" + TextUtils.htmlEncode(sUser.getDisplayName().substring(index, index + len))
								+ "</font>" + TextUtils.htmlEncode(sUser.getDisplayName().substring(index + len, sUser.getDisplayName().length()))));
					}

				}

			}
			// The load listener compares against this tag, so a row rebound to another contact
			// drops a bitmap that arrives late.
			holder.avatar.setTag(sUser.getAvatarUri().toString());

		} else if (user.getUserType() == 2) {

			CMTContact_F f = (CMTContact_F) user;
			holder.name.setText(f.getDisplayName());

			if (f.getDisplayName() != null) {
				if (prefixString != null) {
					if (f.getDisplayName().contains(prefixString)) {
						int index = f.getDisplayName().indexOf(prefixString);
						int len = prefixString.length();
						holder.name.setText(Html.fromHtml(TextUtils.htmlEncode(f.getDisplayName().substring(0, index))
								+ "<font color='#FF7A73'>" + TextUtils.htmlEncode(f.getDisplayName().substring(index, index + len))
								+ "</font>" + TextUtils.htmlEncode(f.getDisplayName().substring(index + len, f.getDisplayName().length()))));
					}

				}

			}
			holder.avatar.setVisibility(View.VISIBLE);

		}

		setAvotar(holder.avatar, user);

		return convertView;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	DisplayImageOptions options;
	/**
	 * Starts an async load only for a CMTContact_S with a non-empty URI; every other contact keeps
	 * the default avatar set in getView. The listener sets the bitmap itself, and only while the
	 * view's tag still equals the requested URL.
	 */
	private void setAvotar(final ImageView imageView,CMTContact c) {
		if(c instanceof CMTContact_S){
			CMTContact_S contact_S = (CMTContact_S)c;
			final String url = contact_S.getAvatarUri().toString();
			if(!contact_S.getAvatarUri().toString().equals("")){
				ImageLoader.getInstance().displayImage(contact_S.getAvatarUri().toString(), imageView, options, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String arg0, View arg1) {
						
					}
					
					@Override
					public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
						
					}
					
					@Override
					public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
						// only apply the bitmap if the view still shows this avatar
						if(arg2!=null&&imageView.getTag()!=null&&imageView.getTag().toString().equals(url)){
							imageView.setImageBitmap(arg2);
						}
						
					}
					
					@Override
					public void onLoadingCancelled(String arg0, View arg1) {
						
					}
				});
			}
			
		}
	}

	/**
	 * One reused list backs every ContactFilter; getContactFilter clears and refills it, so an
	 * older filter's list is this same object.
	 */
	List<CMTContact> toFilterUsers = new ArrayList<CMTContact>();
	private ContactFilter contactFilter;

	/**
	 * Redraws so visible rows show or hide their check boxes at once.
	 */
	public void setSelectOne(boolean selectOne) {
		this.selectOne = selectOne;
		notifyDataSetChanged();
	}

	/**
	 * Each call builds a new filter from the contacts now in items, with non-contact entries
	 * skipped by the instanceof test. After one filter has narrowed the rows, a new filter
	 * therefore starts from those narrowed rows.
	 */
	public ContactFilter getContactFilter() {
		if (contactFilter != null) {
			contactFilter.mOriginalValues.clear();
		}
		contactFilter = null;
		toFilterUsers.clear();
		for (Object o : items) {
			if (o instanceof CMTContact) {
				toFilterUsers.add((CMTContact) o);
			}
		}
		contactFilter = new ContactFilter(toFilterUsers);
		return contactFilter;
	}

	/**
	 * Last published filter text, read by getView for highlighting; empty until a filter result
	 * arrives.
	 */
	private String prefixString = "";

	public class ContactFilter extends Filter {

		List<CMTContact> mOriginalValues = null;

		public ContactFilter(List<CMTContact> list) {
			mOriginalValues = list;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			if (mOriginalValues == null) {
				mOriginalValues = new ArrayList<CMTContact>();
			}

			// A null or empty prefix returns the snapshot list itself as the result.
			if (prefix == null || prefix.length() == 0) {
				results.values = mOriginalValues;
				results.count = mOriginalValues.size();

			} else {
				String prefixString = prefix.toString();
				final int count = mOriginalValues.size();
				final ArrayList<Object> newValues = new ArrayList<Object>();
				for (int i = 0; i < count; i++) {
					if (mOriginalValues.get(i) != null) {

						CMTContact c = mOriginalValues.get(i);

						// newValues is filled only by MyApp.filterAllUser, which receives each
						// non-null contact together with the prefix.
						MyApp.getInstance().filterAllUser(c, newValues, prefixString);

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
			// The prefix is stored before setArrayListData redraws, so rebound rows already
			// highlight it.
			prefixString = constraint == null ? "" : constraint.toString();
			List<CMTContact> users = (List<CMTContact>) results.values;
			setArrayListData(users);
		}
	}


	/**
	 * Rebuilds both maps on each call: p1 maps a section index to its first position, p2 maps a
	 * position to its section. Position 0 is not examined and header positions get no p2 entry, so
	 * SparseIntArray.get returns 0 for them. For rows header A, Anna, Amy, header B, Bob at 0 to
	 * 4: the sections are the search entry, A and B; p1 is 0→0, 1→1, 2→4; p2 is 0→0, 1→1, 2→1,
	 * 4→2.
	 */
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
				// A new section opens whenever a contact's head char differs from the last section
				// name.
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
		// Reads the map from the last getSections call, so that must run first; indexes not in the
		// map give 0.
		return positionOfSection.get(sectionIndex);
	}

	@Override
	public int getSectionForPosition(int position) {
		return sectionOfPosition.get(position);
	}

	private SparseIntArray positionOfSection;
	private SparseIntArray sectionOfPosition;

	/**
	 * Fills datas with one bucket per key and drops contacts whose head char, upper-cased in the
	 * default locale, is none of the 27 keys. Empty buckets are then removed, so setData sees only
	 * letters that have contacts. A null users list yields an empty map; a null datas throws.
	 */
	public void populateHashMapData(Map<String, List<CMTContact>> datas, List<CMTContact> users) {

		if (users == null) {
			users = new ArrayList<CMTContact>();
		}
		if (datas == null) {
			throw new RuntimeException("datas can not be null");
		}
		datas.clear();

		String[] keys = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
				"U", "V", "W", "X", "Y", "Z" };

		for (String key : keys) {
			datas.put(key, new ArrayList<CMTContact>());
		}

		for (CMTContact uu : users) {

			List<CMTContact> userList = datas.get(uu.getHeadChar().toUpperCase(Locale.getDefault()));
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
