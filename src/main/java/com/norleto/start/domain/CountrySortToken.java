/*
 * Holds the spelling forms used for sorting, each starting empty rather than null.
 */
package com.norleto.start.domain;

public class CountrySortToken {
	
	/**简拼*/
	public String simpleSpell = "";
	
	/**全拼*/
	public String wholeSpell = "";
	
	/**具体汉字*/
	public String chName = "";
	
}
