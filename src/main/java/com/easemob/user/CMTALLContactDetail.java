/*
 * Pairs a contact with its detail record and flattens that detail into a list of "Kind_value"
 * strings. getFieldSet builds the list on its first call and keeps it in FieldSet. Later changes
 * made through setContact or setDetail do not appear in the list until FieldSet is set back to
 * null. Only a CMTContact_S contact yields entries; any other contact, or a null one, gets an
 * empty list.
 */
package com.easemob.user;

import java.util.ArrayList;
import java.util.List;

public class CMTALLContactDetail {
	private CMTContact contact;
	private CMTContactDetail detail;

	/**
	 * Cached result of getFieldSet; null means not built yet.
	 */
	public List<String> FieldSet = null;

	public CMTALLContactDetail(final CMTContact contact, final CMTContactDetail detail) {
		super();
		this.setContact(contact);
		this.setDetail(detail);
	}

	public CMTContact getContact() {
		return this.contact;
	}

	public void setContact(final CMTContact contact) {
		this.contact = contact;
	}

	public CMTContactDetail getDetail() {
		return this.detail;
	}

	public void setDetail(final CMTContactDetail detail) {
		this.detail = detail;
	}

	public List<String> getFieldSet() {
		if (this.FieldSet == null) {
			this.FieldSet = new ArrayList<String>();
			// detail must be non-null here; a CMTContact_S with a null detail throws
			// NullPointerException at its first field read.
			if (this.contact instanceof CMTContact_S) {
				final CMTContact_S cmt_S = (CMTContact_S) this.contact;
				// The name comes first, then Email, Company, IM, Nickname, WebSite, Address,
				// Event, MemberShip, Customringtone, Relation, signature and iconId. A contact
				// named Ann with one nickname Annie gives ["Name_Ann", "Nickname_Annie"].
				this.FieldSet.add("Name_" + cmt_S.getDisplayName());
				if ((this.detail.EmailArray != null) && (this.detail.EmailArray.size() > 0)) {
					// Each loop walks indexes and fetches through keyAt, so values come out in
					// ascending SparseArray key order; a null array and an empty array both add
					// nothing.
					for (int i = 0; i < this.detail.EmailArray.size(); i++) {
						this.FieldSet.add("Email_" + this.detail.EmailArray.get(this.detail.EmailArray.keyAt(i)).emailAdress);
					}
				}
				if ((this.detail.CompanyArray != null) && (this.detail.CompanyArray.size() > 0)) {
					for (int i = 0; i < this.detail.CompanyArray.size(); i++) {
						this.FieldSet.add("Company_" + this.detail.CompanyArray.get(this.detail.CompanyArray.keyAt(i)).companyName);
					}
				}
				if ((this.detail.IMArray != null) && (this.detail.IMArray.size() > 0)) {
					for (int i = 0; i < this.detail.IMArray.size(); i++) {
						this.FieldSet.add("IM_" + this.detail.IMArray.get(this.detail.IMArray.keyAt(i)).Data);
					}
				}
				if ((this.detail.NicknameArray != null) && (this.detail.NicknameArray.size() > 0)) {
					for (int i = 0; i < this.detail.NicknameArray.size(); i++) {
						this.FieldSet.add("Nickname_" + this.detail.NicknameArray.get(this.detail.NicknameArray.keyAt(i)).name);
					}
				}
				if ((this.detail.WebsiteArray != null) && (this.detail.WebsiteArray.size() > 0)) {
					for (int i = 0; i < this.detail.WebsiteArray.size(); i++) {
						this.FieldSet.add("WebSite_" + this.detail.WebsiteArray.get(this.detail.WebsiteArray.keyAt(i)).URL);
					}
				}
				if ((this.detail.AddressArray != null) && (this.detail.AddressArray.size() > 0)) {
					for (int i = 0; i < this.detail.AddressArray.size(); i++) {
						this.FieldSet.add("Address_" + this.detail.AddressArray.get(this.detail.AddressArray.keyAt(i)).formattedAddress);
					}
				}
				if ((this.detail.EventArray != null) && (this.detail.EventArray.size() > 0)) {
					for (int i = 0; i < this.detail.EventArray.size(); i++) {
						this.FieldSet.add("Event_" + this.detail.EventArray.get(this.detail.EventArray.keyAt(i)).date);
					}
				}
				if ((this.detail.MemberShipArray != null) && (this.detail.MemberShipArray.size() > 0)) {
					for (int i = 0; i < this.detail.MemberShipArray.size(); i++) {
						this.FieldSet.add("MemberShip_" + this.detail.MemberShipArray.get(this.detail.MemberShipArray.keyAt(i)).group_row_id);
					}
				}
				// Ringtone and signature are single values, added only when non-null and
				// non-empty.
				if ((this.detail.custom_ringtone_uri != null) && !this.detail.custom_ringtone_uri.equals("")) {
					this.FieldSet.add("Customringtone_" + this.detail.custom_ringtone_uri);
				}
				if ((this.detail.RelationArray != null) && (this.detail.RelationArray.size() > 0)) {
					for (int i = 0; i < this.detail.RelationArray.size(); i++) {
						this.FieldSet.add("Relation_" + this.detail.RelationArray.get(this.detail.RelationArray.keyAt(i)).name);
					}
				}
				if ((this.detail.signature != null) && !this.detail.signature.equals("")) {
					this.FieldSet.add("signature_" + this.detail.signature);
				}
				// An iconId left at its default of -1 adds no entry; the long is cast to int
				// before the comparison.
				if ((int) this.detail.iconId != -1) {
					this.FieldSet.add("iconId_" + this.detail.iconId);
				}
			} else if (this.contact instanceof CMTContact_C) {

			}
		}
		return this.FieldSet;
	}

}
