package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;
import com.calvodex.servicedesk.utils.crypto.SDEncryptionHandlerImpl;
import com.adventnet.mail.MailStandIn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.sdpapi.v3.util.MSPProjectAndChangeAPIValidationUtil;
import com.adventnet.servicedesk.common.MSPProblemAndChangeUtil;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.json.JSONObject;

/**
 * MSP desk helpers: accounts' domains, modules and the integration settings.
 */
public class MSPDeskUtil {

	private static MSPDeskUtil instance = new MSPDeskUtil();

	public static MSPDeskUtil getInstance() {
		return instance;
	}

	/** Id of an MSP module (table MSPModule) by name. */
	public Long getMSPModuleId(String moduleName) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("MSPModule", new Criteria(Column.getColumn("MSPModule", "MODULENAME"), moduleName, 0), "MODULEID");
	}

	/** Whether the entity of the MSP module is shared with all accounts (AssociateToAllAccounts). */
	public boolean isAssociatedToAllAcc(Long entityId, Long moduleId) throws Exception {
		return DBUtilities.getInstance().getTheFirstRow("AssociateToAllAccounts", allAccCriteria(entityId, moduleId)) != null;
	}

	/** Shares the entity with all accounts, or stops sharing it. */
	public void associateToAllAcc(Long entityId, Long moduleId, boolean isGlobal) throws Exception {
		if (!isGlobal) {
			deleteAssociationToAllAcc(entityId, moduleId);
		} else if (!isAssociatedToAllAcc(entityId, moduleId)) {
			DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("AssociateToAllAccounts");
			row.set("ENTITYID", entityId);
			row.set("MODULEID", moduleId);
			dobj.addRow(row);
			DataAccessUtil.getInstance().add(dobj);
		}
	}

	public void deleteAssociationToAllAcc(Long entityId, Long moduleId) throws Exception {
		DataAccessUtil.getInstance().delete(allAccCriteria(entityId, moduleId));
	}

	private static Criteria allAccCriteria(Long entityId, Long moduleId) {
		return new Criteria(Column.getColumn("AssociateToAllAccounts", "ENTITYID"), entityId, 0).and(new Criteria(Column.getColumn("AssociateToAllAccounts", "MODULEID"), moduleId, 0));
	}

	/** The account of a purchase order (POAccMapping), or null. */
	public Long getPOAccountId(Long poId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("POAccMapping", new Criteria(Column.getColumn("POAccMapping", "PURCHASEORDERID"), poId, 0), "ACCOUNTID");
	}

	/** The account of a request (WorkOrderAccountMapping), or null. */
	public Long getWOAccountId(Long woId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("WorkOrderAccountMapping", new Criteria(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"), woId, 0), "ACCOUNTID");
	}

	/** The site of a request; without one, its account's default site (else its first), so that its menus and triggers follow its account. */
	public Long getSiteForWorkOrder(Long woId) throws Exception {
		Long siteId = (Long) DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0), "SITEID");
		Long accountId = siteId == null ? getWOAccountId(woId) : null;
		return accountId == null ? siteId : MSPProjectAndChangeAPIValidationUtil.getInstance().setDefaultSiteForEntity(new EntityBeanObject(), accountId);
	}

	/** The accounts mapped to an item in mapTable (a new list each call). */
	public List getAccountsForItem(String itemId, String mapTable, String itemCol, String accCol) throws Exception {
		List<Object> accounts = new ArrayList<Object>();
		for (Iterator<Row> it = DataAccessUtil.getInstance().get(mapTable, new Criteria(Column.getColumn(mapTable, itemCol), Long.valueOf(itemId), 0)).getRows(mapTable); it.hasNext();) {
			accounts.add(it.next().get(accCol));
		}
		return accounts;
	}

	/** The accounts a request template is restricted to (ReqtempAccountMapping), or null when it serves every account. */
	public ArrayList getAccountsForTemplate(Long templateId) throws Exception {
		ArrayList accounts = new ArrayList(getAccountsForItem(templateId.toString(), "ReqtempAccountMapping", "TEMPLATEID", "ACCOUNTID"));
		return accounts.isEmpty() ? null : accounts;
	}

	public Long getAccountManagersRoleId() throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLENAME"), "$ACCOUNT_MANAGERS$", 0), "ORGROLEID");
	}

	public Long getPointOfContactRoleId() throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLENAME"), "$POINT_OF_CONTACT$", 0), "ORGROLEID");
	}

	/** GlobalConfig CATEGORY/PARAMETER as a boolean; dflt when not set. */
	public boolean getGlobalconfigBooleanValue(String category, String parameter, boolean dflt) throws Exception {
		String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
		return value == null ? dflt : Boolean.parseBoolean(value.trim());
	}

	/** Billing contracts of requests and work logs are shown to technicians only. */
	public boolean hasPermissionToViewAssociatedBillingContract() throws Exception {
		return com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isTechnician();
	}

	/** The account of a task (TaskAccountMapping), or null. */
	public Long getTaskAccountId(Long taskId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("TaskAccountMapping", new Criteria(Column.getColumn("TaskAccountMapping", "TASKID"), taskId, 0), "ACCOUNTID");
	}

	/** The account of an entity by its v3 name (request, project, task, change), or null. */
	public Long getEntityAccountID(String entityName, Long entityId) throws Exception {
		switch (entityName) {
		case "request":
			return getWOAccountId(entityId);
		case "project":
			return (Long) MSPProjectUtil.getInstance().getProjectAccountDMap(new Long[]{entityId}).get(entityId);
		case "task":
			return getTaskAccountId(entityId);
		case "change":
			return AccountUtil.getInstance().getAccountForChange(entityId);
		case "problem":
			return MSPProblemAndChangeUtil.getInstance().getProblemAccountID(entityId);
		case "release":
			return (Long) DBUtilities.getInstance().getResultObject("ReleaseDetails", new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), entityId, 0), "ACCOUNTID");
		default:
			return null;
		}
	}

	/** The technicians serving the site's account: technician id to name. */
	public Map getTechniciansForSite(Long siteId) throws Exception {
		return AccountUtil.getInstance().getAccountTechs(new Long[]{AccountUtil.getInstance().getAccountForSite(siteId)}, null);
	}

	/** A change and a problem may be linked when of one account, or when either is of the MSP organisation. */
	public boolean checkproblemchangeaccountrestriction(Long changeId, Long problemId) throws Exception {
		Long changeAccount = AccountUtil.getInstance().getAccountForChange(changeId);
		Long problemAccount = MSPProblemAndChangeUtil.getInstance().getProblemAccountID(problemId);
		return Objects.equals(changeAccount, problemAccount) || AccountUtil.getInstance().isMSPOrganization(changeAccount) || AccountUtil.getInstance().isMSPOrganization(problemAccount);
	}

	/** A request may be linked to a problem of its account, or to one of the MSP organisation unless PortalSettings/ShowMSPProblems is "false". */
	public boolean checkproblemincidentaccountrestriction(Long problemId, Long requestId) throws Exception {
		Long problemAccount = MSPProblemAndChangeUtil.getInstance().getProblemAccountID(problemId);
		return Objects.equals(problemAccount, getWOAccountId(requestId)) || AccountUtil.getInstance().isMSPOrganization(problemAccount)
				&& !"false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowMSPProblems", "PortalSettings"));
	}

	/** Approvers of a request or change of the account: users of that account or of the MSP organisation (criteria on AaaUser); null without an account. */
	public Criteria getApproverAccountScopingCriteria(String module, Long accountId) throws Exception {
		if (accountId == null) {
			return null;
		}
		SelectQueryImpl users = new SelectQueryImpl(Table.getTable("RequesterAccountMapping"));
		users.addSelectColumn(Column.getColumn("RequesterAccountMapping", "USERID"));
		users.setCriteria(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), new Long[]{accountId, AccountUtil.getInstance().getMSPOrganization()}, QueryConstants.IN));
		return new Criteria(Column.getColumn("AaaUser", "USER_ID"), new DerivedColumn("USERID", users), QueryConstants.IN);
	}

	/** Whether a general task must have an account (GlobalConfig MSP / GeneralTaskAccountMandatory). */
	public boolean getGeneralTaskAccountMandatory() throws Exception {
		return com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("MSP", "GeneralTaskAccountMandatory");
	}

	/**
	 * The first user of the account with the login name, name and e-mail given (null ones are not
	 * compared), or null. Users are not kept per site, so siteId narrows nothing.
	 */
	public Long getUserIdForUserNameSite(String loginName, String userName, Long siteId, Long accountId, String email) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("RequesterAccountMapping"));
		query.addSelectColumn(Column.getColumn("RequesterAccountMapping", "*"));
		query.addJoin(new Join("RequesterAccountMapping", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("RequesterAccountMapping", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("RequesterAccountMapping", "AaaLogin", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		Criteria crit = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), accountId, 0);
		String[][] given = {{"AaaLogin", "NAME", loginName}, {"AaaUser", "FIRST_NAME", userName}, {"SDUser", "EMAILID", email}};
		for (String[] value : given) {
			if (value[2] != null) {
				crit = crit.and(new Criteria(Column.getColumn(value[0], value[1]), value[2], 0));
			}
		}
		query.setCriteria(crit);
		Row row = DataAccessUtil.getInstance().get(query).getFirstRow("RequesterAccountMapping");
		return row == null ? null : row.getLong("USERID");
	}

	/** Assets of the table (its RESOURCEID column) shared with the account (ResourceSharedAccounts). */
	public Criteria getShareAssetCriteria(Long accountId, String tableName) {
		SelectQueryImpl shared = new SelectQueryImpl(Table.getTable("ResourceSharedAccounts"));
		shared.addSelectColumn(Column.getColumn("ResourceSharedAccounts", "RESOURCEID"));
		shared.setCriteria(new Criteria(Column.getColumn("ResourceSharedAccounts", "ACCOUNTID"), accountId, 0));
		return new Criteria(Column.getColumn(tableName, "RESOURCEID"), new DerivedColumn("RESOURCEID", shared), QueryConstants.IN);
	}

	/** The account of an asset (ResourceAccountMapping), or null. */
	public Long getAssetAccountID(Long assetId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("ResourceAccountMapping", new Criteria(Column.getColumn("ResourceAccountMapping", "RESOURCEID"), assetId, 0), "ACCOUNTID");
	}

	/** The CI ids of the assets shared with the account, of the type and with the name when given. */
	public java.util.Vector<Long> getSharedAssets(Long accountId, Long resourceTypeId, String resourceName) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Resources"));
		query.addSelectColumn(Column.getColumn("Resources", "*"));
		Criteria crit = getShareAssetCriteria(accountId, "Resources").and(new Criteria(Column.getColumn("Resources", "CIID"), null, QueryConstants.NOT_EQUAL));
		crit = resourceTypeId == null ? crit : crit.and(new Criteria(Column.getColumn("Resources", "RESOURCETYPEID"), resourceTypeId, 0));
		query.setCriteria(resourceName == null ? crit : crit.and(new Criteria(Column.getColumn("Resources", "RESOURCENAME"), resourceName, 0)));
		java.util.Vector<Long> ciIds = new java.util.Vector<Long>();
		for (java.util.Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("Resources"); it.hasNext();) {
			ciIds.add(it.next().getLong("CIID"));
		}
		return ciIds;
	}

	/**
	 * Query of the AD domains (DomainInfo) of an account; with includeUnmapped also the domains of no
	 * account; with allAccounts every domain.
	 */
	public SelectQueryImpl getSqlToGetAllAdDomains(Long accountId, boolean includeUnmapped, boolean allAccounts) {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DomainInfo"));
		query.addSelectColumn(Column.getColumn("DomainInfo", "*"));
		if (!allAccounts) {
			query.addJoin(new Join("DomainInfo", "DomainAccountMapping", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, Join.LEFT_JOIN));
			Criteria crit = new Criteria(Column.getColumn("DomainAccountMapping", "ACCOUNTID"), accountId, 0);
			query.setCriteria(includeUnmapped ? crit.or(new Criteria(Column.getColumn("DomainAccountMapping", "ACCOUNTID"), null, 0)) : crit);
		}
		return query;
	}

	/**
	 * Creates a one-time sign-in password for the login name (AaaUserOTP, replacing any earlier one)
	 * and mails it to the user's address.
	 */
	public JSONObject generateAndSendOTP(String loginName, SDResourceBundle bnd) throws Exception {
		Row login = DBUtilities.getInstance().getTheFirstRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0));
		if (login == null) {
			throw new SDPAPIException("sdp.otp.user.notfound", loginName, 4001, "loginName");
		}
		Object userId = login.get("USER_ID");
		String email = (String) DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0), "EMAILID");
		if (email == null || email.isEmpty()) {
			throw new SDPAPIException("sdp.otp.noemail", 4000);
		}
		String otp = String.format("%06d", new SecureRandom().nextInt(1000000));
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("AaaUserOTP", "USER_ID"), userId, 0));
		Row row = new Row("AaaUserOTP");
		row.set("USER_ID", userId);
		row.set("OTP", otp);
		row.set("CREATEDTIME", System.currentTimeMillis());
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
		MailStandIn.send(email, bnd.getString("sdp.otp.mail.subject"), bnd.getString("sdp.otp.mail.body", otp));
		return new JSONObject().put("response_status", new JSONObject().put("status_code", 2000).put("status", "success"))
				.put("message", bnd.getString("sdp.otp.sent"));
	}

	/** The id of the site given as {"id": …} or {"name": …}; 4001 on field "site" when there is none. */
	public Long validateAndGetSiteID(JSONObject siteJSON) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		query.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
		query.addJoin(new Join("SiteDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
		query.setCriteria(siteJSON.has("id") ? new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteJSON.optLong("id", -1), 0)
				: new Criteria(Column.getColumn("SDOrganization", "NAME"), siteJSON.optString("name", null), 0));
		DataObject sites = DataAccessUtil.getInstance().get(query);
		if (!sites.containsTable("SiteDefinition")) {
			throw new SDPAPIException(4001, "site");
		}
		return (Long) sites.getFirstValue("SiteDefinition", "SITEID");
	}

	/** Re-encrypts the stored endpoint-management (ME) integration settings with the new crypt tag. */
	public void updateMEIntegrationConfiguration(String oldCryptTag, String newCryptTag) throws Exception {
		SDEncryptionHandlerImpl.reEncrypt("DesktopCentral", "ApiKey", oldCryptTag, newCryptTag);
	}
}
