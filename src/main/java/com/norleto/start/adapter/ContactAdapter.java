/*
 * Binds a list of EMUser contacts to list rows, builds section indexes for a Sidebar, and filters
 * the list by a typed prefix. When created from MainActivity it inserts two placeholder entries, a
 * group chat item and a groups item, at the top of the list it was given, so that list is changed
 * in place. getView reads each user's header, name properties and avatar URL, and wires two
 * indicator buttons that start a SIP call or open a chat or message. ContactFilter swaps mList for
 * its results. getSections builds both section maps, so it must run before the section lookups.
 */
package com.norleto.start.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetix.R;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.norleto.start.MyApp;
import com.norleto.start.activity.ChatActivity;
import com.norleto.start.activity.MainActivity;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.PreferenceUtils;
import com.norleto.start.utils.SMTLog;
import com.norleto.start.utils.ToastUtil;
import com.norleto.start.widget.Sidebar;
import com.ixsarex.chat.EMChatConfig;
import com.ixsarex.exceptions.EMResourceNotExistException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactAdapter extends EaseMobAdapter {
	
    private static final String TAG = ContactAdapter.class.getSimpleName();
	
	private List<EMUser> mList;
	private Context mContext;
	private ContactFilter contactFilter;
    /**
     * Maps a section index from getSections to the first list position in that section; built only
     * in getSections.
     */
    private SparseIntArray positionOfSection;
    /**
     * Maps each list position to its section index; built alongside positionOfSection.
     */
    private SparseIntArray sectionOfPosition;
    private int res;
    private LayoutInflater inflater;
    /**
     * Shared image options: default avatar while loading and for an empty or failed URL, memory
     * and disk caching, rounded corners, and an Authorization bearer header passed to the
     * downloader as extra data.
     */
    public DisplayImageOptions options;
    private ProgressDialog pd = null;
    private ImageButton clearSearch;
    /** 搜索view */
    View searchView;
    /** 搜索框 */
    private EditText query;

    private Sidebar sidebar;
	
	public ContactAdapter(Context context, int resource, List<EMUser> beans, Sidebar sid) {
	    
		mContext = context;
		mList = beans;
        // Headers handed to the image downloader through extraForDownloader; the access token is
        // read once, when the adapter is built.
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("Authorization", "Bearer " + EMChatConfig.getInstance().AccessToken);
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
		
		// Only MainActivity lists get the two placeholder rows. With an empty list only the group
		// chat row is added, because the groups row needs at least two entries. A list of three
		// contacts becomes group chat, groups, then the three contacts.
		if(context instanceof MainActivity){
		    EMUser groupChatUser = new EMUser();
		    groupChatUser.setUsername("item_group_chat");
		    groupChatUser.setNick(context.getString(com.norleto.start.R.string.group_chat));
		    groupChatUser.setHeader("");
		    if(mList != null){
		    	if(mList.size() == 0){
			        mList.add(groupChatUser);
		    	}else if(mList.get(0) != groupChatUser){
			        mList.add(0, groupChatUser);
		    	}
		    	
		    }
		    
		    EMUser groupUser = new EMUser();
		    groupUser.setUsername("item_groups");
		    groupUser.setNick(context.getString(com.norleto.start.R.string.group));
		    groupUser.setHeader("");
		    if(mList != null && mList.size() > 1 && mList.get(1) != groupUser){
		        mList.add(1, groupUser);
		    }
		    
		}
		res = resource;
		sidebar = sid;
		inflater = LayoutInflater.from(context);
	}
	

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	/**
	 * Row 0 gets its own view type, so views recycled from it are never handed to other rows, and
	 * the reverse.
	 */
	@Override
    public int getItemViewType(int position) {
	    if(position ==0){
            return 0;
        }else{
            return 1;
        }
    }
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
	    ViewHolder vh = null;
	    // Child views are looked up once and cached in a ViewHolder tag. The indicator and
	    // checkbox fields stay null when the layout has no such view.
	    if(convertView == null){
            convertView = inflater.inflate(res, parent, false);
	        vh = new ViewHolder();
	        vh.header = (TextView) convertView.findViewById(com.norleto.start.R.id.header);
	        vh.name = (TextView) convertView.findViewById(com.norleto.start.R.id.name);
	        vh.signature = (TextView) convertView.findViewById(com.norleto.start.R.id.signature);
            vh.avatar = (ImageView) convertView.findViewById(com.norleto.start.R.id.avatar);
            vh.tag = (ImageView) convertView.findViewById(com.norleto.start.R.id.iv_tag);
            try {
                vh.ll_indicator = (LinearLayout) convertView.findViewById(com.norleto.start.R.id.ll_indicator);
                vh.ll_indicator1 = (LinearLayout) convertView.findViewById(com.norleto.start.R.id.ll_indicator1);
                vh.checkBox = (CheckBox) convertView.findViewById(com.norleto.start.R.id.checkbox);
            } catch (Exception e) {
            }
	        convertView.setTag(vh);
	    }else{
	        vh = (ViewHolder) convertView.getTag();
	    }
        // 清除当前焦点
        Activity act = ((Activity)mContext);
        View view = act.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
        }

		final EMUser user = getItem(position);
		String header = user.getHeader();
		
	    // In MainActivity, row 0 is the group chat placeholder and never shows a header, while row
	    // 1 always does; elsewhere row 0 always shows one. Other rows show a header only when it
	    // differs from the previous row's, so each label appears once, at the top of its run. An
	    // empty header string hides the view even when it would be shown.
	    boolean showHeader = false;
		if(mContext instanceof MainActivity){
	        if (position == 1 || (position > 0 && !header.equals(getItem(position - 1).getHeader())))
	            showHeader = true;
		} else {
			if (position == 0 || !header.equals(getItem(position - 1).getHeader()))
	            showHeader = true;
		}
		
		if(showHeader)
		{
			if("".equals(header)){
				vh.header.setVisibility(View.GONE);
			}else{
				vh.header.setVisibility(View.VISIBLE);
				vh.header.setText(header);
			}
		}else{
			vh.header.setVisibility(View.GONE);
		}

		// Display name precedence is the CONTACT_NOTE property, then nick, then username; a failed
		// property read counts as no note. A leading "00" is rewritten as "+", so 0044123 shows as
		// +44123.
		String customname = null;
        try {
            customname = user.getStringProperty("CONTACT_NOTE");
        }catch(Exception e) {
        }
        
        String name = null;
        if(!TextUtils.isEmpty(customname)) {
            name = customname;
        } else if(!TextUtils.isEmpty(user.getNick()))
            name = user.getNick();
        else name = user.getUsername();
        if(name.startsWith("00")){
        	name="+"+name.substring(2);
        }
		vh.name.setText(name);
		vh.signature.setVisibility(View.GONE);
		
		// The identified badge appears only when CONTACT_ISIDENTIFIED is true; a failed read
		// leaves it hidden.
		if (vh.tag != null) {
            boolean isiden = false;
            try {
                isiden = user.getBoolProperty("CONTACT_ISIDENTIFIED", false);
            } catch(Exception e) {
            }

            if (isiden)
                vh.tag.setVisibility(View.VISIBLE);
            else vh.tag.setVisibility(View.GONE);
		} 

        // This one username gets a fixed app icon and no remote avatar. cancelDisplayTask stops a
        // pending load for a recycled view from overwriting the image set here.
        if(user.getUsername().equals("18500000000")){
            ImageLoader.getInstance().cancelDisplayTask(vh.avatar);
            vh.avatar.setImageResource(com.norleto.start.R.drawable.ico);
        }else{
		    // Avatars load from the thumbnail form of the avatar URL through the shared options.
		    if (!TextUtils.isEmpty(user.getAvatorUrl())) {
			    ImageLoader.getInstance().displayImage(CommonUtils.getThumbnailFileUrl(user.getAvatorUrl()), vh.avatar, options);
		    } else {
			    ImageLoader.getInstance().cancelDisplayTask(vh.avatar);
			    vh.avatar.setImageResource(R.drawable.default_avatar);
		    }
        }
		
		if(vh.ll_indicator != null && vh.ll_indicator1 != null) {
		    // The same username hides both buttons but keeps their space, since INVISIBLE, unlike
		    // GONE, still takes part in layout.
		    if(user.getUsername().equals("18500000000")){
                vh.ll_indicator.setVisibility(View.INVISIBLE);
                vh.ll_indicator1.setVisibility(View.INVISIBLE);
		    }else{
	            vh.ll_indicator.setVisibility(View.VISIBLE);
	            vh.ll_indicator1.setVisibility(View.VISIBLE);
		    }
    		// Call button: it needs a network connection, then prefers the voipAccount property
    		// over the mobile number. It dials only when the stored device type is 1, through the
    		// app's SIP service. A missing voipAccount property is logged and falls through to the
    		// mobile number; with neither, nothing happens.
    		vh.ll_indicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!CommonUtils.isNetWorkConnected(mContext)){
                        ToastUtil.showShort(mContext, com.norleto.start.R.string.network_not_connection);
                        return;
                    }
                    String mb = user.getMobile();
                    String number = null;
                    try {
                        number = user.getStringProperty("voipAccount");
                    } catch (EMResourceNotExistException e) {
                        e.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(number)) {
                        if (PreferenceUtils.getInstance(mContext).getDeviceType() == Integer.valueOf("1").intValue()){
                            try {
                                ((MyApp) mContext.getApplicationContext()).getSipService().makeCall(number);
                            } catch (RemoteException e) {
                                SMTLog.e("makeCall", "fail:" + e.getMessage());
                            }
                        }
                    } else if (!TextUtils.isEmpty(mb)) {
                        if (PreferenceUtils.getInstance(mContext).getDeviceType() == 1){
                            try {
                                ((MyApp) mContext.getApplicationContext()).getSipService().makeCall(mb);
                            } catch (RemoteException e) {
                                SMTLog.e("makeCall", "fail:" + e.getMessage());
                            }
                        }
                    }
                }

            });
            
            // Chat button: identified contacts open a chat directly. Others open a chat only when
            // a stranger pin code is stored for their mobile number, and otherwise get a message
            // through CommonUtils.sendMsg. An unidentified contact with no mobile number gets
            // nothing.
            vh.ll_indicator1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String mb = user.getMobile();
                    boolean isiden = false;
                    try {
                        isiden = user.getBoolProperty("CONTACT_ISIDENTIFIED", false);
                    } catch(Exception e) {
                    }
                    
                    if (!isiden){
                        if(!TextUtils.isEmpty(mb)  && !TextUtils.isEmpty(EMUserManager.getInstance().getStrangerPinCode(mContext, mb))){
                            chat();
                        } else if (!TextUtils.isEmpty(mb)) {
                            CommonUtils.sendMsg(mContext, mb);
                        } 
                    } else {
                        // chat
                        chat();
                    }
                }
                
                // Opens ChatActivity keyed by the mobile number; with no number it shows a toast
                // instead.
                public void chat() {
                    String mb = user.getMobile();
                    if(TextUtils.isEmpty(mb)) {
                        ToastUtil.showShort(mContext, com.norleto.start.R.string.chat_fail_by_stranger);
                        return;
                    }
                    // 进入聊天页面
                    Intent intent = new Intent(mContext, ChatActivity.class);
                    intent.putExtra("userId", mb);
                    intent.putExtra("isFromContacts", true);
                    mContext.startActivity(intent);
                }
                
            });
		}
		
		// Placeholder rows are handled last so they override the badge, indicators, avatar and
		// name set above. The else branch restores indicator visibility on views recycled from a
		// placeholder row.
		if ("item_group_chat".equals(user.getUsername())) {
            vh.tag.setVisibility(View.GONE);
            vh.ll_indicator.setVisibility(View.GONE);
            vh.ll_indicator1.setVisibility(View.GONE);
	        vh.avatar.setImageResource(com.norleto.start.R.drawable.groups_icon);
	        vh.name.setText(user.getNick());
	    } else if ("item_groups".equals(user.getUsername())) {
            vh.tag.setVisibility(View.GONE);
            vh.ll_indicator.setVisibility(View.GONE);
            vh.ll_indicator1.setVisibility(View.GONE);
            vh.avatar.setImageResource(com.norleto.start.R.drawable.groups_icon);
	        vh.name.setText(user.getNick());
	    } else {
            vh.ll_indicator.setVisibility(View.VISIBLE);
            vh.ll_indicator1.setVisibility(View.VISIBLE);
	    }
		
		
		return convertView;
	}
	
	/**
	 * Shortens text over 16 characters to its first 15 plus "...", so a 20-character string
	 * becomes 18 characters; null gives an empty string.
	 */
	private String signatureDigest(String text){
	    if(text==null){
	        return "";
	    }else{
	        if (text.length() > 16) {
	                return text.substring(0, 15) + "...";
	            }else{
	                return text;
	            }
	    }
	    
	}

	@Override
	public EMUser getItem(int position) {
		// With no list a blank EMUser is returned, while getCount reports 0 rows.
		return mList == null ? new EMUser() : mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
    public int getPositionForSection(int section) {
    	// SparseIntArray gives 0 for a missing key, so an unknown section maps to position 0.
    	return positionOfSection.get(section);
    }

	@Override
    public int getSectionForPosition(int position) {
    	return sectionOfPosition.get(position);
    }

	@Override
    public Object[] getSections() {
    	// Section 0 is the search entry at position 0. Each later position joins the last section,
    	// or starts a new one when its header differs from the last section label. For headers A,
    	// A, B at positions 1 to 3 the result is search, A, B: A starts at 1, B at 3, and position
    	// 2 is in section 1. Labels are only unique when the list is ordered by header.
    	positionOfSection = new SparseIntArray();
    	sectionOfPosition = new SparseIntArray();
    	int count = getCount();
    	List<String> list = new ArrayList<String>();
    	list.add(mContext.getString(com.norleto.start.R.string.search_header));
    	positionOfSection.put(0, 0);
    	sectionOfPosition.put(0, 0);
    	for (int i = 1; i < count; i++) {
    		String letter = getItem(i).getHeader();
    		System.err.println("contactadapter getsection getHeader:"+letter+" name:"+getItem(i).getUsername());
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

	/**
	 * Child views cached per row; the indicator and checkbox fields stay null for layouts lacking
	 * them.
	 */
	public static class ViewHolder{
	    TextView header;
        TextView name;
        TextView signature;
        ImageView avatar;
        ImageView tag;
        LinearLayout ll_indicator;
        LinearLayout ll_indicator1;
        public CheckBox checkBox;
	}
	
	/**
	 * Fade-in from fully transparent to opaque over the given duration.
	 */
	public static AlphaAnimation getInAlphaAnimation(long durationMillis) {
		AlphaAnimation inAlphaAnimation = new AlphaAnimation(0, 1);
		inAlphaAnimation.setDuration(durationMillis);
		return inAlphaAnimation;
	}
	
    /**
     * Created lazily, once. It keeps the list present at that moment as its source, so every later
     * filtering starts from that list rather than from earlier filtered results.
     */
    public ContactFilter getContactFilter() {
         if (contactFilter == null) {
             contactFilter = new ContactFilter(mList);
        }
         return contactFilter;
    }

    public class ContactFilter extends Filter {

        List<EMUser> mOriginalValues = null;

        public ContactFilter(List<EMUser> mList) {
            mOriginalValues = mList;
        }

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // A null source is replaced by an empty list, so filtering then yields no rows.
            if (mOriginalValues == null) {
                 mOriginalValues = new ArrayList<EMUser>();
            }
            // An empty or null prefix returns the source list itself. Otherwise each non-null user
            // is passed to MyApp.filterUser with the lowercased prefix and the result list, and
            // filterUser decides what goes into the results.
            if (prefix == null || prefix.length() == 0) {
                results.values = mOriginalValues;
                results.count = mOriginalValues.size();
            } else {
                String prefixString = prefix.toString().toLowerCase();

                int count = mOriginalValues.size();
                ArrayList<EMUser> newValues = new ArrayList<EMUser>();

                for (int i = 0; i < count; i++) {
                    EMUser pc = mOriginalValues.get(i);
                    if (pc != null) {
                        MyApp.getInstance().filterUser(pc, newValues, prefixString);
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The results replace mList, so getCount and getItem then read filtered rows; no match
            // invalidates the list instead of refreshing it.
            mList = (List<EMUser>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
    
    /**
     * Hides the keyboard for et only when the window's soft input mode is not already STATE_HIDDEN
     * and et is attached to a window; context must be an Activity.
     */
    protected void closeSoftInput(Context context,EditText et){
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if ( ( ((Activity)context).getWindow().getAttributes().softInputMode != 
             WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) &&
                imm != null && et != null && et.getWindowToken() != null) {
           imm.hideSoftInputFromWindow(et.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }
   }
}
