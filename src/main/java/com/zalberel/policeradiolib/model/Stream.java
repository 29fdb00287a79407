/*
 * Holds the title, address and contact details of one stream, plus an optional latitude and
 * longitude, through plain setters and getters with no checks.
 */
package com.zalberel.policeradiolib.model;

import java.io.Serializable;

/**
 * A single stream of a feed with its location details
 */
public class Stream
		implements Serializable {

	private String title;
	private String subtitle;
	private String address;
	private String city;
	private String state;
	private String country;
	private String zip;
	private String phone;
	private String website;
	private double latitude;
	/**
	 * The coordinate doubles default to 0.0, so these flags, set only by the two setters, are what
	 * tell a real 0.0 from an unset value.
	 */
	private boolean hasLatitude;
	private double longitude;
	private boolean hasLongitude;
	
	public String getTitle() {
		return title;
	}

	/**
	 * Any value is accepted; no range check is made.
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
		hasLatitude = true;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}
	
	public void setLongitude(double longitude) {
		this.longitude = longitude;
		hasLongitude = true;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}
	
	/**
	 * Returns 0.0 when never set, so check hasCoordinates first.
	 */
	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}

	/**
	 * True only after both setLatitude and setLongitude have been called; setting one alone still
	 * gives false.
	 */
	public boolean hasCoordinates() {
		return hasLatitude && hasLongitude;
	}

}
