/*
 * Extends the technician entity handler with account-aware behaviour: it sends the
 * associate_to_instance operation to MSPUserAPIUtil, maps the associated_accounts reference onto
 * the TECHNICIANID column, narrows the allowed values offered for the associated_roles,
 * associated_accounts, all_domain and department fields, and adds associated_accounts to the
 * allowed-value fields when a solution's owner is being picked. Each override either defers to
 * TechnicianEntityHandler or falls back to it, so the parent's behaviour holds for every other
 * field and operation. Scoping and base select-query building pass straight through unchanged.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.json.JSONObject;

public class MSPTechnicianEntityHandler extends TechnicianEntityHandler {	

	public MSPTechnicianEntityHandler(Entity entity) throws Exception {
		super(entity);
	}
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);
	}

	@Override
	public String getReferringColumnName(Field refField) throws Exception {
		String toReturn = super.getReferringColumnName(refField);
		// The TECHNICIANID fallback applies only when the parent resolves no column, so any parent
		// mapping for associated_accounts takes precedence.
		if (toReturn == null && ("associated_accounts").equals(refField.getName())) {
			toReturn = "TECHNICIANID";
		}
		return toReturn;
	}
	
	@Override
	public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		return super.getSelectQueryWithoutSelectColumns();
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		// Checked before delegation, so this convenience operation never reaches the parent
		// handler; any other name, or a null name, falls through to it.
		if("associate_to_instance".equals(apiRequest.convenienceOperationName)) {
			return MSPUserAPIUtil.getInstance().associateTechnicianToInstance(apiRequest);
		}
		return super.handleOperation(apiRequest);
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, 
			JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		// Role choices exclude the account manager and point-of-contact roles for every caller; a
		// caller who holds SDSiteAdmin but not SDAccountAdmin is further barred from being offered
		// SDAccountAdmin.
		if(("associated_roles").equals(referringField.getName())) {
						baseCrit = baseCrit.and(new Criteria(Column.getColumn("AaaRole", "NAME"), 
								"SDAccountManager", QueryConstants.NOT_EQUAL));
						baseCrit = baseCrit.and(new Criteria(Column.getColumn("AaaRole", "NAME"), 
								"SDPointOfContact", QueryConstants.NOT_EQUAL));
						if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin")) {
							baseCrit = baseCrit.and(new Criteria(Column.getColumn("AaaRole", "NAME"), 
									"SDAccountAdmin", QueryConstants.NOT_EQUAL));
						}
		}
		else if(("associated_accounts").equals(referringField.getName())){				
			// Accounts offered are limited to the ORG_IDs mapped to the logged-in technician in
			// the cache; the returned Vector is used directly, so the lookup must yield a non-null
			// list.
			Vector associatedAccIdsOfLoggedInUser = MSPUserAPIUtil.getInstance().getTechnicianAccountMappingCache(ServiceDeskUtil.getInstance().getUserId());  
			baseCrit =  baseCrit.and(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), associatedAccIdsOfLoggedInUser.toArray(), QueryConstants.IN));
		}
		else if("all_domain".equals(referringField.getName())) {
			baseCrit = MSPUserAPIUtil.getInstance().modifyCriteriaForAllDomainAllowedValues(baseCrit);
		}
		else if("department".equals(referringField.getName())) {
			// Departments are limited to those whose site maps to an account: the NOT_EQUAL null
			// criterion drops rows whose AccountSiteMapping ACCOUNTID is null.
			Criteria nullAccountRestrictCriteria = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), null, QueryConstants.NOT_EQUAL);
			baseCrit = APIFrameworkUtil.mergeCriteria(baseCrit, nullAccountRestrictCriteria);
		}
		else{
			// Fields not handled above keep the parent's allowed-value criteria untouched.
			baseCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValueInDB, apiRequest);
		}
		return baseCrit;
	}
	
	@Override
	protected String[] getFieldsForAllowedValues() {
		String[] allowedValueFields = super.getFieldsForAllowedValues();
		APIRequest apiRequest = APIContext.getAPIRequest();
		// All five conditions must hold: no SCP license, an active request, navigation info, a
		// parent entity named solution (case-insensitive), and a ref field named owner; otherwise
		// the parent's list is returned as is.
		if(!ServiceDeskUtil.isSCPLicense() && apiRequest != null && apiRequest.navigationInfo != null  && apiRequest.navigationInfo.getParentEntity() != null && "solution".equalsIgnoreCase(apiRequest.navigationInfo.getParentEntity().getName()) && "owner".equalsIgnoreCase(apiRequest.navigationInfo.getRefField().getName())) {
			Field deletedField = APIFrameworkUtil.getInactiveField(entity);
			if (deletedField == null) {
				// The field is added only when the entity has no inactive field; the array is
				// copied into an ArrayList because the list from Arrays.asList is fixed-size and
				// cannot grow.
				ArrayList<String> allowedValueFieldsList = new ArrayList<>(Arrays.asList(allowedValueFields));
				allowedValueFieldsList.add("associated_accounts");
				allowedValueFields = allowedValueFieldsList.toArray(new String[allowedValueFieldsList.size()]);
		    }
	    }
		return allowedValueFields;
	}
}
