/*
 * Wraps Android SharedPreferences for the app's settings behind one singleton that is built when
 * the class loads. Most accessors read or write a fixed key in the file named by
 * PREFERENCES_XML_FILE_NAME; setConfig, the getConfig overloads and removeKeyFromConfig take the
 * file name from the caller. Each method fetches the preferences from the passed Context again,
 * and each write uses commit, which stores synchronously before returning. The backup, remind and
 * completion flags append the last login user from EaseMobUserConfig to their key, so each user
 * keeps separate values.
 */
package com.easemob.user;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SharedPreferencesUtil {

	public static final int CONTACT_CHANGE_TIMES = 5;
	private final static String PREFERENCES_XML_FILE_NAME = "ixsarex_camtalk";
	/**
	 * Created at class load, so getInstance never returns null and needs no locking.
	 */
	private static SharedPreferencesUtil instance = new SharedPreferencesUtil();
	/**
	 * Reassigned by every method that uses it, which reads it only right after assigning it, so no
	 * value carries over from one call to the next.
	 */
	private SharedPreferences sp;
	/**
	 * Every call to getPendingIntent reuses this one Intent with request code 0 and the same
	 * flags. The platform therefore matches repeated calls to the same broadcast PendingIntent for
	 * this action.
	 */
	private final Intent intent = new Intent(
			"com.norleto.start.alarm.synchro_contact");

	private SharedPreferencesUtil() {
		// no instance
	}

	public static SharedPreferencesUtil getInstance() {
		return instance;
	}

	/**
	 * A later popStringFromPrefs with the same key reads the value back.
	 */
	public void pushStringToPrefs(Context context, String key, String message) {
		sp = context.getSharedPreferences(PREFERENCES_XML_FILE_NAME,
				Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putString(key, message);
		edit.commit();
	}

	/**
	 * Only reads: the key stays in the file, and an absent key yields the empty string rather than
	 * null.
	 */
	public String popStringFromPrefs(Context context, String key) {
		sp = context.getSharedPreferences(PREFERENCES_XML_FILE_NAME,
				Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}

	/**
	 * 保存普通的简单类型参数
	 * 
	 * @param context
	 * @param fileName
	 *            文件名称
	 * @param key
	 *            键名
	 * @param value
	 *            键值
	 */
	public void setConfig(Context context, String fileName, String key,
			Object value) {
		// Only Boolean, String and Integer values are written; a Long, a Float or a null value
		// matches no branch, yet commit still runs with nothing changed.
		sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		if (value instanceof Boolean) {
			edit.putBoolean(key, ((Boolean) value).booleanValue());
		} else if (value instanceof String) {
			edit.putString(key, ((String) value));
		} else if (value instanceof Integer) {
			edit.putInt(key, ((Integer) value));
		}
		edit.commit();
	}

	/**
	 * 获取配置参数 Boolen
	 * 
	 * @param context
	 * @param fileName
	 *            文件名称
	 * @param key
	 *            键名
	 * @param defaultvalue
	 *            默认值
	 */
	public Boolean getConfig(Context context, String fileName, String key,
			Boolean defaultvalue) {
		// defaultvalue is unboxed for getBoolean, so it must not be null. A literal null default
		// matches both the Boolean and the String overloads and does not compile.
		SharedPreferences sp = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		return sp.getBoolean(key, defaultvalue);
	}

	/**
	 * 获取配置参数 int
	 * 
	 * @param context
	 * @param fileName
	 *            文件名称
	 * @param key
	 *            键名
	 * @param defaultvalue
	 *            默认值
	 */
	public int getConfig(Context context, String fileName, String key,
			int defaultvalue) {
		SharedPreferences sp = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);

		// If the key holds a value of another type, getInt throws ClassCastException instead of
		// returning the default.
		return sp.getInt(key, defaultvalue);
	}

	/**
	 * 获取配置参数 String
	 * 
	 * @param context
	 * @param fileName
	 *            文件名称
	 * @param key
	 *            键名
	 * @param defaultvalue
	 *            默认值
	 */
	public String getConfig(Context context, String fileName, String key,
			String defaultvalue) {
		SharedPreferences sp = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);

		return sp.getString(key, defaultvalue);
	}

	/**
	 * 删除某个fileName 里某个key
	 * 
	 * @param context
	 * @param fileName
	 * @param key
	 * @return
	 */
	public boolean removeKeyFromConfig(Context context, String fileName,
			String key) {
		// Returns true only when the key existed before removal; for a missing key nothing is
		// written and the result is false.
		boolean success = false;
		sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		if (sp.contains(key)) {
			sp.edit().remove(key).commit();
			success = true;
		}
		return success;
	}

	/**
	 * 设定新的上传是否成功标志位
	 * 
	 * @param context
	 * @param isSucceed
	 */
	public void setUpLoadStatus(Context context, boolean isSucceed) {
		sp = context.getSharedPreferences(PREFERENCES_XML_FILE_NAME,
				Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putBoolean("is_up_success", isSucceed);
		edit.commit();
	}

	/**
	 * 获取是否上传成功标志位
	 * 
	 * @param context
	 * @return
	 */
	public boolean getUpLoadStatus(Context context) {
		sp = context.getSharedPreferences(PREFERENCES_XML_FILE_NAME,
				Context.MODE_PRIVATE);
		// An unwritten flag reads as false, so no upload counts as succeeded until
		// setUpLoadStatus(true) is called.
		boolean isUpSuccess = sp.getBoolean("is_up_success", false);
		return isUpSuccess;
	}

	/**
	 * 应用程序第一次安装
	 * 
	 * @param context
	 * @param isFirst
	 */
	public void setFirstInstall(Context context, boolean isFirst) {
		sp = context.getSharedPreferences(PREFERENCES_XML_FILE_NAME,
				Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putBoolean("is_first_install", isFirst);
		edit.commit();
	}

	/**
	 * 获取是否是第一次安装达到标志位
	 * 
	 * @param context
	 */
	public boolean isFirstInstall(Context context) {
		sp = context.getSharedPreferences(PREFERENCES_XML_FILE_NAME,
				Context.MODE_PRIVATE);
		// Defaults to true, so a fresh install reports first install until setFirstInstall(false)
		// is stored.
		boolean isFirst = sp.getBoolean("is_first_install", true);
		return isFirst;
	}

	/**
	 * 设置每天定时上传手机联系人时间
	 * 
	 * @param context
	 * @param time
	 */
	public void setSyncTimeDaily(Context context, long time) {
		sp = context.getSharedPreferences(PREFERENCES_XML_FILE_NAME,
				Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putLong("SYNC_TIME_DAILY", time);
		edit.commit();
	}

	/**
	 * 获取设置定时任务上传联系人时间
	 * 
	 * @param context
	 * @return
	 */
	public long getSyncTimeDaily(Context context) {
		sp = context.getSharedPreferences(PREFERENCES_XML_FILE_NAME,
				Context.MODE_PRIVATE);
		// 0 means no time has been stored; this method enforces no unit on the saved long.
		long time = sp.getLong("SYNC_TIME_DAILY", 0);
		return time;
	}

	/**
	 * 设置取消和取消确认标志位
	 * 
	 * @param context
	 * @param b
	 */
	public void setCancelOrSure(Context context, boolean b) {
		// Key is the prefix plus the last login user: user u1 gives CamTalk_backupu1, and a null
		// user concatenates as CamTalk_backupnull.
		String keyName = EaseMobUserConfig.getInstance().getLastLoginUser();
		sp = context.getSharedPreferences(PREFERENCES_XML_FILE_NAME,
				Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putBoolean("CamTalk_backup" + keyName, b);
		edit.commit();
	}

	public boolean isCancelOrSure(Context context) {
		sp = context.getSharedPreferences(PREFERENCES_XML_FILE_NAME,
				Context.MODE_PRIVATE);
		String keyName = EaseMobUserConfig.getInstance().getLastLoginUser();
		// Reads the same per-user key setCancelOrSure writes, so both must see the same last login
		// user; an unset flag reads as true.
		boolean flag = sp.getBoolean("CamTalk_backup"
				+ keyName, true);
		return flag;
	}

	/**
	 * FLAG_IMMUTABLE stops whoever fires this PendingIntent from filling in the Intent's extras or
	 * data. No update or cancel flag is passed, so an existing match comes back unchanged.
	 */
	public PendingIntent getPendingIntent(Context context) {

		// targets from Android 12 on must say whether the PendingIntent is mutable
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * 主界面联系人改变增加变量
	 * 
	 * @param context
	 * @param times
	 */
	public void setContactChangeTimes(Context context, long times) {
		sp = context.getSharedPreferences(PREFERENCES_XML_FILE_NAME,
				Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putLong("ContactChange_Times", times);
		edit.commit();
	}

	/**
	 * 获取主界面联系人变化回传变量
	 * 
	 * @param context
	 * @return
	 */
	public long getContactChangeTimes(Context context) {
		sp = context.getSharedPreferences(PREFERENCES_XML_FILE_NAME,
				Context.MODE_PRIVATE);
		long times = sp.getLong("ContactChange_Times", 0);
		return times;
	}

	/**
	 * 设置短信邀请码
	 * 
	 * @param context
	 * @param s
	 */
	public void setSMSInviteText(Context context, String s) {
		sp = context.getSharedPreferences(PREFERENCES_XML_FILE_NAME,
				Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putString("SMSString", s);
		edit.commit();
	}

	/**
	 * 获取短信邀请码
	 * 
	 * @param context
	 * @return
	 */
	public String getSMSInviteText(Context context) {
		sp = context.getSharedPreferences(PREFERENCES_XML_FILE_NAME,
				Context.MODE_PRIVATE);
		String s = sp.getString("SMSString", "");
		return s;
	}

	/**
	 * 设置合并和备份标志位
	 * 
	 * @param context
	 * @param flag
	 *            ,false 合并 true 备份
	 */
	public void setNetMergeAndBackupInterface(Context context, boolean flag) {
		// Per the parameter note, true selects backup and false selects merge;
		// getNetMergeAndBackUpInterface reads false, meaning merge, when nothing is stored.
		sp = context.getSharedPreferences(PREFERENCES_XML_FILE_NAME,
				Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putBoolean("NetMerge", flag);
		edit.commit();
	}

	/**
	 * 合并和备份列表标志位，当方式为合并时，PreferencesUtil里的NetMerge为false,当为备份时为true
	 * 
	 * @param context
	 * @return
	 */
	public boolean getNetMergeAndBackUpInterface(Context context) {
		sp = context.getSharedPreferences(PREFERENCES_XML_FILE_NAME,
				Context.MODE_PRIVATE);
		boolean flag = sp.getBoolean("NetMerge", false);
		return flag;
	}

	/**
	 * 开启上传联系人状态设置
	 * 
	 * @param context
	 * @param flag
	 */
	public void setSwitchWifiUploadContactStatus(Context context, boolean flag) {
		sp = context.getSharedPreferences(PREFERENCES_XML_FILE_NAME,
				Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putBoolean("is_wifi_upload", flag);
		edit.commit();
	}

	/**
	 * 开启上传联系人状态获取
	 * 
	 * @param context
	 * @return
	 */
	public boolean getSwitchWifiUploadContactStatus(Context context) {
		sp = context.getSharedPreferences(PREFERENCES_XML_FILE_NAME,
				Context.MODE_PRIVATE);
		boolean status = sp.getBoolean("is_wifi_upload", false);
		return status;
	}

	/**
	 * 设置合并备份操作完成标志位
	 * 
	 * @param context
	 * @param flag
	 */
	public void setNetMergeOperationSuccess(Context context, boolean flag) {
		sp = context.getSharedPreferences(PREFERENCES_XML_FILE_NAME,
				Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putBoolean("merge_success", flag);
		edit.commit();
	}

	/**
	 * 获取合并完成标志位
	 * 
	 * @param context
	 * @return
	 */
	public boolean getMetOperationSuccess(Context context) {
		sp = context.getSharedPreferences(PREFERENCES_XML_FILE_NAME,
				Context.MODE_PRIVATE);
		// Unlike most flags here, an unset merge_success reads as true, so success is reported
		// even before any operation has finished.
		boolean flag = sp.getBoolean("merge_success", true);
		return flag;
	}

	public void setAppandInfoRemind(Context context, boolean b) {
		sp = context.getSharedPreferences(PREFERENCES_XML_FILE_NAME,
				Context.MODE_PRIVATE);
		String keyName = EaseMobUserConfig.getInstance().getLastLoginUser();
		Editor edit = sp.edit();
		// Per-user key; getAppandInfoRemind defaults to true for a user with nothing stored.
		edit.putBoolean("remindme" + keyName, b);
		edit.commit();
	}

	public boolean getAppandInfoRemind(Context context) {
		sp = context.getSharedPreferences(PREFERENCES_XML_FILE_NAME,
				Context.MODE_PRIVATE);
		String keyName = EaseMobUserConfig.getInstance().getLastLoginUser();
		boolean remind = sp.getBoolean(
				"remindme" + keyName, true);
		return remind;
	}

	public void setAppandInfoCompleted(Context context, boolean b) {
		sp = context.getSharedPreferences(PREFERENCES_XML_FILE_NAME,
				Context.MODE_PRIVATE);
		String keyName = EaseMobUserConfig.getInstance().getLastLoginUser();
		Editor edit = sp.edit();
		// Per-user key; getAppandInfoCompleted defaults to false until it is set for that user.
		edit.putBoolean("appandinfocomp" + keyName, b);
		edit.commit();
	}

	public boolean getAppandInfoCompleted(Context context) {
		sp = context.getSharedPreferences(PREFERENCES_XML_FILE_NAME,
				Context.MODE_PRIVATE);
		String keyName = EaseMobUserConfig.getInstance().getLastLoginUser();
		boolean remind = sp.getBoolean(
				"appandinfocomp" + keyName, false);
		return remind;
	}
}
