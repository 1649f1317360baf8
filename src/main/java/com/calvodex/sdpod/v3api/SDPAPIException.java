package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;

/**
 * A failed v3 API call: a status code (4000 failed, 4001 invalid value, 4002 not authorised,
 * 4007 not found, 4008 not unique, 4012 mandatory field missing), the fields concerned and the
 * message key of ApplicationResources.properties (or a plain message) with its arguments.
 */
public class SDPAPIException extends Exception {

	private int statusCode;
	private List<String> fields;
	private String messageKey;
	private Object[] args;

	public SDPAPIException(int statusCode) {
		this(null, null, statusCode, (List<String>) null);
	}

	public SDPAPIException(int statusCode, String field) {
		this(null, null, statusCode, field == null ? null : Collections.singletonList(field));
	}

	public SDPAPIException(int statusCode, List<String> fields) {
		this(null, null, statusCode, fields);
	}

	public SDPAPIException(String messageKey, int statusCode) {
		this(messageKey, null, statusCode, (List<String>) null);
	}

	public SDPAPIException(String messageKey, int statusCode, String field) {
		this(messageKey, null, statusCode, field == null ? null : Collections.singletonList(field));
	}

	public SDPAPIException(String messageKey, Object[] args, int statusCode, String field) {
		this(messageKey, args, statusCode, field == null ? null : Collections.singletonList(field));
	}

	public SDPAPIException(String messageKey, String arg, int statusCode, String field) {
		this(messageKey, new Object[]{arg}, statusCode, field == null ? null : Collections.singletonList(field));
	}

	private SDPAPIException(String messageKey, Object[] args, int statusCode, List<String> fields) {
		super(messageKey == null ? "sdp.api.v3.error." + statusCode : messageKey);
		this.messageKey = messageKey;
		this.args = args;
		this.statusCode = statusCode;
		this.fields = fields == null ? new ArrayList<String>() : new ArrayList<String>(fields);
	}

	public int getStatusCode() {
		return statusCode;
	}

	public List<String> getFields() {
		return fields;
	}

	/** The message in the default locale; without a key, the text of the status code naming the fields. */
	public String getLocalizedMessage() {
		SDResourceBundle bundle = SDResourceBundle.getDefaultLocaleResourceBundle();
		if (messageKey != null) {
			return args == null ? bundle.getString(messageKey) : bundle.getString(messageKey, args);
		}
		return bundle.getString("sdp.api.v3.error." + statusCode, String.join(", ", fields));
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject().put("status_code", statusCode).put("type", "failed").put("message", getLocalizedMessage());
		if (fields.size() == 1) {
			json.put("field", fields.get(0));
		} else if (!fields.isEmpty()) {
			json.put("fields", fields);
		}
		return json;
	}
}
