package com.ixsarex.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixsarex.chat.GrpupDBOpenHelper.GroupDBColumn;
import com.ixsarex.util.EMLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * the chat store of one user: messages, groups, member nicks in groups, archive markers
 */
public class EMChatDB {

	private static final String TAG = "chatdb";
	private static final int DB_VERSION = 1;

	static final String TABLE_MSG = "chat";
	static final String COLUMN_MSG_ID = "msgid";
	static final String COLUMN_CONVERSATION = "conversation";
	static final String COLUMN_CHATTYPE = "chattype";
	static final String COLUMN_DIRECT = "direct";
	static final String COLUMN_TYPE = "type";
	static final String COLUMN_STATUS = "status";
	static final String COLUMN_ACKED = "isacked";
	static final String COLUMN_UNREAD = "unread";
	static final String COLUMN_TIME = "msgtime";
	static final String COLUMN_FROM = "participant_from";
	static final String COLUMN_TO = "participant_to";
	static final String COLUMN_BODY = "msgbody";
	static final String COLUMN_GATE = "gate";

	public static final String TABLE_GROUP = "emgroup";
	public static final String COLUMN_GROUP_ID = "groupid";
	public static final String COLUMN_GROUP_NAME = "name";
	public static final String COLUMN_GROUP_DESC = "desc";
	public static final String COLUMN_GROUP_OWNER = "owner";
	/** member usernames, comma separated */
	public static final String COLUMN_GROUP_MEMBERS = "members";
	public static final String COLUMN_GROUP_NICK = "nick";
	public static final String COLUMN_GROUP_KICKED = "iskicked";
	public static final String COLUMN_GROUP_PHOTO = "photo";

	static final String TABLE_ARCHIVE = "arch_last";
	static final String COLUMN_ARCHIVE_JID = "jid";
	static final String COLUMN_ARCHIVE_END = "lastend";
	/** the jid under which the marker of an all-groups fetch is kept */
	static final String ALL_GROUPS = "*";

	private static EMChatDB instance = null;
	private DBHelper helper = null;
	private String currentUser = null;

	private EMChatDB() {
	}

	public static synchronized EMChatDB getInstance() {
		if (instance == null) {
			instance = new EMChatDB();
		}
		return instance;
	}

	private static class DBHelper extends SQLiteOpenHelper {

		DBHelper(Context context, String user) {
			super(context, user + "_chat.db", null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_MSG + " (" + COLUMN_MSG_ID + " TEXT PRIMARY KEY, " + COLUMN_CONVERSATION
					+ " TEXT, " + COLUMN_CHATTYPE + " INTEGER, " + COLUMN_DIRECT + " INTEGER, " + COLUMN_TYPE
					+ " INTEGER, " + COLUMN_STATUS + " INTEGER, " + COLUMN_ACKED + " INTEGER, " + COLUMN_UNREAD
					+ " INTEGER, " + COLUMN_TIME + " INTEGER, " + COLUMN_FROM + " TEXT, " + COLUMN_TO + " TEXT, "
					+ COLUMN_BODY + " TEXT, " + COLUMN_GATE + " TEXT)");
			db.execSQL("CREATE INDEX chat_conversation_time ON " + TABLE_MSG + " (" + COLUMN_CONVERSATION + ", "
					+ COLUMN_TIME + ")");
			db.execSQL("CREATE INDEX chat_type ON " + TABLE_MSG + " (" + COLUMN_TYPE + ")");
			db.execSQL("CREATE TABLE " + TABLE_GROUP + " (" + COLUMN_GROUP_ID + " TEXT PRIMARY KEY, " + COLUMN_GROUP_NAME
					+ " TEXT, " + COLUMN_GROUP_DESC + " TEXT, " + COLUMN_GROUP_OWNER + " TEXT, " + COLUMN_GROUP_MEMBERS
					+ " TEXT, " + COLUMN_GROUP_NICK + " TEXT, " + COLUMN_GROUP_KICKED + " INTEGER, "
					+ COLUMN_GROUP_PHOTO + " BLOB)");
			db.execSQL("CREATE TABLE " + TABLE_ARCHIVE + " (" + COLUMN_ARCHIVE_JID + " TEXT PRIMARY KEY, "
					+ COLUMN_ARCHIVE_END + " TEXT)");
			// member nicks in groups: the table of GrpupDBOpenHelper, here per user
			db.execSQL(GrpupDBOpenHelper.CREATE_NIKNAME_JID_TALBE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * opens the store of the user (at login, and at start for the last user)
	 */
	public synchronized void initDB(Context context, String user) {
		if (helper != null && user.equals(currentUser)) {
			return;
		}
		closeDB();
		currentUser = user;
		helper = new DBHelper(context.getApplicationContext(), user);
	}

	public synchronized void closeDB() {
		if (helper != null) {
			helper.close();
			helper = null;
		}
		currentUser = null;
	}

	private synchronized SQLiteDatabase db() {
		if (helper == null) {
			EMLog.e(TAG, "chat db is not opened");
			return null;
		}
		return helper.getWritableDatabase();
	}

	private ContentValues messageValues(EMMessage msg) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_MSG_ID, msg.msgId);
		values.put(COLUMN_CONVERSATION, msg.getConversationId());
		values.put(COLUMN_CHATTYPE, msg.chatType.ordinal());
		values.put(COLUMN_DIRECT, msg.direct.ordinal());
		values.put(COLUMN_TYPE, msg.type.ordinal());
		values.put(COLUMN_STATUS, msg.status.ordinal());
		values.put(COLUMN_ACKED, msg.isAcked ? 1 : 0);
		values.put(COLUMN_UNREAD, msg.unread ? 1 : 0);
		values.put(COLUMN_TIME, msg.msgTime);
		values.put(COLUMN_FROM, msg.getFrom());
		values.put(COLUMN_TO, msg.getTo());
		values.put(COLUMN_BODY, MessageEncoder.getJSONMsg(msg, true));
		values.put(COLUMN_GATE, msg.gate);
		return values;
	}

