/*
 * Holds a title, a list index and a two-letter country code. It turns the code into a display name
 * and a flag drawable through two static tables built once when the class loads. Both tables use
 * the same twenty keys, so a code has a name exactly when it has a flag; any other code falls back
 * to the code itself and the unknown-flag drawable.
 */
package com.zalberel.policeradiolib.model;

import com.zalberel.scanner50.R;

import java.util.HashMap;
import java.util.Map;

public class CountryInfo {
	
	/**
	 * Lookups are case-sensitive and use the keys as written, so "UK" matches but "uk" or "GB"
	 * does not.
	 */
	private static Map<String, String> countryNames = buildCountryNames(); 
	private static Map<String, Integer> countryFlags = buildFlagResources();
	
	private String title;
	private String countryCode;
	
	private int index;

	public String getTitle() {
		return title;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Example: "DE" gives "Germany", "FR" gives "FR", and a null code returns null.
	 */
	public String getCountryName() {
		String name = countryNames.get(countryCode);
		if (name != null) {
			return name;
		} else {
			return countryCode;
		}
	}
	
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Example: "CH" gives flag_switzerland, while a null or unlisted code gives flag_unknown.
	 */
	public int getFlagResource() {
		Integer flag = countryFlags.get(countryCode);
		if (flag != null) {
			return flag;
		} else { 
			return R.drawable.flag_unknown;
		}
	}
	
	/**
	 * A key added here needs a matching entry in buildFlagResources, or the code gets a name but
	 * the unknown flag.
	 */
	private static Map<String, String> buildCountryNames() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("AT", "Austria"); 
		map.put("AU", "Australia");
		map.put("BE", "Belgium");
		map.put("BH", "Bahrain");
		map.put("BR", "Brazil");
		map.put("CA", "Canada");
		map.put("CL", "Chile");
		map.put("DE", "Germany");
		map.put("IE", "Ireland");
		map.put("IL", "Israel");
		map.put("IT", "Italy");
		map.put("JP", "Japan");
		map.put("NL", "Netherlands");
		map.put("NZ", "New Zealand");
		map.put("NO", "Norway");
		map.put("SI", "Slovenia");
		map.put("ES", "Spain");
		map.put("CH", "Switzerland");
		map.put("UK", "United Kingdom");
		map.put("US", "United States");
		return map;
	}
	
	private static Map<String, Integer> buildFlagResources() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put("AT", R.drawable.flag_austria);
		map.put("AU", R.drawable.flag_australia);
		map.put("BE", R.drawable.flag_belgium);
		map.put("BH", R.drawable.flag_bahrain);
		map.put("BR", R.drawable.flag_brazil);
		map.put("CA", R.drawable.flag_canada);
		map.put("CL", R.drawable.flag_chile);
		map.put("DE", R.drawable.flag_germany);
		map.put("IE", R.drawable.flag_ireland);
		map.put("IL", R.drawable.flag_israel);
		map.put("IT", R.drawable.flag_italy);
		map.put("JP", R.drawable.flag_japan);
		map.put("NL", R.drawable.flag_netherlands);
		map.put("NZ", R.drawable.flag_new_zealand);
		map.put("NO", R.drawable.flag_norway);
		map.put("SI", R.drawable.flag_slovenia);
		map.put("ES", R.drawable.flag_spain);
		map.put("CH", R.drawable.flag_switzerland);
		map.put("UK", R.drawable.flag_uk);
		map.put("US", R.drawable.flag_usa);
		return map;
	}
}
