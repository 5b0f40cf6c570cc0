package com.norleto.start.query;

import java.util.ArrayList;
import java.util.List;

/**
 * One searchable form of an entry: type 0 a phone number, 1 the contact name, 2 another name form
 * (pinyin, head chars). getPhonesNumber holds the entry's numbers, added to the result when a name
 * form matches.
 */
public class QueryObject {

	private int type;
	private CharSequence content;
	private List<String> phonesNumber = new ArrayList<String>();

	public QueryObject(int type, CharSequence content) {
		this.type = type;
		this.content = content;
	}

	public int getType() {
		return type;
	}

	public CharSequence getContent() {
		return content;
	}

	/**
	 * True when the content contains the query, ignoring case. A null content or query never
	 * matches.
	 */
	public boolean isEqual(CharSequence query) {
		if (content == null || query == null) {
			return false;
		}
		return content.toString().toLowerCase().contains(query.toString().toLowerCase());
	}

	public List<String> getPhonesNumber() {
		return phonesNumber;
	}

	public void setPhonesNumber(List<String> phonesNumber) {
		this.phonesNumber = phonesNumber;
	}
}
