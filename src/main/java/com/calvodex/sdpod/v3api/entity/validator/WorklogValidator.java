package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

/**
 * Validator of work logs: a new work log is not billable unless said so, which also gives it its
 * charge row (WorkLogCharges), and its billable time is its time spent unless given.
 */
public class WorklogValidator extends DefaultEntityValidator {

	public WorklogValidator(Entity entity) {
		super(entity);
	}

	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		if (diff == null && !currentBean.has("is_billable")) {
			currentBean.put("is_billable", false);
		}
		if (diff == null && !currentBean.has("billable_time") && currentBean.has("time_spent")) {
			currentBean.put("billable_time", currentBean.get("time_spent"));
		}
		// a billable work log without a contract counts against its request's, which its charge keeps
		if (currentBean instanceof MSPWorklogBean && currentBean.optBoolean("is_billable") && ((MSPWorklogBean) currentBean).getContractID() == null) {
			Long requestId = ((MSPWorklogBean) currentBean).getRequestID();
			Long contractId = requestId == null ? null : (Long) DBUtilities.getInstance().getResultObject("WorkOrderBillingDetails", new Criteria(Column.getColumn("WorkOrderBillingDetails", "WORKORDERID"), requestId, QueryConstants.EQUAL), "CONTRACTID");
			if (contractId != null) {
				((MSPWorklogBean) currentBean).setAccountcontractID(contractId);
			}
		}
	}
}
