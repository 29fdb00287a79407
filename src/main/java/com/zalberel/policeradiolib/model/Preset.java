/*
 * Plain holder of a key, a value and an integer position; the key can be set but has no getter
 * here.
 */
package com.zalberel.policeradiolib.model;

public class Preset {

	private String key;
	private String value;
	private int position;

	public String getValue() {
		return value;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getPosition() {
		return position;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
