/*
 * Parses input_data once: a null string counts as {}, and a missing operation or details becomes
 * an empty object, while list_info stays null when absent, letting validation skip list checks.
 */
package com.calvodex.servicedesk.sdpapi.v2.form;

import org.json.JSONObject;

/** The input of a v2 API call: input_data {"operation": {"details": {...}, "list_info": {...}}}. */
public class SDPAPIForm {

	private JSONObject details;
	private JSONObject listInfo;

	public SDPAPIForm(String inputData) {
		// Malformed JSON throws here.
		JSONObject operation = new JSONObject(inputData == null ? "{}" : inputData).optJSONObject("operation", new JSONObject());
		details = operation.optJSONObject("details", new JSONObject());
		listInfo = operation.optJSONObject("list_info");
	}

	public JSONObject getDetails() {
		return details;
	}

	public JSONObject getListInfoJson() {
		return listInfo;
	}

	public void setListInfoJson(JSONObject listInfo) {
		this.listInfo = listInfo;
	}
}
