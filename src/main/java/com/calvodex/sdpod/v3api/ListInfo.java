/*
 * Wraps the list_info JSON and reads each setting from it afresh on every call, so edits made
 * through getListInfo() show up in later getters. A null input becomes an empty object, so every
 * getter then returns its default.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.rule.Rule;

import java.util.ArrayList;
import java.util.Collection;
import org.json.JSONArray;
import org.json.JSONObject;

/** The list_info of a list request: row_count, start_index, sort_field, sort_order, search_criteria, fields_required. */
public class ListInfo {

	private JSONObject listInfo;

	public ListInfo(JSONObject listInfo) {
		this.listInfo = listInfo == null ? new JSONObject() : listInfo;
	}

	public JSONObject getListInfo() {
		return listInfo;
	}

	public Integer getRowCount() {
		// An absent key gives null, not 0; getInt throws when the value is not a number.
		return listInfo.has("row_count") ? listInfo.getInt("row_count") : null;
	}

	public Integer getStartIndex() {
		return listInfo.has("start_index") ? listInfo.getInt("start_index") : null;
	}

	public String getSortField() {
		return listInfo.optString("sort_field", null);
	}

	public String getSortOrder() {
		// An absent sort_order is read as ascending.
		return listInfo.optString("sort_order", "asc");
	}

	/** Read afresh on each call, so a hook that edits search_criteria is seen. */
	public Rule getSearchRule() {
		return Rule.parse(listInfo.opt("search_criteria"));
	}

	public Collection<String> getRequiredFields() {
		JSONArray fields = listInfo.optJSONArray("fields_required");
		if (fields == null) {
			// Null means no field list was given, which differs from an empty list.
			return null;
		}
		Collection<String> names = new ArrayList<String>();
		for (int i = 0; i < fields.length(); i++) {
			names.add(fields.getString(i));
		}
		return names;
	}
}
