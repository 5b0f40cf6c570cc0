/*
 * Pairs a phone number with a display name for the friends list.
 */
package com.easemob.user.net;

/**
 * RequestParam 中的好友条目
 */
public class Friend {
    public String telno;
    public String name;
}
