/*
 * Converts field values between the JSON form of the API and the stored form, choosing the
 * conversion by the field's type. valueOf turns incoming values into stored ones and reports a bad
 * value as 4001, while toJSON goes the other way. dateTime builds the JSON for a date.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONObject;

/** Conversion of a field's value between its JSON form and its stored form. */
public class FieldTypes {

	/** The stored value of a JSON value; 4001 on the field when the value does not fit its type. */
	public static Object valueOf(Field field, Object value) throws SDPAPIException {
		// Java null and JSON null both mean no value.
		if (value == null || JSONObject.NULL.equals(value)) {
			return null;
		}
		// Parse and cast failures are caught below and reported as 4001 on the field.
		try {
			switch (field.getFieldType()) {
				case LONG:
					return Long.valueOf(value.toString().trim());
				case DOUBLE:
					return Double.valueOf(value.toString().trim());
				case BOOLEAN:
					// Only real Booleans or the words true and false are accepted; "yes" or 1
					// breaks out to the 4001.
					if (value instanceof Boolean || "true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString())) {
						return Boolean.valueOf(value.toString());
					}
					break;
				case DATETIME:
				case REFERENCE:
					// A date object gives its "value" and a reference object its "id", so {"id":
					// "12"} stores 12.
					Object v = value instanceof JSONObject ? ((JSONObject) value).opt(field.getFieldType() == FieldType.DATETIME ? "value" : "id") : value;
					return v == null || JSONObject.NULL.equals(v) ? null : Long.valueOf(v.toString().trim());
				case TIME:
					JSONObject t = (JSONObject) value;
					// {"hours": 1, "minutes": 30} becomes 90 minutes, or 5400000 ms; a value that
					// is not an object fails the cast and gives 4001.
					return (t.optLong("hours") * 60 + t.optLong("minutes")) * 60000L;
				case JSON:
					return new JSONObject(value.toString()).toString();
				default:
					// String types refuse objects and arrays, which fall through to the 4001.
					if (!(value instanceof JSONObject || value instanceof JSONArray)) {
						return value.toString();
					}
			}
		} catch (RuntimeException e) {
			// not a value of the field's type
		}
		throw new SDPAPIException(4001, field.getName());
	}

	public static JSONObject dateTime(long ms) {
		// The display text uses the JVM's default time zone and locale.
		return new JSONObject().put("value", String.valueOf(ms)).put("display_value", new SimpleDateFormat("MMM d, yyyy hh:mm a").format(new Date(ms)));
	}

	/** The JSON value of a stored value. */
	public static Object toJSON(Field field, Object value) {
		if (value == null) {
			return null;
		}
		switch (field.getFieldType()) {
			case LONG:
			case DOUBLE:
				// A number kept as text comes back as a Double, so "5" becomes 5.0.
				return value instanceof Number ? value : Double.valueOf(value.toString());
			case DATETIME:
				return dateTime(((Number) value).longValue());
			case TIME:
				// The reverse of TIME: 5400000 ms is 90 minutes, giving hours "1" and minutes "30"
				// as strings.
				long minutes = ((Number) value).longValue() / 60000L;
				return new JSONObject().put("hours", String.valueOf(minutes / 60)).put("minutes", String.valueOf(minutes % 60));
			case REFERENCE:
				return EntityBeanUtil.getTempObject(field.getRefEntity() == null ? null : field.getRefEntity().getName(), Long.valueOf(value.toString()));
			default:
				return value;
		}
	}
}
