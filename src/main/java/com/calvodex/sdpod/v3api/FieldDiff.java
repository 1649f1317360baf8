package com.calvodex.sdpod.v3api;

/** One changed field: its name and its value before and after. */
public class FieldDiff {
	private String fieldName;
	private Object oldValue;
	private Object newValue;

	public FieldDiff(String fieldName, Object oldValue, Object newValue) {
		this.fieldName = fieldName;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getFieldName() {
		return fieldName;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}
}
