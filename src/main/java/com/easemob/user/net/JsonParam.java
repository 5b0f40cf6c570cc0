/*
 * Request envelope: the device fields default to empty strings, but deviceType does not.
 */
package com.easemob.user.net;

public class JsonParam {
    public String deviceType;
    public String deviceId = "";
    public String deviceInfo = "";
    public String version = "";
    public RequestParam requestParam;
}
