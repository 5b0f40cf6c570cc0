package com.norleto.start.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsarex.chat.EMChatConfig;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.core.XmppConnectionManager;
import com.norleto.start.R;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;

import java.util.ArrayList;
import java.util.List;

/**
 * The public groups: the rooms that the chat server's group service lists. Without a connection,
 * or when the server refuses, the list stays empty.
 */
public class PublicGroupRoomsActivity extends BaseActivity {
	private ListView mListView;
	private TextView mEmptyView;

	@Override
	protected int getContentViewID() {
		return R.layout.screens_list;
	}

	@Override
	protected void findViewById() {
		((TextView) findViewById(R.id.tv_list_title)).setText(R.string.public_groups);
		mListView = (ListView) findViewById(R.id.lv_screen_list);
		mEmptyView = (TextView) findViewById(R.id.tv_list_empty);
	}

	@Override
	protected void setUpView() {
		mEmptyView.setText(R.string.loading);
		mListView.setEmptyView(mEmptyView);
	}

	@Override
	protected void loadAndShowData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<String> names = new ArrayList<String>();
				if (EMChatManager.getInstance().isConnected()) {
					try {
						// MUC_DOMAIN_SUFFIX is "@conference.<domain>", the group service's address after "@".
						for (HostedRoom room : MultiUserChat.getHostedRooms(XmppConnectionManager.getInstance()
								.getConnection(), EMChatConfig.MUC_DOMAIN_SUFFIX.substring(1))) {
							names.add(TextUtils.isEmpty(room.getName()) ? room.getJid() : room.getName());
						}
					} catch (XMPPException e) {
						e.printStackTrace();
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mEmptyView.setText(R.string.no_public_groups);
						mListView.setAdapter(new ArrayAdapter<String>(PublicGroupRoomsActivity.this,
								R.layout.call_tel_item, names));
					}
				});
			}
		}).start();
	}

	@Override
	protected void onClickEvent(View v) {

	}

	public void back(View v) {
		finish();
	}
}
