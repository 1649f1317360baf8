/*
 * Limits contract API access by account: a user without the SDAdmin role may act on a contract
 * only when every targeted contract's account is among that user's accounts. Contract list queries
 * and the contracts offered to referring fields are narrowed through the same
 * ContractAccountMapping table. Each override runs the parent handler's logic first and only adds
 * the account rules on top.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;
import com.calvodex.servicedesk.contract.util.MSPContractUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPContractEntityHandler extends ContractEntityHandler {
	
	public MSPContractEntityHandler(Entity entity) {
		super(entity);
	}
	
	/**
	 * Returns false as soon as the parent refuses, or as soon as one targeted contract's account
	 * is missing from the user's read-only account set.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if(!super.isAuthorized(info, definedRoles, eob, apiRequest)) {
			return false;
		}
    	if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",apiRequest.userId)) {
    		ArrayList<Long> conIds = new ArrayList<Long>();
		// At this point the user is a tech. Techs will be scoped to respective Accounts
    		// Bulk update/delete
    		if(apiRequest.isBulkOperation()) {
    			// For bulk update or delete, the IDs listed in the input are checked along with
    			// the single ID found below.
    			Long[] ids = apiRequest.inputData.getEntityIDs();
    			if(ids != null) {
    				conIds.addAll(Arrays.asList(ids));
    			}
    		}
    		// The bean object's ID wins over the request's entity ID. When neither is set and the
    		// request is not bulk, the list stays empty and access is granted.
    		Long conId = ((eob != null && eob.getId() != null) ? eob.getId() : apiRequest.entityId);
    		if(conId != null) {
    			conIds.add(conId);
        	}
    		
    		if(!conIds.isEmpty()) {
				Set userAccs = AccountUtil.getInstance().getUserAccounts_ReadOnly(apiRequest.userId);
    		
				for(Long id : conIds) {
					Long accId = MSPContractUtil.getInstance().getContractAccountID(id);
					// One contract outside the user's accounts refuses the whole request. For
					// example, IDs [5, 9] where only 5's account is held returns false.
					if(!userAccs.contains(accId)) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		// Joins MaintenanceContract to ContractAccountMapping on CONTRACTID and scopes the query
		// by ACCOUNTID.
		AccountAPIUtil.getInstance().applyAccountScopeForAPI(apiRequest, query, "MaintenanceContract", "CONTRACTID", "ContractAccountMapping", "CONTRACTID", "ACCOUNTID");
	}
	
	/**
	 * The referEnt check below compares object identity, so the scope applies only when referEnt
	 * is the very Entity instance this handler was built with.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		Criteria criteria = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValueInDB, apiRequest);
		// Contracts offered to referring fields get the same account scope (other entities' queries lack the mapping).
		criteria = referEnt != entity ? criteria : AccountAPIUtil.getInstance().getAccountScopeCriteriaForAPI(apiRequest, "ContractAccountMapping", "ACCOUNTID", criteria);
		return criteria;
	}

}
