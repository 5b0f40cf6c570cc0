package com.ixsarex.chat;

/**
 * listen to group change event
 */
public interface GroupChangeListener {

	/**
	 * callback when a join group application is accepted
	 */
	void onApplicationAccept(String groupId, String groupName, String accepter);

	/**
	 * callback when a join group application is declined
	 */
	void onApplicationDeclined(String groupId, String groupName, String decliner, String reason);

	/**
	 * callback when receive group join application
	 */
	void onApplicationReceived(String groupId, String groupName, String applyer, String reason);

	/**
	 * callback when an error occurs
	 */
	void onError(int errorCode, String errorMessage);

	/**
	 * callback when group is destroyed
	 */
	void onGroupDestroy(String groupId, String groupName);

	/**
	 * callback when an invitation is accepted
	 */
	void onInvitationAccpted(String groupId, String invitee, String reason);

	/**
	 * callback when an invitation is declined
	 */
	void onInvitationDeclined(String groupId, String invitee, String reason);

	/**
	 * callback when receive group invitation
	 */
	void onInvitationReceived(String groupId, String groupName, String inviter, String reason);

	/**
	 * callback when a nick name is changed
	 */
	void onNickChanged(String groupId, String user, String nickName);

	/**
	 * callback when user is removed from group
	 */
	void onUserRemoved(String groupId, String groupName);
}
