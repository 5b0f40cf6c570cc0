/*
 * Base request fields (user, number, message language and Friend entries), which subclasses extend
 * with their own fields.
 */
package com.easemob.user.net;

import java.util.List;

/**
 * 父类 子类有： UpContactRequestParams.java UpFileRequestParam.java ValidateDeviceIdRequestParam.java
 */
public class RequestParam {
    public String msgLanguage;
    public String username;
    public String telno;
    public List<Friend> friends;
}
