/*
 * Adapts user-group handling to accounts: for any caller without SDAdmin, queries are scoped to
 * groups mapped to that caller's accounts; web-client requests also hide super groups; saved
 * groups get their account-mapping row filled with the group name and super-group flag; and
 * responses drop the last criteria entry. Both scoping methods read the query's existing criteria
 * and AND onto it, so they extend what the parent set rather than overwrite it. Update and delete
 * are refused unless the caller's cached accounts include both the group's new account and its old
 * one.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;

public class MSPUserGroupHandler extends UserGroupHandler {

	public MSPUserGroupHandler(Entity entity) {
		super(entity);
	}
	/**
	 * Restricts the allowed-value listing to id, name and account; unlike the other handlers here,
	 * the parent's list is replaced rather than extended.
	 */
	protected String[] getFieldsForAllowedValues() {
		return new String[]{"id", "name", "account"};
	}
	@Override
	public void applyEntityScope(SelectQuery query) {
		super.applyEntityScope(query);
		APIRequest apiRequest = APIContext.getAPIRequest();
		// The flag is read as a transient value on the request; a missing value or false leaves
		// the parent's scope as is.
		if(apiRequest != null && apiRequest.getTransientValue("fromWebClient") != null && (Boolean) apiRequest.getTransientValue("fromWebClient"))
		{
			// The LEFT JOIN is added only if the mapping table is not already in the query, so a
			// join the parent made is not duplicated.
			if(!query.getTableList().contains(Table.getTable("UserGroupsAccMapping"))) {
				Join ugAccMappingJoin = new Join("UserGroups", "UserGroupsAccMapping",
												new String[] {"ID"}, new String[] {"USERGROUPID"}, Join.LEFT_JOIN);
				query.addJoin(ugAccMappingJoin);
			}
			
			// The super-group filter is placed on the left, and any existing criteria are ANDed
			// onto it, so earlier restrictions are kept.
			Criteria ugAccCri = new Criteria(Column.getColumn("UserGroupsAccMapping", "ISSUPERGROUP"), true, QueryConstants.NOT_EQUAL);
			Criteria crit = query.getCriteria();
			if(crit != null) {
				ugAccCri = ugAccCri.and(crit);
			}
			query.setCriteria(ugAccCri);
		}
	}
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dObj = super.convertToDO(apiRequest);
		// Runs only when the request produced an account-mapping row; that row takes a copy of the
		// group's NAME from the UserGroups table.
		if(dObj.containsTable("UserGroupsAccMapping")) {
			Row mappingRow = dObj.getRow("UserGroupsAccMapping");
			mappingRow.set("USERGROUPNAME", dObj.getFirstValue("UserGroups", "NAME"));
			// ISSUPERGROUP is only ever set to true here; a null or false transient value leaves
			// whatever the parent put in the row.
			Boolean isSuperGroup = (Boolean) apiRequest.getTransientValue("isSuperGroup");
			if(isSuperGroup != null && isSuperGroup) {
				mappingRow.set("ISSUPERGROUP", true);
			}
			// The changed row is written back with updateRow before the DataObject is returned.
			dObj.updateRow(mappingRow);
		}
		return dObj;
	}
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		// Handles a single group; converToJSONArray trims each element of a list in the same way.
		EntityBeanObject toRet = super.convertToJSON(apiRequest, dobj);
		MSPUserAPIUtil mspUserAPIUtil = MSPUserAPIUtil.getInstance();
		// Remove the last entry of the criteria array
		if(mspUserAPIUtil.jsonKeyExistCheck(toRet, "criteria")) {
			JSONArray criteriaJson =  toRet.getJSONArray("criteria");
			criteriaJson.remove(criteriaJson.length()-1);
		}
		return toRet;
	}
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		JSONArray arr = super.converToJSONArray(apiRequest, query, listInfo);
		int len = arr.length();
		// Each list element is cast to EntityBeanObject, so the parent must build the array from
		// those beans; an element without a criteria key is left as is.
		for(int i=0;i<len;i++) {
			EntityBeanObject obj = (EntityBeanObject) arr.optJSONObject(i);
			MSPUserAPIUtil mspUserAPIUtil = MSPUserAPIUtil.getInstance();
			// Remove the last entry of the criteria array
			if(mspUserAPIUtil.jsonKeyExistCheck(obj, "criteria")) {
				JSONArray criteriaJson =  obj.getJSONArray("criteria");
				criteriaJson.remove(criteriaJson.length()-1);
			}
		}
		return arr;
	}
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		Criteria baseCrit = query.getCriteria();
		// SDAdmin sees all groups; any other caller is limited to groups that have a mapping row
		// whose ACCOUNTID is among their read-only accounts.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			ArrayList userAccounts = new ArrayList(AccountUtil.getInstance().getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId()));
			// A subquery selecting UserGroups.ID for those accounts is wrapped in a DerivedColumn,
			// and the outer criterion keeps only IDs in it; for example, a user with accounts 5
			// and 7 sees only groups mapped to 5 or 7.
			SelectQuery accmappingQuery = new SelectQueryImpl(Table.getTable("UserGroups"));
			Join join1 = new Join("UserGroups", "UserGroupsAccMapping",new String[]{"ID"}, new String[]{"USERGROUPID"},Join.LEFT_JOIN);
			accmappingQuery.addJoin(join1);
			accmappingQuery.addSelectColumn(Column.getColumn("UserGroups", "ID"));
			Criteria accountCriteria = new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), userAccounts.toArray(),QueryConstants.IN);
			accmappingQuery.setCriteria(accountCriteria);
			DerivedColumn ugIdColumn = new DerivedColumn("ID",accmappingQuery);
			Criteria accMappingcrit = new Criteria(Column.getColumn("UserGroups", "ID"), ugIdColumn, QueryConstants.IN);
			// Combined with any existing criteria; when there are none, the account filter stands
			// alone. For SDAdmin, setCriteria just re-applies the parent's unchanged criteria.
			if(baseCrit != null) {
				baseCrit = baseCrit.and(accMappingcrit);
			}else {
				baseCrit = accMappingcrit;
			}
		}
		query.setCriteria(baseCrit);
	}
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		// A denial from the parent is final; the account checks can only narrow access further.
		if(!isAuthorized) {
			return false;
		} else if (EntityOperation.UPDATE.equals(info.originalEntityOperation) || EntityOperation.DELETE.equals(info.originalEntityOperation)) {
			// Both the old and new beans must carry an account object with an id, or getJSONObject
			// throws.
			Long oldAccountId = info.oldBean.getJSONObject("account").getLong("id");
			Long accountId = eob.getJSONObject("account").getLong("id");
			
			// Takes the logged-in user id from APIContext, whereas the scoping method asks
			// ServiceDeskUtil.
			Vector associatedAccIdsOfLoggedInUser = MSPUserAPIUtil.getInstance().getTechnicianAccountMappingCache(APIContext.getLoggedInUserId());
			// Example: a caller mapped to accounts 5 and 7 who moves a group from 5 to 9 is denied
			// because 9 is not in the list; moving it from 5 to 7 is allowed.
			if(!associatedAccIdsOfLoggedInUser.contains(accountId) || (oldAccountId != accountId && !associatedAccIdsOfLoggedInUser.contains(oldAccountId))) {
				return false;
			}
		}
		return isAuthorized;
	}
}
