/*
 * Same envelope as JsonParam, but every field starts null with no empty defaults.
 */
package com.easemob.user.net;

public class SMSInviteRequestData {
	public String version;
	public String deviceType;
	public String deviceId;
	public String deviceInfo;
	public RequestParam requestParam;

}
