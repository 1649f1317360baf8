/*
 * Runs when a purchase approval level or approval is added or updated. It stores the path's
 * purchase order id as a transient value, then passes the record to PurchaseApprovalValidator,
 * choosing the method by entity name.
 */
package com.calvodex.servicedesk.purchase.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.Map;

/**
 * Validator of the purchase_approval_level and purchase_approval entities: hands the record to the
 * PurchaseApprovalValidator, with the purchase order of the path as approval_module_id.
 */
public class PurchaseApprovalEntityValidator extends DefaultEntityValidator {

	public PurchaseApprovalEntityValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// Set before dispatch because validateApprovalLevel reads it; with no purchase_order in
		// the path the value is null and the level check is skipped.
		apiRequest.setTransientValue("approval_module_id", APIFrameworkUtil.getEntityIDMap(apiRequest).get("purchase_order"));
		if ("purchase_approval".equals(entity.getName())) {
			PurchaseApprovalValidator.getInstance().validateApproval(diff, currentBean, apiRequest);
		} else {
			PurchaseApprovalValidator.getInstance().validateApprovalLevel(diff, currentBean, apiRequest);
		}
		// Refusals arrive as SDPAPIException thrown by PurchaseApprovalValidator; any call that
		// gets this far returns true.
		return true;
	}
}
