/*
 * Runs the account-side user actions of the API. Approve, spam and block/unblock all go through
 * changeUserStatus. It checks the update role, then loads each id's SDUser row, allows the change
 * only from the listed statuses and writes each user on its own. A failure for one id becomes that
 * id's message, and the rest still go ahead. associateTechnicianToInstance gathers new
 * technician-helpdesk rows into one loaded DataObject and writes it once. handleAfterDBOperations
 * sets a user's type from its account before the base listener work runs.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Users and technicians of accounts. A user's org_user_status (SDUser.ORGUSERSTATUS) is APPROVED,
 * UNAPPROVED (registered on the portal, waiting), SPAM or BLOCKED; its type is OrganizationUser for
 * the MSP's own organisation and PortalUser for the requesters of customer accounts.
 */
public class MSPUserAPIUtil extends UserAPIUtil {

	/**
	 * This static getInstance hides the base one; callers of UserAPIUtil.getInstance get whatever
	 * that method resolves, not this field.
	 */
	private static MSPUserAPIUtil mspInstance = new MSPUserAPIUtil();

	public static MSPUserAPIUtil getInstance() {
		return mspInstance;
	}

	/** _approve: the unapproved (or spam) users of the request's id or ids become approved. */
	public APIResult approveUsers(APIRequest apiRequest) throws Exception {
		// A BLOCKED or already APPROVED user is not in the from list, so it fails with 4001.
		return changeUserStatus(apiRequest, "APPROVED", false, "UNAPPROVED", "SPAM");
	}

	/** _move_to_spam: the unapproved users are marked spam. */
	public APIResult moveToSpam(APIRequest apiRequest) throws Exception {
		return changeUserStatus(apiRequest, "SPAM", false, "UNAPPROVED");
	}

	/** _block_user: approved requesters (not technicians) are blocked; with input_data "block": false, blocked ones approved again. */
	public APIResult blockUnblockRequester(APIRequest apiRequest) throws Exception {
		// If the block key is missing, it defaults to true, so a bare call blocks.
		boolean block = apiRequest.inputData.getInputJSON().optBoolean("block", true);
		return changeUserStatus(apiRequest, block ? "BLOCKED" : "APPROVED", true, block ? "APPROVED" : "BLOCKED");
	}

	private static void checkUpdateRole(APIRequest apiRequest) throws Exception {
		// The role check runs before any id is read, so a 4002 leaves every user untouched.
		if (!APIFrameworkUtil.hasAnyRole(apiRequest.entity.getRoles(EntityOperation.UPDATE), apiRequest.userId)) {
			throw new SDPAPIException(4002);
		}
	}

