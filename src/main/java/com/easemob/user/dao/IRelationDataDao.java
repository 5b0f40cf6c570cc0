/*
 * Contract linking Android raw contact ids to uid strings, with single and bulk saves, deletion by
 * raw id, and lookups from raw id to uid and from uid to raw ids.
 */
package com.easemob.user.dao;

import android.util.SparseArray;

import com.easemob.user.CMTContact_S;
import com.easemob.user.net.ContactRelation;

import java.util.List;
import java.util.Set;

/**
 * 
 * 接口提供方法： <br>
 * 1.添加联系人对应的uid，实现用于下载联系人时，建立系统联系人与服务器联系人的对应关联<br>
 * 
 */
public interface IRelationDataDao {
	/**
	 * 添加rawcontactId与uid之间的关联
	 */
	public int saveRelation(int rawContactId, String uid);

	public int bulkSaveRawIdCamTalkUid(List<ContactRelation> contactRelations)
			throws DAOException;

	public long deleteByRawContactId(int rawContactId);

	/**
	 * 根据一个rawid获取uid
	 */
	public String getCamTalkUids(int rawcontactId) throws DAOException;

	public Set<Integer> getRawIds();

	/**
	 * Fills two caller-supplied arrays keyed by raw contact id: one with CMTContact_S values, one
	 * with strings.
	 */
	public void findRawContactID_CamtalkUid(
			SparseArray<CMTContact_S> rawcontactId_camtalkUid,
			SparseArray<String> rawcontactId_userId) throws DAOException;
	
	/**
	 * A single uid may map to several raw contact ids, hence the list.
	 */
	public List<Integer> getRawIdsByUid(String uid);
}
