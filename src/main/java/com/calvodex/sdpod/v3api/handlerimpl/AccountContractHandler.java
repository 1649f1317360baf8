/*
 * Adds account-based access control for contract attachments, and adds service plan data to
 * contract allowed-values lookups. When a request reaches a contract through its attachments
 * field, the parent id is treated as a contract id and mapped to its account. The user must then
 * be permitted for that account and allowed to view billing contracts before the default role
 * check runs. Allowed-values queries join ServicePlan so the plan columns are available for the
 * listed fields.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountContractHandler extends DefaultEntityHandler {
	
	public AccountContractHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// for attachments operations on contracts
		if(info.referringField != null && "attachments".equals(info.referringField.getName())) {
			// fetch the parent_id, if user can view the associated account then they should also be allowed to view the attachments in contract
			Long contractId = apiRequest.navigationInfo.getParentId();
			// Resolves the contract from the navigation path to its owning account, which the
			// permission check below needs.
			Long accountId = MSPBillingUtil.getInstance().getAccountForContract(contractId);
			// Failing either the account permission or the billing-contract view permission denies
			// access; both must pass to reach the default check.
			if(!AccountUtil.getInstance().isUserPermittedForAccount(accountId, null, false) || !MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract() ) {
				return false;
			}
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	@Override
	protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
		SelectQuery sq = super.getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, params, apiRequest);
		// An inner join drops contracts with no matching ServicePlan row from the allowed values.
		sq.addJoin(new Join("AccountContract", "ServicePlan", new String[] {"SERVICEPLANID"}, new String[] {"SERVICEPLANID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("ServicePlan", "*"));
		return sq;
	}
	
	/**
	 * The serviceplan field here relies on the ServicePlan columns added in the allowed-values
	 * query.
	 */
	protected String[] getFieldsForAllowedValues() {
		return new String[] {"id", "contractname", "serviceplan", "roundoffvalue", "currency", "isactivecontract"};
	}
	
}
