/*
 * Shows contacts grouped under header rows, each with a checkbox that records selection, and
 * filters them by typed text. The grouped list, header detection and setData come from the
 * AbstractGroupedAdapter base. getView turns header positions into plain text rows and contact
 * positions into avatar, name and checkbox rows. Checked contacts are kept in selects by keyword.
 * The filter regroups its matches with AndroidUtilities.populateHashMapData before handing them
 * back through setData.
 */
package com.norleto.start.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.easemob.user.AvatorUtils;
import com.easemob.user.CMTContact;
import com.easemob.user.CMTContact_F;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.norleto.start.MyApp;
import com.norleto.start.R;
import com.norleto.start.utils.AndroidUtilities;
import com.norleto.start.utils.AvatarLoadAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FacebookInviteAdapter extends AbstractGroupedAdapter<String, CMTContact> implements SectionIndexer {
    /**
     * Keys are the keywords of checked contacts. getView's listener adds a key only on check and
     * removes it on uncheck, so each stored value is true.
     */
    private Map<String, Boolean> selects = new HashMap<String, Boolean>();
    /**
     * Holds the most recent CMTContact_F bound by getView; the checkbox state and its listener
     * read from it.
     */
    CMTContact_F f;
    /**
     * Searchable contacts collected by getContactFilter; the current filter searches this same
     * list object.
     */
    private List<Object> toFilterUsers=new ArrayList<Object>();
    private ContactFilter contactFilter;

    public FacebookInviteAdapter(Context context) {
        super(context);
        // Clears the application-wide checkbox state held in MyApp each time an adapter is
        // created.
        MyApp.checkboxStatus.clear();
    }
    /**
     * @return the selects
     */
    public Map<String, Boolean> getSelects() {
        return selects;
    }

    /**
     * @param selects the selects to set
     */
    public void setSelects(Map<String, Boolean> selects) {
        this.selects = selects;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Header positions get the group_header layout, a plain TextView holding the header text.
        if (isItemHeader(position)) {
            String header = getHeader(position);
            TextView textView = (TextView) getReusableView(convertView, R.layout.group_header);
            textView.setText(header);
            return textView;
        }
        // else-> is an Item
        final ViewHolder holder;
        // Header views are TextViews, so only a non-TextView convertView can be an item row
        // carrying a ViewHolder tag. Anything else is replaced by a freshly inflated row.
        if (convertView != null && !(convertView instanceof TextView)) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(context, R.layout.agentlist, null);
            holder = new ViewHolder();
            holder.contactitem_avatar_iv = (ImageView)convertView.findViewById(R.id.agent_ivPhoto);
            holder.contactitem_nick = (TextView)convertView.findViewById(R.id.agent_tvName);
            holder.checkbox = (CheckBox)convertView.findViewById(R.id.agent_select);
            holder.alpha = (TextView)convertView.findViewById(R.id.alpha);
            convertView.setTag(holder);
        }
        CMTContact user = (CMTContact) items.get(position);
        // Only CMTContact_F entries set the name and avatar.
        if(user instanceof CMTContact_F){
            f = (CMTContact_F)user;
            holder.contactitem_nick.setText(f.getDisplayName());
            setAvotar(holder.contactitem_avatar_iv, user);
        }
        final CMTContact_F checkedContact = f;
        // The old listener is removed before the checked state is restored. Otherwise setChecked
        // on a recycled row would run the listener of the contact it showed before and alter
        // selects.
        holder.checkbox.setOnCheckedChangeListener(null);
        holder.checkbox.setChecked(checkedContact != null && selects.containsKey(checkedContact.keyword));
        // Keeps selects in step with the box: checking adds the keyword and unchecking removes it.
        // The containsKey guards make repeated events harmless.
        holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    holder.checkbox.setChecked(isChecked);
                    if(!selects.containsKey(checkedContact.keyword)){
                        selects.put(checkedContact.keyword, isChecked);
                    }
                }else{
                    holder.checkbox.setChecked(isChecked);
                    if(selects.containsKey(checkedContact.keyword)){
                        selects.remove(checkedContact.keyword);
                    }
                }

            }
        });

        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }
    public static class ViewHolder {
        TextView alpha;
        ImageView contactitem_avatar_iv;
        TextView contactitem_nick;
        CheckBox checkbox;
    }

    /**
     * An empty remoteLocation shows the default avatar. Otherwise the file name after the last "/"
     * keys the cache with a "th" prefix: "avatars/u1.png" gives "u1.png" and key "thu1.png", and a
     * location without "/" is used whole. A cached bitmap is drawn rounded with radius 45 and no
     * margin; a miss starts AvatarLoadAsyncTask for the location.
     */
    private void setAvotar(final ImageView imageView,CMTContact user){
        if (TextUtils.isEmpty(user.remoteLocation)) {
            imageView.setImageResource(com.normetix.R.drawable.default_avatar);
        } else {
            String name = user.remoteLocation.substring(user.remoteLocation.lastIndexOf("/") + 1,
                    user.remoteLocation.length());
            Bitmap headBitmap = (Bitmap) AvatorUtils.getAvatorCache().get("th" + name);
            if (headBitmap == null) {
                AvatarLoadAsyncTask load = new AvatarLoadAsyncTask(imageView, user.remoteLocation, user.remoteLocation,name);
                load.execute();
            } else {
                RoundedBitmapDisplayer.RoundedDrawable drawable = new RoundedBitmapDisplayer.RoundedDrawable(
                        headBitmap, 45, 0);
                imageView.setImageDrawable(drawable);
            }
        }

    }
    /**
     * Builds a new filter on each call from the current items, so searches see the latest data.
     * The previous filter's list is the same toFilterUsers object, so it is cleared and refilled.
     * Entries that are not CMTContact are skipped, as are contacts of user type 3 or 4.
     */
    public ContactFilter getContactFilter() {
        if (contactFilter != null) {
            contactFilter.mOriginalValues.clear();
        }
        contactFilter = null;

        toFilterUsers.clear();

        for (Object o : items) {
            // only contacts whose user type is neither 3 nor 4 are searchable
            if (o instanceof CMTContact) {
                CMTContact c = (CMTContact) o;
                if (c.getUserType() != 3 && c.getUserType() != 4) {
                    toFilterUsers.add(o);
                }
            }
        }
        contactFilter = new ContactFilter(toFilterUsers);
        return contactFilter;
    }
    @Override
    public Object[] getSections() {
        return new String[] { "A", "B" };
    }
    @Override
    public int getPositionForSection(int sectionIndex) {
        return 0;
    }
    @Override
    public int getSectionForPosition(int position) {

        return 0;
    }

    /**
     * Searches the contacts given by getContactFilter. performFiltering runs on a worker thread
     * and publishResults on the UI thread.
     */
    class ContactFilter extends Filter{
        List<Object> mOriginalValues = null;

        public ContactFilter(List<Object> list) {
            mOriginalValues = list;
        }

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {

            FilterResults results = new FilterResults();

            if (mOriginalValues == null) {
                mOriginalValues = new ArrayList<Object>();
            }

            // An empty query returns every searchable contact. Other queries are passed on
            // untrimmed and in their typed case.
            if (prefix == null || prefix.length() == 0) {
                results.values = mOriginalValues;
                results.count = mOriginalValues.size();
                return results;
            } else {
                String prefixString = prefix.toString();

                final int count = mOriginalValues.size();

                ArrayList<Object> newValues = new ArrayList<Object>();
                for (int i = 0; i < count; i++) {
                    if (mOriginalValues.get(i) != null) {
                        Object c = mOriginalValues.get(i);
                        // MyApp.filterAllUser receives each contact together with newValues as the
                        // list to collect into. The count is taken from that list afterwards.
                        MyApp.getInstance().filterAllUser((CMTContact) c, newValues, prefixString);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();

                return results;
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Matches are regrouped into a String-keyed map of contact lists and installed through
            // setData, so the grouping is rebuilt for the filtered set.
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

}
