package com.calvodex.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;

/**
 * The MSP rules of a request: its account, site, requester and billing contract.
 */
public class MSPWorkOrderValidationUtil implements MSPWorkOrderConstants {

	private static MSPWorkOrderValidationUtil instance = new MSPWorkOrderValidationUtil();
	private static final String[] BILLING_FIELDS = {ACCOUNTCONTRACT, IS_BILLABLE_REQUEST, IS_REQUEST_CONTRACT_APPLICABLE, BILLING_STATUS};

	public static MSPWorkOrderValidationUtil getInstance() {
		return instance;
	}

	/**
	 * The account is the one given, else the request's own, else the site's, else the requester's,
	 * else the MSP organisation. Moving a request to another account needs change_account and drops
	 * its contract unless a new one is given. The account must be active; the site, a requester of
	 * accounts (unless a technician) and the contract must be of it. Without a contract the request
	 * is not contract-applicable; a new contract applies unless said otherwise.
	 */
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		MSPWorkOrder wo = (MSPWorkOrder) newBean;
		Long oldAccountId = oldBean == null || oldBean.isEmpty() ? null : ((MSPWorkOrder) oldBean).getAccountID();
		Long siteId = wo.getSiteID();
		Long siteAccountId = AccountUtil.getInstance().getAccountForSite(siteId);
		Long requesterId = wo.getRequesterID();
		Long accountId = wo.getAccountID() != null ? wo.getAccountID() : oldAccountId;
		if (accountId == null) {
			accountId = siteAccountId;
		}
		if (accountId == null && requesterId != null) {
			accountId = AccountUtil.getInstance().getRequesterAccount(requesterId);
		}
		if (accountId == null) {
			accountId = AccountUtil.getInstance().getMSPOrganization();
		}
		boolean accountChanged = oldAccountId != null && !oldAccountId.equals(accountId);
		if (accountChanged && !wo.isChangeAccountAction()) {
			throw new SDPAPIException("sdp.msp.request.account.change.restricted", 4001, ACCOUNT);
		}
		wo.remove(CHANGE_ACCOUNT);
		if (AccountUtil.getInstance().isInactiveAccount(accountId)) {
			throw new SDPAPIException("sdp.msp.account.inactive.noedit", 4007, ACCOUNT);
		}
		if (siteId != null && !accountId.equals(siteAccountId)) {
			throw new SDPAPIException("sdp.msp.request.site.account.mismatch", 4001, "site");
		}
		DataObject requesterAccounts = requesterId == null ? null : DataAccessUtil.getInstance().get("RequesterAccountMapping", new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), requesterId, QueryConstants.EQUAL));
		if (requesterAccounts != null && !requesterAccounts.isEmpty() && requesterAccounts.getRow("RequesterAccountMapping", new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL)) == null
				&& !ServiceDeskUtil.getInstance().isTechnicianCheck(requesterId)) {
			throw new SDPAPIException("sdp.msp.request.requester.account.mismatch", 4001, "requester");
		}
		wo.setAccountID(accountId);
		if (accountChanged && !wo.isUserGivenField(ACCOUNTCONTRACT)) {
			wo.setAccountcontractID(null);
		}
		Long contractId = wo.getAccountcontractID();
		if (contractId != null && !accountId.equals(MSPBillingUtil.getInstance().getAccountForContract(contractId))) {
			throw new SDPAPIException("sdp.msp.request.contract.account.mismatch", 4001, ACCOUNTCONTRACT);
		}
		if (contractId == null) {
			wo.setIsRequestContractApplicable(false);
		} else if (!wo.isUserGivenField(IS_REQUEST_CONTRACT_APPLICABLE) && (oldAccountId == null || !contractId.equals(((MSPWorkOrder) oldBean).getAccountcontractID()))) {
			wo.setIsRequestContractApplicable(true);
		}
	}

	/** Users who may not see billing contracts may not set the billing fields either. */
	public void preDBInputValidations(APIRequest apiRequest, WorkOrder oldBean, WorkOrder newBean) throws Exception {
		if (!MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract()) {
			for (String field : BILLING_FIELDS) {
				if (newBean.isUserGivenField(field)) {
					throw new SDPAPIException(4002, field);
				}
			}
		}
	}

	public void removeBillingDetailsIfNotAllowed(MSPWorkOrder wo) throws Exception {
		if (!MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract()) {
			for (String field : BILLING_FIELDS) {
				wo.remove(field);
			}
		}
	}
}
