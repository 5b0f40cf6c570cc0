package com.norleto.start.query;

import java.util.ArrayList;
import java.util.List;

/**
 * One search: the texts to look for and a bit mask of what to match them against (0x1 number,
 * 0x10 name, 0x100 pinyin, 0x1000 head chars).
 */
public class QueryCondition {

	private int queryType;
	private List<CharSequence> conditions = new ArrayList<CharSequence>();

	public QueryCondition() {
	}

	public int getQueryType() {
		return queryType;
	}

	public void setQueryType(int queryType) {
		this.queryType = queryType;
	}

	public List<CharSequence> getConditions() {
		return conditions;
	}

	public void setConditions(List<CharSequence> conditions) {
		this.conditions = conditions;
	}
}