	/**
	 * @return false if the store is closed or holds the message already
	 */
	public boolean saveMessage(EMMessage msg) {
		SQLiteDatabase db = db();
		if (db == null) {
			return false;
		}
		long row = db.insertWithOnConflict(TABLE_MSG, null, messageValues(msg), SQLiteDatabase.CONFLICT_IGNORE);
		return row != -1;
	}

	/**
	 * bulk import: the row only, no listeners
	 */
	public void importMessage(EMMessage msg) {
		saveMessage(msg);
	}

	/**
	 * writes status, flags and body (remote urls, attributes) of a stored message
	 */
	public void updateMessage(EMMessage msg) {
		SQLiteDatabase db = db();
		if (db != null) {
			db.update(TABLE_MSG, messageValues(msg), COLUMN_MSG_ID + "=?", new String[] { msg.msgId });
		}
	}

	public void updateMessageAck(String msgId, boolean isAcked) {
		updateColumn(msgId, COLUMN_ACKED, isAcked ? 1 : 0);
	}

	void updateMessageUnread(String msgId, boolean unread) {
		updateColumn(msgId, COLUMN_UNREAD, unread ? 1 : 0);
	}

	private void updateColumn(String msgId, String column, int value) {
		SQLiteDatabase db = db();
		if (db != null) {
			ContentValues values = new ContentValues();
			values.put(column, value);
			db.update(TABLE_MSG, values, COLUMN_MSG_ID + "=?", new String[] { msgId });
		}
	}

	public void deleteMessage(String msgId) {
		SQLiteDatabase db = db();
		if (db != null) {
			db.delete(TABLE_MSG, COLUMN_MSG_ID + "=?", new String[] { msgId });
		}
	}

	public EMMessage findMessageByid(String msgId) {
		List<EMMessage> list = queryMessages(COLUMN_MSG_ID + "=?", new String[] { msgId }, null, null);
		return list.isEmpty() ? null : list.get(0);
	}

