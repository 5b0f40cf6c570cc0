/*
 * Base contact model holding user-type constants, an ID, a phone list and overridable accessors
 * that return empty strings or defaults. Equality and hashing use only ID and the phone list.
 * Phone compares only its phoneNumber, so two contacts with the same ID and the same numbers in
 * the same order are equal whatever their labels or types. Fields marked @JsonIgnore are flagged
 * for Jackson to skip; toJson passes the object to JsonUtils.
 */
package com.easemob.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import org.usergrid.java.client.utils.JsonUtils;

public class CMTContact implements Comparable<CMTContact>, android.os.Parcelable {

	public static final int CMTALK_USER = 0;
	public static final int SYS_USER = 1;
	public static final int FACEBOOK_USER = 2;
	public static final int GROUP_CHAT_USER = 3;
	public static final int GROUP_USER = 4;
	public static final int FACEBOOK_INVITE = 5;

	@JSONField
	public int ID = -1;

	@JsonIgnore
	public int _id;

	@JsonIgnore
	public List<Phone> phones = new ArrayList<Phone>();

	@JsonIgnore
	public String contact_note = "";

	@JsonIgnore
	public String remoteLocation = "";

	@JsonIgnore
	public String keyword = "";

	public static class Phone {
		public static enum PHONE_TYPE {
			NORMAL, MAIN, SUB, ORTHER
		};

		@JsonIgnore
		public String phoneNumber;
		@JsonIgnore
		public PHONE_TYPE type;

		@JsonIgnore
		public List<Phone> normals = new ArrayList<Phone>();

		public long dataid = -1L;
		public String label = "";
		public int type_phone = 2;

		@Override
		public String toString() {
			return this.phoneNumber;
		}

		@Override
		public int hashCode() {
			// Hashes phoneNumber alone, matching equals; a null number hashes as 31 * 1 + 0 = 31.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((this.phoneNumber == null) ? 0 : this.phoneNumber.hashCode());
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (this.getClass() != obj.getClass()) {
				return false;
			}
			final Phone other = (Phone) obj;
			if (this.phoneNumber == null) {
				if (other.phoneNumber != null) {
					return false;
				}
			} else if (!this.phoneNumber.equals(other.phoneNumber)) {
				return false;
			}
			return true;
		}

	}

	public CMTContact() {

	}

	@JsonIgnore
	public String getPinyin() {
		return "";
	}

	@JsonIgnore
	public int getUserType() {
		return CMTContact.CMTALK_USER;
	}

	@JsonIgnore
	public String getHeadChar() {
		return "";
	}

	@JsonIgnore
	public String getDisplayName() {
		return "";
	}

	@JsonIgnore
	public String getPinyinHead() {
		return "";
	}

	@Override
	public int compareTo(final CMTContact another) {
		return 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		final CMTContact other = (CMTContact) obj;
		if (this.ID != other.ID) {
			return false;
		}
		// A null phone list equals only another null list; otherwise List.equals compares element
		// by element, in order, with Phone.equals.
		if (this.phones == null) {
			if (other.phones != null) {
				return false;
			}
		} else if (!this.phones.equals(other.phones)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + this.ID;
		// Uses the same fields as equals so equal contacts hash alike; ID 5 with null phones gives
		// 31 * (31 + 5) + 0 = 1116.
		result = prime * result + ((this.phones == null) ? 0 : this.phones.hashCode());
		return result;
	}

	public String toJson() {
		return JsonUtils.toJsonString(this);
	}



}
