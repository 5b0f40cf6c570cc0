/*
 * Adds a file name and type, both empty by default, to the request fields.
 */
package com.easemob.user.net;

/**
 * requestParam
 */
public class UpFileRequestParam extends RequestParam {

    public String fileName = "";
    public String fileType = "";
}
