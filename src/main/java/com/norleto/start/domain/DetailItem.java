/*
 * A mutable record for one phone row in a contact's details, pairing the phone with a raw id and
 * three flags. A new item starts out not editable and not added, but with isEdited already true;
 * the setters change the flags one at a time.
 */
package com.norleto.start.domain;

import com.easemob.user.CMTContact;

public class DetailItem {
	
	private CMTContact.Phone phone;
	private boolean isCanEdited = false;
	private boolean isEdited = true;
	private int rawId;
	private boolean isAdded;
	
	public DetailItem() {
		super();
		setAdded(false);
	}
	public CMTContact.Phone getPhone() {
		return phone;
	}
	public void setPhone(CMTContact.Phone phone) {
		this.phone = phone;
	}
	public boolean isCanEdited() {
		return isCanEdited;
	}
	public void setCanEdited(boolean isCanEdited) {
		this.isCanEdited = isCanEdited;
	}
	public boolean isEdited() {
		return isEdited;
	}
	public void setEdited(boolean isEdited) {
		this.isEdited = isEdited;
	}
	public int getRawId() {
		return rawId;
	}
	public void setRawId(int rawId) {
		this.rawId = rawId;
	}
	public boolean isAdded() {
		return isAdded;
	}
	public void setAdded(boolean isAdded) {
		this.isAdded = isAdded;
	}
	
}
