package com.calvodex.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;

/**
 * Checks on requests and on what is associated with them.
 */
public class WorkOrderAuthorizationUtil {

	private static WorkOrderAuthorizationUtil instance = null;

	/** The class registered as WorkOrderAuthorizationUtil, else this one. */
	public static synchronized WorkOrderAuthorizationUtil getInstance() {
		if (instance == null) {
			Object util = ServiceDeskUtil.getUtilClassInstance("WorkOrderAuthorizationUtil", null);
			instance = util == null ? new WorkOrderAuthorizationUtil() : (WorkOrderAuthorizationUtil) util;
		}
		return instance;
	}

	/** The request must exist and not be in the trash; unless skipAuth, only technicians associate. */
	public void validateAssociateInput(String urlName, String entityName, Long woID, Long assocID, Boolean skipAuth) throws Exception {
		Row woRow = DBUtilities.getInstance().getTheFirstRow("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL));
		if (woRow == null || Boolean.TRUE.equals(woRow.get("IS_TRASHED"))) {
			throw new SDPAPIException(4001, "request");
		}
		if (!Boolean.TRUE.equals(skipAuth) && !ServiceDeskUtil.getInstance().isTechnician()) {
			throw new SDPAPIException(4002, entityName);
		}
	}
}
