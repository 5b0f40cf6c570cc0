package com.norleto.start.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.user.CMTContact_S;
import com.easemob.user.ContactManager;
import com.ixsarex.chat.EMChatDB;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMGroup;
import com.ixsarex.chat.EMGroupManager;
import com.ixsarex.chat.EMMessage;
import com.norleto.start.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the conversations, newest first; the tapped one opens in ChatActivity with the
 * "forward_msg_id" extra, and ChatActivity sends the message there.
 */
public class ForwardMessageActivity extends BaseActivity {
	private ListView mListView;
	private final List<Target> targets = new ArrayList<Target>();

	/** a conversation to forward to */
	private static class Target {
		String id;
		boolean isGroup;
		int rawId = -1;
		String name;
		long time;

		@Override
		public String toString() {
			return name;
		}
	}

	@Override
	protected int getContentViewID() {
		return R.layout.screens_list;
	}

	@Override
	protected void findViewById() {
		((TextView) findViewById(R.id.tv_list_title)).setText(R.string.forward_to);
		mListView = (ListView) findViewById(R.id.lv_screen_list);
	}

	@Override
	protected void setUpView() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Target target = targets.get(position);
				Intent intent = new Intent(ForwardMessageActivity.this, ChatActivity.class);
				if (target.isGroup) {
					intent.putExtra("chatType", ChatActivity.CHATTYPE_GROUP);
					intent.putExtra("groupId", target.id);
				} else {
					intent.putExtra("chatType", ChatActivity.CHATTYPE_SINGLE);
					intent.putExtra("userId", target.id);
					intent.putExtra("sys_id", target.rawId);
				}
				intent.putExtra("forward_msg_id", getIntent().getStringExtra("forward_msg_id"));
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	protected void loadAndShowData() {
		for (String user : EMChatDB.getInstance().findAllParticipantsWithMsg()) {
			Target target = newTarget(user, false);
			List<Integer> rawIds = ContactManager.getInstance().getRawIdListByPhoneNumber(user);
			CMTContact_S contact = rawIds.isEmpty() ? null
					: ContactManager.getInstance().getSystemContactByRawContactId(rawIds.get(0));
			if (contact != null) {
				target.rawId = rawIds.get(0);
				target.name = contact.getDisplayName();
			} else {
				// As in ChatActivity: an id that starts with "00" shows with "+" instead.
				target.name = user.startsWith("00") ? "+" + user.substring(2) : user;
			}
		}
		for (String groupId : EMChatDB.getInstance().findAllGroupsWithMsg()) {
			Target target = newTarget(groupId, true);
			EMGroup group = EMGroupManager.getInstance().getGroup(groupId);
			target.name = group != null && !TextUtils.isEmpty(group.getGroupName()) ? group.getGroupName() : groupId;
		}
		Collections.sort(targets, new Comparator<Target>() {
			@Override
			public int compare(Target a, Target b) {
				return a.time == b.time ? 0 : (a.time > b.time ? -1 : 1);
			}
		});
		mListView.setAdapter(new ArrayAdapter<Target>(this, R.layout.call_tel_item, targets));
		if (targets.isEmpty()) {
			TextView empty = (TextView) findViewById(R.id.tv_list_empty);
			empty.setText(R.string.no_conversation);
			mListView.setEmptyView(empty);
		}
	}

	private Target newTarget(String id, boolean isGroup) {
		Target target = new Target();
		target.id = id;
		target.isGroup = isGroup;
		EMMessage last = EMChatManager.getInstance().getConversation(id).getLastMessage();
		target.time = last == null ? 0 : last.getMsgTime();
		targets.add(target);
		return target;
	}

	@Override
	protected void onClickEvent(View v) {

	}

	public void back(View v) {
		finish();
	}
}
