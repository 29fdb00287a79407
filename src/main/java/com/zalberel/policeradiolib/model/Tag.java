/*
 * Plain holder of a label, its text and an integer order, with getters and setters and no checks.
 */
package com.zalberel.policeradiolib.model;

public class Tag {

	private String label;
	private String text;
	private int order;

	public String getLabel() {
		return label;
	}
	
	public void setOrder(int order) {
		this.order = order;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getOrder() {
		return order;
	}

}
