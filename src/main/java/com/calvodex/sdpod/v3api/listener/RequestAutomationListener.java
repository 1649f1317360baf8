/*
 * Splits its work across the two listener hooks. Before an update commits, it saves the request's
 * WorkOrder rows; after the commit, it passes them with a fresh read to the triggers.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;

/** A request added gets its technician from the auto-assign rules; then, as after an update (with the old values), the custom triggers of its account run. */
public class RequestAutomationListener implements EntityListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		// Only an update stores "oldWorkOrder"; for an add nothing is saved, so the triggers get
		// whatever the request holds under that key.
		if (event.getType() == EventType.UPDATE) {
			event.request.setTransientValue("oldWorkOrder", workOrder(event.request.entityId));
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		if (event.getType() == EventType.DELETE) {
			return;
		}
		Long woId = event.new_beanobj.getId();
		// Assignment runs before the re-read below, so any change it writes is in the rows the
		// triggers receive.
		if (event.getType() == EventType.ADD) {
			((TechAutoAssignUtil) ServiceDeskUtil.getUtilClassInstance("TECHAUTOASSIGN_UTIL", null)).assignTechnician(woId);
		}
		DataObject wo = workOrder(woId);
		RequestActionExecutionUtil util = (RequestActionExecutionUtil) ServiceDeskUtil.getUtilClassInstance("REQUEST_ACTION_EXECUTION_UTIL", null);
		// Triggers are chosen for the site of the work order.
		DataObject triggers = util.getActionTriggerDO("Request", MSPDeskUtil.getInstance().getSiteForWorkOrder(woId));
		ActionExecutor.getExecutor("request").invokeTriggers(woId, triggers, (DataObject) event.request.getTransientValue("oldWorkOrder"), wo);
	}

	private static DataObject workOrder(Long woId) throws Exception {
		return DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
	}
}
