/*
 * Binds the messages of one EMConversation to a ListView, picking one of 23 row layouts from
 * message type, direction, a usercard attribute and the isReadedDestoryMsg flag. getView inflates
 * or reuses a row, caches its children in a ViewHolder, sends read acks, and sets avatar, sender
 * name and timestamp. It then hands the row to a per-type handle method that wires clicks and
 * shows send status. Unsent messages go out through sendMsgInBackground or sendPictureMessage,
 * whose callbacks update the row on the UI thread. Readed-destory messages count down in
 * ReadedDestoryTimer instances kept in readedDestoryMap by message id, and removeDestroyMsg
 * deletes each one when its countdown ends.
 */
package com.norleto.start.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.normetix.R;
import com.easemob.user.CMTContact_S;
import com.easemob.user.ContactManager;
import com.easemob.user.EMUser;
import com.easemob.user.EMUserManager;
import com.easemob.user.EaseMobUserConfig;
import com.easemob.user.service.ITask;
import com.easemob.user.service.ThreadPoolManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.norleto.start.MyApp;
import com.norleto.start.activity.BaiduMapActivity;
import com.norleto.start.activity.ChatActivity;
import com.norleto.start.activity.ContactDetailActivity;
import com.norleto.start.activity.ContextMenu;
import com.norleto.start.activity.GoogleMapActivity;
import com.norleto.start.activity.MAlertDialog;
import com.norleto.start.activity.ShowBigImage;
import com.norleto.start.entity.SerializableMap;
import com.norleto.start.task.DownloadImageTask;
import com.norleto.start.task.LoadImageTask;
import com.norleto.start.utils.ApacheHttpClient;
import com.norleto.start.utils.CommonUtils;
import com.norleto.start.utils.DateFormatUtils;
import com.norleto.start.utils.ImageCache;
import com.norleto.start.utils.SMTLog;
import com.norleto.start.utils.SmileUtils;
import com.norleto.start.utils.ToastUtil;
import com.ixsarex.EMCallBack;
import com.ixsarex.chat.CallRecorderMessageBody;
import com.ixsarex.chat.EMChatConfig;
import com.ixsarex.chat.EMChatDB;
import com.ixsarex.chat.EMChatManager;
import com.ixsarex.chat.EMConversation;
import com.ixsarex.chat.EMGroup;
import com.ixsarex.chat.EMGroupManager;
import com.ixsarex.chat.EMMessage;
import com.ixsarex.chat.FileMessageBody;
import com.ixsarex.chat.ImageMessageBody;
import com.ixsarex.chat.LocationMessageBody;
import com.ixsarex.chat.TextMessageBody;
import com.ixsarex.chat.VoiceMessageBody;
import com.ixsarex.exceptions.EaseMobException;
import com.ixsarex.util.DateUtils;
import com.ixsarex.util.EMLog;
import com.ixsarex.util.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row count and rows come straight from the conversation at bind time, so any change to its
 * message list must be followed by notifyDataSetChanged, which first purges acked readed-destory
 * messages.
 */
public class MessageAdapter extends BaseAdapter {

	private static final String TAG = "MessageAdapter";
	/**
	 * 1 selects single-chat handling in the constructor, setUserHeadIcon and the ShowBigImage
	 * delete extra; any other value treats toUserName as a group id. Inside getView a local of
	 * type EMMessage.ChatType hides this field.
	 */
	public int chatType = 1;

	// ImageLoader配置
	private DisplayImageOptions options;

	// ImageLoader配置, 不带授权头
	private DisplayImageOptions plainOptions;

	/**
	 * Running countdowns of readed-destory messages, keyed by message id. Callers cancel through
	 * cancleReadedDestoryTimer before starting a new one, so rebinding a row does not leave two
	 * timers for one message; removeDestroyMsg drops the entry when the message goes.
	 */
	Map<String, ReadedDestoryTimer> readedDestoryMap = new HashMap<String, ReadedDestoryTimer>();

	// reference to conversation object in chatsdk
	private EMConversation conversation;

	/**
	 * Peer of a single chat: looked up by name, or a bare EMUser built from the name when unknown.
	 * Its avatar URL may be filled in later from the stranger cache. In group chats it stays null
	 * unless setUser is called.
	 */
	private EMUser user;

	/**
	 * Set only for group chats; it supplies the group id for member nickname lookups in getView.
	 */
	EMGroup group;

	/**
	 * Source of the avatar on every sent row.
	 */
	private EMUser currentUser;

	private Context context;

	private ChatActivity activity;

	private ListView listView;

	private LayoutInflater inflater;

	/**
	 * Slide-out animation, loaded on the first removal and reused for later ones.
	 */
	private Animation animation;

	/**
	 * Countdown length in milliseconds for readed-destory messages: the seek bar maximum, and the
	 * default when a message has no destoryInTime attribute.
	 */
	public static final int MAX_DESDROY_TIME = 15000;

	/**
	 * Everything set up here is fixed for the adapter's life. The access token is read once into
	 * the header map, so options never sees a token refreshed later.
	 */
	public MessageAdapter(ChatActivity context, String toUserName,
			int chatType, ListView listView, String conversationId) {
		this.chatType = chatType;
		inflater = LayoutInflater.from(context);

		this.context = context;
		this.activity = context;
		this.listView = listView;

		// Headers for avatar downloads from the app's own server, handed to the image downloader
		// through extraForDownloader.
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("Authorization", "Bearer " + EMChatConfig.getInstance().AccessToken);
		maps.put("Accept", "application/octet-stream");

		// Both option sets show the default avatar while loading, for an empty URI and on failure.
		// Both cache in memory and on disk and round corners with a 45 px radius; they differ only
		// in the headers.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_avatar)
				.showImageForEmptyUri(R.drawable.default_avatar)
				.showImageOnFail(R.drawable.default_avatar).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).extraForDownloader(maps)
				.displayer(new RoundedBitmapDisplayer(45)).build();

