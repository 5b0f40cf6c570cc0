/*
 * Searches a list of DialModel entries (contacts and call-log rows) against a QueryCondition and
 * returns the matches without duplicates. queryCommon drives the search. For each entry a callback
 * builds QueryObjects for the fields selected by the condition's bit mask, and each object is
 * tested against every condition string. Contact entries (type 1) are looked up through
 * ContactManager; those lookups also write name, pinyin, initials, split names and the first phone
 * back onto the entry. Matching contacts are cloned, marked type 2, and expanded into one result
 * per phone number.
 */
package com.norleto.start.query.base;

import android.util.SparseArray;

import com.easemob.user.CMTContact;
import com.easemob.user.CMTContact_S;
import com.easemob.user.ContactManager;
import com.easemob.user.domain.DialModel;
import com.norleto.start.query.QueryCondition;
import com.norleto.start.query.QueryObject;
import com.norleto.start.query.QueryObjectContactName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QueryServie {

    /**
     * 获得一个通话记录的唯一id(名称与号码的hashCode)
     */
    protected int getCallLogBeanHashCode(DialModel dialModel) {
        // Example: name "Li" and telnum "123" give the key string "Li-123". Two models with the
        // same name and number therefore share a key, and queryCommon keeps only the first.
        StringBuffer retBuf = new StringBuffer();
        retBuf.append(dialModel.getName());
        retBuf.append("-");
        retBuf.append(dialModel.telnum);
        return retBuf.toString().hashCode();
    }


    /**
     * 公共的query代码
     *
     * @param fnQueryDest contact与calllog 分别处理
     */
    protected List<DialModel> queryCommon(QueryCondition queryCondition, List<DialModel> srcList, List<DialModel>
            destList, CallBackGetQueryDest fnQueryDest) {
        // A caller-supplied list is appended to. Entries already in it are not recorded in the
        // fresh uniqueList below, so they are not checked for duplicates.
        if (destList == null) {
            destList = new ArrayList<DialModel>();
        }

        SparseArray<DialModel> uniqueList = new SparseArray<DialModel>();

        for (DialModel initCallLogBean : srcList) {

            boolean isContact = isContact(initCallLogBean);

            // For contacts, this callback fills the source entry's names, pinyin, initials and
            // first phone from ContactManager. The clone made below is taken afterwards, so it
            // carries those values.
            List<QueryObject> queryDestObject = fnQueryDest.getList(initCallLogBean, queryCondition);

            for (QueryObject queryObject : queryDestObject) {
                // A single object matching several conditions repeats the add steps; the key check
                // keeps the output free of repeats.
                for (CharSequence queryContext : queryCondition.getConditions()) {
                    if (queryObject.isEqual(queryContext)) {


                        boolean isAddPhone = false;

                        DialModel callLogBean;
                        if (isContact) {
                            // The clone lets each match carry its own phone number without
                            // changing the source entry. Type 2 is no longer type 1, so isContact
                            // is false for these results in later passes.
                            callLogBean = (DialModel) initCallLogBean.clone();
                            callLogBean.setContactType(2);
                        } else {
                            // Call-log entries are added as the same instance, not copied.
                            callLogBean = initCallLogBean;
                        }

                        if (isContact) {

                            // Type 0 objects hold a phone number, so the matched number becomes
                            // the result's number. Name, pinyin and initial matches keep the first
                            // phone set by the lookup and ask for every phone to be added.
                            if (queryObject.getType() == 0) {
                                callLogBean.setTelnum(queryObject.getContent().toString());
                                callLogBean.source = 1;
                            } else {
                                isAddPhone = true;
                                callLogBean.source = 1;
                            }

                        }


                        int callLogBeanHashCode = getCallLogBeanHashCode(callLogBean);
                        if (uniqueList.get(callLogBeanHashCode) == null) {
                            destList.add(callLogBean);
                            uniqueList.append(callLogBeanHashCode, callLogBean);
                        }

                        //如果联系人有多个号码,找到的是联系人名称，那么要把所有的号码加入到返回列表
                        if (isAddPhone && queryObject.getPhonesNumber().size() > 0) {
                            // Example: a contact with numbers A and B that matches by name yields
                            // "name-A" and "name-B". If A was already added as the first phone,
                            // its repeat is skipped by the key check.
                            Iterator<String> iter = queryObject.getPhonesNumber().iterator();
                            while (iter.hasNext()) {
                                String phone = iter.next();
                                DialModel phoneCallLogBean = (DialModel) callLogBean.clone();
                                phoneCallLogBean.setTelnum(phone);
                                callLogBeanHashCode = getCallLogBeanHashCode(phoneCallLogBean);
                                if (uniqueList.get(callLogBeanHashCode) == null) {
                                    destList.add(phoneCallLogBean);
                                    uniqueList.append(callLogBeanHashCode, phoneCallLogBean);
                                }
                            }

                        }


                    }

                }
            }

        }

        uniqueList.clear();


        return destList;
    }

    /**
     * 在查询的结果中进行检索
     */
    protected List<DialModel> queryFromResult(QueryCondition queryCondition,
                                              List<DialModel> srcList) {
        // Reads only fields already stored on each entry and never calls ContactManager. This fits
        // earlier results, whose contacts are already filled in and marked type 2.
        return queryCommon(queryCondition, srcList, null, new CallBackGetQueryDest() {
            @Override
            public List<QueryObject> getList(DialModel dialModal,
                                             Object context) {
                QueryCondition queryCondition = (QueryCondition) context;
                return getCallLogQueryMatchInfo(dialModal, queryCondition);
            }
        });
    }

    /**
     * 联系人自动匹配
     */
    protected List<DialModel> queryAutoMatch(QueryCondition queryCondition, List<DialModel>
            srcList) {

        return queryCommon(queryCondition, srcList, null, new CallBackGetQueryDest() {
            @Override
            public List<QueryObject> getList(DialModel dialModal, Object context) {
                QueryCondition queryCondition = (QueryCondition) context;
                // Only type 1 entries trigger a ContactManager lookup; every other entry is
                // matched on its own stored fields.
                return isContact(dialModal) ? getContactQueryMatchInfo(dialModal, queryCondition) : getCallLogQueryMatchInfo(dialModal, queryCondition);
            }
        });
    }

    public boolean isContact(DialModel callLogBean) {
        // Type 2 entries, which are query results, and type 0 entries both count as non-contacts
        // here.
        return callLogBean.getContactType() == 1;
    }


    /**
     * 根据可搜索的类型，获取搜索联系人类型的信息
     */
    public List<QueryObject> getContactQueryMatchInfo(DialModel callLogBean, QueryCondition queryCondition) {

        List<QueryObject> returnList = new ArrayList<QueryObject>();

        // Bits: 0x1 number, 0x10 name, 0x100 pinyin, 0x1000 initials. Type 17 collects numbers and
        // the name; type 4368 collects name, pinyin and initials. Each branch performs its own
        // contact lookup and rewrites the entry's fields.
        if ((queryCondition.getQueryType() & 1) != 0) {
            returnList.addAll(getContactPhoneNumber(callLogBean));
        }

        if ((queryCondition.getQueryType() & 0x10) != 0) {
            returnList.addAll(getContactName(callLogBean));
        }

        if ((queryCondition.getQueryType() & 0x100) != 0) {

            returnList.addAll(getContactPinyinName(callLogBean));

        }


        if ((queryCondition.getQueryType() & 0x1000) != 0) {

            returnList.addAll(getContactHeadChar(callLogBean));
        }


        return returnList;
    }


    /**
     * 如果查询的是通话记录，那么需要查询通话记录的信息
     */
    public List<QueryObject> getCallLogQueryMatchInfo(DialModel callLogBean, QueryCondition queryCondition) {

        List<QueryObject> returnList = new ArrayList<QueryObject>();

        // Uses the same bits as the contact version but reads the entry's stored telnum, names,
        // pinyin and initials.
        if ((queryCondition.getQueryType() & 1) != 0) {
            returnList.addAll(getCallLogPhoneNumber(callLogBean));
        }

        if ((queryCondition.getQueryType() & 0x10) != 0) {
            returnList.addAll(getCallLogName(callLogBean));
        }


        if ((queryCondition.getQueryType() & 0x100) != 0) {
            returnList.addAll(getCallLogPinYinName(callLogBean));
        }

        if ((queryCondition.getQueryType() & 0x1000) != 0) {
            returnList.addAll(getCallLogHeadChar(callLogBean));
        }

        return returnList;
    }


    /**
     * 联系人号码
     */
    public List<QueryObject> getContactPhoneNumber(DialModel callLogBean) {

        // The raw contact id stored on the entry selects the contact. Its display data is copied
        // onto the entry so that results show the contact's current name.
        CMTContact_S cMtContact_S = ContactManager.getInstance().getSystemContactByRawContactId(callLogBean.getSysContactId());

        callLogBean.setName(cMtContact_S.getDisplayName());
        callLogBean.setPyname(cMtContact_S.getPinyin());
        callLogBean.setHeadChar(cMtContact_S.getHeadChar());
        callLogBean.setFirstname(cMtContact_S.getFirstName());
        callLogBean.setLastname(cMtContact_S.getLastName());


        // Numbers are deduplicated by string hash across the main list, the sub list and the
        // normal phones, in that order, and the first occurrence is kept.
        SparseArray<String> uniqueList = new SparseArray<String>();

        List<QueryObject> returnList = new ArrayList<QueryObject>();

        List<CMTContact.Phone> mainTelPhones = cMtContact_S.getCamTalkMainPhones();

        Iterator<CMTContact.Phone> iter = mainTelPhones.iterator();

        while (iter.hasNext()) {
            CMTContact.Phone phoneTel = iter.next();
            int telHashCode = phoneTel.phoneNumber.hashCode();
            if (uniqueList.get(telHashCode) == null) {
                // Type 0 marks phone-number objects; queryCommon copies their content into the
                // result's telnum.
                returnList.add(new QueryObject(0, phoneTel.phoneNumber));
                uniqueList.append(telHashCode, phoneTel.phoneNumber);
            }
        }

        List<CMTContact.Phone> subPhoneList = cMtContact_S.getCamTalkSubList();
        iter = subPhoneList.iterator();
        while (iter.hasNext()) {
            CMTContact.Phone subPhones = iter.next();
            int telHashCode = subPhones.phoneNumber.hashCode();
            if (uniqueList.get(telHashCode) == null) {
                returnList.add(new QueryObject(0, subPhones.phoneNumber));
                uniqueList.append(telHashCode, subPhones.phoneNumber);
            }
        }

        List<CMTContact.Phone> normalPhoneList = cMtContact_S.getNormalPhones();
        iter = normalPhoneList.iterator();
        while (iter.hasNext()) {
            CMTContact.Phone normalPhone = iter.next();
            int telHashCode = normalPhone.phoneNumber.hashCode();
            if (uniqueList.get(telHashCode) == null) {
                returnList.add(new QueryObject(0, normalPhone.phoneNumber));
                uniqueList.append(telHashCode, normalPhone.phoneNumber);
            }
        }

        // The entry's number becomes the first phone of the contact. When a type 0 object matches,
        // queryCommon replaces it with the matched number.
        if (cMtContact_S.phones.size() > 0) {
            callLogBean.setPhoneNumber(cMtContact_S.phones.get(0).phoneNumber);
            callLogBean.setTelnum(cMtContact_S.phones.get(0).phoneNumber);
        }

        return returnList;
    }

    /**
     * calllog中的号码
     */
    public List<QueryObject> getCallLogPhoneNumber(DialModel callLogBean) {
        List<QueryObject> returnList = new ArrayList<QueryObject>();
        // A call-log row contributes exactly one number object, built from its telnum.
        returnList.add(new QueryObject(0, callLogBean.telnum));
        return returnList;
    }

    /**
     * 通讯录中的名称
     */
    public List<QueryObject> getContactName(DialModel callLogBean) {

        CMTContact_S cMtContact_S = ContactManager.getInstance().getSystemContactByRawContactId(callLogBean.getSysContactId());

        callLogBean.setName(cMtContact_S.getDisplayName());
        callLogBean.setPyname(cMtContact_S.getPinyin());
        callLogBean.setHeadChar(cMtContact_S.getHeadChar());
        callLogBean.setFirstname(cMtContact_S.getFirstName());
        callLogBean.setLastname(cMtContact_S.getLastName());

        List<QueryObject> returnList = new ArrayList<QueryObject>();

        // Sets the number that a name match shows before queryCommon adds each of the contact's
        // other phones.
        if (cMtContact_S.phones.size() > 0) {
            callLogBean.setPhoneNumber(cMtContact_S.phones.get(0).phoneNumber);
            callLogBean.setTelnum(cMtContact_S.phones.get(0).phoneNumber);
        }

        // Type 1 with split names lets QueryObjectContactName match joined, reversed and
        // space-separated names. The attached phone list lets queryCommon emit one result per
        // number.
        QueryObject queryObject = new QueryObjectContactName(1, cMtContact_S.getDisplayName(),
                cMtContact_S.getFirstName(), cMtContact_S.getLastName());

        setContactPhonesToQueryObject(queryObject, cMtContact_S);

        returnList.add(queryObject);
        return returnList;
    }

    public void setContactPhonesToQueryObject(QueryObject queryObject, CMTContact_S cMtContact_S) {
        // Collects phones in the same order and with the same hash-based dedup as
        // getContactPhoneNumber, but as plain strings for queryCommon's per-number expansion.
        List<CMTContact.Phone> mainTelPhones = cMtContact_S.getCamTalkMainPhones();

        List<String> returnList = new ArrayList<String>();

        Iterator<CMTContact.Phone> iter = mainTelPhones.iterator();

        SparseArray<String> uniqueList = new SparseArray<String>();

        while (iter.hasNext()) {
            CMTContact.Phone phoneTel = iter.next();
            int telHashCode = phoneTel.phoneNumber.hashCode();
            if (uniqueList.get(telHashCode) == null) {
                returnList.add(phoneTel.phoneNumber);
                uniqueList.append(telHashCode, phoneTel.phoneNumber);
            }
        }

        List<CMTContact.Phone> subPhoneList = cMtContact_S.getCamTalkSubList();
        iter = subPhoneList.iterator();
        while (iter.hasNext()) {
            CMTContact.Phone subPhones = iter.next();
            int telHashCode = subPhones.phoneNumber.hashCode();
            if (uniqueList.get(telHashCode) == null) {
                returnList.add(subPhones.phoneNumber);
                uniqueList.append(telHashCode, subPhones.phoneNumber);
            }
        }

        List<CMTContact.Phone> normalPhoneList = cMtContact_S.getNormalPhones();
        iter = normalPhoneList.iterator();
        while (iter.hasNext()) {
            CMTContact.Phone normalPhone = iter.next();
            int telHashCode = normalPhone.phoneNumber.hashCode();
            if (uniqueList.get(telHashCode) == null) {
                returnList.add(normalPhone.phoneNumber);
                uniqueList.append(telHashCode, normalPhone.phoneNumber);
            }
        }

        queryObject.setPhonesNumber(returnList);
    }

    public List<QueryObject> getCallLogName(DialModel callLogBean) {
        List<QueryObject> returnList = new ArrayList<QueryObject>();

        // Any non-zero type, including results already marked 2, gets both name orders. Example:
        // last "zhang" and first "san" give "zhangsan" and "sanzhang".
        if (callLogBean.getContactType() != 0) {

            StringBuffer nameBuffer = new StringBuffer();
            nameBuffer.append(callLogBean.getLastname());
            nameBuffer.append(callLogBean.getFirstname());

            if (nameBuffer.length() > 0) {
                returnList.add(new QueryObject(2, nameBuffer.toString()));

                nameBuffer = new StringBuffer();
                nameBuffer.append(callLogBean.getFirstname());
                nameBuffer.append(callLogBean.getLastname());
                returnList.add(new QueryObject(2, nameBuffer.toString()));
            }

            // This object is added even when both name parts are empty, so the display name is
            // still matched.
            returnList.add(new QueryObjectContactName(1, callLogBean.name, callLogBean
                    .getFirstname(), callLogBean.getLastname()));


        } else {

            // Entries of type 0 are matched on the stored name only.
            returnList.add(new QueryObject(2, callLogBean.name));

        }
        return returnList;
    }

    public List<QueryObject> getContactHeadChar(DialModel callLogBean) {

        CMTContact_S cMtContact_S = ContactManager.getInstance().getSystemContactByRawContactId(callLogBean.getSysContactId());

        callLogBean.setName(cMtContact_S.getDisplayName());
        callLogBean.setPyname(cMtContact_S.getPinyin());
        callLogBean.setHeadChar(cMtContact_S.getHeadChar());
        callLogBean.setFirstname(cMtContact_S.getFirstName());
        callLogBean.setLastname(cMtContact_S.getLastName());

        List<QueryObject> returnList = new ArrayList<QueryObject>();

        // The initials object carries the contact's phones, so a match expands to every number.
        QueryObject queryObject = new QueryObject(2, cMtContact_S.getHeadChar());
        setContactPhonesToQueryObject(queryObject, cMtContact_S);

        returnList.add(queryObject);

        // Runs after the object is built, so the entry's number is the contact's first phone.
        if (cMtContact_S.phones.size() > 0) {
            callLogBean.setPhoneNumber(cMtContact_S.phones.get(0).phoneNumber);
            callLogBean.setTelnum(cMtContact_S.phones.get(0).phoneNumber);
        }
        return returnList;
    }

    public List<QueryObject> getCallLogHeadChar(DialModel callLogBean) {
        List<QueryObject> returnList = new ArrayList<QueryObject>();
        // Matched only against the initials already stored on the entry.
        returnList.add(new QueryObject(2, callLogBean.headChar));
        return returnList;
    }


    public List<QueryObject> getContactPinyinName(DialModel callLogBean) {
        CMTContact_S cMtContact_S = ContactManager.getInstance().getSystemContactByRawContactId(callLogBean.getSysContactId());

        callLogBean.setName(cMtContact_S.getDisplayName());
        callLogBean.setPyname(cMtContact_S.getPinyin());
        callLogBean.setHeadChar(cMtContact_S.getHeadChar());
        callLogBean.setFirstname(cMtContact_S.getFirstName());
        callLogBean.setLastname(cMtContact_S.getLastName());

        List<QueryObject> returnList = new ArrayList<QueryObject>();

        // Carries the contact's phones so a pinyin match expands to every number.
        QueryObject queryObject = new QueryObject(2, cMtContact_S.getPinyin());
        setContactPhonesToQueryObject(queryObject, cMtContact_S);
        returnList.add(queryObject);

        if (cMtContact_S.phones.size() > 0) {
            callLogBean.setPhoneNumber(cMtContact_S.phones.get(0).phoneNumber);
            callLogBean.setTelnum(cMtContact_S.phones.get(0).phoneNumber);
        }

        return returnList;
    }

    public List<QueryObject> getCallLogPinYinName(DialModel callLogBean) {
        List<QueryObject> returnList = new ArrayList<QueryObject>();
        // Matched only against the pinyin already stored on the entry.
        returnList.add(new QueryObject(2, callLogBean.pyname));
        return returnList;
    }

    public List<DialModel> query(QueryCondition queryCondition, List<DialModel> srcList) {
        // Public entry point. Contacts are looked up by type, and all other entries use their
        // stored fields.
        return queryAutoMatch(queryCondition, srcList);
    }

    /**
     * The context argument is the QueryCondition passed as an Object; each implementation casts it
     * back before building match objects.
     */
    private interface CallBackGetQueryDest {
        public List<QueryObject> getList(DialModel dialModal, Object context);
    }
}
