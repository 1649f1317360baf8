package com.calvodex.servicedesk.purchase.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.Map;

/**
 * Rules of a purchase order's approval levels and approvals, run when one is added or updated (the
 * purchase order's id in the request's transient value approval_module_id). A level number is used
 * once per purchase order, an approver once per level.
 */
public class PurchaseApprovalValidator {

	private static PurchaseApprovalValidator instance = null;

	protected PurchaseApprovalValidator() {
	}

	/** The validator registered under PurchaseApprovalValidator, else this one. */
	public static synchronized PurchaseApprovalValidator getInstance() {
		if (instance == null) {
			Object registered = ServiceDeskUtil.getUtilClassInstance("PurchaseApprovalValidator", null);
			instance = registered == null ? new PurchaseApprovalValidator() : (PurchaseApprovalValidator) registered;
		}
		return instance;
	}

	public void validateApprovalLevel(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		refuseTaken("PurchaseApprovalLevel", "PURCHASEORDERID", (Long) apiRequest.getTransientValue("approval_module_id"), "LEVELNO", currentBean.opt("level"), "LEVELID", currentBean.getId(), "level");
	}

	public void validateApproval(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		EntityBeanObject approver = currentBean.getEntityBeanObject("approver");
		refuseTaken("PurchaseApproval", "LEVELID", APIFrameworkUtil.getEntityIDMap(apiRequest).get("purchase_approval_level"), "APPROVERID", approver == null ? null : approver.getId(), "APPROVALID", currentBean.getId(), "approver");
	}

	// 4001 on the field when another record under the parent holds the value
	private void refuseTaken(String table, String parentColumn, Long parentId, String column, Object value, String keyColumn, Long ownId, String field) throws Exception {
		if (value == null || parentId == null) {
			return;
		}
		Criteria crit = new Criteria(Column.getColumn(table, parentColumn), parentId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL));
		if (ownId != null) {
			crit = crit.and(new Criteria(Column.getColumn(table, keyColumn), ownId, QueryConstants.NOT_EQUAL));
		}
		if (!DataAccessUtil.getInstance().get(table, crit).isEmpty()) {
			throw new SDPAPIException("sdp.admin.api.input.invalid", new Object[]{field}, 4001, field);
		}
	}
}
