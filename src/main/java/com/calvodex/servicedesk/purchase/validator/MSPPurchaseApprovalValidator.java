/*
 * Adds an account check to purchase order approval validation: after the inherited checks run,
 * adding an approver fails unless that user may act for the purchase order's account. The
 * approver's id comes from the bean, and the purchase order id from a transient value on the API
 * request, so the request must carry "approval_module_id".
 */
package com.calvodex.servicedesk.purchase.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Map;

public class MSPPurchaseApprovalValidator extends PurchaseApprovalValidator {
	private static MSPPurchaseApprovalValidator msppurchaseApprovalValidator = null;

	protected MSPPurchaseApprovalValidator() {
	}

	/**
	 * The first call creates the shared instance, and later calls return that same object.
	 */
	public static PurchaseApprovalValidator getInstance() {
		if(msppurchaseApprovalValidator == null) {
			msppurchaseApprovalValidator = new MSPPurchaseApprovalValidator();
		}
		return msppurchaseApprovalValidator;
	}

	@Override
	public void validateApprovalLevel(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		super.validateApprovalLevel(diff, currentBean, apiRequest);
	}

	@Override
	public void validateApproval(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		super.validateApproval(diff, currentBean, apiRequest);
		// Only approver additions get the account check; other operations pass with just the
		// inherited rules.
		if(apiRequest.operation.equals(EntityOperation.ADD)) {
			Long userId = currentBean.getJSONObject("approver").getLong("id");
			Long poId = (Long) apiRequest.getTransientValue("approval_module_id");
			Long accountId = MSPDeskUtil.getInstance().getPOAccountId(poId);
			// Purchase orders owned by the MSP organization itself impose no account restriction.
			if (!AccountUtil.getInstance().isMSPOrganization(accountId)) {
				boolean isRestricted = true;
					// Technicians are judged by the per-account restriction lookup, while
					// requesters must belong to exactly the purchase order's account.
					if (ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
						isRestricted = AccountUtil.getInstance().isTechRestrictedForAccount(accountId, userId);
					}
					else {
						isRestricted = !AccountUtil.getInstance().getRequesterAccount(userId).equals(accountId);
					}
					if (isRestricted) {
						throw new SDPAPIException("sdp.admin.api.input.invalid", new Object[]{"approver"},
								4001, "approver");
					}

			}
		}
	}
}