	private List<EMMessage> queryMessages(String where, String[] args, String order, String limit) {
		List<EMMessage> list = new ArrayList<EMMessage>();
		SQLiteDatabase db = db();
		if (db == null) {
			return list;
		}
		Cursor c = db.query(TABLE_MSG, null, where, args, null, null, order, limit);
		try {
			while (c.moveToNext()) {
				EMMessage msg = MessageEncoder.parseJSON(c.getString(c.getColumnIndex(COLUMN_BODY)));
				if (msg == null) {
					continue;
				}
				msg.msgId = c.getString(c.getColumnIndex(COLUMN_MSG_ID));
				msg.chatType = EMMessage.ChatType.values()[c.getInt(c.getColumnIndex(COLUMN_CHATTYPE))];
				msg.direct = EMMessage.Direct.values()[c.getInt(c.getColumnIndex(COLUMN_DIRECT))];
				msg.status = EMMessage.Status.values()[c.getInt(c.getColumnIndex(COLUMN_STATUS))];
				msg.isAcked = c.getInt(c.getColumnIndex(COLUMN_ACKED)) == 1;
				msg.unread = c.getInt(c.getColumnIndex(COLUMN_UNREAD)) == 1;
				msg.msgTime = c.getLong(c.getColumnIndex(COLUMN_TIME));
				msg.setFrom(c.getString(c.getColumnIndex(COLUMN_FROM)));
				msg.setTo(c.getString(c.getColumnIndex(COLUMN_TO)));
				msg.gate = c.getString(c.getColumnIndex(COLUMN_GATE));
				if (msg.status == EMMessage.Status.SUCCESS || msg.status == EMMessage.Status.FAIL) {
					msg.progress = 100;
				}
				if (msg.body instanceof FileMessageBody && msg.status != EMMessage.Status.INPROGRESS) {
					((FileMessageBody) msg.body).downloadState = msg.status == EMMessage.Status.FAIL ? 2 : 1;
				}
				list.add(msg);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * up to count messages of the conversation older than beforeTime (all if 0), oldest first
	 *
	 * @param chatType null for any
	 */
	List<EMMessage> loadMessages(String conversationId, EMMessage.ChatType chatType, long beforeTime, int count) {
		String where = COLUMN_CONVERSATION + "=?";
		List<String> args = new ArrayList<String>();
		args.add(conversationId);
		if (chatType != null) {
			where += " AND " + COLUMN_CHATTYPE + "=?";
			args.add(String.valueOf(chatType.ordinal()));
		}
		if (beforeTime > 0) {
			where += " AND " + COLUMN_TIME + "<?";
			args.add(String.valueOf(beforeTime));
		}
		List<EMMessage> list = queryMessages(where, args.toArray(new String[0]), COLUMN_TIME + " DESC",
				String.valueOf(count));
		Collections.reverse(list);
		return list;
	}

	/**
	 * unread messages (calls: unread missed calls) of the conversation
	 */
	int getUnreadCount(String conversationId, boolean calls) {
		SQLiteDatabase db = db();
		if (db == null) {
			return 0;
		}
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_MSG + " WHERE " + COLUMN_CONVERSATION + "=? AND "
				+ COLUMN_UNREAD + "=1 AND " + COLUMN_TYPE + (calls ? "=?" : "<>?"),
				new String[] { conversationId, String.valueOf(EMMessage.Type.CALL.ordinal()) });
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	void resetUnread(String conversationId, boolean calls) {
		SQLiteDatabase db = db();
		if (db != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_UNREAD, 0);
			db.update(TABLE_MSG, values, COLUMN_CONVERSATION + "=? AND " + COLUMN_TYPE + (calls ? "=?" : "<>?"),
					new String[] { conversationId, String.valueOf(EMMessage.Type.CALL.ordinal()) });
		}
	}

	void deleteConversation(String conversationId, boolean isGroup) {
		SQLiteDatabase db = db();
		if (db != null) {
			db.delete(TABLE_MSG, COLUMN_CONVERSATION + "=? AND " + COLUMN_CHATTYPE + "=?", new String[] {
					conversationId,
					String.valueOf((isGroup ? EMMessage.ChatType.GroupChat : EMMessage.ChatType.Chat).ordinal()) });
		}
	}

	void deleteAllMessages() {
		SQLiteDatabase db = db();
		if (db != null) {
			db.delete(TABLE_MSG, null, null);
		}
	}

	private List<String> distinctConversations(String where, String[] args) {
		List<String> list = new ArrayList<String>();
		SQLiteDatabase db = db();
		if (db == null) {
			return list;
		}
		Cursor c = db.query(true, TABLE_MSG, new String[] { COLUMN_CONVERSATION }, where, args, null, null, null,
				null);
		try {
			while (c.moveToNext()) {
				list.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * the ids of the one-to-one conversations with messages (call records included)
	 */
	public List<String> findAllParticipantsWithMsg() {
		return distinctConversations(COLUMN_CHATTYPE + "=?",
				new String[] { String.valueOf(EMMessage.ChatType.Chat.ordinal()) });
	}

	public List<String> findAllGroupsWithMsg() {
		return distinctConversations(COLUMN_CHATTYPE + "=?",
				new String[] { String.valueOf(EMMessage.ChatType.GroupChat.ordinal()) });
	}

	public List<String> findAllCallRecorderWithMsg() {
		return distinctConversations(COLUMN_TYPE + "=?", new String[] { String.valueOf(EMMessage.Type.CALL.ordinal()) });
	}

	/**
	 * the member's nick in the group, or null
	 */
	public String queryMemberNameByJid(String groupId, String username) {
		SQLiteDatabase db = db();
		if (db == null) {
			return null;
		}
		Cursor c = db.query(GrpupDBOpenHelper.JID_NIKNAME_TABLE, new String[] { GroupDBColumn.NIKNAME },
				GroupDBColumn.GRPUP_ID + "=? AND " + GroupDBColumn.JID + "=?", new String[] { groupId, username }, null,
				null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public void saveMemberNick(String groupId, String username, String nick) {
		SQLiteDatabase db = db();
		if (db == null) {
			return;
		}
		db.delete(GrpupDBOpenHelper.JID_NIKNAME_TABLE, GroupDBColumn.GRPUP_ID + "=? AND " + GroupDBColumn.JID + "=?",
				new String[] { groupId, username });
		ContentValues values = new ContentValues();
		values.put(GroupDBColumn.GRPUP_ID, groupId);
		values.put(GroupDBColumn.JID, username);
		values.put(GroupDBColumn.NIKNAME, nick);
		db.insert(GrpupDBOpenHelper.JID_NIKNAME_TABLE, null, values);
	}

	/**
	 * the id of a stored group with exactly this name, or null
	 */
	public String findGroupRoomByGroupName(String name) {
		SQLiteDatabase db = db();
		if (db == null) {
			return null;
		}
		Cursor c = db.query(TABLE_GROUP, new String[] { COLUMN_GROUP_ID }, COLUMN_GROUP_NAME + "=?",
				new String[] { name }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * stores a group row (the COLUMN_GROUP_* values, the id included)
	 */
	public void saveGroup(ContentValues values) {
		SQLiteDatabase db = db();
		if (db != null) {
			db.insertWithOnConflict(TABLE_GROUP, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	public List<ContentValues> loadGroups() {
		List<ContentValues> list = new ArrayList<ContentValues>();
		SQLiteDatabase db = db();
		if (db == null) {
			return list;
		}
		Cursor c = db.query(TABLE_GROUP, null, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				ContentValues values = new ContentValues();
				for (int i = 0; i < c.getColumnCount(); i++) {
					if (COLUMN_GROUP_PHOTO.equals(c.getColumnName(i))) {
						values.put(COLUMN_GROUP_PHOTO, c.getBlob(i));
					} else if (COLUMN_GROUP_KICKED.equals(c.getColumnName(i))) {
						values.put(COLUMN_GROUP_KICKED, c.getInt(i));
					} else {
						values.put(c.getColumnName(i), c.getString(i));
					}
				}
				list.add(values);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public void deleteGroup(String groupId) {
		SQLiteDatabase db = db();
		if (db != null) {
			db.delete(TABLE_GROUP, COLUMN_GROUP_ID + "=?", new String[] { groupId });
		}
	}

	/**
	 * the archive marker of the room, or of the last all-groups fetch (roomJid null)
	 */
	public String findGroupLastTimeMsg(String roomJid) {
		SQLiteDatabase db = db();
		if (db == null) {
			return null;
		}
		Cursor c = db.query(TABLE_ARCHIVE, new String[] { COLUMN_ARCHIVE_END }, COLUMN_ARCHIVE_JID + "=?",
				new String[] { roomJid == null ? ALL_GROUPS : roomJid }, null, null, null);
		try {
			if (c.moveToFirst()) {
				return c.getString(0);
			}
		} finally {
			c.close();
		}
		return roomJid == null ? null : findGroupLastTimeMsg(null);
	}

	public void updateGroupLastTimeMsg(String roomJid, String end) {
		SQLiteDatabase db = db();
		if (db != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_ARCHIVE_JID, roomJid == null ? ALL_GROUPS : roomJid);
			values.put(COLUMN_ARCHIVE_END, end);
			db.insertWithOnConflict(TABLE_ARCHIVE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * an all-groups fetch moves the marker of every room
	 */
	public void updateAllGroupLastTimeMsg(String end) {
		SQLiteDatabase db = db();
		if (db != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_ARCHIVE_END, end);
			db.update(TABLE_ARCHIVE, values, null, null);
			updateGroupLastTimeMsg(null, end);
		}
	}
}
