package com.calvodex.servicedesk.actionplugin.project;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIServlet;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Actions on projects.
 */
public class ProjectActionExecutor extends ActionExecutor {

	public ProjectActionExecutor(String moduleName) {
		super(moduleName);
	}

	/** The project as the v3 API gives it to the current user, or null. */
	public JSONObject fetchEntityAsJSON(Long projectId, HashMap additionalParams) {
		return fetchThroughAPI("project", projectId);
	}

	protected JSONObject fetchOldDataObjectAsJSON(DataObject oldDO, String projectId) {
		return rowAsJSON(oldDO.getFirstRow("ProjectDetails"));
	}

	/** The record of the v3 entity as the current user gets it, or null. */
	public static JSONObject fetchThroughAPI(String entityName, Long id) {
		APIRequest request = new APIRequest();
		request.entity = Entity.getByName(entityName);
		request.entityId = id;
		request.operation = EntityOperation.GET;
		request.userId = ServiceDeskUtil.getInstance().getUserId();
		request.inputData = new InputData(null, request.entity, id);
		EntityOrRelationshipResponse er = APIServlet.execute(request);
		return er.getHttpStatus() == 200 ? (JSONObject) er.getData() : null;
	}

	/** The row's columns and values. */
	public static JSONObject rowAsJSON(Row row) {
		JSONObject json = new JSONObject();
		for (String column : row == null ? new ArrayList<String>() : row.getColumns()) {
			json.put(column, row.get(column));
		}
		return json;
	}
}
