package com.norleto.start.query.impl;

import android.util.SparseArray;

import com.easemob.user.CMTContact_S;
import com.easemob.user.ContactManager;
import com.easemob.user.domain.DialModel;
import com.norleto.start.query.QueryCondition;
import com.norleto.start.query.QueryConditionCallBack;
import com.norleto.start.query.base.QueryServie;

import java.util.ArrayList;
import java.util.List;

public class  CallLogQueryService extends QueryServie {
	
	public static CallLogQueryService instance = null;
	
	public static CallLogQueryService getInstance(){
		if(instance == null){
			instance = new CallLogQueryService();
		}
		return instance;
	}
	private QueryConditionCallBack queryConditionCallBack = new com.norleto.start.query.base.QueryConditionProcess();
	
	public List<DialModel> queryFromResult(int queryType,CharSequence condition,List<DialModel> srcList){
		QueryCondition conditions = queryConditionCallBack.process(queryType, condition);
		return super.queryFromResult(conditions, srcList);
	}
	
	public List<DialModel> queryAll(int queryType,CharSequence condition,List<DialModel> originalContactList){
		QueryCondition conditions = queryConditionCallBack.process(queryType, condition);
		List<DialModel> srcList = new ArrayList<DialModel>();
		// The query runs on clones of the caller's models, so the list passed in is not itself
		// extended or modified here.
		for(DialModel dialModel : originalContactList){
			srcList.add( (DialModel) dialModel.clone());
		}
		// 加上本地联系人的信息
		SparseArray<CMTContact_S> sysContacts = ContactManager.getInstance().findSystemContacts();
		// Each system contact is added after the call log entries as a bare DialModel with contact
		// type 1, msgfromtype 3 and only its system contact id set.
		for(int i = 0 ; i < sysContacts.size(); i ++){
			CMTContact_S contact = sysContacts.get(sysContacts.keyAt(i));
			DialModel dialModel = new DialModel();
			dialModel.setContactType(1);
			dialModel.msgfromtype = 3;
			dialModel.setSysContactId(contact.ID);
			srcList.add(dialModel);
		}
		return super.query(conditions, srcList);
	}
}
