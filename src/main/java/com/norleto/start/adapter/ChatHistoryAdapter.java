package com.norleto.start.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.user.CMTContact;
import com.easemob.user.CMTContact_S;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMConversation;
import com.ixsarex.chat.EMMessage;
import com.ixsarex.chat.TextMessageBody;
import com.norleto.start.R;
import com.norleto.start.utils.DateFormatUtils;
import com.norleto.start.utils.SmileUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Conversation list: a contact (CMTContact_S) or a group (user type 7) per row, with its last
 * message, the time of it and the unread count. users is the list the adapter shows; the filter
 * narrows it in place and widens it again from the full list it saw last.
 */
public class ChatHistoryAdapter extends ArrayAdapter<CMTContact> {
	public List<CMTContact> users;
	private int resource;
	private ContactFilter contactFilter;

	public ChatHistoryAdapter(Context context, int resource, List<CMTContact> objects) {
		super(context, resource, objects);
		this.resource = resource;
		this.users = objects;
	}

	static class ViewHolder {
		ImageView avatar;
		TextView name;
		TextView time;
		TextView message;
		TextView unread;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(getContext(), resource, null);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.unread = (TextView) convertView.findViewById(R.id.unread_msg_number);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CMTContact user = getItem(position);
		holder.name.setText(getName(user));
		if (user.getUserType() == 7) {
			holder.avatar.setImageResource(R.drawable.group_icon);
		} else {
			holder.avatar.setImageResource(com.normetix.R.drawable.default_avatar);
		}
		EMConversation conversation = getConversation(user);
		EMMessage last = conversation == null ? null : conversation.getLastMessage();
		if (last != null) {
			holder.message.setText(getMessageDigest(last));
			holder.time.setText(DateFormatUtils.getFormatTime(getContext(), new Date(last.getMsgTime())));
		} else {
			holder.message.setText("");
			holder.time.setText("");
		}
		int unread = conversation == null ? 0 : conversation.getUnreadMsgCount();
		if (unread > 0) {
			holder.unread.setText(String.valueOf(unread));
			holder.unread.setVisibility(View.VISIBLE);
		} else {
			holder.unread.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	/**
	 * A group's name; a contact's display name, or its first number when it has no name (a
	 * stranger).
	 */
	private static String getName(CMTContact user) {
		String name = user.getDisplayName();
		if (TextUtils.isEmpty(name) && user.phones != null && user.phones.size() > 0) {
			name = user.phones.get(0).phoneNumber;
		}
		return name == null ? "" : name;
	}

	/**
	 * A group's conversation (its id is in keyword); for a contact the conversation with the
	 * newest message among its numbers, as ChatHistoryFragment opens it.
	 */
	private static EMConversation getConversation(CMTContact user) {
		if (user.getUserType() == 7) {
			return EMChatManager.getInstance().getConversation(user.keyword);
		}
		List<CMTContact.Phone> phones = new ArrayList<CMTContact.Phone>();
		if (user instanceof CMTContact_S) {
			CMTContact_S s = (CMTContact_S) user;
			phones.addAll(s.getCamTalkMainPhones());
			phones.addAll(s.getCamTalkSubList());
			phones.addAll(s.getNormalPhones());
		}
		if (phones.size() == 0 && user.phones != null) {
			phones.addAll(user.phones);
		}
		EMConversation newest = null;
		long newestTime = -1;
		for (CMTContact.Phone phone : phones) {
			EMConversation c = EMChatManager.getInstance().getConversation(phone.phoneNumber);
			EMMessage m = c == null ? null : c.getLastMessage();
			long time = m == null ? -1 : m.getMsgTime();
			if (newest == null || time >= newestTime) {
				newest = c;
				newestTime = time;
			}
		}
		return newest;
	}

	/**
	 * Text messages with their smileys; other kinds by a word for the kind.
	 */
	private CharSequence getMessageDigest(EMMessage message) {
		switch (message.getType()) {
		case TXT:
			return SmileUtils.getSmiledText(getContext(), ((TextMessageBody) message.getBody()).getMessage());
		case IMAGE:
			return getContext().getString(R.string.msg_picture);
		case VOICE:
			return getContext().getString(R.string.msg_voice);
		case LOCATION:
			return getContext().getString(R.string.msg_location);
		case VIDEO:
			return getContext().getString(R.string.msg_video);
		case FILE:
			return getContext().getString(R.string.msg_file);
		case CALL:
			return getContext().getString(R.string.msg_call);
		default:
			return "";
		}
	}

	public Filter getContactFilter() {
		if (contactFilter == null) {
			contactFilter = new ContactFilter();
		}
		return contactFilter;
	}

	/**
	 * Keeps the rows whose name or one of whose numbers contains the text, ignoring case. When
	 * users was refilled since the last filtering, that new list is the full list.
	 */
	private class ContactFilter extends Filter {
		private List<CMTContact> original = new ArrayList<CMTContact>();
		private List<CMTContact> lastPublished = new ArrayList<CMTContact>();

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			List<CMTContact> source;
			synchronized (this) {
				if (!lastPublished.equals(users)) {
					original = new ArrayList<CMTContact>(users);
				}
				source = new ArrayList<CMTContact>(original);
			}
			FilterResults results = new FilterResults();
			if (prefix == null || prefix.length() == 0) {
				results.values = source;
				results.count = source.size();
				return results;
			}
			String key = prefix.toString().toLowerCase();
			List<CMTContact> newValues = new ArrayList<CMTContact>();
			for (CMTContact c : source) {
				if (getName(c).toLowerCase().contains(key)) {
					newValues.add(c);
					continue;
				}
				if (c.phones != null) {
					for (CMTContact.Phone p : c.phones) {
						if (p.phoneNumber != null && p.phoneNumber.contains(key)) {
							newValues.add(c);
							break;
						}
					}
				}
			}
			results.values = newValues;
			results.count = newValues.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			synchronized (this) {
				users.clear();
				users.addAll((List<CMTContact>) results.values);
				lastPublished = new ArrayList<CMTContact>(users);
			}
			notifyDataSetChanged();
		}
	}
}
