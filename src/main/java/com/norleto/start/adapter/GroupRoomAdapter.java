/*
 * Lists chat groups below a search bar that takes position 0, so every group position is shifted
 * by one and getItem(p) returns groups[p - 1]. Typing in the bar runs GroupRoomFilter. Its
 * publishResults replaces groups and stores the lower-cased query that getView uses to highlight
 * names. getSections builds the section and position maps that getPositionForSection and
 * getSectionForPosition read, so it has to run before either of them. Avatars come from a shared
 * cache, then from the group's photo bytes, then from an async load task.
 */
package com.norleto.start.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.user.AvatorUtils;
import com.norleto.start.R;
import com.norleto.start.utils.GroupRoomAvatorLoadAsyncTask;
import com.norleto.start.widget.Sidebar;
import com.ixsarex.chat.EMGroup;

import java.util.ArrayList;
import java.util.List;

public class GroupRoomAdapter extends EaseMobAdapter{

	private LayoutInflater inflater;
	/**
	 * Both maps are rebuilt by getSections and stay null until it runs.
	 */
	private SparseIntArray positionOfSection;
    private SparseIntArray sectionOfPosition;    
    List<EMGroup> groups;
    Context context;
    private GroupRoomFilter groupRoomFilter;
    private String prefixString = "";
    /**
     * The one search bar inflated for position 0. It is kept so that the bar and its text watcher
     * are created only once.
     */
    View  searchView;
    /**
     * Hidden while the query is non-empty and shown again when the query is cleared.
     */
    Sidebar sidebar = null;
    public GroupRoomAdapter(Context context, List<EMGroup> groups,Sidebar sidebar) {
    	this.context = context;
    	this.groups = groups;
    	inflater = LayoutInflater.from(context);
    	this.sidebar = sidebar;
    }
    
