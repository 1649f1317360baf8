/*
 * Limits which account advisories a caller can read, list or delete, layered on the default entity
 * handler. Single-record reads and technician lists add an ISENABLED filter unless the user holds
 * ViewAccounts, while requester lists are instead restricted to advisories flagged
 * SHOWTOREQUESTER. Authorization runs a feature flag, an account-level check and then the default
 * role check, and deletes are refused when the parent account is inactive.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.logging.Logger;

import org.json.JSONArray;

public class AccountAdvisoryHandler extends DefaultEntityHandler {
	
	private static Logger logger = Logger.getLogger(AccountAdvisoryHandler.class.getName());

	public AccountAdvisoryHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		// The base query is built first so the enabled filter is ANDed onto its existing id
		// criteria instead of replacing them.
		SelectQuery query = super.getSelectQueryForEntityGet(id);
		// if the user has view accounts role then need to send all advisories (including disabled ones)
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts")) {
			// A query with no criteria yet gets the enabled condition on its own, so the filter is
			// never lost to a null.
			Criteria crit = query.getCriteria();
			Criteria enabledCrit = new Criteria(Column.getColumn("AccountAdvisory", "ISENABLED"), true, QueryConstants.EQUAL);
			if (crit != null) {
				crit = crit.and(enabledCrit);
			}
			else {
				crit = enabledCrit;
			}
			
			query.setCriteria(crit);
		}
		return query;
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		// technicians are limited by the view accounts role, requesters by the show to requester flag
		Criteria crit = query.getCriteria();
		// Both checks here use apiRequest.userId, whereas the single-record path checks the role
		// without passing a user id.
		if (ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
			// if the technician has view accounts role, then need to show the disabled advisories too
			if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts", apiRequest.userId)) {
				Criteria enabledCrit = new Criteria(Column.getColumn("AccountAdvisory", "ISENABLED"), true, QueryConstants.EQUAL);
				if (crit != null) {
					crit = crit.and(enabledCrit);
				}
				else {
					crit = enabledCrit;
				}
			}
		}
		else {
			// Requesters are not filtered on ISENABLED here, only on SHOWTOREQUESTER.
			Criteria reqCrit = new Criteria(Column.getColumn("AccountAdvisory", "SHOWTOREQUESTER"), true, QueryConstants.EQUAL);
			if (crit != null) {
				crit = crit.and(reqCrit);
			}
			else {
				crit = reqCrit;
			}
		}
		// Criteria are written back only when some exist, so a technician with ViewAccounts and no
		// base criteria leaves the query untouched.
		if (crit != null) {
			query.setCriteria(crit);
		}
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// When the requester advisory feature is off, requesters are rejected outright while
		// technicians continue; any false result stops before the default check runs.
		if (!FeatureConfigurator.IS_REQUESTERS_ADVISORY_ENABLED && !ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
			return false;
		}
		if(!AccountAPIUtil.getInstance().isAuthorized(eob, apiRequest, info)) {
			return false;
		}
		
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	@Override
	public void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		// delete operation only allowed for active accounts
		Long accountId = apiRequest.navigationInfo.getParentId();
		// The parent id from the navigation path is the account id; an inactive account makes the
		// delete fail with code 4007 before any row is removed.
		if(AccountUtil.getInstance().isInactiveAccount(accountId)) {
			throw new SDPAPIException("sdp.msp.account.inactive.noedit", 4007);
		}
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}
}
