/*
 * Binds a grouped contact list to rows under letter headers, lets the user filter it, and loads
 * avatars. getView tells header rows (plain TextViews) from contact rows (ViewHolder-backed) and
 * styles each contact by its user type, colouring the part of the name that matches the last
 * filter query. getContactFilter copies the contacts now in items into toFilterUsers and wraps
 * them in a ContactFilter. Its publishResults stores the query in prefixString and regroups the
 * results through setData, so the next getView pass shows the highlight. The letter index and the
 * scroll callback work on the same rows and the same shared ImageLoader.
 */
package com.norleto.start.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.normetix.R;
import com.easemob.user.CMTContact;
import com.easemob.user.CMTContact_F;
import com.easemob.user.CMTContact_S;
import com.easemob.user.GroupChatContact;
import com.easemob.user.GroupContact;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.norleto.start.MyApp;
import com.norleto.start.utils.AndroidUtilities;
import com.ixsarex.chat.EMChatConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows come from the grouped base adapter. Positions that isItemHeader reports hold String
 * headers, and all other positions hold CMTContact items.
 */
public class GeneralAdapter  extends AbstractGroupedAdapter<String, CMTContact> implements SectionIndexer, OnScrollListener {
	private ContactFilter contactFilter;

	/**
	 * When true, publishResults groups the filtered contacts with the three-argument
	 * populateHashMapData call instead of the two-argument one.
	 */
	private boolean isFaceBook = false;

	private final boolean pauseOnScroll = true;
	private final boolean pauseOnFling = true;
	ImageLoader imageLoader = null;
	/**
	 * Display settings shared by every avatar load that setAvotar starts.
	 */
	public DisplayImageOptions options;

	/**
	 * Caches the child views of a contact row, so a recycled row skips the findViewById calls.
	 */
	public static class ViewHolder {
		TextView name;
		TextView signature;
		ImageView avatar;
		ImageView ivMessage;
		ImageView ivPhone;
		ImageView tag;
		CheckBox checkBox;
	}

	/**
	 * The last query published by ContactFilter, and it starts empty. With an empty query,
	 * contains("") is true with index 0 and length 0, so the font span is empty and the name shows
	 * unchanged.
	 */
	private String prefixString = "";

	/**
	 * The flag is optional. Only the first vararg is read, and isFaceBook stays false when none is
	 * passed.
	 */
	public GeneralAdapter(Context context, boolean... isFacebook) {
		super(context);
		// These headers go to the image downloader through extraForDownloader, so avatar requests
		// carry the chat SDK's bearer token.
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("Authorization", "Bearer " + EMChatConfig.getInstance().AccessToken);
		maps.put("Accept", "application/octet-stream");

		// The default avatar covers the loading, empty-URI and failure states. RGB_565 stores 2
		// bytes per pixel instead of 4, and the displayer rounds corners with radius 45.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_avatar) // resource
				// or
				// drawable
				.showImageForEmptyUri(R.drawable.default_avatar) // resource or
																	// drawable
				.showImageOnFail(R.drawable.default_avatar) // resource or
															// drawable
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).extraForDownloader(maps)
				.displayer(new RoundedBitmapDisplayer(45)) // 圆角效果
				.build();
		imageLoader = ImageLoader.getInstance();

