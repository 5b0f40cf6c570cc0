package com.ixsarex.chat;

/**
 * a GroupChangeListener that ignores every event; subclasses override the ones they need.
 */
public abstract class GroupReomveListener implements GroupChangeListener {

	public GroupReomveListener() {
	}

	@Override
	public void onApplicationAccept(String groupId, String groupName, String accepter) {
	}

	@Override
	public void onApplicationDeclined(String groupId, String groupName, String decliner, String reason) {
	}

	@Override
	public void onApplicationReceived(String groupId, String groupName, String applyer, String reason) {
	}

	@Override
	public void onError(int errorCode, String errorMessage) {
	}

	@Override
	public void onGroupDestroy(String groupId, String groupName) {
	}

	@Override
	public void onInvitationAccpted(String groupId, String invitee, String reason) {
	}

	@Override
	public void onInvitationDeclined(String groupId, String invitee, String reason) {
	}

	@Override
	public void onInvitationReceived(String groupId, String groupName, String inviter, String reason) {
	}

	@Override
	public void onNickChanged(String groupId, String user, String nickName) {
	}

	@Override
	public void onUserRemoved(String groupId, String groupName) {
	}

}