    @Override
	public int getViewTypeCount() {
		return 2;
	}
    /**
     * A separate view type for position 0 keeps the list from handing the search bar to a group
     * row, or a group row to the search bar.
     */
    @Override
    public int getItemViewType(int position) {
    	return position == 0 ? 0 : 1;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == 0) {
			// Position 0 always shows the stored search bar, whatever convertView holds.
			convertView = searchView;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.search_bar_with_padding, null);
			}
			final EditText query = (EditText) convertView.findViewById(R.id.query);
			final ImageButton clearSearch = (ImageButton) convertView.findViewById(R.id.search_clear);
			query.requestFocus();
			// The watcher is added only when the bar is first created. Adding it again on each
			// bind would stack listeners and run the filter several times per keystroke.
			if (searchView == null) query.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Every text change runs the filter. The sidebar is hidden while there is a
					// query and shown again when the query is empty.
					getGroupRoomFilter().filter(s);
					if(s.length() > 0) {
						clearSearch.setVisibility(View.VISIBLE);
						if (sidebar != null) {
							sidebar.setVisibility(View.GONE);
						}
					} else {
						clearSearch.setVisibility(View.INVISIBLE);
						if (sidebar != null) {
							sidebar.setVisibility(View.VISIBLE);
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});

			clearSearch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clearing the text fires onTextChanged with an empty query, which restores
					// the full list and the sidebar.
					query.getText().clear();

				}
			});
			searchView = convertView;
		} else {

			ViewHolder holder ;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_group_room, null);
				holder = new ViewHolder();
				convertView.setTag(holder);
				holder.header = (TextView) convertView.findViewById(R.id.header);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.avator = (ImageView) convertView.findViewById(R.id.avatar);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			EMGroup room = getItem(position);
			String header = room.getHeader();
			// A header is shown on the first group row, or when a row's header differs from the
			// row above it. With headers A, A, B at positions 1 to 3, headers show at positions 1
			// and 3, and an empty header is hidden.
			if(position == 1 || (position > 0 && header != null && ! header.equals(getItem(position -1).getHeader()))){
				if("".equals(header)){
					holder.header.setVisibility(View.GONE);
				}else {
					holder.header.setVisibility(View.VISIBLE);
					holder.header.setText(header);
				}
			}else{
				holder.header.setVisibility(View.GONE);
			}
			holder.name.setText(room.getGroupName());
			// prefixString is lower-cased by the filter, so the name is lower-cased when it is
			// searched for the query.
			if (room.getGroupName() != null && prefixString != null && room.getGroupName().toString().toLowerCase().contains(prefixString)) {
				int index = room.getGroupName().toString().toLowerCase().indexOf(prefixString);
				int len = prefixString.length();
				holder.name.setText(Html.fromHtml(TextUtils.htmlEncode(room.getGroupName().toString().substring(0, index)) + "<font color='#FF7A73'>" + TextUtils.htmlEncode(room.getGroupName().toString().substring(index, index + len)) + "</font>"+TextUtils.htmlEncode(room.getGroupName().toString().substring(index+len, room.getGroupName().toString().length()))));
			}

			
			// Tags the avatar view with the id of the group it now shows.
			holder.avator.setTag(room.getGroupId());
			// The cache key joins the group id with the member count, as in "g1_3", so a group
			// whose member count changes misses the cache and gets a new avatar.
			if(AvatorUtils.getAvatorCache().get(room.getGroupId()+"_"+room.getMembers().size())!=null){
				
				holder.avator.setImageBitmap((Bitmap) AvatorUtils.getAvatorCache().get(room.getGroupId()+"_"+room.getMembers().size()));
			}else if (room.getPhoto()!=null && room.getPhoto().length>0) {
				// The group's stored photo bytes are decoded and cached under the same id and
				// count key.
				Bitmap bitmap = BitmapFactory.decodeByteArray(room.getPhoto(), 0, room.getPhoto().length);
				holder.avator.setImageBitmap(bitmap);
				AvatorUtils.getAvatorCache().put(room.getGroupId()+"_"+room.getMembers().size(), bitmap);
			}else{
				// The placeholder icon stays until the async task loads an avatar for this group.
				holder.avator.setImageResource(R.drawable.group_icon);
				new GroupRoomAvatorLoadAsyncTask(context, room, holder.avator).execute();
			}
		}
		return convertView;
	}
	@Override
	public int getCount() {
		// Adds one row for the search bar.
		return groups.size() + 1;
	}

	/**
	 * Created once with the list held at that time. publishResults later replaces groups, but the
	 * filter keeps the original list, so an empty query brings every group back.
	 */
	protected GroupRoomFilter getGroupRoomFilter(){
		if (groupRoomFilter == null) {
			groupRoomFilter = new GroupRoomFilter(groups);
		}
		return groupRoomFilter;
	}

	@Override
	public EMGroup getItem(int position) {
		// Position 0 is the search bar, so group rows start at index 0 of groups when the position
		// is 1.
		return groups.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		 return positionOfSection.get(sectionIndex); 
	}

	@Override
	public int getSectionForPosition(int position) {
		 return sectionOfPosition.get(position); 
	}

	/**
	 * Section 0 is the search header at position 0, and each change in header letter opens a new
	 * section. With headers A, A, B at positions 1 to 3, the list is [search, A, B],
	 * positionOfSection is {0:0, 1:1, 2:3} and sectionOfPosition is {0:0, 1:1, 2:1, 3:2}.
	 */
	@Override
	public Object[] getSections() {
		 positionOfSection = new SparseIntArray();  
	        sectionOfPosition = new SparseIntArray();  
	        int count = getCount();  
	        List<String> list = new ArrayList<String>();  
	        list.add(context.getString(R.string.search_header));  
	        positionOfSection.put(0, 0);  
	        sectionOfPosition.put(0, 0);  
	        for (int i = 1; i < count; i++) {  
	            String letter = this.getItem(i).getHeader();  
	            System.out.println("GroupRoomAdater getsection getHeader:"+letter+" name:"+this.getItem(i).getUsername());
	            int section = list.size() - 1;  
	            if (list.get(section) != null && !list.get(section).equals(letter)) {  
	                list.add(letter);  
	                section++;  
	                 positionOfSection.put(section, i);  
	            }  
	            sectionOfPosition.put(i, section);  
	        }
		  return list.toArray(new String[list.size()]);
	}
	
	class GroupRoomFilter extends Filter{
		public GroupRoomFilter(List<EMGroup> mList) {
			mOriginalValues = mList;

		}
		List<EMGroup> mOriginalValues = null;
		
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			if (mOriginalValues == null) {
				mOriginalValues = new ArrayList<EMGroup>();
			}
			if (prefix == null || prefix.length() == 0) {
				results.values = mOriginalValues;
				results.count = mOriginalValues.size();
			} else {
				// The query and each name are lower-cased, so matching ignores case.
				String prefixString = prefix.toString().toLowerCase();
				
				final int count = mOriginalValues.size();
				final ArrayList<EMGroup> newValues = new ArrayList<EMGroup>();

				for (int i = 0; i < count; i++) {
					EMGroup value = mOriginalValues.get(i);
					String valueText = "";
					if(!TextUtils.isEmpty(value.getGroupName())){
						valueText = value.getGroupName().toLowerCase();
					}
					// A group is added at most once: when its name starts with or contains the
					// query, or when one of its space-separated words starts with it. A group with
					// an empty name is matched against an empty string.
					if (!TextUtils.isEmpty(valueText) && valueText.startsWith(prefixString)) {
						newValues.add(value);
					} else if (valueText.contains(prefixString)) {
						newValues.add(value);
					} else {
						final String[] words = valueText.split(" ");
						final int wordCount = words.length;
						for (int k = 0; k < wordCount; k++) {
							if (words[k].startsWith(prefixString)) {
								newValues.add(value);
								break;
							}
						}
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
			// Only the displayed list is replaced, and mOriginalValues keeps every group for later
			// queries.
			groups = (List<EMGroup>) results.values;
			prefixString = constraint == null ? "" : constraint.toString().toLowerCase();
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
	
	/**
	 * Caches the header, name and avatar views of a group row, so a recycled row skips the
	 * lookups.
	 */
	static class ViewHolder {
		ImageView avator;
		TextView header;
		TextView name;
	}
}
