/*
 * Manages scheduled requests kept in SWorkOrder. getInstance resolves one shared instance, either
 * a registered util or this default class. runOrResume either executes the schedule at once, or
 * validates it and then clears its suspension. Suspending and resuming set IS_SUSPENDED and
 * SUSPEND_REASON through a single update query.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.*;
import com.adventnet.servicedesk.*;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.message.*;
import com.calvodex.sdpod.v3api.util.*;

/** Scheduled requests (SWorkOrder): run now, suspended and resumed. */
public class RequestMaintenanceUtil {

	private static RequestMaintenanceUtil instance;

	/**
	 * Synchronized, so concurrent first calls create only one instance.
	 */
	public static synchronized RequestMaintenanceUtil getInstance() {
		if (instance == null) {
			Object util = ServiceDeskUtil.getUtilClassInstance("REQUEST_MAINTENANCE_UTIL", null);
			// A registered util must be a RequestMaintenanceUtil or a subclass, or the cast fails.
			instance = util == null ? new RequestMaintenanceUtil() : (RequestMaintenanceUtil) util;
		}
		return instance;
	}

	/** Runs the schedule now, or resumes it once its checks pass; a refusal becomes a failed message. */
	public EntityMessages runOrResume(Long sReqId, boolean resume) throws Exception {
		EntityMessages em = new EntityMessages();
		try {
			if (resume) {
				// Validation runs first; if it throws, the schedule stays suspended.
				PMTaskUtil.getInstance().validateMaintenanceSchedule(sReqId);
				// Resuming also sets the reason to null.
				handleMaintenanceSuspendResume(sReqId, false, null);
			} else {
				PMTaskUtil.getInstance().executeMaintenance(sReqId);
			}
		} catch (ServiceDeskException e) {
			// Only ServiceDeskException becomes a failed message, and any other exception
			// propagates. The handler is protected so a subclass can shape the message.
			handleMaintenanceServiceDeskException(em, e);
		}
		return em;
	}

	protected void handleMaintenanceServiceDeskException(EntityMessages em, ServiceDeskException exception) {
		em.addLocalizedMesasge(MessageType.FAILED, exception.getMessage());
	}

	public void handleMaintenanceSuspendResume(Long sReqId, boolean suspend, String reason) throws Exception {
		UpdateQueryImpl query = new UpdateQueryImpl("SWorkOrder");
		query.setUpdateColumn("IS_SUSPENDED", suspend);
		query.setUpdateColumn("SUSPEND_REASON", reason);
		// If no work order has that id, the update changes nothing.
		query.setCriteria(new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), sReqId, QueryConstants.EQUAL));
		DataAccessUtil.getInstance().update(query);
	}
}
