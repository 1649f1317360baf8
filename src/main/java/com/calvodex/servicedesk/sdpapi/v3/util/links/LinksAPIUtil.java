/*
 * getRequestLinks reads the WorkOrder row with its left-joined account mapping and state rows,
 * checks whether the current user is a technician, and passes both to getRequestLinksDetails. A
 * non-technician gets an empty array; a technician gets "edit" with put, then one "execute_menu"
 * post link per menu the request action executor allows for this request.
 */
package com.calvodex.servicedesk.sdpapi.v3.util.links;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.*;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import java.util.*;
import org.json.*;

/** The links of a request: the actions the current user may take on it, [{name, method}] (a custom menu's with its "menu": {id, name}). */
public class LinksAPIUtil {

	protected LinksAPIUtil() {
	}

	/** The request's links, read with its account mapping and state. */
	public JSONArray getRequestLinks(WorkOrder woBean) throws Exception {
		String[] woId = {"WORKORDERID"};
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
		for (String table : new String[]{"WorkOrderAccountMapping", "WorkOrderStates"}) {
			// Left joins keep the request even when it has no account mapping or state row.
			sq.addJoin(new Join("WorkOrder", table, woId, woId, Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn(table, "*"));
		}
		sq.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woBean.getId(), QueryConstants.EQUAL));
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		return getRequestLinksDetails(woBean.getId(), ServiceDeskUtil.getInstance().isTechnicianCheck(userId), userId, DataAccessUtil.getInstance().get(sq), woBean);
	}

	public JSONArray getRequestLinksDetails(Long woId, boolean isTech, Long userId, DataObject woDO, WorkOrder woBean) throws Exception {
		JSONArray links = new JSONArray();
		if (isTech) {
			addEntryForJSONObject("edit", "put", links);
			// The request id goes in a mutable HashMap copy of the immutable Map.of; getJSONArray
			// throws if the reply has no "menus".
			for (Object menu : ActionExecutor.getExecutor("request").getAllowedMenus(new HashMap(Map.of("request_id", woId))).getJSONArray("menus")) {
				// Only the menu's id and name are copied, e.g. {"id": 3, "name": "Escalate",
				// "extra": …} becomes {"id": 3, "name": "Escalate"}.
				links.put(new JSONObject().put("name", "execute_menu").put("method", "post").put("menu", new JSONObject((JSONObject) menu, "id", "name")));
			}
		}
		return links;
	}

	protected void addEntryForJSONObject(String linkName, String method, JSONArray links) {
		links.put(new JSONObject().put("name", linkName).put("method", method));
	}
}
