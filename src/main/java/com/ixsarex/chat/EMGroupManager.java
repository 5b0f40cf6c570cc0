package com.ixsarex.chat;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * the groups of the logged-in user, one cached instance per group
 */
public class EMGroupManager {

	private static EMGroupManager instance = null;
	private final Map<String, EMGroup> groups = new Hashtable<String, EMGroup>();

	private EMGroupManager() {
	}

	public static synchronized EMGroupManager getInstance() {
		if (instance == null) {
			instance = new EMGroupManager();
		}
		return instance;
	}

	/**
	 * loads the stored groups of the user
	 */
	public synchronized void loadAllGroups() {
		groups.clear();
		for (ContentValues row : EMChatDB.getInstance().loadGroups()) {
			EMGroup group = new EMGroup(row.getAsString(EMChatDB.COLUMN_GROUP_ID));
			group.setGroupName(row.getAsString(EMChatDB.COLUMN_GROUP_NAME));
			groups.put(group.getGroupId(), group);
		}
	}

	public List<EMGroup> getAllGroups() {
		return new ArrayList<EMGroup>(groups.values());
	}

	/**
	 * the cached group, or null
	 */
	public EMGroup getGroup(String groupId) {
		return groupId == null ? null : groups.get(groupId);
	}
}