		// Used for avatar hosts other than the REST base host, so the bearer token is not sent to
		// them; see isOwnServerUrl.
		plainOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_avatar)
				.showImageForEmptyUri(R.drawable.default_avatar)
				.showImageOnFail(R.drawable.default_avatar).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(45)).build();

		currentUser = EaseMobUserConfig.getInstance().getCurrentUser();

		// A single chat opens the conversation by conversationId and keeps the peer. A group chat
		// opens it by toUserName, which is also the group id.
		if (chatType == 1) {
			user = EMUserManager.getInstance().getUserByName(toUserName);
			if (user == null) {
				user = new EMUser(toUserName);
			}

			conversation = EMChatManager.getInstance().getConversation(
					conversationId);

		} else {

			conversation = EMChatManager.getInstance().getConversation(
					toUserName);

			group = EMGroupManager.getInstance().getGroup(toUserName);

		}

		SMTLog.d("###", "local = " + conversation + " size: "
				+ conversation.getMsgCount());

	}

	/**
	 * Takes effect on the next bind. Rows already shown keep the avatar set earlier, and
	 * VoicePlayClickListener instances made before keep the old user.
	 */
	public void setUser(EMUser user) {
		this.user = user;
	}

	/**
	 * Count and getItem(int) both read the conversation, so positions here are indexes into its
	 * message list.
	 */
	public int getCount() {
		return conversation.getMsgCount();
	}

	public EMMessage getItem(int position) {
		EMMessage msg = conversation.getMessage(position);
		return msg;
	}

	/**
	 * Lookup by message id, independent of position.
	 */
	public EMMessage getItem(String msgId) {
		EMMessage msg = conversation.getMessage(msgId);
		return msg;
	}

	/**
	 * The position doubles as the id, so ids shift when a message is removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * View types come in received and sent pairs and run 0 to 22; getViewTypeCount depends on that
	 * range.
	 */
	private static final int MESSAGE_TYPE_RECV_TXT = 0;
	private static final int MESSAGE_TYPE_SENT_TXT = 1;
	private static final int MESSAGE_TYPE_SENT_IMAGE = 2;
	private static final int MESSAGE_TYPE_SENT_LOCATION = 3;
	private static final int MESSAGE_TYPE_RECV_LOCATION = 4;
	private static final int MESSAGE_TYPE_RECV_IMAGE = 5;
	private static final int MESSAGE_TYPE_SENT_VOICE = 6;
	private static final int MESSAGE_TYPE_RECV_VOICE = 7;
	private static final int MESSAGE_TYPE_SENT_NETDISK = 8;
	private static final int MESSAGE_TYPE_RECV_NETDISK = 9;
	private static final int MESSAGE_TYPE_SENT_VIDEO = 10;
	private static final int MESSAGE_TYPE_RECV_VIDEO = 11;
	private static final int MESSAGE_TYPE_SENT_CARD = 12;
	private static final int MESSAGE_TYPE_RECV_CARD = 13;
	private static final int MESSAGE_TYPE_SENT_READED_DESTORY_TEXT = 14;
	private static final int MESSAGE_TYPE_RECV_READED_DESTORY_TEXT = 15;
	private static final int MESSAGE_TYPE_SENT_READED_DESTORY_IMAGE = 16;
	private static final int MESSAGE_TYPE_RECV_READED_DESTORY_IMAGE = 17;
	private static final int MESSAGE_TYPE_SENT_READED_DESTORY_VOICE = 18;
	private static final int MESSAGE_TYPE_RECV_READED_DESTORY_VOICE = 19;
	/**
	 * Not returned by getItemViewType. This value and MESSAGE_TYPE_SENT_CALL are passed as the
	 * type extra to ContextMenu from card and call long-presses, where the other rows pass an
	 * EMMessage.Type ordinal.
	 */
	public static final int MESSAGE_TYPE_SEND_CARD_CONTEXT = 20;

	public static final int MESSAGE_TYPE_SENT_CALL = 21;

	public static final int MESSAGE_TYPE_RECV_CALL = 22;

	/**
	 * Must stay in step with createViewByMessage, which inflates the layout for each type. Null
	 * messages and any type not matched below return -1, the value AdapterView treats as
	 * ITEM_VIEW_TYPE_IGNORE, so such rows are not recycled.
	 */
	@Override
	public int getItemViewType(int position) {
		EMMessage message = conversation.getMessage(position);
		if (message == null)
			return -1;

		// The flag picks the layout before the type rules do, for text, image and voice only;
		// location, call, file and video ignore it.
		boolean isReadedDestory = message.getBooleanAttribute(
				"isReadedDestoryMsg", false);

		if (message.getType() == EMMessage.Type.TXT) {
			if (!isReadedDestory) {
				// A text message with any usercard attribute is a contact card. When reading the
				// attribute throws, usercard stays null and the message counts as plain text.
				// Example: a received card gives 13, a sent one 12.
				String usercard = null;
				try {
					usercard = message.getStringAttribute("usercard");// 名片
				} catch (EaseMobException e) {
				}
				if (usercard != null)
					return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_CARD
							: MESSAGE_TYPE_SENT_CARD;
				else
					return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_TXT
							: MESSAGE_TYPE_SENT_TXT;
			} else {
				return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_READED_DESTORY_TEXT
						: MESSAGE_TYPE_SENT_READED_DESTORY_TEXT;
			}
		} else if (message.getType() == EMMessage.Type.IMAGE) {
			if (!isReadedDestory) {
				return ((message.direct == EMMessage.Direct.RECEIVE) ? MESSAGE_TYPE_RECV_IMAGE
						: MESSAGE_TYPE_SENT_IMAGE);
			} else {
				return ((message.direct == EMMessage.Direct.RECEIVE) ? MESSAGE_TYPE_RECV_READED_DESTORY_IMAGE
						: MESSAGE_TYPE_SENT_READED_DESTORY_IMAGE);
			}

		} else if (message.getType() == EMMessage.Type.LOCATION) {
			return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_LOCATION
					: MESSAGE_TYPE_SENT_LOCATION;
		} else if (message.getType() == EMMessage.Type.CALL) {
			return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_CALL
					: MESSAGE_TYPE_SENT_CALL;
		} else if (message.getType() == EMMessage.Type.VOICE) {

			if (!isReadedDestory) {
				return ((message.direct == EMMessage.Direct.RECEIVE) ? MESSAGE_TYPE_RECV_VOICE
						: MESSAGE_TYPE_SENT_VOICE);
			} else {
				return ((message.direct == EMMessage.Direct.RECEIVE) ? MESSAGE_TYPE_RECV_READED_DESTORY_VOICE
						: MESSAGE_TYPE_SENT_READED_DESTORY_VOICE);
			}

		} else if (message.getType() == EMMessage.Type.FILE) {
			return ((message.direct == EMMessage.Direct.RECEIVE) ? MESSAGE_TYPE_RECV_NETDISK
					: MESSAGE_TYPE_SENT_NETDISK);
		} else if (message.getType() == EMMessage.Type.VIDEO) {
			return ((message.direct == EMMessage.Direct.RECEIVE) ? MESSAGE_TYPE_RECV_VIDEO
					: MESSAGE_TYPE_SENT_VIDEO);
		}
		return -1;// invalid
	}

	/**
	 * 23 covers view types 0 through 22.
	 */
	@Override
	public int getViewTypeCount() {
		return 23;
	}

	/**
	 * Inflates the layout matching getItemViewType. TXT, FILE and VIDEO all fall to the default
	 * branch, so file and video messages get the text or card layouts.
	 */
	private View createViewByMessage(EMMessage message, int position) {
		switch (message.getType()) {
		case IMAGE:
			if (!message.getBooleanAttribute("isReadedDestoryMsg", false)) {
				return message.direct == EMMessage.Direct.RECEIVE ? inflater
						.inflate(com.norleto.start.R.layout.row_received_picture, null)
						: inflater.inflate(com.norleto.start.R.layout.row_sent_picture2, null);
			} else {
				return message.direct == EMMessage.Direct.RECEIVE ? inflater
						.inflate(com.norleto.start.R.layout.row_received_readed_destory_image,
								null) : inflater.inflate(
						com.norleto.start.R.layout.row_sent_readed_destory_image, null);
			}

		case VOICE:
			if (!message.getBooleanAttribute("isReadedDestoryMsg", false)) {
				return message.direct == EMMessage.Direct.RECEIVE ? inflater
						.inflate(com.norleto.start.R.layout.row_received_voice, null) : inflater
						.inflate(com.norleto.start.R.layout.row_sent_voice, null);
			} else {
				return message.direct == EMMessage.Direct.RECEIVE ? inflater
						.inflate(com.norleto.start.R.layout.row_received_readed_destory_voice,
								null) : inflater.inflate(
						com.norleto.start.R.layout.row_sent_readed_destory_voice, null);
			}

		case LOCATION:
			return message.direct == EMMessage.Direct.RECEIVE ? inflater
					.inflate(com.norleto.start.R.layout.row_received_location, null) : inflater
					.inflate(com.norleto.start.R.layout.row_sent_location, null);
		case CALL:
			return message.direct == EMMessage.Direct.RECEIVE ? inflater
					.inflate(com.norleto.start.R.layout.row_received_call, null) : inflater
					.inflate(com.norleto.start.R.layout.row_sent_call, null);

		default:
			if (!message.getBooleanAttribute("isReadedDestoryMsg", false)) {
				String usercard = null;
				try {
					usercard = message.getStringAttribute("usercard");
				} catch (EaseMobException e) {

				}
				return usercard != null ? message.direct == EMMessage.Direct.RECEIVE ? inflater
						.inflate(com.norleto.start.R.layout.row_received_card, null) : inflater
						.inflate(com.norleto.start.R.layout.row_sent_card, null)
						: message.direct == EMMessage.Direct.RECEIVE ? inflater
								.inflate(com.norleto.start.R.layout.row_received_message, null)
								: inflater.inflate(com.norleto.start.R.layout.row_sent_message,
										null);

			} else {
				return message.direct == EMMessage.Direct.RECEIVE ? inflater
						.inflate(com.norleto.start.R.layout.row_received_readed_destory_message,
								null) : inflater
						.inflate(
								com.norleto.start.R.layout.row_sent_readed_destory_message, null);
			}

		}
	}

	/**
	 * Shows the cached thumbnail and wires the full-size viewer. When the thumbnail is not cached,
	 * or this view no longer shows the message, the work goes to LoadImageTask instead. Always
	 * returns true.
	 */
	private boolean showImageView(final String thumbernailPath,
			final ImageView iv, final ProgressBar bar,
			final String localFullSizePath, final String remoteDir,
			final EMMessage message) {
		final String remote = remoteDir;
		SMTLog.d("###", "local = " + localFullSizePath + " remote: " + remote);
		// For received rows getView tags the image view with the message id. If a different
		// ImageView in the list carries that tag, flag turns false and the cache is bypassed.
		// findViewWithTag returns the first match only.
		boolean flag = true;
		if (message.direct == EMMessage.Direct.RECEIVE && listView != null
				&& message != null
				&& (ImageView) listView.findViewWithTag(message.getMsgId()) != null) {
			if (iv == (ImageView) listView.findViewWithTag(message.getMsgId()))
				flag = true;
			else
				flag = false;
		}
		// first check if the thumbnail image already loaded into cache
		Bitmap bitmap = ImageCache.getInstance().get(thumbernailPath);
		// Cached thumbnails are scaled to 70 dp square, converted to pixels for the current
		// density.
		if (bitmap != null && flag) {
			// thumbnail image is already loaded, reuse the drawable
			if (bar != null)
				bar.setVisibility(View.GONE);
			iv.setImageBitmap(CommonUtils.convertBitmap(bitmap,
					CommonUtils.convertDipOrPx(context, 70),
					CommonUtils.convertDipOrPx(context, 70)));

			iv.setClickable(true);
			// The click opens ShowBigImage with the local full-size file when it exists. Otherwise
			// it passes the remote path, the body's secret and the sender so the image can be
			// fetched.
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					System.err.println("image view on click");
					Intent intent = new Intent(activity, ShowBigImage.class);
					intent.putExtra("imageTypeKey", 1);
					File file = new File(localFullSizePath);
					if (file.exists()) {
						Uri uri = Uri.fromFile(file);
						SMTLog.e("###", "file path:" + localFullSizePath);
						intent.putExtra("uri", uri);
						System.err
								.println("here need to check why download everytime");
					} else {
						SMTLog.e("###", "remote:" + remote);
						intent.putExtra("secret", ((ImageMessageBody) message
								.getBody()).getSecret());
						intent.putExtra("remotepath", remote);
						intent.putExtra("encrypt", false);
						intent.putExtra("fromUser", message.getFrom());
					}
					// The delete extra is added only when the adapter is a single chat and the
					// message carries the readed-destory flag.
					if (chatType == 1
							&& message.getBooleanAttribute(
									"isReadedDestoryMsg", false))
						intent.putExtra("delete", true);
					// 如果是发送方则不需要发送回执
					if (message != null
							&& message.direct == EMMessage.Direct.RECEIVE
							&& !message.getBooleanAttribute(
									"isReadedDestoryMsg", false)
							&& !message.isAcked) {

						// Opening the image counts as reading it, but only for received,
						// non-readed-destory, not yet acked messages. Group chats record the ack
						// only in the local database; single chats send a read ack to the sender.
						// The flag is set before the call and goes back to false if the call throws.
						message.isAcked = true;

						try {
							if (message.getChatType() == EMMessage.ChatType.GroupChat) {
								EMChatDB.getInstance().updateMessageAck(
										message.getMsgId(), true);
							} else {
								EMChatManager.getInstance().ackMessageRead(
										message.getFrom(), message.getMsgId());
							}
						} catch (EaseMobException e) {
							message.isAcked = false;
							e.printStackTrace();
						}

					}
					activity.startActivity(intent);
				}
			});

		} else {
			// LoadImageTask receives the paths, the chat type, the view, the activity, the message
			// and the list, and does the loading outside this call.
			new LoadImageTask().execute(thumbernailPath, localFullSizePath,
					remote, message.getChatType(), iv, activity, message,
					listView);
		}

		return true;
	}

	/**
	 * Binds one row in order: clamp the position, build or reuse the holder, handle acks, set
	 * avatar and sender name, dispatch by type, wire resend on sent rows, then decide the
	 * timestamp. Every bind recomputes these, since holders are recycled across messages.
	 */
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int mposition;
		// A position past the end is moved to the last index. Example: with 9 messages left after
		// a removal, a request for position 9 binds position 8.
		if (position > conversation.getAllMessages().size() - 1) {
			Log.e(TAG, "--getView--position is large conversation.size --position--:"
					+ position);
			position = conversation.getAllMessages().size() - 1;
		}
		// Captured for the resend click, which runs after this bind has returned.
		mposition = position;
		// 获取message
		final EMMessage message = getItem(position);
		// A null message leaves convertView as passed in, without binding.
		if (message == null) {
			Log.e(TAG, "--getView--message is null");

		} else {
			// From here to the end of getView, chatType means this message's EMMessage.ChatType,
			// not the adapter's int field.
			final EMMessage.ChatType chatType = message.getChatType();
			final ViewHolder holder;
			// ListView already recycles views by getItemViewType; the holder's type and direction
			// are a second check, and a mismatch inflates a fresh row. Child views are looked up
			// only when a row is built, then read from the holder on reuse.
			if (convertView == null
					|| ((ViewHolder) convertView.getTag()).type != message
							.getType()
					|| ((ViewHolder) convertView.getTag()).direct != message.direct) {
				holder = new ViewHolder();
				convertView = createViewByMessage(message, position);
				holder.type = message.getType();
				holder.direct = message.direct;
				// Each lookup block is wrapped, so a cast failure is printed and leaves the rest
				// of that block's fields null. Views absent from a layout simply come back null.
				if (message.getType() == EMMessage.Type.IMAGE) {
					try {
						holder.tv_userName = (TextView) convertView
								.findViewById(com.norleto.start.R.id.tv_username);
						holder.iv = ((ImageView) convertView
								.findViewById(com.norleto.start.R.id.iv_sendPicture));
						holder.head_iv = (ImageView) convertView
								.findViewById(com.norleto.start.R.id.iv_userhead);
						holder.tv = (TextView) convertView
								.findViewById(com.norleto.start.R.id.percentage);
						holder.pb = (ProgressBar) convertView
								.findViewById(com.norleto.start.R.id.progressBar);
						holder.staus_iv = (ImageView) convertView
								.findViewById(com.norleto.start.R.id.msg_status);
						holder.tv_userId = (TextView) convertView
								.findViewById(com.norleto.start.R.id.tv_userid);

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				// Call rows reuse tv_card_mobile for the dialled number.
				if (message.getType() == EMMessage.Type.CALL) {
					try {
						holder.staus_iv = (ImageView) convertView
								.findViewById(com.norleto.start.R.id.msg_status);
						holder.head_iv = (ImageView) convertView
								.findViewById(com.norleto.start.R.id.iv_userhead);
						holder.tv_userId = (TextView) convertView
								.findViewById(com.norleto.start.R.id.tv_userid);

						holder.ll_call_type = (ImageView) convertView
								.findViewById(com.norleto.start.R.id.ll_call_type);
						holder.tv_card_mobile = (TextView) convertView
								.findViewById(com.norleto.start.R.id.tv_call_number);

						holder.tv_call_duration = (TextView) convertView
								.findViewById(com.norleto.start.R.id.tv_call_duration);
						holder.ll_call = (LinearLayout) convertView
								.findViewById(com.norleto.start.R.id.ll_call);

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (message.getType() == EMMessage.Type.TXT) {
					// Cards and plain text use different layouts, so the usercard attribute
					// decides which ids to look up.
					String usercard = null;
					try {
						usercard = message.getStringAttribute("usercard");
					} catch (EaseMobException e) {
					}
					try {
						holder.tv_userName = (TextView) convertView
								.findViewById(com.norleto.start.R.id.tv_username);
						holder.pb = (ProgressBar) convertView
								.findViewById(com.norleto.start.R.id.pb_sending);
						holder.staus_iv = (ImageView) convertView
								.findViewById(com.norleto.start.R.id.msg_status);
						holder.head_iv = (ImageView) convertView
								.findViewById(com.norleto.start.R.id.iv_userhead);
						holder.tv_userId = (TextView) convertView
								.findViewById(com.norleto.start.R.id.tv_userid);

						if (usercard == null) {
							holder.tv = (TextView) convertView
									.findViewById(com.norleto.start.R.id.tv_chatcontent);
							holder.tip_sensitive = (TextView) convertView
									.findViewById(com.norleto.start.R.id.tip_sensitive);

						} else {

							holder.iv_card_avator = (ImageView) convertView
									.findViewById(com.norleto.start.R.id.iv_card_avator);
							holder.tv_card_mobile = (TextView) convertView
									.findViewById(com.norleto.start.R.id.tv_card_mobile);
							holder.tv_card_nick = (TextView) convertView
									.findViewById(com.norleto.start.R.id.tv_card_nick);
							holder.ll_card = (LinearLayout) convertView
									.findViewById(com.norleto.start.R.id.ll_card);

						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (message.getType() == EMMessage.Type.VOICE) {

					try {
						holder.tv_userName = (TextView) convertView
								.findViewById(com.norleto.start.R.id.tv_username);
						holder.iv = ((ImageView) convertView
								.findViewById(com.norleto.start.R.id.iv_voice));
						holder.head_iv = (ImageView) convertView
								.findViewById(com.norleto.start.R.id.iv_userhead);
						holder.tv = (TextView) convertView
								.findViewById(com.norleto.start.R.id.tv_length);
						holder.pb = (ProgressBar) convertView
								.findViewById(com.norleto.start.R.id.pb_sending);
						holder.staus_iv = (ImageView) convertView
								.findViewById(com.norleto.start.R.id.msg_status);
						holder.tv_userId = (TextView) convertView
								.findViewById(com.norleto.start.R.id.tv_userid);
						holder.iv_read_status = (ImageView) convertView
								.findViewById(com.norleto.start.R.id.iv_unread_voice);

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (message.getType() == EMMessage.Type.LOCATION) {
					try {
						holder.tv_userName = (TextView) convertView
								.findViewById(com.norleto.start.R.id.tv_username);
						holder.head_iv = (ImageView) convertView
								.findViewById(com.norleto.start.R.id.iv_userhead);
						holder.tv = (TextView) convertView
								.findViewById(com.norleto.start.R.id.tv_location);
						holder.pb = (ProgressBar) convertView
								.findViewById(com.norleto.start.R.id.pb_sending);
						holder.staus_iv = (ImageView) convertView
								.findViewById(com.norleto.start.R.id.msg_status);
						holder.tv_userId = (TextView) convertView
								.findViewById(com.norleto.start.R.id.tv_userid);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// These ids appear only in some layouts; on others findViewById returns null and
				// the fields stay null. The readed-destory handlers rely on row_container,
				// rl_readedDestoryLayout and seekBar being present.
				try {
					holder.row_container = (LinearLayout) convertView
							.findViewById(com.norleto.start.R.id.row_contanier);
					holder.rl_readedDestoryLayout = (RelativeLayout) convertView
							.findViewById(com.norleto.start.R.id.rl_chatcontent);
					holder.iv_readed_destory_tag = (ImageView) convertView
							.findViewById(com.norleto.start.R.id.iv_readed_destory_tag);
					holder.seekBar = (SeekBar) convertView
							.findViewById(com.norleto.start.R.id.seekbar);

				} catch (Exception e) {
					e.printStackTrace();
				}

				// The holder rides on the row, so a recycled convertView brings its lookups with
				// it.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Received rows tag their image or voice view with the message id. showImageView
			// compares against this tag to see whether the view still shows the message.
			if (holder.iv != null && message.direct == EMMessage.Direct.RECEIVE) {

				holder.iv.setTag(message.getMsgId());
			}

			// The seek bar's tag names the message this row now shows, so the countdown of a
			// message whose row was recycled leaves the row alone.
			if (holder.seekBar != null)
				holder.seekBar.setTag(message.getMsgId());

			// Looked up on every bind of a sent row rather than stored when the row is built.
			if (message.direct == EMMessage.Direct.SEND)
				holder.tv_ack = (TextView) convertView
						.findViewById(com.norleto.start.R.id.tv_ack);

			boolean isReadedDestory = message.getBooleanAttribute(
					"isReadedDestoryMsg", false);
			// Sent single-chat rows show tv_ack once the message is acked, except call records.
			// Every other row, received messages and sent group messages alike, may send a read
			// ack here instead.
			if (message.direct == EMMessage.Direct.SEND
					&& chatType != EMMessage.ChatType.GroupChat) {
				if (holder.tv_ack != null) {

					Log.e("###", "message.isAcked:" + message.isAcked);
					if (message.isAcked
							&& message.getType() != EMMessage.Type.CALL)
						holder.tv_ack.setVisibility(View.VISIBLE);
					else
						holder.tv_ack.setVisibility(View.INVISIBLE);
				}

			} else {
				// Only unacked plain text and plain images are acked on display. Other kinds are
				// not acked here; in this file cards and locations are acked on click, and
				// readed-destory text on the dialog's OK. Group acks update only the local
				// database, while single chats notify the sender. An exception resets isAcked so a
				// later bind tries again.
				if (!message.isAcked) {
					try {

						String usercard = null;
						try {
							usercard = message.getStringAttribute("usercard");
						} catch (EaseMobException e) {
						}
						if ((message.getType() == EMMessage.Type.TXT || message
								.getType() == EMMessage.Type.IMAGE)
								&& !isReadedDestory
								&& TextUtils.isEmpty(usercard)) {// the message
																	// was
																	// readed
																	// by current
																	// user
							// send ack msg to inform sender message has
							// been read
							Log.d(TAG, "show msg. send ack back for msg id:"
									+ message.getMsgId());
							// The flag is set before the ack call and goes back to false if the
							// call throws.
							message.isAcked = true;

							if (chatType == EMMessage.ChatType.GroupChat) {
								// update ack only in local
								EMChatDB.getInstance().updateMessageAck(
										message.getMsgId(), true);
							} else {
								EMChatManager.getInstance().ackMessageRead(
										message.getFrom(), message.getMsgId());
							}
						}

					} catch (Exception e) {
						message.isAcked = false;
						e.printStackTrace();
					}
				}
			}

			// 设置用户头像
			setUserHeadIcon(message, holder);

			// Sender names show only on received group rows. On all other rows the name is hidden,
			// since the recycled holder may have shown a name for another message.
			if (chatType == EMMessage.ChatType.GroupChat
					&& message.direct == EMMessage.Direct.RECEIVE
					&& holder.tv_userName != null) {
				holder.tv_userName.setVisibility(View.VISIBLE);
				// 显示群聊时，发送者的昵称
				String userName = message.getFrom();
				// The phone-to-ids map value is split on '-' and its first part is read as a raw
				// contact id. The system contact's display name wins, then the group member name
				// stored in the database, then the sender's user name.
				String ids = ContactManager.getInstance()
						.getIdsFromPhoneIdMap(userName);
				String id = "";
				if (!TextUtils.isEmpty(ids)) {
					String[] idarray = ids.split("-");
					if (idarray != null && idarray.length > 0) {
						id = idarray[0];
					}
				}
				String display_name = null;
				if (!TextUtils.isEmpty(id)) {
					CMTContact_S user = ContactManager.getInstance()
							.getSystemContactByRawContactId((Integer.valueOf(id)));
					display_name = user.getDisplayName();
				}
				if (TextUtils.isEmpty(display_name) && group != null) {

					String nick = EMChatDB.getInstance().queryMemberNameByJid(
							group.getGroupId(), userName);

					display_name = nick;

				}
				if (TextUtils.isEmpty(display_name)) {
					display_name = userName;

				}
				// A leading 00 becomes +; for example 00441234 is shown as +441234.
				if (display_name.startsWith("00"))
					display_name = display_name.replaceFirst("00", "+");
				holder.tv_userName.setText(display_name);
			} else if (holder.tv_userName != null) {
				holder.tv_userName.setVisibility(View.GONE);
			}

			// Each handler sets both the content and, for sent rows, the status views of the
			// recycled holder.
			switch (message.getType()) {
			// 根据消息type显示item
			case TXT:
				if (!isReadedDestory) {
					String usercard = null;
					try {
						usercard = message
								.getStringAttribute("usercard");
					} catch (EaseMobException e1) {
					}
					if (!TextUtils.isEmpty(usercard)) {
						handleCardMessage(message, usercard, holder, position);
					} else {
						handleTextMessage(message, holder, position);
					}

				} else {

					handleReadedDestoryTextMsg(message, holder, position);

				}

				break;
			case IMAGE:
				if (!isReadedDestory) {
					handleImageMessage(message, holder, position, convertView);
				} else {

					handleReadedDestoryImageMsg(message, holder, position,
							convertView);

				}

				break;
			// Video and file rows keep whatever the inflated layout shows; only a message is
			// printed.
			case VIDEO:
				System.err.println("error!!!! need to support video");
				break;
			case LOCATION:
				handleLocationMessage(message, holder, position, convertView);
				break;
			case VOICE:

				if (!isReadedDestory) {
					handleVoiceMessage(message, holder, position, convertView);
				} else {

					handleReadedDestoryVoiceMessage(message, holder, position,
							convertView);

				}

				break;
			case FILE:
				System.err.println("error!!!! need to support file");
				break;
			case CALL:

				handleCallMessage(message, holder, position, convertView);

				break;
			default:
				// not supported
			}

			// On sent rows the status view acts as the resend button. It is hidden when the
			// message is acked and tv_ack is visible.
			if (message.direct == EMMessage.Direct.SEND) {
				View statusView = convertView.findViewById(com.norleto.start.R.id.msg_status);
				// 重发按钮click event
				if (message.isAcked && holder.tv_ack.getVisibility() == View.VISIBLE)
					statusView.setVisibility(View.GONE);

				// The click opens MAlertDialog for confirmation. The request code tells the result
				// handler the message kind: 5 for text and cards, 6 voice, 7 image, 8 location, 10
				// file, 14 video. The position says which message is meant. Call records start
				// nothing.
				statusView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, MAlertDialog.class);
						intent.putExtra(
								"msg",
								activity.getString(com.norleto.start.R.string.confirm_resend));
						intent.putExtra("title",
								activity.getString(com.norleto.start.R.string.resend));
						intent.putExtra("cancel", true);
						intent.putExtra("position", mposition);
						if (message.getType() == EMMessage.Type.TXT)
							activity.startActivityForResult(intent, 5);
						else if (message.getType() == EMMessage.Type.VOICE)
							activity.startActivityForResult(intent, 6);
						else if (message.getType() == EMMessage.Type.IMAGE)
							activity.startActivityForResult(intent, 7);
						else if (message.getType() == EMMessage.Type.LOCATION)
							activity.startActivityForResult(intent, 8);
						else if (message.getType() == EMMessage.Type.FILE) {
							activity.startActivityForResult(intent, 10);
						} else if (message.getType() == EMMessage.Type.VIDEO)
							activity.startActivityForResult(intent, 14);

					}
				});
			}

			// The first row always shows its time. Later rows show it only when
			// DateUtils.isCloseEnough says the previous message is not close in time, or when
			// there is no previous message.
			TextView timestamp = (TextView) convertView
					.findViewById(com.norleto.start.R.id.timestamp);
			if (position == 0) {
				timestamp.setText(DateFormatUtils.getFormatTime(context,
						new Date(message.getMsgTime())));
				timestamp.setVisibility(View.VISIBLE);
			} else {
				// show time stamp unless the previous message is close enough in time
				if (conversation.getMessage(position - 1) != null) {
					if (DateUtils.isCloseEnough(message.getMsgTime(),
							conversation.getMessage(position - 1).getMsgTime())) {
						timestamp.setVisibility(View.GONE);
					} else {
						timestamp.setText(DateFormatUtils.getFormatTime(
								context, new Date(message.getMsgTime())));
						timestamp.setVisibility(View.VISIBLE);
					}
				} else {
					timestamp.setText(DateFormatUtils.getFormatTime(
							context, new Date(message.getMsgTime())));
					timestamp.setVisibility(View.VISIBLE);
				}
			}

		}

		return convertView;
	}

	/**
	 * 设置每行消息item用户头像
	 * 
	 * @param message
	 * @param holder
	 */
	private void setUserHeadIcon(EMMessage message, ViewHolder holder) {
		// Sent rows use the current user's avatar. Received single-chat rows try, in order: the
		// peer's avatar URL, a stranger avatar URL cached by EMUserManager, then a server query
		// through handleStrange while the default avatar shows. Group rows build a fresh EMUser
		// from the sender on each bind and follow the stranger path.
		EMUser usert = null;
		if (message.direct == EMMessage.Direct.SEND) {
			// 发送消息的头像
			if (currentUser != null) {
				setAvotar(holder.head_iv, currentUser);
			}
		} else {
			// 接收消息的头像

			if (chatType == 1) {
				if (!TextUtils.isEmpty(user.getAvatorUrl())) {// 主联系人头像已经缓存到手机
					setAvotar(holder.head_iv, user);
				} else {
					holder.head_iv.setImageResource(R.drawable.default_avatar);// 设置成默认头像

					// When the stranger cache has a URL, it is copied into the peer so later binds
					// take the first branch.
					if (!TextUtils.isEmpty(EMUserManager.getInstance()
							.getStrangerPinCode(context, user.getUsername()))) {// 陌生人头像已经缓存到手机
						user.setAvatorUrl(EMUserManager.getInstance()
								.getStrangerPinCode(context, user.getUsername()));
						setAvotar(holder.head_iv, user);
					} else {
						handleStrange(holder.head_iv, user);
					}
				}

			} else {
				// 陌生人头像
				usert = new EMUser(message.getFrom());
				// Group senders are not kept on the adapter, so handleStrange may run again on
				// each bind while the cache stays empty.
				usert.setAvatorUrl(EMUserManager.getInstance()
						.getStrangerPinCode(context, message.getFrom()));

				if (!TextUtils.isEmpty(usert.getAvatorUrl())) {
					setAvotar(holder.head_iv, usert);
				} else {
					handleStrange(holder.head_iv, usert);
				}
			}
		}

		// 设置用户头像点击事件
		holder.head_iv.setOnClickListener(new View.OnClickListener() {

			// Only received avatars react. A known contact opens ContactDetailActivity with its
			// id; an unknown number opens AddNewContactActivity with request code 24. Group rows
			// look up the sender's number, single chats the peer's.
			public void onClick(View v) {
				if (message.direct == EMMessage.Direct.RECEIVE) {

					if (chatType != 1) {

						String msgFrom = message.getFrom();

						if (msgFrom != null) {
							CMTContact_S sU = ContactManager.getInstance()
									.getCMTContact_SWithPhone(msgFrom);
							if (sU != null) {
								Intent intent = new Intent(context,
										ContactDetailActivity.class);
								intent.putExtra("sys_id", sU.ID);
								context.startActivity(intent);
							} else {

								activity.startActivityForResult(
										new Intent(
												activity,
												com.norleto.start.activity.AddNewContactActivity.class)
												.putExtra("phoneNumber",
														message.getFrom()),
										24);

							}

						}

						holder.head_iv
								.setOnLongClickListener(new View.OnLongClickListener() {

									@Override
									public boolean onLongClick(View v) {
										if (!TextUtils.isEmpty(holder.tv_userName
												.getText().toString()))
											activity.setEditText(holder.tv_userName
													.getText().toString());
										else
											activity.setEditText(EaseMobUserConfig
													.getInstance()
													.getCurrentUser().getNick());
										return true;
									}
								});

					} else {
						if (user != null) {
							String phoneNum = user.getUsername();
							CMTContact_S sU = ContactManager.getInstance()
									.getCMTContact_SWithPhone(phoneNum);
							if (sU != null) {
								Intent intent = new Intent(context,
										ContactDetailActivity.class);
								intent.putExtra("sys_id", sU.ID);
								context.startActivity(intent);
							} else {
								activity.startActivityForResult(
										new Intent(
												activity,
												com.norleto.start.activity.AddNewContactActivity.class)
												.putExtra("phoneNumber",
														user.getUsername()),
										24);

							}

						}

					}
				}
			}

		});
	}

	/**
	 * Received images in progress show a placeholder and wait for the download callback.
	 * Otherwise, a missing remote or thumbnail URL makes a tap show a failure toast, while a
	 * complete pair resolves local paths through DownloadImageTask and goes to showImageView. Sent
	 * images show the local file, then reflect send status, starting the send when the status is
	 * none of the three handled.
	 */
	private void handleImageMessage(EMMessage message, ViewHolder holder,
			final int position, View convertView) {
		// Layouts lacking the picture view or the percentage text are only logged.
		if (holder.iv == null || holder.tv == null) {
			EMLog.e(TAG, "holder.iv or holder.tv is null.--holder.iv-:"
					+ holder.iv + "--holder.tv--:" + holder.tv);
		} else {
			// ignore chatType
			holder.pb.setTag(position);
			holder.tv.setVisibility(View.GONE);
			// Long-press stops any voice playback and opens ContextMenu with request code 3,
			// passing the position and the IMAGE ordinal.
			holder.iv.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// 如果正在播放语音, 则停止播放
					if (VoicePlayClickListener.currentPlayListener != null
							&& ChatActivity.isPlaying)
						VoicePlayClickListener.currentPlayListener
								.stopPlayVoice();
					activity.startActivityForResult(new Intent(activity,
							ContextMenu.class)
							.putExtra("position", position)
							.putExtra("type", EMMessage.Type.IMAGE.ordinal()),
							3);

					return true;
				}
			});

			if (message.direct == EMMessage.Direct.RECEIVE) {
				System.err.println("it is receive msg");
				// The progress bar is disabled while downloading; the download callback re-enables
				// it only on error.
				if (message.status == EMMessage.Status.INPROGRESS) {
					System.err.println("!!!! back receive");
					holder.iv.setImageResource(com.norleto.start.R.drawable.default_image);
					holder.pb.setVisibility(View.VISIBLE);
					holder.pb.setEnabled(false);
					showDownloadImageProgress(message, holder);
				} else {
					System.err
							.println("!!!! not back receive, show image directly");
					holder.pb.setVisibility(View.GONE);
					holder.tv.setVisibility(View.GONE);
					holder.iv.setImageResource(com.norleto.start.R.drawable.default_image);
					ImageMessageBody imgBody = (ImageMessageBody) message
							.getBody();
					// With either URL missing there is nothing to load, so a tap only shows the
					// failure toast.
					if (TextUtils.isEmpty(imgBody.getRemoteUrl())
							|| TextUtils.isEmpty(imgBody.getThumbnailUrl())) {// no url
																	// remote
						// 没法儿重发
						holder.iv.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Toast.makeText(activity,
										activity.getString(com.norleto.start.R.string.receiver_fail),
										Toast.LENGTH_SHORT).show();
							}
						});
					} else {
						String remotePath = imgBody.getRemoteUrl();
						String filePath = DownloadImageTask
								.getImagePath(remotePath);
						String thumbRemoteUrl = imgBody.getThumbnailUrl();
						String thumbnailPath = DownloadImageTask
								.getThumbnailImagePath(thumbRemoteUrl);
						showImageView(thumbnailPath, holder.iv, holder.pb,
								filePath, imgBody.getRemoteUrl(), message);
					}

				}
				return;
			}

			// 发送的消息
			// process send message
			// send pic, show the pic directly
			System.err.println("!!!! it is send msg");
			// A sent image shows its local file only if that file still exists. The remote path is
			// null, so ShowBigImage gets the local uri.
			ImageMessageBody imgBody = (ImageMessageBody) message.getBody();
			String filePath = imgBody.getLocalUrl();
			if (filePath != null) {
				File file = new File(filePath);
				if (file.exists()) {
					showImageView(filePath, holder.iv, holder.pb, filePath,
							null, message);
				}
			}
			switch (message.status) {
			case SUCCESS:
				holder.pb.setVisibility(View.GONE);
				holder.tv.setVisibility(View.GONE);
				holder.staus_iv.setVisibility(View.GONE);
				break;
			// Failure shows the resend icon unless the message was acked anyway.
			case FAIL:
				holder.pb.setVisibility(View.GONE);
				holder.tv.setVisibility(View.GONE);
				if (!message.isAcked)
					holder.staus_iv.setVisibility(View.VISIBLE);
				else
					holder.staus_iv.setVisibility(View.GONE);
				break;
			case INPROGRESS:
				// Each bind of an in-progress sent image replaces the row's previous timer with one
				// polling every 300 ms on the UI thread. It cancels itself only when the status
				// turns SUCCESS or FAIL.
				if (holder.sendTimer != null)
					holder.sendTimer.cancel();
				final Timer timer = new Timer();
				holder.sendTimer = timer;
				// TimerTask runs on the Timer's own thread, so view changes are posted to the UI
				// thread.
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								holder.pb.setVisibility(View.VISIBLE);
								holder.tv.setVisibility(View.GONE);
								if (message.status == EMMessage.Status.SUCCESS) {

									holder.pb.setVisibility(View.GONE);
									holder.tv.setVisibility(View.GONE);
									timer.cancel();
								} else if (message.status == EMMessage.Status.FAIL) {

									holder.pb.setVisibility(View.GONE);
									holder.tv.setVisibility(View.GONE);
									holder.staus_iv.setVisibility(View.VISIBLE);
									timer.cancel();
								}

							}
						});
					}
				}, 0, 300);
				break;
			// Any status other than these three starts sendPictureMessage, so a bind can also
			// trigger the send.
			default:
				sendPictureMessage(message, holder);
			}
			return;
		}

	}

	/**
	 * Readed-destory image rows show no preview; a tap opens ShowBigImage. Received rows carry a
	 * countdown that resumes from the stored destoryInTime.
	 */
	private void handleReadedDestoryImageMsg(final EMMessage message,
			final ViewHolder holder, final int position, View convertView) {

		// ignore chatType

		final ImageMessageBody imgBody = (ImageMessageBody) message.getBody();
		final String filePath = imgBody.getLocalUrl();
		// destoryInTime holds the milliseconds left and is written on each tick; 0, the default
		// when absent, means no countdown is shown. Example: a row scrolled away with 9000 left
		// rebinds with a fresh 9000 ms timer.
		int progress = message.getIntAttribute("destoryInTime", 0);

		// The old timer is cancelled first, so a rebind never leaves two countdowns for one
		// message.
		cancleReadedDestoryTimer(message.getMsgId());

		// Sent rows, and received rows with no time left, hide the seek bar and drop any slide-out
		// animation the recycled row carried.
		if (progress == 0 || message.direct != EMMessage.Direct.RECEIVE) {
			holder.row_container.setAnimation(null);
			if (holder.seekBar != null) {
				holder.seekBar.setVisibility(View.GONE);
				holder.seekBar.setProgress(0);
			}
		} else {
			startReadedDestoryTimer(message, holder, progress);
		}

		// For received messages the countdown stops before ShowBigImage opens. The remaining time,
		// 15000 by default, goes with the intent along with position and msgId, and the result
		// comes back under request code 20.
		holder.rl_readedDestoryLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 如果正在播放语音, 则停止播放

				if (VoicePlayClickListener.currentPlayListener != null
						&& ChatActivity.isPlaying)
					VoicePlayClickListener.currentPlayListener
							.stopPlayVoice();
				Intent intent = new Intent(activity, ShowBigImage.class);
				intent.putExtra("imageTypeKey", 1);
				File file = new File(filePath);
				if (file.exists()) {
					Uri uri = Uri.fromFile(file);
					intent.putExtra("uri", uri);

				} else {
					intent.putExtra("remotepath", imgBody.getRemoteUrl());
					intent.putExtra("encrypt", false);
					intent.putExtra("fromUser", message.getFrom());
					intent.putExtra("destroy", true);
				}
				if (chatType == 1)
					intent.putExtra("delete", true);

				if (message.direct == EMMessage.Direct.RECEIVE) {
					intent.putExtra("isReadedDestory", true);
					intent.putExtra("position", position);
					intent.putExtra("currentProgress",
							message.getIntAttribute(
									"destoryInTime",
									MAX_DESDROY_TIME));
					intent.putExtra("msgId", message.getMsgId());

					cancleReadedDestoryTimer(message.getMsgId());

				}

				activity.startActivityForResult(intent, 20);

			}
		});

		// Received rows need no status handling.
		if (message.direct == EMMessage.Direct.RECEIVE) {
			System.err.println("it is receive msg");
			return;
		}

		// 发送的消息
		if (message.direct == EMMessage.Direct.SEND) {
			holder.pb.setTag(position);

			System.err.println("!!!! it is send msg");
			switch (message.status) {
			case SUCCESS:
				holder.pb.setVisibility(View.GONE);
				if (holder.tv != null) {
					holder.tv.setVisibility(View.GONE);
				}
				holder.staus_iv.setVisibility(View.GONE);
				break;
			case FAIL:
				holder.pb.setVisibility(View.GONE);
				if (holder.tv != null) {
					holder.tv.setVisibility(View.GONE);
				}
				if (!message.isAcked)
					holder.staus_iv.setVisibility(View.VISIBLE);
				else
					holder.staus_iv.setVisibility(View.GONE);
				break;
			case INPROGRESS:
				if (holder.sendTimer != null)
					holder.sendTimer.cancel();
				final Timer timer = new Timer();
				holder.sendTimer = timer;
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Polls every 500 ms. The row settles, and the timer cancels
								// itself, once the status is SUCCESS or FAIL.
								if (message.progress != 100
										&& message.status == EMMessage.Status.INPROGRESS) {
									holder.pb.setVisibility(View.VISIBLE);
									if (holder.tv != null) {
										holder.tv.setVisibility(View.GONE);
									}

								} else {
									if (message.status == EMMessage.Status.SUCCESS) {
										holder.pb.setVisibility(View.GONE);
										if (holder.tv != null) {
											holder.tv.setVisibility(View.GONE);
										}
										timer.cancel();
									} else if (message.status == EMMessage.Status.FAIL) {
										holder.pb.setVisibility(View.GONE);
										if (holder.tv != null) {
											holder.tv.setVisibility(View.GONE);
										}
										holder.staus_iv
												.setVisibility(View.VISIBLE);
										timer.cancel();
									}
								}

							}
						});
					}
				}, 0, 500);
				break;
			default:
				sendPictureMessage(message, holder);
			}
			return;
		}

	}

	/**
	 * Shows the length and the play icon, animated while this message is the one ChatActivity is
	 * playing. It then widens the bubble by length, wires play and long-press, and shows read or
	 * send state.
	 */
	private void handleVoiceMessage(EMMessage message, ViewHolder holder,
			final int position, View convertView) {

		VoiceMessageBody voiceBody = (VoiceMessageBody) message.getBody();
		int voiceLength = ((VoiceMessageBody) voiceBody).getLength();

		if (holder.iv == null || holder.tv == null) {
			EMLog.e(TAG, "holder.iv or holder.tv is null.--holder.iv-:"
					+ holder.iv + "--holder.tv--:" + holder.tv);
		} else {
			// A length of 12 shows as 12 followed by a double quote.
			holder.tv.setText(voiceLength + "\"");
			Boolean isReadedDestory = message.getBooleanAttribute(
					"isReadedDestoryMsg", false);
			// A rebind of the playing message sets the animation list again and starts it, so a
			// recycled row keeps animating.
			if (message == ChatActivity.playingObj) {

				if (message.direct == EMMessage.Direct.RECEIVE) {
					if (!isReadedDestory) {
						holder.iv.setImageResource(com.norleto.start.R.anim.voice_from_icon);
					} else {
						holder.iv
								.setImageResource(com.norleto.start.R.anim.voice_readed_destory_from_icon);
					}

				} else {
					if (!isReadedDestory) {
						holder.iv.setImageResource(com.norleto.start.R.anim.voice_to_icon);
					} else {
						holder.iv
								.setImageResource(com.norleto.start.R.anim.voice_readed_destory_to_icon);
					}

				}
				// The cast requires the anim resources set just above to be animation lists.
				AnimationDrawable voiceAnimation = (AnimationDrawable) holder.iv
						.getDrawable();
				voiceAnimation.start();
			} else {
				if (message.direct == EMMessage.Direct.RECEIVE) {
					if (!isReadedDestory) {
						holder.iv
								.setImageResource(com.norleto.start.R.drawable.chatfrom_voice_playing);
					} else {
						holder.iv
								.setImageResource(com.norleto.start.R.drawable.chat_readed_destory_voice);
					}

				} else {
					if (!isReadedDestory) {
						holder.iv
								.setImageResource(com.norleto.start.R.drawable.chatto_voice_playing);
					} else {
						holder.iv
								.setImageResource(com.norleto.start.R.drawable.chatto_readed_destory_voice);
					}

				}

			}
			if (!isReadedDestory) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.iv
						.getLayoutParams();

				// Width grows 1 dp per unit of length from 60 dp and stops at 160 dp: 12 gives 72
				// dp, 99 gives 159 dp, and 100 or more gives 160 dp.
				if (voiceLength < 100) {
					params.width = CommonUtils.convertDipOrPx(context,
							voiceLength + 60);
				} else {
					params.width = CommonUtils.convertDipOrPx(context, 160);
				}
				System.out.println("params.width:" + params.width);
				holder.iv.setLayoutParams(params);
			}

			// No stop listener here; only readed-destory voice rows pass one, to restart their
			// countdown.
			holder.iv
					.setOnClickListener(new VoicePlayClickListener(message,
							holder.iv, holder.iv_read_status, this, activity,
							user, null));

			holder.iv.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					activity.startActivityForResult((new Intent(activity,
							ContextMenu.class)).putExtra("position", position)
							.putExtra("type", EMMessage.Type.VOICE.ordinal()),
							3);
					return true;
				}
			});

			// The unread dot stays until the message is acked.
			if (message.direct == EMMessage.Direct.RECEIVE) {
				if (message.isAcked) {
					holder.iv_read_status.setVisibility(View.INVISIBLE);
				} else {
					holder.iv_read_status.setVisibility(View.VISIBLE);
				}
				// 接收的消息
				if (message.status == EMMessage.Status.INPROGRESS) {
					// The download callback only hides the progress bar, on success or error,
					// posted to the UI thread.
					holder.pb.setVisibility(View.VISIBLE);
					System.err.println("!!!! back receive");
					((FileMessageBody) message.getBody())
							.setDownloadCallback(new EMCallBack() {
								@Override
								public void onSuccess() {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											holder.pb
													.setVisibility(View.INVISIBLE);
										}
									});
								}

								@Override
								public void onProgress(int progress,
										String status) {

								}

								@Override
								public void onError(int code, String message) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											holder.pb
													.setVisibility(View.INVISIBLE);

										}
									});

								}
							});

				} else {
					holder.pb.setVisibility(View.INVISIBLE);
				}

				return;
			}
			// until here, deal with send voice msg
			holder.pb.setVisibility(View.GONE);
			// A sent voice message in progress is left alone, with no polling as images have. Its
			// status shows on the next bind or through updateSendedView.
			switch (message.status) {
			case SUCCESS:
				holder.pb.setVisibility(View.GONE);

				holder.staus_iv.setVisibility(View.GONE);
				break;
			case FAIL:
				holder.pb.setVisibility(View.GONE);
				if (!message.isAcked)
					holder.staus_iv.setVisibility(View.VISIBLE);
				else
					holder.staus_iv.setVisibility(View.GONE);
				break;
			case INPROGRESS:
				break;
			default:
				sendMsgInBackground(message, holder);
			}

		}
	}

	/**
	 * Shows the icon on iv_readed_destory_tag, resumes the countdown of received messages, and for
	 * sent ones reflects the send state. A received message with no destoryInTime gets no timer
	 * until its first playback ends.
	 */
	private void handleReadedDestoryVoiceMessage(final EMMessage message,
			final ViewHolder holder, final int position, View convertView) {

		VoiceMessageBody body1 = (VoiceMessageBody) message.getBody();
		Boolean isReadedDestory = message.getBooleanAttribute(
				"isReadedDestoryMsg", false);

		if (message != ChatActivity.playingObj) {

			if (message.direct == EMMessage.Direct.RECEIVE) {
				if (!isReadedDestory) {
					holder.iv_readed_destory_tag
							.setImageResource(com.norleto.start.R.drawable.chatfrom_voice_playing);
				} else {
					holder.iv_readed_destory_tag
							.setImageResource(com.norleto.start.R.drawable.chat_readed_destory_voice);
				}

			} else {
				if (!isReadedDestory) {
					holder.iv_readed_destory_tag
							.setImageResource(com.norleto.start.R.drawable.chatto_voice_playing);
				} else {
					holder.iv_readed_destory_tag
							.setImageResource(com.norleto.start.R.drawable.chatto_readed_destory_voice);
				}

			}

		} else {
			if (message.direct == EMMessage.Direct.RECEIVE) {
				if (!isReadedDestory) {
					holder.iv_readed_destory_tag
							.setImageResource(com.norleto.start.R.anim.voice_from_icon);
				} else {
					holder.iv_readed_destory_tag
							.setImageResource(com.norleto.start.R.anim.voice_readed_destory_from_icon);
				}

			} else {
				if (!isReadedDestory) {
					holder.iv_readed_destory_tag
							.setImageResource(com.norleto.start.R.anim.voice_to_icon);
				} else {
					holder.iv_readed_destory_tag
							.setImageResource(com.norleto.start.R.anim.voice_readed_destory_to_icon);
				}

			}
			AnimationDrawable voiceAnimation = (AnimationDrawable) holder.iv_readed_destory_tag
					.getDrawable();
			voiceAnimation.start();
		}

		cancleReadedDestoryTimer(message.getMsgId());
		int progress = message.getIntAttribute(
				"destoryInTime", 0);
		// onStart hides the bar and stops the countdown; onStop restarts it from destoryInTime, or
		// from 15000 ms when unset. Example: a fresh message plays, stops, then counts down 15 s
		// before removal.
		if (message.direct == EMMessage.Direct.RECEIVE) {

			if (progress != 0) {
				startReadedDestoryTimer(message, holder, progress);
			} else {
				holder.seekBar.setVisibility(View.GONE);
				holder.seekBar.setProgress(0);
				holder.row_container.setAnimation(null);
			}

			holder.rl_readedDestoryLayout
					.setOnClickListener(new VoicePlayClickListener(message,
							holder.iv_readed_destory_tag, holder.iv_read_status,
							this, activity, user,
							new VoicePlayClickListener.OnVoiceStopListener() {

								@Override
								public void onStop() {
									try {
										cancleReadedDestoryTimer(message
												.getMsgId());
										startReadedDestoryTimer(
												message,
												holder,
												message.getIntAttribute(
														"destoryInTime",
														MAX_DESDROY_TIME));
									} catch (Exception e) {
										if (e != null && e.getMessage() != null)
											SMTLog.e("MessageAdapter",
													e.getMessage());
									}
								}

								@Override
								public void onStart() {
									holder.seekBar.setVisibility(View.GONE);
									cancleReadedDestoryTimer(message.getMsgId());

								}
							}));

		} else {
			holder.rl_readedDestoryLayout
					.setOnClickListener(new VoicePlayClickListener(message,
							holder.iv_readed_destory_tag, holder.iv_read_status,
							this, activity, user, null));
			switch (message.status) {
			case SUCCESS:
				holder.pb.setVisibility(View.GONE);

				holder.staus_iv.setVisibility(View.GONE);
				break;
			case FAIL:
				holder.pb.setVisibility(View.GONE);
				holder.staus_iv.setVisibility(View.VISIBLE);
				break;
			case INPROGRESS:
				break;
			default:
				// 发送消息
				sendMsgInBackground(message, holder);
			}

		}

	}

	/**
	 * Shows the address and opens a map on tap through MapClickListener. Sent rows also reflect
	 * send state.
	 */
	private void handleLocationMessage(EMMessage message, ViewHolder holder,
			final int position, View convertView) {
		TextView locationView = ((TextView) convertView
				.findViewById(com.norleto.start.R.id.tv_location));
		LocationMessageBody locBody = (LocationMessageBody) message.getBody();
		locationView.setText(locBody.getAddress());
		LatLng loc = new LatLng(locBody.getLatitude(), locBody.getLongitude());
		locationView.setOnClickListener(new MapClickListener(loc, locBody
				.getAddress(), message));
		locationView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				activity.startActivityForResult(
						(new Intent(activity, ContextMenu.class)).putExtra(
								"position", position).putExtra("type",
								EMMessage.Type.LOCATION.ordinal()),
						3);
				// Returning false leaves the long-press unconsumed, unlike the other rows'
				// handlers.
				return false;
			}
		});

		if (message.direct == EMMessage.Direct.RECEIVE) {
			return;
		}

		// until here deal with send message

		switch (message.status) {
		case SUCCESS:
			holder.pb.setVisibility(View.GONE);

			holder.staus_iv.setVisibility(View.GONE);
			break;
		case FAIL:
			holder.pb.setVisibility(View.GONE);
			if (!message.isAcked)
				holder.staus_iv.setVisibility(View.VISIBLE);
			else
				holder.staus_iv.setVisibility(View.GONE);
			break;
		case INPROGRESS:
			break;
		default:
			sendMsgInBackground(message, holder);
		}

	}

	/**
	 * Builds the call record row from CallRecorderMessageBody: the number, the duration, and an
	 * icon for outgoing, incoming or missed.
	 */
	private void handleCallMessage(EMMessage message, ViewHolder holder,
			final int position, View convertView) {
		// Outgoing is the default icon, kept when callType matches none of the three ordinals.
		holder.ll_call_type.setImageResource(com.norleto.start.R.drawable.outgoing);

		// ignore chatType

		CallRecorderMessageBody body = (CallRecorderMessageBody) message.body;
		String phone1 = body.number;
		final String phone = phone1;
		// duration is multiplied by 1000 before formatting, so it is taken as seconds: 75 becomes
		// 75000.
		String time = CommonUtils.formatDurTime(body.duration * 1000);

		Log.e("wang", "duration is" + time);
		int callType = body.callType;
		// Only the shown number is rewritten, so 0086... displays as +86... while phone keeps the
		// raw number for dialling.
		if (phone1.startsWith("00"))
			phone1 = "+" + phone1.substring(2);
		holder.tv_card_mobile.setText(phone1);
		holder.tv_call_duration.setText(time);

		// Missed calls hide the duration but keep its space, since INVISIBLE still takes up
		// layout.
		if (callType == CallRecorderMessageBody.CallType.OUTGOING.ordinal()) {
			holder.tv_call_duration.setVisibility(View.VISIBLE);
			holder.ll_call_type.setImageResource(com.norleto.start.R.drawable.outgoing);
		} else if (callType == CallRecorderMessageBody.CallType.INCOMING.ordinal()) {
			holder.tv_call_duration.setVisibility(View.VISIBLE);
			holder.ll_call_type.setImageResource(com.norleto.start.R.drawable.ingoing);
		} else if (callType == CallRecorderMessageBody.CallType.MISSED.ordinal()) {
			holder.tv_call_duration.setVisibility(View.INVISIBLE);
			holder.ll_call_type.setImageResource(com.norleto.start.R.drawable.lostgoing);
		}
		holder.ll_call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callPhone(phone);
			}
		});
		holder.ll_call.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				// Passes MESSAGE_TYPE_SENT_CALL whatever the direction.
				activity.startActivityForResult((new Intent(activity,
						ContextMenu.class)).putExtra("position", position)
						.putExtra("type", MESSAGE_TYPE_SENT_CALL),
						3);

				return true;
			}
		});

	}

	/**
	 * Dials through the SIP service held by MyApp. An empty number does nothing, and a
	 * RemoteException is logged and dropped.
	 */
	public void callPhone(String strMobile) {
		EMUserManager.getInstance().getCurrentUserName();
		if (!TextUtils.isEmpty(strMobile)) {
			try {
				((MyApp) context.getApplicationContext()).getSipService()
						.makeCall(strMobile);

			} catch (RemoteException e) {
				SMTLog.e("makeCall", "fail:" + e.getMessage());
			}

		}
	}

	private void handleTextMessage(EMMessage message, ViewHolder holder,
			final int position) {

		if (holder.tv == null) {
			EMLog.e(TAG, "holder.tv is null.");
		} else {
			TextMessageBody txtBody = (TextMessageBody) message.getBody();
			// SmileUtils turns the text into a Spannable with emoticons; BufferType.SPANNABLE
			// keeps those spans.
			Spannable span = SmileUtils.getSmiledText(context,
					(txtBody).getMessage());
			// 设置内容
			holder.tv.setText(span, TextView.BufferType.SPANNABLE);
			holder.tv.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					activity.startActivityForResult(
							(new Intent(activity, ContextMenu.class))
									.putExtra("position", position).putExtra(
											"type",
											EMMessage.Type.TXT.ordinal()),
							3);
					return true;
				}
			});
			// Received text shows tip_sensitive when the message contains any entry of the
			// sensitive string array as a substring; the first match ends the scan. Any exception,
			// such as from a layout without the tip, is logged.
			if (message.direct == EMMessage.Direct.RECEIVE) {
				try {
					String[] sens = context.getResources().getStringArray(
							com.norleto.start.R.array.sensitive);
					boolean isTrue = false;
					for (String string : sens) {
						if (txtBody.getMessage().contains(string)) {
							isTrue = true;
							break;
						}
					}
					if (isTrue)
						holder.tip_sensitive.setVisibility(View.VISIBLE);
					else
						holder.tip_sensitive.setVisibility(View.GONE);
				} catch (Exception e) {
					if (e != null && e.getMessage() != null)
						SMTLog.e("MessageAdapter", e.getMessage());
				}

				return;
			}

			// until here, handle send message

			if (message.direct == EMMessage.Direct.SEND) {
				// In-progress text shows only the progress bar and waits for the send callback or
				// a rebind.
				switch (message.status) {
				case SUCCESS:
					holder.pb.setVisibility(View.GONE);

					holder.staus_iv.setVisibility(View.GONE);
					break;
				case FAIL:
					holder.pb.setVisibility(View.GONE);

					holder.staus_iv.setVisibility(View.VISIBLE);
					break;
				case INPROGRESS:
					holder.staus_iv.setVisibility(View.GONE);
					holder.pb.setVisibility(View.VISIBLE);
					break;
				default:
					// 发送消息
					sendMsgInBackground(message, holder);
				}
			}

		}
	}

	/**
	 * The content is never placed in the row; a tap shows it in a dialog.
	 */
	private void handleReadedDestoryTextMsg(final EMMessage message,
			final ViewHolder holder, final int position) {
		// ignore chatType

		TextMessageBody txtBody = (TextMessageBody) message.getBody();
		final Spannable span = SmileUtils.getSmiledText(activity,
				(txtBody).getMessage());
		holder.rl_readedDestoryLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showReadedDestoryTextDialog(span, message);
			}
		});

		if (message.direct == EMMessage.Direct.RECEIVE) {
			return;
		}

		// 发送的消息
		if (message.direct == EMMessage.Direct.SEND) {
			// Once a sent readed-destory text is acked, this bind deletes the sender's copy from
			// the conversation and the database and refreshes the list.
			if (message.isAcked) {
				conversation.removeMessage(message.getMsgId());
				EMChatDB.getInstance().deleteMessage(message.getMsgId());
				notifyDataSetChanged();

			} else {
				switch (message.status) {
				case SUCCESS:
					holder.pb.setVisibility(View.GONE);

					holder.staus_iv.setVisibility(View.GONE);
					break;
				case FAIL:
					holder.pb.setVisibility(View.GONE);
					if (!message.isAcked)
						holder.staus_iv.setVisibility(View.VISIBLE);
					else
						holder.staus_iv.setVisibility(View.GONE);
					break;
				case INPROGRESS:
					break;
				default:
					// 发送消息
					sendMsgInBackground(message, holder);
				}
			}

		}

	}

	/**
	 * 负责将json格式联系人信息转化为EMUser对象
	 * 
	 * @param content
	 * @return
	 */
	private EMUser JSONTOEMUser(String content) {
		// Parses a card's JSON into an EMUser. mobile is required: without it getString throws,
		// the catch swallows that, and null is returned. A failure on a later field returns the
		// user filled up to that point.
		EMUser user = null;

		try {
			JSONObject jsonObj = new JSONObject(content);

			String mobile = jsonObj.getString("mobile");
			user = new EMUser(mobile);
			user.setMobile(mobile);

			if (jsonObj.has("nick"))
				user.setNick(jsonObj.getString("nick"));

			if (jsonObj.has("picture"))
				user.setAvatorUrl(jsonObj.getString("picture"));
			// birthday is stored as a Long, and address as whatever JSON value it holds.
			if (jsonObj.has("birthday"))
				user.setProperty("CONTACT_BIRTHDAY",
						(Long) jsonObj.getLong("birthday"));

			if (jsonObj.has("company"))
				user.setProperty("CONTACT_COMPANY_NAME",
						jsonObj.getString("company"));
			if (jsonObj.has("note"))
				user.setProperty("CONTACT_NOTE",
						jsonObj.getString("note"));
			if (jsonObj.has("address"))
				user.setProperty("CONTACT_ADDRESS",
						jsonObj.get("address"));

			if (jsonObj.has("email"))
				user.setEmail(jsonObj.getString("email"));
			if (jsonObj.has("signature"))
				user.setSignature(jsonObj.getString("signature"));

		} catch (Exception e) {
		}
		return user;
	}

	/**
	 * Returns the key's string value, or an empty string when the key is missing or reading it
	 * throws.
	 */
	protected String getJSONString(JSONObject obj, String methodname) {
		String content = "";
		if (obj.has(methodname))
			try {
				content = obj.getString(methodname);
			} catch (JSONException e) {
			}
		return content;
	}

	/**
	 * Rebuilt on every card click. The add-contact dialog's OK reads this field when pressed, so
	 * it carries the map of the most recent card click.
	 */
	SerializableMap sMap;

	/**
	 * Fills the card row from the usercard JSON (note, mobile, picture), then wires open and
	 * long-press; sent rows also reflect send state. A parse error leaves the three values empty.
	 */
	private void handleCardMessage(EMMessage message, String usercard,
			ViewHolder holder, final int position) {

		String contactnote = "";
		String imageUrl = "";
		String mobile = "";
		try {
			JSONObject jsonObj = new JSONObject(usercard);
			contactnote = getJSONString(jsonObj, "note");
			mobile = getJSONString(jsonObj, "mobile");
			imageUrl = getJSONString(jsonObj, "picture");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// A mobile starting with 00 is shown with + instead.
		if (mobile.startsWith("00"))
			mobile = "+".concat(mobile.substring(2));
		holder.tv_card_mobile.setText(mobile);
		holder.tv_card_nick.setText(contactnote);
		// The JSON rides on the card view, so the click parses the card the row shows when tapped.
		holder.ll_card.setTag(usercard);
		// Without a picture, the avatar view keeps whatever it showed before.
		if (!imageUrl.equals("")) {
			setAvotar(holder.iv_card_avator, imageUrl);

		}

		holder.ll_card.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (VoicePlayClickListener.currentPlayListener != null
						&& ChatActivity.isPlaying) {
					VoicePlayClickListener.currentPlayListener
							.stopPlayVoice();
				}
				// Builds the contact map handed to AddNewContactActivity. firstname falls back to
				// note, then nick: firstname and note empty with nick N gives firstname N.
				// lastname and middlename are always put, even when empty; email, company, address
				// and birthday only when non-empty.
				String usercardString = holder.ll_card.getTag().toString();
				String phonejson = null;
				try {
					JSONObject jsonObj = new JSONObject(usercardString);
					phonejson = getJSONString(jsonObj, "mobile");
					getJSONString(jsonObj, "rawContactID");
					sMap = new SerializableMap();
					HashMap<String, String> map = new HashMap<String, String>();
					sMap.setMap(map);
					if (getJSONString(jsonObj, "firstname").equals("")) {
						// no first name: fall back to the note, or to the nick if there is no note
						if (getJSONString(jsonObj, "note").equals("")) {
							sMap.getMap().put(
									"firstname",
									getJSONString(jsonObj, "nick"));
						} else {
							sMap.getMap().put("firstname",
									getJSONString(jsonObj, "note"));
						}
					} else {
						sMap.getMap().put(
								"firstname",
								getJSONString(jsonObj,
										"firstname"));
					}
					sMap.getMap().put(
							"lastname",
							getJSONString(jsonObj,
									"lastname"));
					sMap.getMap().put(
							"middlename",
							getJSONString(jsonObj,
									"middlename"));
					if (!getJSONString(jsonObj, "email").equals(
							"")) {
						sMap.getMap().put(
								"email",
								getJSONString(jsonObj,
										"email"));
					}
					if (!getJSONString(jsonObj,
							"company").equals("")) {
						sMap.getMap().put(
								"company",
								getJSONString(jsonObj,
										"company"));
					}
					if (!getJSONString(jsonObj, "address")
							.equals("")) {
						sMap.getMap().put(
								"address",
								getJSONString(jsonObj,
										"address"));
					}
					if (!getJSONString(jsonObj,
							"birthday").equals("")) {
						sMap.getMap().put(
								"birthday",
								getJSONString(jsonObj,
										"birthday"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				final String phone = phonejson;
				// A contact counts as found when the lookup returns one whose ID is not -1.
				CMTContact_S contact_S = ContactManager.getInstance()
						.getCMTContact_SWithPhone(phone);

				// 接收
				if (message.direct == EMMessage.Direct.RECEIVE) {

					// A received card sends the read ack on each click, only to the local database
					// for groups, and resets isAcked if the ack fails.
					try {
						message.isAcked = true;
						if (message.getChatType() == EMMessage.ChatType.GroupChat) {
							EMChatDB.getInstance().updateMessageAck(
									message.getMsgId(), true);
						} else {
							EMChatManager.getInstance().ackMessageRead(
									message.getFrom(), message.getMsgId());
						}
					} catch (EaseMobException e) {
						message.isAcked = false;
						e.printStackTrace();
					}

					// A found contact opens ContactDetailActivity with request code 22. Otherwise
					// a dialog offers to add the number, and its OK starts AddNewContactActivity
					// with request code 24 and the map.
					if ((contact_S != null && contact_S.ID != -1)) {
						activity.startActivityForResult(
								new Intent(activity,
										ContactDetailActivity.class).putExtra(
										"usercard", usercard).putExtra(
										"receive", true).putExtra("userId",
										String.valueOf(contact_S.ID)).putExtra(
										"sys_id", contact_S.ID),
								22);
					} else {

						android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(
								context);
						alert.setTitle(context
								.getString(com.norleto.start.R.string.prompt));
						alert.setMessage(context
								.getString(com.norleto.start.R.string.isAddContact));
						alert.setPositiveButton(context
								.getString(com.norleto.start.R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface arg0, int arg1) {
										Bundle bundle = new Bundle();
										bundle.putParcelable("map", sMap);
										activity.startActivityForResult(
												(new Intent(
														activity,
														com.norleto.start.activity.AddNewContactActivity.class))
														.putExtra(
																"phoneNumber",
																phone)
														.putExtras(bundle)
														.putExtra("newmap",
																"true"),
												24);
									}
								});
						alert.setNegativeButton(context
								.getString(com.norleto.start.R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface arg0, int arg1) {
										arg0.dismiss();
									}
								});
						alert.create();
						alert.show();
					}

				}// 发送
				else {
					// Sent cards open the same screens, but contact details open without waiting
					// for a result.
					if (contact_S != null && contact_S.ID != -1) {
						activity.startActivity(new Intent(activity,
								ContactDetailActivity.class).putExtra(
								"usercard", usercard).putExtra("userId",
								contact_S.ID).putExtra("sys_id", contact_S.ID));
					} else {
						android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(
								context);
						alert.setTitle(context
								.getString(com.norleto.start.R.string.prompt));
						alert.setMessage(context
								.getString(com.norleto.start.R.string.isAddContact));
						alert.setPositiveButton(
								context.getString(com.norleto.start.R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										Bundle bundle = new Bundle();
										bundle.putParcelable("map", sMap);
										activity.startActivityForResult(
												(new Intent(
														activity,
														com.norleto.start.activity.AddNewContactActivity.class))
														.putExtra("phoneNumber",
																phone)
														.putExtras(bundle)
														.putExtra("newmap",
																"true"),
												24);
									}
								});
						alert.setNegativeButton(
								context.getString(com.norleto.start.R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										arg0.dismiss();
									}
								});
						alert.create();
						alert.show();
					}
				}
			}
		});

		// Long-press passes MESSAGE_TYPE_SEND_CARD_CONTEXT as the type instead of the TXT ordinal.
		holder.ll_card.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				if (VoicePlayClickListener.currentPlayListener != null
						&& ChatActivity.isPlaying)
					VoicePlayClickListener.currentPlayListener
							.stopPlayVoice();
				activity.startActivityForResult(new Intent(activity,
						ContextMenu.class)
						.putExtra("position", position)
						.putExtra("type", MESSAGE_TYPE_SEND_CARD_CONTEXT),
						3);
				return true;
			}
		});

		if (message.direct == EMMessage.Direct.RECEIVE) {
			return;
		}

		// until here
		if (message.direct == EMMessage.Direct.SEND) {
			// 发送消息
			switch (message.status) {
			case SUCCESS:
				holder.pb.setVisibility(View.GONE);
				holder.staus_iv.setVisibility(View.GONE);
				break;
			case FAIL:
				holder.pb.setVisibility(View.GONE);
				if (!message.isAcked)
					holder.staus_iv.setVisibility(View.VISIBLE);
				else
					holder.staus_iv.setVisibility(View.GONE);
				break;
			case INPROGRESS:
				break;
			default:
				sendMsgInBackground(message, holder);
			}
		}
	}

	/**
	 * The dialog closes only through OK. For a received message, OK deletes it from the
	 * conversation and the database, refreshes the list, then sends the read ack, only to the
	 * local database for groups. For a sent message, OK just closes.
	 */
	private void showReadedDestoryTextDialog(Spannable span, final EMMessage message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(span);
		builder.setCancelable(false);
		builder.setPositiveButton(com.norleto.start.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					if (message.direct == EMMessage.Direct.RECEIVE) {
						conversation.removeMessage(message.getMsgId());
						EMChatDB.getInstance().deleteMessage(message.getMsgId());
						notifyDataSetChanged();

						message.isAcked = true;

						if (message.getChatType() == EMMessage.ChatType.GroupChat) {
							EMChatDB.getInstance().updateMessageAck(
									message.getMsgId(), true);
						} else {
							EMChatManager.getInstance().ackMessageRead(
									message.getFrom(), message.getMsgId());
						}
					}

				} catch (EaseMobException e) {
					e.printStackTrace();
				}

			}
		});

		builder.show();
	}

	/**
	 * Sends asynchronously after marking ContactManager dirty. Both callbacks refresh the row on
	 * the UI thread, and errors also schedule a retry.
	 */
	public void sendMsgInBackground(final EMMessage message,
			final ViewHolder holder) {
		// show the progress bar, hide the fail icon if previously existed
		holder.staus_iv.setVisibility(View.GONE);
		holder.pb.setVisibility(View.VISIBLE);
		ContactManager.isDirty = true;
		// 调用sdk发送异步发送方法
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {

				updateSendedView(message, holder);

			}

			@Override
			public void onError(int code, String error) {

				// sendCounts caps retries. Errors at counts 0 through 3 retry and raise it to 1
				// through 4; an error at 4 resets it to 0 and stops. One message therefore gets at
				// most five attempts in a row.
				updateSendedView(message, holder);
				// retry after 3 seconds, until the send counter exceeds its limit
				int counts = message.getIntAttribute("sendCounts", 0);
				if (counts > 3) {
					Log.d(TAG, "send counts:" + counts);
					message.setAttribute("sendCounts", 0);
				} else {
					counts++;
					message.setAttribute("sendCounts", counts);
					// The retry waits 3 s on a ThreadPoolManager thread, then posts
					// sendMsgInBackground through MyApp.applicationHandler, so the views are
					// touched on that handler's thread.
					ThreadPoolManager.getInstance().addTask(new ITask() {
						@Override
						public void run() {
							Log.d(TAG, "send message try again!");
							// try one more time after 3 seconds
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								ThreadPoolManager.getInstance().complete(this);
							}
							try {
								MyApp.applicationHandler.post(new Runnable() {

									@Override
									public void run() {

										sendMsgInBackground(message, holder);

									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								ThreadPoolManager.getInstance().complete(this);
							}

						}

						@Override
						public void released() {
						}

						@Override
						public int getState() {
							return 0;
						}

						@Override
						public String getName() {
							return "Task_send_message";
						}

						@Override
						public boolean equals(Object o) {
							// Tasks compare equal by name, so every retry task equals every other
							// one.
							return getName().equals(((ITask) o).getName());
						}

						@Override
						public void cancel() {
						}
					});

				}

			}

			@Override
			public void onProgress(int progress, String status) {

			}

		});
	}

	/**
	 * 显示正在下载图片文件的progress
	 * 
	 * @param message
	 * @param holder
	 */
	private void showDownloadImageProgress(final EMMessage message,
			final ViewHolder holder) {
		// Replaces any earlier download callback on the image body. Success hides the progress
		// views and calls notifyDataSetChanged, so the row rebinds past the in-progress branch and
		// loads the thumbnail. An error hides the bar and enables it. Progress updates are
		// ignored.
		System.err.println("!!! show download image progress");
		final com.ixsarex.chat.ImageMessageBody msgbody = (com.ixsarex.chat.ImageMessageBody) message
				.getBody();

		msgbody.setDownloadCallback(new EMCallBack() {

			@Override
			public void onSuccess() {
				activity.runOnUiThread(new Runnable() {
					public void run() {

						holder.pb.setVisibility(View.GONE);
						holder.tv.setVisibility(View.GONE);
						holder.pb.setEnabled(false);
						notifyDataSetChanged();
					}
				});

			}

			@Override
			public void onError(int code, String message) {
				SMTLog.e(TAG, "downloaded image error:" + message);

				activity.runOnUiThread(new Runnable() {
					public void run() {

						holder.pb.setVisibility(View.GONE);
						holder.pb.setEnabled(true);

					}
				});

			}

			@Override
			public void onProgress(final int principal, String fileSize) {

			}
		});
	}

	/**
	 * 发送消息
	 * 
	 * @param message
	 * @param holder
	 */
	private void sendPictureMessage(EMMessage message, final ViewHolder holder) {

		// Works like sendMsgInBackground but without retries. Success hides the progress views and
		// error shows the resend icon, both on the UI thread. Exceptions thrown while starting the
		// send are printed.
		try {
			holder.staus_iv.setVisibility(View.GONE);
			holder.pb.setVisibility(View.VISIBLE);
			if (holder.tv != null) {
				holder.tv.setVisibility(View.GONE);
			}
			ContactManager.isDirty = true;
			EMChatManager.getInstance().sendMessage(message,
					new EMCallBack() {

						@Override
						public void onSuccess() {
							Log.d(TAG, "send image message successfully");
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {

									holder.pb.setVisibility(View.GONE);
									if (holder.tv != null) {
										holder.tv.setVisibility(View.GONE);
									}

								}
							});
						}

						@Override
						public void onError(int code, String message) {
							SMTLog.e(TAG, "error sending image message. error code:" + code
									+ " msg:" + message);
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {

									holder.pb.setVisibility(View.GONE);
									if (holder.tv != null) {
										holder.tv.setVisibility(View.GONE);
									}
									holder.staus_iv.setVisibility(View.VISIBLE);

								}
							});

						}

						@Override
						public void onProgress(final int progress,
								String status) {

						}

					});
			SMTLog.d(TAG, "senting image msg:" + message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads message.status when the posted runnable runs. A status other than SUCCESS or FAIL
	 * leaves only the progress bar hidden.
	 */
	private void updateSendedView(final EMMessage message,
			final ViewHolder holder) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				holder.pb.setVisibility(View.GONE);
				if (message.status == EMMessage.Status.SUCCESS) {

					holder.pb.setVisibility(View.GONE);
					holder.staus_iv.setVisibility(View.GONE);
				} else if (message.status == EMMessage.Status.FAIL) {

					holder.pb.setVisibility(View.GONE);
					holder.staus_iv.setVisibility(View.VISIBLE);
				}

			}
		});
	}

	/**
	 * Per-row cache of child views plus the type and direction the row was built for. Fields not
	 * present in that row's layout stay null.
	 */
	public static class ViewHolder {
		EMMessage.Direct direct;
		ImageView iv,  iv_card_avator, playBtn,
				staus_iv;
		TextView tv, size, timeLength, tv_userName, tv_userId, tv_ack,
				tv_call_number, tv_call_duration, tv_card_mobile, tv_card_nick, tip_sensitive;
		ProgressBar pb;
		ImageView head_iv, ll_call_type;
		EMMessage.Type type;
		LinearLayout row_container, ll_card, ll_call, container_status_btn;
		RelativeLayout rl_readedDestoryLayout;
		ImageView iv_readed_destory_tag, iv_read_status;
		SeekBar seekBar;
		/**
		 * Polling timer of a sent image in progress. Starting a new one cancels the previous, so a
		 * recycled row has one poller.
		 */
		Timer sendTimer;
	}

	/**
	 * Acks an unacked received location once, only to the local database for groups, and resets
	 * isAcked on any exception. It then opens a map for the location and address given at
	 * construction.
	 */
	class MapClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// 如果正在播放语音, 则停止播放
			if (VoicePlayClickListener.currentPlayListener != null
					&& ChatActivity.isPlaying)
				VoicePlayClickListener.currentPlayListener
						.stopPlayVoice();
			if (message.direct == EMMessage.Direct.RECEIVE) {
				try {

					if (!message.isAcked) {
						message.isAcked = true;
						SMTLog.e("###", "location is ack message");
						if (message.getChatType() == EMMessage.ChatType.GroupChat) {
							EMChatDB.getInstance().updateMessageAck(
									message.getMsgId(), true);
						} else {
							EMChatManager.getInstance().ackMessageRead(
									message.getFrom(), message.getMsgId());
						}
					}

				} catch (Exception e) {
					message.isAcked = false;
				}

			}
			// A country code of 86, with or without a leading "+" or zeros, opens
			// BaiduMapActivity. Any other opens GoogleMapActivity when Google Play services are
			// available, and otherwise shows a toast.
			if ("86".equals(MyApp.getInstance().getCountryCode()
					.replaceFirst("^\\+?0*", ""))) {
				Intent intent = new Intent(ChatActivity.activityInstance,
						BaiduMapActivity.class);
				intent.putExtra("latitude", location.latitude);
				intent.putExtra("longitude", location.longitude);
				intent.putExtra("address", address);
				activity.startActivity(intent);
			} else {
				// google map
				int status = GooglePlayServicesUtil
						.isGooglePlayServicesAvailable(context);
				if (status == ConnectionResult.SUCCESS) {
					Intent intent = new Intent(ChatActivity.activityInstance,
							GoogleMapActivity.class);
					intent.putExtra("latitude", location.latitude);
					intent.putExtra("longitude", location.longitude);
					intent.putExtra("address", address);
					activity.startActivity(intent);
				} else
					ToastUtil.showShort(context,
							com.norleto.start.R.string.google_play_need);
			}

		}

		/**
		 * Set once in the constructor from the location body and the message.
		 */
		LatLng location;
		String address;
		EMMessage message;

		public MapClickListener(LatLng loc, String address, EMMessage message) {
			location = loc;
			this.address = address;
			this.message = message;
		}

	}

	/**
	 * Removes a readed-destory message when its countdown ends. In order: ack, slide the row out
	 * if given, drop the message from the conversation and refresh, forget its timer, and delete
	 * it from the database on a new thread. An ack failure is logged and removal continues.
	 */
	public void removeDestroyMsg(final EMMessage message, View rowContainer) {
		try {
			if (message.getChatType() == EMMessage.ChatType.GroupChat) {
				EMChatDB.getInstance().updateMessageAck(message.getMsgId(), true);
			} else {
				EMChatManager.getInstance().ackMessageRead(message.getFrom(),
						message.getMsgId());
			}
		} catch (EaseMobException e1) {
			SMTLog.e("MessageAdapter", e1.getMessage());

		}

		// rowContainer is null when the row now shows another message, so no unrelated row is
		// animated.
		if (rowContainer != null) {
			if (animation == null)
				animation = AnimationUtils.loadAnimation(
						rowContainer.getContext(),
						com.norleto.start.R.anim.slide_out_to_left_long_duration);

			rowContainer.startAnimation(animation);
		}

		conversation.removeMessage(message.getMsgId());
		notifyDataSetChanged();

		readedDestoryMap.remove(message.getMsgId());
		new Thread(new Runnable() {
			@Override
			public void run() {
				EMChatDB.getInstance().deleteMessage(message.getMsgId());
			}
		}).start();
	}

	/**
	 * Unknown ids are ignored.
	 */
	public void cancleReadedDestoryTimer(String msgId) {
		if (readedDestoryMap.get(msgId) != null) {
			readedDestoryMap.get(msgId).cancel();
			readedDestoryMap.remove(msgId);

		}
	}

	/**
	 * progress is the milliseconds left, with a tick every 200 ms, so a full 15000 ms countdown
	 * makes about 75 ticks. The new timer replaces the map entry without cancelling an old one, so
	 * callers cancel first. The holder must have a seek bar.
	 */
	public void startReadedDestoryTimer(EMMessage message, ViewHolder holder,
			int progress) {
		holder.seekBar.setVisibility(View.VISIBLE);
		ReadedDestoryTimer destoryTimer = new ReadedDestoryTimer(
				holder.row_container, holder.seekBar, message, progress, 200L);
		readedDestoryMap.put(message.getMsgId(), destoryTimer);
		destoryTimer.start();
	}

	/**
	 * Counts down on the looper thread that created it, the UI thread when started from a bind or
	 * a click. The seek bar's maximum is MAX_DESDROY_TIME, so its progress is the time left out of
	 * 15000: 9000 ms left fills 60 percent.
	 */
	class ReadedDestoryTimer extends CountDownTimer {

		public ReadedDestoryTimer(View rowContainer, SeekBar seekBar,
				EMMessage message, long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			this.seekBar = seekBar;
			this.message = message;
			this.rowContainer = rowContainer;
			if (this.seekBar != null)
				this.seekBar.setMax(MAX_DESDROY_TIME);
		}

		private EMMessage message;
		private SeekBar seekBar;
		private View rowContainer;

		/**
		 * The remaining time is written on each tick so a rebind can resume, and the bar moves
		 * only while its tag still names this message. Without a seek bar neither happens.
		 */
		@Override
		public void onTick(long millisUntilFinished) {
			if (seekBar != null) {
				if (message.getMsgId().equals(seekBar.getTag()))
					seekBar.setProgress((int) millisUntilFinished);
				message.setAttribute("destoryInTime",
						(int) millisUntilFinished);
			}
		}

		/**
		 * Stores 0 so a rebind shows no countdown. The row goes to removeDestroyMsg only if the
		 * seek bar still belongs to this message.
		 */
		@Override
		public void onFinish() {
			if (seekBar != null) {
				boolean shown = message.getMsgId().equals(seekBar.getTag());
				if (shown)
					seekBar.setVisibility(View.GONE);
				message.setAttribute("destoryInTime", 0);
				removeDestroyMsg(message, shown ? rowContainer : null);
			}
		}

	}

	/**
	 * Purging comes first, so the list refresh already sees the shorter conversation.
	 */
	@Override
	public void notifyDataSetChanged() {
		checkDestroyAckMsg();
		super.notifyDataSetChanged();
	}

	/**
	 * Deletes every readed-destory message marked acked, sent or received, from the database and
	 * from the conversation's list. Matches are collected first and removed after the loop, so
	 * indexes stay valid while scanning.
	 */
	public void checkDestroyAckMsg() {

		List<EMMessage> delList = new ArrayList<EMMessage>();

		List<EMMessage> allMessage = conversation.getAllMessages();

		for (int i = 0; i < allMessage.size(); i++) {
			EMMessage msg = allMessage.get(i);

			if (msg.getBooleanAttribute("isReadedDestoryMsg", false)
					&& msg.isAcked) {
				delList.add(msg);
				EMChatManager.getInstance().deleteMsgFromDb(msg);

			}

		}

		conversation.getAllMessages().removeAll(delList);
		delList.clear();

	}

	/**
	 * Fetches a stranger's profile on a new thread by posting {"smtUsers": name} to the REST base
	 * URL plus queryUsers. It stops on an empty array or [{}]; otherwise MyApp stores the result,
	 * and the stranger avatar URL read back from EMUserManager, or the default avatar, is set on
	 * the UI thread. Errors are printed. Each call starts its own thread.
	 */
	public void handleStrange(final ImageView avator, final EMUser user) {

		new Thread(new Runnable() {
			public void run() {
				String addUrl = CommonUtils.getRestBaseUrl(context)
						+ "queryUsers";
				String content;
				try {
					String params = new JSONObject().put("smtUsers",
							user.getUsername()).toString();
					content = ApacheHttpClient.httpPost(addUrl, params, null);
					JSONArray jsonArr;

					jsonArr = new JSONArray(content);

					if (jsonArr.length() == 0
							|| "[{}]".equals(jsonArr.toString()))
						return;

					MyApp.getInstance().parseJsonMethodForStranger(context,
							content);

					final String avtarUrl = EMUserManager.getInstance()
							.getStrangerPinCode(context, user.getUsername());
					user.setAvatorUrl(avtarUrl);
					if (!TextUtils.isEmpty(avtarUrl))
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setAvotar(avator, user);
							}
						});
					else
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								avator.setImageResource(R.drawable.default_avatar);
							}
						});

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}).start();

	}

	/**
	 * A null user leaves the view untouched.
	 */
	private void setAvotar(ImageView imageView, EMUser user) {

		// Uses the thumbnail form of the avatar URL; the String overload decides whether the
		// bearer token goes with it.
		if (user != null)
			setAvotar(imageView,
					CommonUtils.getThumbnailFileUrl(user.getAvatorUrl()));

	}

	/**
	 * ImageLoader caches and rounds as set in the chosen options; an empty URL shows the default
	 * avatar.
	 */
	private void setAvotar(ImageView imageView, String ImgURL) {

		ImageLoader.getInstance().displayImage(ImgURL, imageView,
				isOwnServerUrl(ImgURL) ? options : plainOptions);

	}

	/**
	 * True when the URL's host equals the REST base URL's host, ignoring case. Any parsing
	 * exception yields false, so plainOptions is used and no token is sent.
	 */
	private boolean isOwnServerUrl(String url) {
		try {
			String host = Uri.parse(url).getHost();
			String baseHost = Uri.parse(CommonUtils.getRestBaseUrl(context))
					.getHost();
			return host != null && host.equalsIgnoreCase(baseHost);
		} catch (Exception e) {
			return false;
		}
	}

}
