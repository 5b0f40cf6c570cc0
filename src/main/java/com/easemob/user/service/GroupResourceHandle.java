/*
 * Base for group-room handlers. Each room operation has an empty hook that a subclass overrides as
 * needed: creating or destroying a room, member changes, settings updates and XMPP errors.
 */
package com.easemob.user.service;

public abstract class GroupResourceHandle {
    
    private static final String TAG = GroupResourceHandle.class.getSimpleName();
    
    /**
     * The hooks take no arguments, so a subclass must hold any data they use.
     */
    protected void handleCreateRoom() {
    }
    
    protected void handleModifyRoomName() {
    }
    
    protected void handleFetchRooms() {
    }
    
    protected void handleFetchRoomDetail() {
    }
    
    protected void handleSearchPublicRoom() {
    }
    
    protected void handleDestroyRoom() {
    }
    
    protected void handleLeaveRoom() {
    }
    
    protected void handleAddGroupMember() {
    }
    
    protected void handleRemoveMember() {
    }
    
    protected void handleFetchMembers() {
    }
    
    protected void handleSingleMember() {
    }
    
    protected void handleModifyMemberNick() {
    }
    
    protected void handleUpdateRoomSettings() {
    }
    
    protected void handleXmppError() {
    }
}