		if (isFacebook.length > 0) {
			this.isFaceBook = isFacebook[0];
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

					View view;
					if (isItemHeader(position)) {
						String header = getHeader(position);
						// Header rows reuse convertView through getReusableView and get the
						// group_header layout.
						TextView headerView = (TextView) getReusableView(convertView, com.norleto.start.R.layout.group_header);
						view = headerView;

						headerView.setText(header);
					} else {
						view = convertView;
						final ViewHolder holder;
						// A recycled header row is a TextView with no ViewHolder tag, so it has to
						// be replaced by a fresh contact row and not cast.
						if (convertView == null || (convertView instanceof TextView)) {
							view = View.inflate(context, com.norleto.start.R.layout.contact_row_contact, null);
							holder = new ViewHolder();
							holder.name = (TextView) view.findViewById(com.norleto.start.R.id.name);
							holder.signature = (TextView) view.findViewById(com.norleto.start.R.id.signature);
							holder.avatar = (ImageView) view.findViewById(com.norleto.start.R.id.avatar);
							holder.ivMessage = (ImageView) view.findViewById(com.norleto.start.R.id.iv_message);
							holder.ivPhone = (ImageView) view.findViewById(com.norleto.start.R.id.iv_phone);
							holder.tag = (ImageView) view.findViewById(com.norleto.start.R.id.iv_tag);
							view.setTag(holder);
						} else {
							holder = (ViewHolder) view.getTag();
						}
						// A recycled row keeps the previous contact's state, so every field is
						// reset before binding. Cancelling the pending load and clearing the tag
						// stops an old avatar from landing in this reused view.
						holder.ivMessage.setVisibility(View.VISIBLE);
						holder.ivPhone.setVisibility(View.VISIBLE);
						holder.tag.setVisibility(View.GONE);
						holder.name.setTextColor(Color.BLACK);
						holder.avatar.setBackgroundResource(0);
						imageLoader.cancelDisplayTask(holder.avatar);
						holder.avatar.setTag(null);
						holder.avatar.setImageResource(R.drawable.default_avatar);
						final CMTContact user = (CMTContact) getItem(position);
						// The numeric user type picks the concrete subclass for the cast. Types 1,
						// 2, 3, 4 and 5 map to CMTContact_S, CMTContact_F, GroupChatContact,
						// GroupContact and a fixed invite row.
						if (user.getUserType() == 1) {
							final CMTContact_S sUser = (CMTContact_S) user;
							holder.name.setText(sUser.getDisplayName());
							// Only the first occurrence is coloured. For the name "Alice" and
							// prefix "li", index is 1 and len is 2, giving "A" + coloured "li" +
							// "ce". Each part is HTML-encoded, so markup characters in a name show
							// as text.
							if (sUser.getDisplayName() != null && prefixString != null && sUser.getDisplayName().contains(prefixString)) {
								int index = sUser.getDisplayName().indexOf(prefixString);
								int len = prefixString.length();
								holder.name.setText(Html
										.fromHtml(TextUtils.htmlEncode(sUser.getDisplayName().substring(0, index))
												+ "<font color='#FF7A73'>" + TextUtils.htmlEncode(sUser.getDisplayName().substring(index, index + len)) + "</font>" + TextUtils.htmlEncode(sUser.getDisplayName().substring(index + len, sUser.getDisplayName().length()))));
							}
							if (sUser.isHasCamTalkMainPhone) {
								holder.tag.setVisibility(View.VISIBLE);

							}
							// the tag lets the async avatar load check the view still shows this contact
							if (sUser.getAvatarUri() != null && !sUser.getAvatarUri().toString().equals("")) {
								holder.avatar.setTag(sUser.getAvatarUri().toString());
							}

						} else if (user.getUserType() == 3) {
							GroupChatContact groupChat = (GroupChatContact) user;
							// The stored display name is replaced with a localized string on every
							// bind, so filtering and highlighting work on that string.
							groupChat.displayName = context.getString(com.norleto.start.R.string.group_chat);
							holder.name.setText(groupChat.displayName);
							if (groupChat.displayName != null && prefixString != null && groupChat.displayName.contains(prefixString)) {
								int index = groupChat.displayName.indexOf(prefixString);
								int len = prefixString.length();
								holder.name.setText(Html
										.fromHtml(TextUtils.htmlEncode(groupChat.displayName.substring(0, index))
												+ "<font color='#FF7A73'>" + TextUtils.htmlEncode(groupChat.displayName.substring(index, index + len)) + "</font>" + TextUtils.htmlEncode(groupChat.displayName.substring(index + len, groupChat.displayName.length()))));
							}

							holder.ivMessage.setVisibility(View.INVISIBLE);
							holder.ivPhone.setVisibility(View.INVISIBLE);
						} else if (user.getUserType() == 4) {
							GroupContact groupContact = (GroupContact) user;
							groupContact.displayName = context.getString(com.norleto.start.R.string.invite_camtalk);
							holder.name.setText(groupContact.displayName);
							if (groupContact.displayName != null && prefixString != null && groupContact.displayName.contains(prefixString)) {
								int index = groupContact.displayName.indexOf(prefixString);
								int len = prefixString.length();
								holder.name.setText(Html
										.fromHtml(TextUtils.htmlEncode(groupContact.displayName.substring(0, index))
												+ "<font color='#FF7A73'>" + TextUtils.htmlEncode(groupContact.displayName.substring(index, index + len)) + "</font>" + TextUtils.htmlEncode(groupContact.displayName.substring(index + len, groupContact.displayName.length()))));
							}
							holder.ivMessage.setVisibility(View.INVISIBLE);
							holder.ivPhone.setVisibility(View.INVISIBLE);
						} else if (user.getUserType() == 2) {
							CMTContact_F friend = (CMTContact_F) user;
							holder.name.setText(friend.getDisplayName());
							if (friend.getDisplayName() != null && prefixString != null && friend.getDisplayName().contains(prefixString)) {
								int index = friend.getDisplayName().indexOf(prefixString);
								int len = prefixString.length();
								holder.name.setText(Html
										.fromHtml(TextUtils.htmlEncode(friend.getDisplayName().substring(0, index))
												+ "<font color='#FF7A73'>" + TextUtils.htmlEncode(friend.getDisplayName().substring(index, index + len)) + "</font>" + TextUtils.htmlEncode(friend.getDisplayName().substring(index + len, friend.getDisplayName().length()))));
							}

							holder.ivMessage.setVisibility(View.VISIBLE);
							holder.ivPhone.setVisibility(View.INVISIBLE);
						} else if(user.getUserType() == 5){
							// This branch sets only a background drawable. setAvotar then sets the
							// image resource on top of it.
							holder.name.setText(com.norleto.start.R.string.facebook_yaoqing);
							holder.ivMessage.setVisibility(View.INVISIBLE);
							holder.ivPhone.setVisibility(View.INVISIBLE);
							holder.avatar.setVisibility(View.VISIBLE);
							holder.avatar.setBackgroundResource(com.norleto.start.R.drawable.facebook_yaoqing);
						}

						// Runs after the type branch, so it overrides the default avatar set
						// during the reset.
						setAvotar(holder.avatar, user);
						// The listeners are set again on every bind because the row may be
						// recycled from another contact. Only type 1 opens the dialog: mode 1 for
						// the phone icon and mode 0 for the message icon.
						holder.ivPhone.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (user.getUserType() == 1) {
									AndroidUtilities.showSelectPhoneDialog(user, 1, context);
								}
							}
						});
						holder.ivMessage.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (user.getUserType() == 1) {
									AndroidUtilities.showSelectPhoneDialog(user, 0, context);
								}
							}
						});
					}
					return view;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	/**
	 * Types 4, 3 and 5 get fixed drawables. Type 1 loads its avatar URI asynchronously, and type 2
	 * keeps the default avatar set in getView.
	 */
	private void setAvotar(final ImageView imageView, CMTContact user) {
		if (user.getUserType() == 4) {
			imageView.setImageResource(com.norleto.start.R.drawable.sms_invite);
		} else if (user.getUserType() == 3) {
			imageView.setImageResource(com.norleto.start.R.drawable.groupchat_ic);
		} else if (user.getUserType() == 5) {
			imageView.setImageResource(com.norleto.start.R.drawable.facebook_invite);
		} else if (user.getUserType() == 1) {
			final CMTContact_S contact = (CMTContact_S) user;
			if (contact.getAvatarUri() != null && !contact.getAvatarUri().toString().equals("")) {
				final String url = contact.getAvatarUri().toString();
				imageLoader.displayImage(contact.getAvatarUri().toString(), imageView, options,
						new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
								// The tag was set to this URL in getView and is cleared when the
								// row is rebound. A mismatch means the view now shows another
								// contact, so the bitmap is dropped.
								if (loadedImage != null && imageView.getTag() != null && imageView.getTag().toString().equals(url)) {
									imageView.setImageDrawable(new RoundedBitmapDisplayer.RoundedDrawable(loadedImage, 45, 0));
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
							}
						});
			}
		}
	}

	/**
	 * Every call throws away the previous filter and builds a new one. The old filter's list is
	 * toFilterUsers itself, so clearing it empties the shared list, which is then refilled with
	 * the CMTContact entries of items (header Strings are skipped). The snapshot reflects whatever
	 * items holds at call time.
	 */
	public ContactFilter getContactFilter() {
		if (contactFilter != null) {
			contactFilter.mOriginalValues.clear();
		}
		contactFilter = null;

		toFilterUsers.clear();
		for (Object obj : items) {
			if (obj instanceof CMTContact) {
				toFilterUsers.add(obj);
			}
		}
		contactFilter = new ContactFilter(toFilterUsers);
		return contactFilter;
	}

	public class ContactFilter extends Filter {

		List<Object> mOriginalValues = null;

		public ContactFilter(List<Object> list) {
			mOriginalValues = list;

		}

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			// Guards against a null source list, so filtering then works over an empty list.
			if (mOriginalValues == null) {
				mOriginalValues = new ArrayList<Object>();
			}
			// An empty or null query returns the whole snapshot unchanged.
			if (prefix == null || prefix.length() == 0) {
				results.values = mOriginalValues;
				results.count = mOriginalValues.size();
			} else {
				String prefixString = prefix.toString();

				final int count = mOriginalValues.size();
				final ArrayList<Object> newValues = new ArrayList<Object>();

				for (int i = 0; i < count; i++) {
					if (mOriginalValues.get(i) != null) {
						CMTContact c = (CMTContact) mOriginalValues.get(i);
						// MyApp decides whether each contact matches and appends matches to
						// newValues. Null entries are skipped before the cast.
						MyApp.getInstance().filterAllUser((CMTContact) c, newValues, prefixString);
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
			// The query is stored so that getView can highlight it, and an empty string is used
			// when the constraint is null.
			prefixString = constraint == null ? "" : constraint.toString();
			List<Object> users = (List<Object>) results.values;

			// The flat result list is regrouped into a header-keyed map, and setData replaces the
			// adapter's rows.
			HashMap<String, List<CMTContact>> datas = new HashMap<String, List<CMTContact>>();
			if (isFaceBook) {
				AndroidUtilities.populateHashMapData(datas, users, true);
			} else {
				AndroidUtilities.populateHashMapData(datas, users);
			}
			setData(datas);
			// An empty result invalidates the data set instead of just signalling a change.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}

	/**
	 * Section 0 is "#", followed by A to Z, for 27 index entries that getHeadChar values are
	 * compared against.
	 */
	String[] sections = new String[] { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	@Override
	public Object[] getSections() {
		return sections;
	}

	/**
	 * The last position returned, which is given back again when a section has no contacts, so the
	 * fast-scroll stays where it was.
	 */
	private int lastP = 0;
	@Override
	public int getPositionForSection(int section) {
		
		// Scans rows from the top, skips headers, and returns the first contact whose head
		// character equals the section letter. For example, section 1 looks for "A".
		if (section <= sections.length) {
			String sortAttr = sections[section];
			for (int i = 0; i < getCount(); i++) {
				if (isItemHeader(i))
					continue;
				if (getItem(i).getHeadChar().equals(sortAttr)) {
					lastP = i;
					return lastP;
				}
			}
			return lastP;
		} else {
			return lastP;
		}

	}

	@Override
	public int getSectionForPosition(int position) {
		String head = "";
		// Header rows map by their header text and contacts by their head character. A value that
		// matches no letter maps to section 0, "#".
		if (position <= items.size()) {
			if (isItemHeader(position)) {
				head = getHeader(position);
			} else {
				head = getItem(position).getHeadChar();
			}
			for (int i = 0; i < sections.length; i++) {
				if (head != null && head.equals(sections[i])) {
					return i;
				}
			}
			return 0;
		}
		return position;
	}

	/**
	 * Reused across getContactFilter calls and handed to each new ContactFilter as its source
	 * list.
	 */
	private List<Object> toFilterUsers = new ArrayList<Object>();

	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

	}

	/**
	 * Resumes the shared image loader once scrolling goes idle. Other scroll states leave it as it
	 * is.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			imageLoader.resume();
			break;
		default:
			break;
		}
	}

}
