/*
 * Holds one country entry: its name, dialing number and sort key, plus simpleCountryNumber, which
 * is the number with hyphens and whitespace removed ("1-268 4" becomes "12684"), or null when the
 * number is null.
 */
package com.norleto.start.domain;

public class CountryModel {
	
	public String countryName;
	public String countryNumber;
	public String countrySortKey;
	public String simpleCountryNumber;
	
	public CountryModel(String countryName, String countryNumber, String countrySortKey) {
		this.countryName = countryName;
		this.countryNumber = countryNumber;
		this.countrySortKey = countrySortKey;
		if (countryNumber != null) {
			this.simpleCountryNumber = countryNumber.replaceAll("\\-|\\s","");
		}
	}
	
}
