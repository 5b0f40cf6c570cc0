/*
 * Holds app-wide constants: fixed identifiers, status codes, version strings, key names and a few
 * mutable share fields.
 */
package com.norleto.start.utils;

public class Constant {
    public final static boolean smsCodeOberver = true;
    public final static String XIAOMISHU = "13800000000";
    public final static String XIAOMISHU_NAME = "CamTalk Assistant";
    public final static String GROUP_CHAT = "item_group_chat";
    public final static String NEW_FRIENDS_USERNAME = "item_new_friends";
    public final static String GROUPS = "item_groups";
    /**
     * Result codes SUCCESS 1, FAILED 0, NO_NETWORK 2 and NO_DATA 3 are distinct ints, so callers
     * can switch on them.
     */
    public static final int SUCCESS = 1;
    public static final int FAILED = 0;
    public static final int NO_NETWORK = 2;
    public static final int NO_DATA = 3;
    /**
     * These four fields are not final, so any code can assign them; they start as null.
     */
    public static String share_content = null;
    public static String share_musicurl = null;
    public static String share_imagepath = null;
    public static String share_imageurl = null;
    /**
     * Like smsCodeOberver and isEncrypt, this is a compile-time constant, so code branching on it
     * is fixed when compiled.
     */
    public final static boolean DEBUG_MODE = true;
    public static final String XIAOMISHU_HOT_LINE = "4000000000";
    public static final String PASSWORD_PREFERECENCE_KEY = "PASSWORD_PREFERECENCE_KEY";
    public final static String SD_VERSION = "1";
    /**
     * NFC版本
     */
    public final static String NFC_VERSION = "2";
    /**
     * NFC智能设备软件下载
     */
    public final static String NFC_SOFT_DOWNLOAD = "4";
    /**
     * 设备类型
     */
    public static final String DEVICE_TYPE = "device_type";
    /**
     * 选中一下设备类型
     */
    public static final int RESULT_CODE_SELECT_DEVICE_TYPE = 4;

    /**
     * Each of these string values equals its own constant's name.
     */
    public static final String PASSWORD_ENC_SECRET = "PASSWORD_ENC_SECRET";
    public static final String PASSWORD_SALT = "PASSWORD_SALT";
    public static final boolean isEncrypt = true;
    public static final String DB_SECRET = "DB_SECRET";
}
