/*
 * Carries one address-book entry exchanged with the server. Its hashCode combines every field,
 * including id and the phone list, so any field change changes the hash.
 */
package com.easemob.user.net;

import java.util.List;

public class Contact {

	/**
	 * 传给后台的唯一标识符 本地通讯录为sysid 服务端为subid
	 */
	public int id;
	public String displayName;
	public String remark;
	public String firstName;
	public String lastName;
	public List<Phone> phone;
	public String company;
	public String email;
	public String addr;
	public String birthday;

	/**
	 * Folds the fields in a fixed order with multiplier 31, and a null field counts as 0. The
	 * phone list's hash depends on element order and on each Phone's hashCode, so the same numbers
	 * in another order give a different hash. Overflow wraps silently.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((addr == null) ? 0 : addr.hashCode());
		result = prime * result
				+ ((birthday == null) ? 0 : birthday.hashCode());
		result = prime * result + ((company == null) ? 0 : company.hashCode());
		result = prime * result
				+ ((displayName == null) ? 0 : displayName.hashCode());
		result = prime * result + ((email == null) ? 0 : email.hashCode());
		result = prime * result
				+ ((firstName == null) ? 0 : firstName.hashCode());
		result = prime * result + id;
		result = prime * result
				+ ((lastName == null) ? 0 : lastName.hashCode());
		result = prime * result + ((phone == null) ? 0 : phone.hashCode());
		result = prime * result + ((remark == null) ? 0 : remark.hashCode());
		return result;
	}

}
