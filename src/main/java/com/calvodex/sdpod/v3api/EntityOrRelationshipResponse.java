/*
 * Collects the data and EntityMessages of one API reply and turns them into an HTTP status and a
 * JSON body; APIServlet sets the status from getHttpStatus before it writes getResultJSON.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.ArrayList;
import java.util.List;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/** The reply to one API request: data under a name (one record, or a list with its list_info) and the statuses. */
public class EntityOrRelationshipResponse {

	private String name;
	private Object data;
	private JSONObject listInfo;
	private List<EntityMessages> messages = new ArrayList<EntityMessages>();

	public EntityOrRelationshipResponse(String name) {
		this.name = name;
	}

	/** A JSONObject for one record, a JSONObject[] for a list. */
	public void setData(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	public void setListInfo(JSONObject listInfo) {
		this.listInfo = listInfo;
	}

	public void addMessages(EntityMessages em) {
		messages.add(em);
	}

	public int getHttpStatus() {
		boolean anySuccess = false;
		int failure = HttpServletResponse.SC_OK;
		for (EntityMessages em : messages) {
			anySuccess |= !em.isFailed();
			failure = failure == HttpServletResponse.SC_OK ? em.getHttpStatus() : failure;
		}
		// The status is 200 when any message succeeded or none was added; otherwise it is the
		// first non-200 status among the messages, e.g. failures of 404 then 400 give 404.
		return anySuccess || messages.isEmpty() ? HttpServletResponse.SC_OK : failure;
	}

	public JSONObject getResultJSON(EntityOperation operation) {
		JSONObject result = new JSONObject();
		JSONArray statuses = new JSONArray();
		for (EntityMessages em : messages) {
			statuses.put(em.toJSON());
		}
		// With no messages added, one default EntityMessages entry is written, so response_status
		// is never empty.
		if (statuses.isEmpty()) {
			statuses.put(new EntityMessages().toJSON());
		}
		if (data instanceof Object[]) {
			result.put(name, new JSONArray(data));
			if (listInfo != null) {
				result.put("list_info", listInfo);
			}
			result.put("response_status", statuses);
		} else {
			if (data != null) {
				result.put(name, data);
			}
			// A single status is written as an object and several as an array; list replies always
			// use an array.
			result.put("response_status", statuses.length() == 1 ? statuses.get(0) : statuses);
		}
		return result;
	}
}
