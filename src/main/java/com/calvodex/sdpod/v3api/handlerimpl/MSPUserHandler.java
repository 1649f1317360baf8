/*
 * Extends the user handler for accounts: it sends the approve, move_to_spam and block_user
 * convenience operations to MSPUserAPIUtil, turns the operation_type filter into predefined
 * criteria, joins PortalAccounts onto AccountDefinition in both list and single-get queries, adds
 * account to the allowed-value fields for the user entity, and narrows the allowed values for the
 * associated_roles, all_domain and department fields. Unlike the technician handler, the
 * allowed-value override calls the parent first and then adjusts or replaces its result.
 * convertToDO and updateDOForEdit pass straight through to the parent.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class MSPUserHandler extends UserHandler {
	
	public MSPUserHandler(Entity entity) throws Exception {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {                                  
		// Each convenience name is checked in turn; an unmatched name or a null name falls through
		// to the parent.
		if("approve".equals(apiRequest.convenienceOperationName)) {
			return MSPUserAPIUtil.getInstance().approveUsers(apiRequest);
		}
		else if("move_to_spam".equals(apiRequest.convenienceOperationName)) {
			return MSPUserAPIUtil.getInstance().moveToSpam(apiRequest);
		}
		else if("block_user".equals(apiRequest.convenienceOperationName)) {
			return MSPUserAPIUtil.getInstance().blockUnblockRequester(apiRequest);
		}
		return super.handleOperation(apiRequest);
	}

	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception{
		// Only operation_type is intercepted, and the first two tests match by substring: a value
		// such as approved or unapp is contained in unapproved and selects the unapproved
		// criteria, which are tested before registered. A value matching none of the three goes to
		// the parent.
		if("operation_type".equals(field.getName())){
			if("unapproved".contains(val.toString().toLowerCase())) {
				return MSPUserAPIUtil.getInstance().getCriteriaForUnApproved();
			}else if("registered".contains(val.toString().toLowerCase())) {
				return MSPUserAPIUtil.getInstance().getCriteriaForRegistered();
			}else if("technician_suggestions".equals(val.toString().toLowerCase())) {
				// Suggestions reuse the generic user-suggestion criteria, narrowed to SDUser rows
				// whose TYPEID is the OrganizationUser type.
				Criteria cri = UserAPIUtil.getInstance().getCriteriaForUserSuggestion();
				cri = cri.and( new Criteria(Column.getColumn("SDUser","TYPEID" ), MSPUserAPIUtil.getInstance().getSDUserTypeID("OrganizationUser"), QueryConstants.EQUAL));
				return cri;
			}
		}
		return super.getCriteriaForField(field, val, comparator);
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		return super.convertToDO(apiRequest);
	}
	
	@Override
	public SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
		SelectQuery sql = super.getSelectQueryWithoutSelectColumns();
		List list = sql.getTableList();
		// PortalAccounts is joined only when the parent query already includes AccountDefinition,
		// because the join hangs off that table's ORG_ID; LEFT_JOIN keeps accounts that have no
		// portal row.
		if(list.contains(Table.getTable("AccountDefinition"))) {
			 sql.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[] { "ORG_ID" }, new String[] { "ACCOUNTID" }, Join.LEFT_JOIN));
		}
		return sql;
	}
	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		// Adds the same PortalAccounts join as the list query, so a single get reaches the same
		// tables as a list.
		SelectQuery sql = super.getSelectQueryForEntityGet(id);
		List list = sql.getTableList();
		if(list.contains(Table.getTable("AccountDefinition"))) {
			 sql.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[] { "ORG_ID" }, new String[] { "ACCOUNTID" }, Join.LEFT_JOIN));
		}
		return sql;
	}
	 
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj) throws Exception {
		super.updateDOForEdit(apiRequest, dObj);
	}
	@Override
	protected String[] getFieldsForAllowedValues() {
		String[] allowedValueFields = super.getFieldsForAllowedValues();
		// account is added only for the entity named user, and only when that entity has no
		// inactive field; any other entity served by this handler keeps the parent's list.
		Field deletedField = APIFrameworkUtil.getInactiveField(entity);
		if(deletedField == null && "user".equals(entity.getName())) {
			ArrayList<String> allowedValueFieldsList = new ArrayList<>(Arrays.asList(allowedValueFields));
			allowedValueFieldsList.add("account");
			allowedValueFields = allowedValueFieldsList.toArray(new String[allowedValueFieldsList.size()]);
		}
		return allowedValueFields;
	}
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, 
			JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		baseCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField,referEntJSON, currentValueInDB, apiRequest);
		// The role override applies to the user entity when no id is given or when the target is a
		// portal requester; the eleven names below are joined as an OR of matches on role NAME.
		if(("associated_roles").equals(referringField.getName()) && "user".equals(entity.getName()) && (id==null || MDHUsers.getInstance().isPortalRequester(id))){
				Criteria explicitAllowedValueCriteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "ViewWorkLog", QueryConstants.EQUAL);
				explicitAllowedValueCriteria = explicitAllowedValueCriteria.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "ViewProblems", QueryConstants.EQUAL));
				explicitAllowedValueCriteria = explicitAllowedValueCriteria.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "ViewChanges", QueryConstants.EQUAL));
				explicitAllowedValueCriteria = explicitAllowedValueCriteria.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "ViewInventoryWS", QueryConstants.EQUAL));
				explicitAllowedValueCriteria = explicitAllowedValueCriteria.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "ViewReports", QueryConstants.EQUAL));
				explicitAllowedValueCriteria = explicitAllowedValueCriteria.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "ModifyReports", QueryConstants.EQUAL));
				explicitAllowedValueCriteria = explicitAllowedValueCriteria.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "CreateReports", QueryConstants.EQUAL));
				explicitAllowedValueCriteria = explicitAllowedValueCriteria.or(new Criteria(Column.getColumn("AaaRole", "NAME"), "DeleteReports", QueryConstants.EQUAL));
				explicitAllowedValueCriteria = explicitAllowedValueCriteria.or(new Criteria(Column.getColumn("AaaRole","NAME"), "SDPointOfContact", QueryConstants.EQUAL));
				explicitAllowedValueCriteria = explicitAllowedValueCriteria.or(new Criteria(Column.getColumn("AaaRole","NAME"), "SDAccountManager", QueryConstants.EQUAL));
				explicitAllowedValueCriteria = explicitAllowedValueCriteria.or(new Criteria(Column.getColumn("AaaRole","NAME"), "SDGuest", QueryConstants.EQUAL));
				// For operations other than add and update, the parent's criteria are discarded
				// and only the listed roles are offered.
				if(!apiRequest.operation.equals(EntityOperation.ADD) && !apiRequest.operation.equals(EntityOperation.UPDATE)) {
					baseCrit = explicitAllowedValueCriteria;
				} else {
					// for add and update, keep the left part of the base criteria alongside the explicit roles
					baseCrit = baseCrit.getLeftCriteria().and(explicitAllowedValueCriteria);
				}
		}
		else if("all_domain".equals(referringField.getName())) {
			// These branches run after the parent has already adjusted baseCrit, so the all_domain
			// and department restrictions are layered on top of the parent's criteria.
			baseCrit = MSPUserAPIUtil.getInstance().modifyCriteriaForAllDomainAllowedValues(baseCrit);
		}
		else if("department".equals(referringField.getName())) {
			// This is the same department restriction as in the technician handler: a null
			// AccountSiteMapping ACCOUNTID excludes the department.
			Criteria nullAccountRestrictCriteria = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), null, QueryConstants.NOT_EQUAL);
			baseCrit = APIFrameworkUtil.mergeCriteria(baseCrit, nullAccountRestrictCriteria);
		}
		// When associated_roles fails the entity or requester test, no branch matches and the
		// parent's criteria are returned unchanged.
		return baseCrit;
	}
}
