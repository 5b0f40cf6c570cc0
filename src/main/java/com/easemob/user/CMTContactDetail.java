/*
 * Holds the detail data of one raw contact. Each kind of multi-valued entry has its own
 * SparseArray: emails, companies, IMs, nicknames, addresses, websites, events, memberships and
 * relations. Single values cover a signature, a ringtone URI, icon bytes and an icon id. Most
 * nested entry classes have two constructors, one taking a numeric type with an empty label and
 * one taking a custom label with a fixed type. The arrays start null, so readers check for null
 * before use, as CMTALLContactDetail.getFieldSet does.
 */
package com.easemob.user;

import android.util.SparseArray;

public class CMTContactDetail {
	public String RawContactId = "";

	/**
	 * Every array stays null until assigned; getFieldSet treats null and empty alike.
	 */
	public SparseArray<Email> EmailArray;
	public SparseArray<Company> CompanyArray;
	public SparseArray<IM> IMArray;
	public SparseArray<Nickname> NicknameArray;

	public SparseArray<Address> AddressArray;
	public SparseArray<Website> WebsiteArray;
	public SparseArray<Event> EventArray;
	public SparseArray<MemberShip> MemberShipArray;
	public SparseArray<Relation> RelationArray;
	public String signature = null;
	public String custom_ringtone_uri = null;
	public byte[] icons = null;
	/**
	 * getFieldSet skips an iconId of -1, this field's default.
	 */
	public long iconId = -1;

	public static class Email {
		public long id = -1;
		public int type = 1;
		public String label = "";
		public String emailAdress;

		public Email(final long id, final int type, final String emailAdress) {
			super();
			this.id = id;
			this.type = type;
			this.emailAdress = emailAdress;
			this.label = "";
		}

		/**
		 * The labelled form sets type to 0 and keeps the caller's label.
		 */
		public Email(final long id, final String customlabel, final String emailAddress) {
			super();
			this.id = id;
			this.type = 0;
			this.emailAdress = emailAddress;
			this.label = customlabel;
		}
	}


	public static class Company {
		public long id = -1;
		public int type = 1;
		public String label = "";
		public String companyName;

		public Company(final long id, final int type, final String companyname) {
			super();
			this.id = id;
			this.type = type;
			this.companyName = companyname;
			this.label = "";
		}

		/**
		 * As with Email, a custom label comes with type 0.
		 */
		public Company(final long id, final String label, final String compayname) {
			super();
			this.id = id;
			this.type = 0;
			this.label = label;
			this.companyName = compayname;
		}
	}

	public static class Address {
		public long id = -1;
		public int type = 1;
		public String label = "";
		public String formattedAddress;
		public String country;
		public String countryCode;
		public String postalCode;
		public String region;
		public String city;
		public String street;
		public String poBox;

		public Address(final long id, final int type, final String formattedAddress) {
			super();
			this.id = id;
			this.type = type;
			this.label = "";
			this.formattedAddress = formattedAddress;
		}

		/**
		 * Only the formatted address is set by either constructor; the country, region, city,
		 * street, postal code and PO box fields stay null until assigned.
		 */
		public Address(final long id, final String label, final String formattedAddress) {
			super();
			this.id = id;
			this.type = 0;
			this.label = label;
			this.formattedAddress = formattedAddress;
		}
	}

	public static class IM {
		public long id = -1;
		public int type = 1;
		public String label = "";
		public String Data;
		public int PROTOCOL = 4;
		public String CUSTOM_PROTOCOL = "";

		public IM(final long id, final int type, final String Data) {
			super();
			this.id = id;
			this.type = type;
			this.Data = Data;
		}

		/**
		 * Unlike Email, Company, Address and Event, the labelled IM constructor fixes type at 4,
		 * not 0.
		 */
		public IM(final long id, final String label, final String Data) {
			super();
			this.id = id;
			this.type = 4;
			this.Data = Data;
			this.label = label;
		}

		public void setProtocol(final int protocol) {
			this.PROTOCOL = protocol;
		}

		/**
		 * Stores the custom protocol name and resets PROTOCOL to 4, its default value.
		 */
		public void setProtocol(final String protocol_c) {
			this.CUSTOM_PROTOCOL = protocol_c;
			this.PROTOCOL = 4;
		}
	}

	public static class Website {
		public long id = -1;
		public int type = 1;
		public String label = "";
		public String URL;

		public Website(final long id, final int type, final String URL) {
			super();
			this.id = id;
			this.type = type;
			this.URL = URL;
		}

		/**
		 * The labelled Website constructor leaves type at 1, the same as its default.
		 */
		public Website(final long id, final String label, final String URL) {
			super();
			this.id = id;
			this.type = 1;
			this.label = label;
			this.URL = URL;
		}

	}

	public static class Nickname {
		public long id = -1;
		public int type = 1;
		public String label = "";
		public String name;

		public Nickname(final long id, final int type, final String name) {
			super();
			this.id = id;
			this.type = type;
			this.name = name;
		}

		/**
		 * The labelled Nickname constructor also keeps type 1.
		 */
		public Nickname(final long id, final String label, final String name) {
			super();
			this.id = id;
			this.type = 1;
			this.label = label;
			this.name = name;
		}
	}

	public static class Relation {

		public long id = -1;
		public int type = 6;
		public String label = "";
		public String name;

		public Relation(final long id, final int type, final String name) {
			super();
			this.id = id;
			this.type = type;
			this.name = name;
		}

		/**
		 * The labelled Relation constructor keeps type 6, the same as its default.
		 */
		public Relation(final long id, final String label, final String name) {
			super();
			this.id = id;
			this.type = 6;
			this.name = name;
			this.label = label;
		}
	}

	public static class Event {

		public long id = -1;
		public int type = 3;
		public String label = "";
		public String date;

		public Event(final long id, final int type, final String date) {
			super();
			this.id = id;
			this.type = type;
			this.label = "";
			this.date = date;
		}

		/**
		 * Event defaults to type 3, but its labelled constructor sets 0.
		 */
		public Event(final long id, final String label, final String date) {
			super();
			this.id = id;
			this.type = 0;
			this.label = label;
			this.date = date;
		}
	}

	/**
	 * Carries only an id and a group row id; it has no type or label.
	 */
	public static class MemberShip {
		public long id = -1;
		public String group_row_id;

		public MemberShip(final long id, final String group_row_id) {
			this.id = id;
			this.group_row_id = group_row_id;
		}
	}

}
