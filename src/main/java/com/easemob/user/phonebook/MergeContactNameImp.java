/*
 * Merges system contacts whose field sets are nested one inside the other. mergeContact folds each
 * contact from ContactManager into a working SparseArray. It either absorbs the contact into an
 * existing entry or absorbs that entry into it, and records the raw ids that were absorbed.
 * ContactManager.bulkMergeContacts then applies the result, and on success the absorbed ids are
 * dropped from the system contact cache. MergeALLContactwith does each absorption, copying phones
 * and a missing detail.
 */
package com.easemob.user.phonebook;

import android.util.SparseArray;

import com.easemob.user.CMTALLContactDetail;
import com.easemob.user.CMTContact;
import com.easemob.user.CMTContactDetail;
import com.easemob.user.CMTContact_S;
import com.easemob.user.ContactManager;

import java.util.HashSet;
import java.util.Iterator;

public class MergeContactNameImp implements IMergeContactStrategy {

	@Override
	public long mergeContact() {

		SparseArray<CMTALLContactDetail> sys_contacts = ContactManager
				.getInstance().findMergeSystemContacts();

		SparseArray<CMTALLContactDetail> mergeContacts = new SparseArray<CMTALLContactDetail>();
		SparseArray<CMTALLContactDetail> mergeContactstmp = new SparseArray<CMTALLContactDetail>();
		HashSet<Integer> raw_contactList = new HashSet<Integer>();
		// Example: A has fields {x} and B has {x, y}. A enters mergeContacts first. When B arrives
		// it holds all of A's fields and has more, so A's id goes to raw_contactList and A leaves
		// mergeContacts. B, now carrying A's phones, takes its place.
		for (int i = 0; i < sys_contacts.size(); i++) {
			CMTALLContactDetail allcontact = sys_contacts.get(sys_contacts
					.keyAt(i));
			// Staging area for this contact's outcome, cleared per contact so an earlier contact's
			// result is not written again.
			mergeContactstmp.clear();
			if (mergeContacts.size() > 0) {

				// Stops at the first entry, in ascending key order, that contains this contact or
				// is contained by it, so at most one entry takes part in the merge.
				for (int j = 0; j < mergeContacts.size(); j++) {

					CMTALLContactDetail tmp = mergeContacts.get(mergeContacts
							.keyAt(j));

					// 字段集合互相包含时合并到字段较多的联系人
					if (allcontact.getFieldSet().size() >= tmp.getFieldSet()
							.size()) {
						if (allcontact.getFieldSet().containsAll(
								tmp.getFieldSet())) {
							if (allcontact.getFieldSet().size() == tmp
									.getFieldSet().size()) {// 完全相等
								raw_contactList.add(allcontact.getContact().ID);
								mergeContactstmp.clear();
								mergeContactstmp.put(
										tmp.getContact().ID,
										MergeALLContactwith(tmp, allcontact));
								break;

							} else {// allcontact 包含 tmp，把 tmp 合并进 allcontact
								raw_contactList.add(tmp.getContact().ID);
								mergeContacts.remove(tmp.getContact().ID);
								mergeContactstmp.clear();
								mergeContactstmp.put(
										allcontact.getContact().ID,
										MergeALLContactwith(allcontact, tmp));
								break;
							}
						} else {
							// No nesting with this entry, so the contact is staged as new. If no
							// later entry nests with it, it joins mergeContacts as its own entry.
							mergeContactstmp.put(allcontact.getContact().ID, allcontact);
                        }
					} else {
						if (tmp.getFieldSet()
								.containsAll(allcontact.getFieldSet())) {
							mergeContactstmp.clear();
							raw_contactList.add(allcontact.getContact().ID);
							mergeContactstmp.put(
									tmp.getContact().ID,
									MergeALLContactwith(tmp, allcontact));
							break;
						} else {
							mergeContactstmp.clear();
							mergeContactstmp.put(allcontact.getContact().ID, allcontact);
                        }
					}
				}

				// Entries are keyed by their contact's own ID. A staged merge result therefore
				// overwrites the entry it came from, while a staged new contact adds an entry.
				if (mergeContactstmp.size() > 0) {
					for (int j = 0; j < mergeContactstmp.size(); j++) {
						mergeContacts.put(mergeContactstmp
								.get(mergeContactstmp.keyAt(j)).getContact().ID,
								mergeContactstmp
										.get(mergeContactstmp.keyAt(j)));
					}
				}

			} else {
				mergeContacts.put(allcontact.getContact().ID, allcontact);
			}
		}

		// -1 is treated as failure. Only on any other value are the absorbed ids removed from the
		// cache, so a failed merge leaves the cache as it was.
		int flag = ContactManager.getInstance().bulkMergeContacts(mergeContacts,
				raw_contactList);
		if(flag != -1){
			Iterator<Integer> iter = raw_contactList.iterator();
			while(iter.hasNext())
				ContactManager.getInstance().removeSysContactCache(iter.next());
		}
		
		return flag;

	}

	/**
	 * @param source
	 *            合并目标
	 * @param tmp
	 *            号码被合并进 source 的联系人
	 * @return 合并后的 source
	 */
	public CMTALLContactDetail MergeALLContactwith(
			CMTALLContactDetail source, CMTALLContactDetail tmp) {

		CMTContact_S stmp = (CMTContact_S) tmp.getContact();
		// Both contacts must be CMTContact_S, or the cast throws ClassCastException.
		CMTContact_S ssrouce = (CMTContact_S) source.getContact();

		if (stmp.phones.size() > 0 ) {
			for (int i = 0; i < stmp.phones.size(); i++) {
				// Skips phones that source already has, as judged by Phone's equals through
				// List.contains.
				if (!ssrouce.phones
						.contains(stmp.phones.get(i))) {

					CMTContact.Phone phone = new CMTContact.Phone();
					// The copy gets dataid -1 instead of tmp's value, while label, number and both
					// type fields are copied across.
					phone.dataid = -1;
					phone.label = stmp.phones.get(i).label;
					phone.phoneNumber = stmp.phones.get(i).phoneNumber;
					phone.type = stmp.phones.get(i).type;
					phone.type_phone =stmp.phones.get(i).type_phone;
					ssrouce.phones.add(phone);

				}

			}

		}

		source.setContact(ssrouce);

		CMTContactDetail detail;
		// Only a missing detail is filled. Source then takes tmp's detail object itself, not a
		// copy, or a new empty one. An existing source detail is kept and tmp's detail is dropped.
		if (source.getDetail() == null) {
			if (tmp.getDetail() != null) {
				detail = tmp.getDetail();
			} else {
				detail = new CMTContactDetail();
			}

			source.setDetail(detail);
		}

		return source;

	}

}
