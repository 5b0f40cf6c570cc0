/*
 * Device envelope with fields empty by default, around a Request that holds contacts.
 */
package com.easemob.user.net;

public class UpLoadContactData {
    public String deviceType = "";
    public String deviceId = "";
    public String deviceInfo = "";
    public String version = "";
    public Request request;
}
