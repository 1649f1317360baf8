/*
 * Handles actions on requests. The record as the current user sees it comes from the v3 API, and
 * the values before an update come from the WorkOrder row of the old data object. The menus
 * offered on a request are filtered by its template and account through the shared
 * RequestActionExecutionUtil.
 */
package com.calvodex.servicedesk.actionplugin.workorder;

import com.adventnet.ds.query.*;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.*;
import com.adventnet.servicedesk.utils.*;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.project.ProjectActionExecutor;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import java.util.HashMap;
import java.util.logging.*;
import org.json.*;

/** Actions (custom menus and triggers) on requests. */
public class WorkorderActionExecutor extends ActionExecutor {

	private static Logger logger = Logger.getLogger(WorkorderActionExecutor.class.getName());

	public WorkorderActionExecutor(String moduleName) throws Exception {
		super(moduleName);
	}

	public JSONObject fetchEntityAsJSON(Long woId, HashMap additionalParams) {
		return ProjectActionExecutor.fetchThroughAPI("request", woId);
	}

	protected JSONObject fetchOldDataObjectAsJSON(DataObject oldWODO, String requestID) {
		// Only the first WorkOrder row is read. Its column names become the keys that the trigger
		// diff compares between the old and new values.
		return ProjectActionExecutor.rowAsJSON(oldWODO.getFirstRow("WorkOrder"));
	}

	/** {"menus"}: the menus of the request "request_id": of its template, and of its account or of none. */
	public JSONObject getAllowedMenus(HashMap additionalParams) {
		JSONArray allowed = new JSONArray();
		try {
			Row wo = DBUtilities.getInstance().getTheFirstRow("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), additionalParams.get("request_id"), QueryConstants.EQUAL));
			Long accountId = MSPDeskUtil.getInstance().getWOAccountId(wo.getLong("WORKORDERID"));
			RequestActionExecutionUtil util = (RequestActionExecutionUtil) ServiceDeskUtil.getUtilClassInstance("REQUEST_ACTION_EXECUTION_UTIL", null);
			for (Object menu : util.getAllMenuDetails().getJSONArray("menus")) {
				JSONObject m = (JSONObject) menu;
				// The template and account are read once, before the loop, and every menu is
				// tested against the same pair.
				if (util.isMenuOfService(m, wo.getLong("TEMPLATEID"), accountId)) {
					allowed.put(m);
				}
			}
		} catch (Exception e) {
			// Any exception while reading the request or the menus is only logged. The caller then
			// gets the menus gathered before the failure, possibly none, instead of an exception.
			logger.log(Level.SEVERE, "Cannot list the request's menus", e);
		}
		return new JSONObject().put("menus", allowed);
	}
}
