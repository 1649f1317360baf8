package com.adventnet.servicedesk.common;

/** A field (column) of a request form and whether it must be filled. */
public class FieldDetail {

	private String name;
	private boolean mandatory;

	public FieldDetail(String name, boolean mandatory) {
		this.name = name;
		this.mandatory = mandatory;
	}

	public String getName() {
		return name;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}
}
