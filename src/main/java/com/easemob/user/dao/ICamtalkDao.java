/*
 * Contract for local storage of contacts, where each contact has one main phone and a list of sub
 * phones. It covers single and bulk saves, loading everything into a SparseArray, deletion, and
 * lookups between uid, main phone and sub phones.
 */
package com.easemob.user.dao;

import android.util.SparseArray;

import com.easemob.user.CMTContact_C;

import java.util.List;

public interface ICamtalkDao {

	/**
	 * 保存CamTalk数据
	 * 
	 * @return 负数表示该主号插入失败<br>
	 *         等于零表示该主号已经存在<br>
	 *         正数表示该用户在本地的id
	 */
	public int saveCamtalkContact(CMTContact_C contact);

	/**
	 * Returns true when some stored sub phone contains the given number.
	 */
	public boolean isSubPhone(String phone);

	/**
	 * Returns true when some stored main phone contains the given number.
	 */
	public boolean isMainPhone(String phone);

	public void loadAllCamtalkPhone(SparseArray<String> cmtPhones);

	/*
	 * 批量增加联系人
	 */
	public void bulkSaveCamtalkContact(List<CMTContact_C> camtalks)
			throws DAOException;

	/**
	 * 获取所有camTalk数据
	 * 
	 */
	public void loadAllCamtalkContact(SparseArray<CMTContact_C> cmt_contacts)
			throws DAOException;

	/**
	 * 删除cmt联系人
	 */
	public int deleteCamtalkContactByID(String uid);

	/**
	 * 通过uid获取mainphone
	 */
	public String getMainPhoneFromUid(String Uid);

	/**
	 * 通过mainphone获取camtalk用户的uid
	 */
	public String getCamTalkUidByMainPhone(String mainPhone);

	/**
	 * 通过mainphone获取camtalk用户的sublist
	 */
	public String findSubListByMainPhone(String mainPhone);

	/**
	 * 根据subphone从数据表data中获取对应的mainphone
	 */
	public String getCamTalkMainPhoneBySubPhone(String subPhone);
}
