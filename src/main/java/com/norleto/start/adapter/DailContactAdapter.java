/*
 * Binds a list of DialModel entries to dial-screen rows and filters that list by typed text. The
 * list is filled through refresh or emptied through clearContactList, both under a lock on the
 * adapter. The inner filter copies its source under the same lock on its worker thread and hands
 * the matches back; the adapter then shows them in place of the full list. The adapter's
 * prefixString holds the last published query and drives the match highlighting in getView.
 * Avatars load asynchronously through the shared image loader and are applied only if the row
 * still expects them.
 */
package com.norleto.start.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.normetix.R;
import com.easemob.user.domain.DialModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.norleto.start.query.impl.CallLogQueryService;
import com.norleto.start.utils.AndroidUtilities;
import com.norleto.start.utils.DateFormatUtils;
import com.ixsarex.chat.EMChatConfig;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMConversation;
import com.ixsarex.chat.EMMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p/>
 * 联系人ListView显示
 */
@SuppressLint("ResourceAsColor")
public class DailContactAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Display settings built once in the constructor and reused for every avatar load.
     */
    private DisplayImageOptions options;
    /**
     * Backing list for getCount, getItem and getView. It starts as the list the filter is created
     * with. publishResults swaps in the filter's result list, and refresh swaps the filter's
     * source list back before refilling it.
     */
    private List<DialModel> contactList;
    /**
     * Created lazily by getContactFilter around the contactList of that moment, so its
     * mOriginalValues is the full list object.
     */
    private ContactRecorderFilter contactFilter;
    /**
     * Lowercased, trimmed text of the last published filter query. Empty means no search, so
     * getView skips highlighting.
     */
    private String prefixString = "";
    /**
     * Single callback for both the message and phone icons of every row. It may be null, in which
     * case taps are ignored.
     */
    private AdapterItemViewOnClickListener itemViewOnClickListener;

    public DailContactAdapter(Context context) {
        this.context = context;
        contactList = new ArrayList<DialModel>();
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //异步刷新头像
        Map<String, String> maps = new HashMap<String, String>();
        // The access token is read once here, so every avatar request from this adapter carries
        // the token current at construction time. The map is handed to the image loader as the
        // downloader extra object.
        maps.put("Authorization", "Bearer " + EMChatConfig.getInstance().AccessToken);
        maps.put("Accept", "application/octet-stream");
        // Loading, empty-URI and failure states all show the default avatar. RGB_565 uses 2 bytes
        // per pixel instead of 4, and images are drawn with a 45-pixel corner radius.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_avatar)
                .showImageForEmptyUri(R.drawable.default_avatar)
                .showImageOnFail(R.drawable.default_avatar).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).extraForDownloader(maps)
                .displayer(new RoundedBitmapDisplayer(45)).build();
    }

    /**
     * Lets the host react to icon taps. v is the tapped icon, so one callback can tell the message
     * and phone icons apart, and position indexes the list shown at bind time.
     */
    public interface AdapterItemViewOnClickListener {
        void onAdapterItemViewOnclick(View v, int position);
    }

    public void setItemViewOnClickListener(AdapterItemViewOnClickListener adapterOnclickListener) {
        this.itemViewOnClickListener = adapterOnclickListener;
    }

    /**
     * Empties whichever list is currently displayed, which after filtering is the filter's result
     * list rather than the full list.
     */
    public void clearContactList() {
        synchronized (this) {
            contactList.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * When a filter exists, the displayed list is first pointed back at the filter's source list.
     * Refilling it in place then also changes what later queries search, and search results drop
     * from view until the filter runs again. refreshList must not be the current list object,
     * since clearing first would empty it too.
     */
    public void refresh(List<DialModel> refreshList) {
        synchronized (this) {
            if (contactFilter != null && contactFilter.mOriginalValues != null) {
                contactList = contactFilter.mOriginalValues;
            }
            contactList.clear();
            contactList.addAll(refreshList);
        }
        notifyDataSetChanged();
    }

    /**
     * Every call after the first returns the same filter, bound to the contactList of the first
     * call. refresh keeps that binding valid by refilling the same list object.
     */
    public ContactRecorderFilter getContactFilter() {
        if (contactFilter == null) {
            contactFilter = new ContactRecorderFilter(contactList);
        }
        return contactFilter;
    }

    /**
     * 判断是否为数字
     */
    public boolean isNumber(CharSequence str) {
        Pattern p = Pattern.compile("^[0-9]*$");
        Matcher m = p.matcher(str.toString());
        if (m.matches()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getCount() {
        return contactList.size();
    }

    @Override
    public DialModel getItem(int position) {
        return contactList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay with an entry across refreshes or filtering.
        return position;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // position must be within the currently displayed list, which publishResults may have
        // replaced since the last refresh.
        DialModel model = contactList.get(position);
        // Rows are recycled, and the holder caches the child views so findViewById runs only when
        // a new row is inflated.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(com.norleto.start.R.layout.dial_row_contact, parent,
                    false);
            holder.header = (TextView) convertView.findViewById(com.norleto.start.R.id.header);
            holder.name = (TextView) convertView.findViewById(com.norleto.start.R.id.name);
            holder.ivMessage = (ImageView) convertView.findViewById(com.norleto.start.R.id.iv_message);
            holder.signature = (TextView) convertView
                    .findViewById(com.norleto.start.R.id.signature);
            holder.avatar = (ImageView) convertView.findViewById(com.norleto.start.R.id.avatar);
            holder.ivPhone = (ImageView) convertView.findViewById(com.norleto.start.R.id.iv_phone);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        //如果是群组，特殊处理下
        if (model.msgfromtype == 5) {
            // The subtitle shows the time of the group conversation's last message, or nothing if
            // it has none. The phone icon is hidden here, and the other branches make it visible
            // again because a recycled row may have hidden it.
            EMConversation conversation = EMChatManager.getInstance().getConversation(model.groupkey);
            EMMessage message = conversation.getLastMessage();
            holder.name.setText(model.name);
            holder.avatar.setImageResource(com.norleto.start.R.drawable.group_icon);
            holder.ivPhone.setVisibility(View.GONE);
            if (message != null) {
                holder.signature.setText(DateFormatUtils.getFormatTime(context, new Date(message.getMsgTime())));
            } else {
                holder.signature.setText("");
            }
        } else if (model.msgfromtype == 3) {
            // Type 3 rows show names and numbers in international form: a leading "00" is replaced
            // with "+", so "0044123" is displayed as "+44123".
            holder.ivPhone.setVisibility(View.VISIBLE);
            Log.e("DialContactAdapter", "telnum is" + model.telnum);
            String name = "";
            if (!TextUtils.isEmpty(model.name) && model.name.startsWith("00")) {
                name = "+" + model.name.substring(2);
            } else {
                name = model.name;
            }
            holder.name.setText(name);
            String telnum = "";
            if (model.telnum != null && model.telnum.startsWith("00")) {
                telnum = "+" + model.telnum.substring(2);
            } else {
                telnum = model.telnum;
            }
            holder.signature.setText(telnum);
            // Highlighting only happens while a search is active and the value contains the
            // search text, a name in any case.
            if (model.name != null && !TextUtils.isEmpty(prefixString)) {
                // The query is already lowercase, so the lowered name is searched. The highlight
                // key is then cut from the original name so its case matches, for example name
                // "ALICE" with query "li" gives at = 1 and key "LI".
                int at = model.name.toString().toLowerCase().indexOf(prefixString);
                if (at >= 0) {
                    holder.name.setText(AndroidUtilities.highLightSearchKey(model.name.toString(), model.name.toString().substring(at, at + prefixString.length())));
                }
            }
            if (model.telnum != null && !TextUtils.isEmpty(prefixString)) {
                // Numbers are matched case-sensitively with contains, and the query itself serves
                // as the highlight key.
                if (model.telnum.toString().contains(prefixString)) {
                    holder.signature.setText(AndroidUtilities.highLightSearchKey(model.telnum.toString(), prefixString));
                }
            }
            // Source 8 rows use the fixed msr avatar; all others load from url when one is
            // present.
            if (model.source != 8) {
                if (!TextUtils.isEmpty(model.url)) {
                    // The tag records which url this row expects, so a late load started for a
                    // previous occupant of a recycled row is not applied.
                    holder.avatar.setTag(model.url);
                    setAvotar(holder.avatar, model);
                } else {
                    // Clearing the tag and cancelling any pending display task keep an earlier url
                    // load from landing on a row that now has no avatar url.
                    holder.avatar.setTag(null);
                    ImageLoader.getInstance().cancelDisplayTask(holder.avatar);
                    holder.avatar.setImageResource(R.drawable.default_avatar);
                }
            } else {
                holder.avatar.setImageResource(com.norleto.start.R.drawable.msr_avatar);
            }
        } else {
            // All other types are shown like type 3, but the name and number keep any leading
            // "00".
            holder.ivPhone.setVisibility(View.VISIBLE);
            holder.name.setText(model.name);
            holder.signature.setText(model.telnum);
            if (model.name != null && !TextUtils.isEmpty(prefixString)) {
                int at = model.name.toString().toLowerCase().indexOf(prefixString);
                if (at >= 0) {
                    holder.name.setText(AndroidUtilities.highLightSearchKey(model.name.toString(), model.name.toString().substring(at, at + prefixString.length())));
                }
            }
            if (model.telnum != null && !TextUtils.isEmpty(prefixString)) {
                if (model.telnum.toString().contains(prefixString)) {
                    holder.signature.setText(AndroidUtilities.highLightSearchKey(model.telnum.toString(), prefixString));
                }
            }
            if (model.source != 8) {
                if (!TextUtils.isEmpty(model.url)) {
                    holder.avatar.setTag(model.url);
                    setAvotar(holder.avatar, model);
                } else {
                    holder.avatar.setTag(null);
                    ImageLoader.getInstance().cancelDisplayTask(holder.avatar);
                    holder.avatar.setImageResource(R.drawable.default_avatar);
                }
            } else {
                holder.avatar.setImageResource(com.norleto.start.R.drawable.msr_avatar);
            }
        }
        // Listeners are recreated on every bind so the captured position matches the row's current
        // data rather than the data it was inflated for.
        holder.ivMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemViewOnClickListener != null) {
                    itemViewOnClickListener.onAdapterItemViewOnclick(v, position);
                }
            }
        });
        holder.ivPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemViewOnClickListener != null) {
                    itemViewOnClickListener.onAdapterItemViewOnclick(v, position);
                }
            }
        });
        return convertView;
    }

    /**
     * Child views of one row, stored as the row's tag so recycled rows skip the lookups.
     */
    public class ViewHolder {
        TextView header;
        TextView name;
        TextView signature;
        ImageView avatar;
        ImageView ivMessage;
        ImageView ivPhone;
    }

    /**
     * Starts an asynchronous load of model.url with the shared options. The caller must first set
     * imageView's tag to the same url, because the completion callback applies the bitmap only
     * while the tag still equals it. model.url must not be null.
     */
    public void setAvotar(final ImageView imageView, DialModel model) {
        final String url = model.url;
        if (!model.url.equals("")) {
            ImageLoader.getInstance().displayImage(model.url, imageView, options,
                    new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String arg0, View arg1) {
                        }

                        @Override
                        public void onLoadingFailed(String arg0, View arg1,
                                                    FailReason arg2) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri,
                                                      View view, Bitmap loadedImage) {
                            // only apply the bitmap if the view still shows the same url
                            if (loadedImage != null) {
                                if (imageView.getTag() != null && imageView.getTag().toString().equals(url)) {
                                    imageView.setImageBitmap(loadedImage);
                                }
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String arg0, View arg1) {
                        }
                    });
        }
    }

    /**
     * The framework runs performFiltering on a worker thread and publishResults on the UI thread.
     * The fields persist between runs, so a query that extends the last one can search only the
     * previous matches.
     */
    public class ContactRecorderFilter extends Filter {
        /**
         * The full list to search. It is the adapter's contactList object passed at creation, so
         * refresh updates it in place.
         */
        List<DialModel> mOriginalValues = null;
        /**
         * Last successful non-empty query, or null when the next query must search the full list.
         */
        CharSequence Lastprefix = null;
        /**
         * Reused across runs. When the next query extends Lastprefix, its values are the previous
         * matches and become the search input.
         */
        FilterResults results = new FilterResults();
        ArrayList<DialModel> newValues = new ArrayList<DialModel>();

        public ContactRecorderFilter(List<DialModel> mList) {
            mOriginalValues = mList;
        }

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            String prefixString;

            if (mOriginalValues == null) {
                mOriginalValues = new ArrayList<DialModel>();
            }

            // An empty or blank query shows the full list and forgets the last query, so the next
            // typed text searches everything.
            if (prefix == null || prefix.toString().trim().length() == 0) {
                results.values = mOriginalValues;
                results.count = mOriginalValues.size();
                Lastprefix = null;
                prefixString = "";
                return results;
            } else {
                // Lowercased and trimmed, matching the form publishResults stores for
                // highlighting.
                prefixString = prefix.toString().toLowerCase().trim();
                try {
                    // a longer prefix of the last query can be searched within the previous results
                    boolean isQueryFromResult = false;
                    // Example: after "12", typing "123" starts with "12" and searches only the
                    // "12" matches. Deleting back to "1" does not start with "12", so the full
                    // list is searched again.
                    if (Lastprefix != null) {
                        if (prefixString != null) {
                            if (prefixString.toString().startsWith(Lastprefix.toString())) {
                                isQueryFromResult = true;
                            }
                        }
                    }
                    if (isQueryFromResult) {
                        ArrayList<DialModel> previous;
                        synchronized (DailContactAdapter.this) {
                            // Copied under the adapter lock so the query never iterates a list
                            // that refresh or clearContactList may change on the UI thread.
                            previous = new ArrayList<DialModel>((List<DialModel>) results.values);
                        }
                        // The query service must return an ArrayList, or this cast throws and the
                        // catch below yields an empty result.
                        newValues = (ArrayList<DialModel>) CallLogQueryService.getInstance().queryFromResult(0, prefixString, previous);
                    } else {
                        List<DialModel> originals;
                        synchronized (DailContactAdapter.this) {
                            originals = new ArrayList<DialModel>(mOriginalValues);
                        }
                        newValues = (ArrayList<DialModel>) CallLogQueryService.getInstance().queryAll(0, prefixString, originals);
                    }
                    // After the query "0" the last query is forgotten, so the next query searches
                    // the full list instead of these results.
                    if (prefixString.compareTo("0") == 0) {
                        Lastprefix = null;
                    } else {
                        Lastprefix = prefixString;
                    }
                } catch (Exception e) {
                    // Any failure yields no matches and forces the next query to search the full
                    // list.
                    e.printStackTrace();
                    newValues = new ArrayList<DialModel>();
                    Lastprefix = null;
                }
                results.values = newValues;
                results.count = newValues.size();

                return results;
            }
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // The adapter now shows the filter's list; a later clear acts on this list.
            contactList = (List<DialModel>) results.values;
            // This sets the adapter's prefixString, which getView reads for highlighting. A null
            // constraint turns highlighting off.
            prefixString = constraint == null ? "" : constraint.toString().toLowerCase().trim();
            // With no matches the list view is told the data is invalid rather than changed.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
