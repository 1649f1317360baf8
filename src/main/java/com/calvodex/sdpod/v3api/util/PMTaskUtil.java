/*
 * Turns a maintenance schedule into a real request. The schedule's SWorkOrder row is read and
 * checked, a new request bean is filled from that row, and the bean is added through APIServlet as
 * an internal request by the system user. Validation failures are logged and then rethrown. A
 * class registered as PMTASK_UTIL can add checks, bean fields and log messages through the
 * protected hooks.
 */
package com.calvodex.sdpod.v3api.util;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.*;
import com.adventnet.servicedesk.*;
import com.adventnet.servicedesk.utils.*;
import com.calvodex.sdpod.v3api.*;
import com.calvodex.sdpod.v3api.bean.*;
import com.calvodex.sdpod.v3api.entity.*;
import java.util.logging.*;
import org.json.*;

/** Scheduled requests (PM tasks): the request of a schedule is made from its SWorkOrder row. */
public class PMTaskUtil {

	private static Logger logger = Logger.getLogger(PMTaskUtil.class.getName());
	private static PMTaskUtil instance;

	public static synchronized PMTaskUtil getInstance() {
		if (instance == null) {
			Object util = ServiceDeskUtil.getUtilClassInstance("PMTASK_UTIL", null);
			// A class registered under PMTASK_UTIL replaces this one; the choice is made once and
			// then kept.
			instance = util == null ? new PMTaskUtil() : (PMTaskUtil) util;
		}
		return instance;
	}

	public SelectQueryImpl getSReqSelectQuery(Long sReqID) throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SWorkOrder"));
		sq.addSelectColumn(Column.getColumn("SWorkOrder", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), sReqID, QueryConstants.EQUAL));
		return sq;
	}

	/** The schedule's data once its checks pass; else ServiceDeskException, logged. */
	public DataObject validateMaintenanceSchedule(Long sReqID) throws Exception {
		DataObject sReqDO = DataAccessUtil.getInstance().get(getSReqSelectQuery(sReqID));
		try {
			// An id with no SWorkOrder row raises the error here, so every caller that gets a
			// DataObject back gets one that holds the row.
			if (!sReqDO.containsTable("SWorkOrder")) {
				throw new ServiceDeskException("No scheduled request " + sReqID);
			}
			validateAndHandleMaintenanceSchedule(sReqID, sReqDO);
		} catch (ServiceDeskException e) {
			String message = getErrorLogMessage(sReqID, e.getErrorCode(), null);
			// getErrorLogMessage is given null here, so unless a subclass returns its own text,
			// the exception's own message is logged.
			logger.log(Level.SEVERE, message == null ? e.getMessage() : message);
			throw e;
		}
		return sReqDO;
	}

	protected void validateAndHandleMaintenanceSchedule(Long sReqID, DataObject sReqDO) throws Exception {
	}

	/** Adds the schedule's request, as the system user; returns its id. */
	public Long executeMaintenance(Long sReqID) throws Exception {
		DataObject sReqDO = validateMaintenanceSchedule(sReqID);
		APIRequest request = new APIRequest();
		request.entity = Entity.getByName("request");
		request.operation = EntityOperation.ADD;
		request.userId = ServiceDeskUtil.getInstance().getSystemUser();
		request.isInternalReq = true;
		WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(request.entity);
		getModifiedBeanForSReq(sReqDO, woBean, new JSONObject());
		request.inputData = new InputData(new JSONObject().put("request", woBean), request.entity, null);
		// Any status other than 200 turns the APIResult's JSON into the exception message.
		if (APIServlet.execute(request).getHttpStatus() != 200) {
			throw new ServiceDeskException(request.er.getResultJSON(request.operation).toString());
		}
		return ((JSONObject) request.er.getData()).getLong("id");
	}

	/** The request's subject, template, site and requester are the schedule's. */
	protected void getModifiedBeanForSReq(DataObject sReqDO, WorkOrder woBean, JSONObject templateFields) throws Exception {
		Row row = sReqDO.getFirstRow("SWorkOrder");
		woBean.put("subject", row.get("TITLE"));
		// Pairs of bean key and SWorkOrder column; a row with TEMPLATEID 3 and no SITEID puts
		// template {id: 3} on the bean and no site.
		String[] refs = {"template", "TEMPLATEID", "site", "SITEID", "requester", "REQUESTERID"};
		for (int i = 0; i < refs.length; i += 2) {
			if (row.get(refs[i + 1]) != null) {
				woBean.put(refs[i], new JSONObject().put("id", row.get(refs[i + 1])));
			}
		}
	}

	public String getErrorLogMessage(Long sReqID, int errorCode, String identifiedErrorMsg) {
		return identifiedErrorMsg;
	}
}