	private APIResult changeUserStatus(APIRequest apiRequest, String status, boolean requestersOnly, String... from) throws Exception {
		checkUpdateRole(apiRequest);
		// An id in the path wins, and any ids in the input are then ignored.
		Long[] ids = apiRequest.entityId != null ? new Long[]{apiRequest.entityId} : apiRequest.inputData.getEntityIDs();
		if (ids == null) {
			throw new SDPAPIException(4012, "ids");
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.entity.getPlural());
		List<JSONObject> changed = new ArrayList<JSONObject>();
		for (Long id : ids) {
			EntityMessages em = new EntityMessages();
			// Only SDPAPIException is caught per id. Any other exception stops the loop, and users
			// already written by earlier ids stay changed.
			try {
				DataObject dobj = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), id, QueryConstants.EQUAL));
				Row user = dobj.getFirstRow("SDUser");
				if (user == null) {
					throw new SDPAPIException(4007);
				}
				// The status must be one of from. `&&` binds tighter than `||`, so the technician
				// refusal applies only when requestersOnly is set. Target statuses are never in
				// their own from lists, so repeating an action fails.
				if (!Arrays.asList(from).contains(user.get("ORGUSERSTATUS")) || requestersOnly && ServiceDeskUtil.getInstance().isTechnicianCheck(id)) {
					throw new SDPAPIException(4001, "org_user_status");
				}
				user.set("ORGUSERSTATUS", status);
				dobj.updateRow(user);
				DataAccessUtil.getInstance().update(dobj);
				changed.add(new JSONObject().put("id", id.toString()).put("org_user_status", status));
			} catch (SDPAPIException e) {
				em.addFailure(e);
			}
			// Every id adds its messages, including the empty ones for successes.
			er.addMessages(em);
		}
		// For example, three ids with one unknown give data for two users and a 4007 failure
		// message for the third.
		if (!changed.isEmpty()) {
			er.setData(changed.toArray(new JSONObject[0]));
		}
		return new APIResult(er);
	}

	public Criteria getCriteriaForUnApproved() {
		return new Criteria(Column.getColumn("SDUser", "ORGUSERSTATUS"), "UNAPPROVED", QueryConstants.EQUAL);
	}

	/** Approved users that have a login. */
	public Criteria getCriteriaForRegistered() {
		// The subquery of login user ids is matched against AaaUser.USER_ID, so the outer query
		// must have AaaUser as well as SDUser.
		SelectQuery logins = new SelectQueryImpl(Table.getTable("AaaLogin"));
		logins.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		return new Criteria(Column.getColumn("SDUser", "ORGUSERSTATUS"), "APPROVED", QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), new DerivedColumn("USER_ID", logins), QueryConstants.IN));
	}

	public Long getSDUserTypeID(String typeName) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("SDUserType", new Criteria(Column.getColumn("SDUserType", "NAME"), typeName, QueryConstants.EQUAL), "TYPEID");
	}

	/** The accounts the technician serves (every account for SDAdmin). */
	public Vector getTechnicianAccountMappingCache(Long userId) throws Exception {
		return new Vector(AccountUtil.getInstance().getUserAccounts(userId));
	}

	public Long getAccountForDepartment(Long departmentId) throws Exception {
		Object siteId = DBUtilities.getInstance().getResultObject("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), departmentId, QueryConstants.EQUAL), "SITEID");
		// A department without a site gives null. The site id is read through its text form, so
		// any numeric column type converts.
		return siteId == null ? null : AccountUtil.getInstance().getAccountForSite(Long.valueOf(siteId.toString()));
	}

	/**
	 * Domains a user may be put in: those of the request's account, or outside one those of the
	 * caller's accounts (all for SDAdmin); domains of no account serve everyone.
	 */
	public Criteria modifyCriteriaForAllDomainAllowedValues(Criteria baseCrit) throws Exception {
		Long accountId = AccountThreadLocal.getAccountId();
		// Account 0 counts as no account, as at the MSP level.
		boolean inAccount = accountId != null && accountId != 0L;
		// An SDAdmin outside an account gets the base criteria unchanged.
		if (!inAccount && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			return baseCrit;
		}
		Object[] accounts = inAccount ? new Object[]{accountId} : AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId()).toArray();
		SelectQuery mapped = new SelectQueryImpl(Table.getTable("DomainAccountMapping"));
		mapped.addSelectColumn(Column.getColumn("DomainAccountMapping", "DOMAINID"));
		SelectQuery ofAccounts = new SelectQueryImpl(Table.getTable("DomainAccountMapping"));
		ofAccounts.addSelectColumn(Column.getColumn("DomainAccountMapping", "DOMAINID"));
		ofAccounts.setCriteria(new Criteria(Column.getColumn("DomainAccountMapping", "ACCOUNTID"), accounts, QueryConstants.IN));
		Column domain = Column.getColumn("DomainInfo", "DOMAINID");
		// A domain is allowed if it is mapped to one of the accounts or to no account at all. For
		// example, a domain mapped only to account 7 is hidden from a user of account 3, while an
		// unmapped domain shows.
		return APIFrameworkUtil.mergeCriteria(baseCrit, new Criteria(domain, new DerivedColumn("DOMAINID", ofAccounts), QueryConstants.IN)
				.or(new Criteria(domain, new DerivedColumn("DOMAINID", mapped), QueryConstants.NOT_IN)));
	}

	/** _associate_to_instance: the technician also works in the helpdesks of input_data "instances" ([{id}]); replies all its helpdesks. */
	public APIResult associateTechnicianToInstance(APIRequest apiRequest) throws Exception {
		checkUpdateRole(apiRequest);
		Long technicianId = apiRequest.entityId;
		// A path id that is not a technician is treated as not found (4007).
		if (technicianId == null || !ServiceDeskUtil.getInstance().isTechnicianCheck(technicianId)) {
			throw new SDPAPIException(4007);
		}
		JSONArray instances = apiRequest.inputData.getInputJSON().optJSONArray("instances");
		if (instances == null || instances.isEmpty()) {
			throw new SDPAPIException(4012, "instances");
		}
		Criteria ofTechnician = new Criteria(Column.getColumn("TechnicianHelpdeskMapping", "TECHNICIANID"), technicianId, QueryConstants.EQUAL);
		// All existing mappings of the technician are loaded, so already-mapped helpdesks are
		// recognised and listed in the reply.
		DataObject dobj = DataAccessUtil.getInstance().get("TechnicianHelpdeskMapping", ofTechnician);
		for (int i = 0; i < instances.length(); i++) {
			// An entry that is not an object, or has no id, gives null and fails with 4001.
			Object helpdeskId = instances.optJSONObject(i) == null ? null : instances.getJSONObject(i).opt("id");
			Row helpdesk = helpdeskId == null ? null : DBUtilities.getInstance().getTheFirstRow("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId.toString(), QueryConstants.EQUAL));
			if (helpdesk == null) {
				// One bad entry aborts the call before the write after the loop, so no rows are
				// added.
				throw new SDPAPIException(4001, "instances");
			}
			// A helpdesk already mapped to the technician is not added again.
			if (dobj.getRow("TechnicianHelpdeskMapping", new Criteria(Column.getColumn("TechnicianHelpdeskMapping", "HELPDESKID"), helpdesk.get("ID"), QueryConstants.EQUAL)) == null) {
				Row row = new Row("TechnicianHelpdeskMapping");
				row.set("TECHNICIANID", technicianId);
				row.set("HELPDESKID", helpdesk.get("ID"));
				dobj.addRow(row);
			}
		}
		DataAccessUtil.getInstance().update(dobj);
		JSONArray associated = new JSONArray();
		// The reply lists every mapped helpdesk, the old ones as well as those just added.
		for (Iterator<Row> it = dobj.getRows("TechnicianHelpdeskMapping"); it.hasNext();) {
			associated.put(new JSONObject().put("id", it.next().get("HELPDESKID").toString()));
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.entity.getName());
		er.setData(new JSONObject().put("id", technicianId.toString()).put("instances", associated));
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}

	/** After a user is added or updated, its type follows its account: a customer account's users are portal users. Then the base work. */
	@Override
	public void handleAfterDBOperations(EntityEvent event) throws Exception {
		if (event.getType() != EventType.DELETE && "user".equals(event.getEntity().getName()) && event.new_beanobj != null) {
			Long userId = event.new_beanobj.getId();
			Object accountId = DBUtilities.getInstance().getResultObject("RequesterAccountMapping", new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), userId, QueryConstants.EQUAL), "ACCOUNTID");
			// A user with no account mapping, or one mapped to the MSP's own organisation, becomes
			// OrganizationUser; any other account makes it PortalUser.
			boolean portalUser = accountId != null && !AccountUtil.getInstance().isMSPOrganization(Long.valueOf(accountId.toString()));
			DataObject dobj = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL));
			Row user = dobj.getFirstRow("SDUser");
			// A user without an SDUser row is skipped, and the base work still runs.
			if (user != null) {
				user.set("TYPEID", getSDUserTypeID(portalUser ? "PortalUser" : "OrganizationUser"));
				dobj.updateRow(user);
				DataAccessUtil.getInstance().update(dobj);
			}
		}
		// The base listeners run after the type is written, so they see the new type.
		super.handleAfterDBOperations(event);
	}
}
