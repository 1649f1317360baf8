package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Accounts (AccountDefinition) of the MSP organisation, their sites and the accounts of users.
 */
public class AccountUtil {

	private static Logger logger = Logger.getLogger(AccountUtil.class.getName());
	private static AccountUtil instance = new AccountUtil();

	public static AccountUtil getInstance() {
		return instance;
	}

	public String getAccountName(Long accountId) throws Exception {
		return accountId == null ? null : (String) DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, 0), "ORG_NAME");
	}

	/** The MSP's own account (IS_MSP_ORG). */
	public Long getMSPOrganization() throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "IS_MSP_ORG"), Boolean.TRUE, 0), "ORG_ID");
	}

	/** The account of a requester, or null. */
	public Long getRequesterAccount(Long userId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("RequesterAccountMapping", new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), userId, 0), "ACCOUNTID");
	}

	public String getAccountNameFromSite(Long siteId) throws Exception {
		return getAccountName(getAccountForSite(siteId));
	}

	/** Account id to name, by name, of the customer accounts the user may see: all for SDAdmin, else the user's own. */
	public Map getAllAccounts(Long userId) throws Exception {
		Criteria crit = eq("AccountDefinition", "IS_MSP_ORG", Boolean.FALSE);
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
			SelectQuery mapped = new SelectQueryImpl(Table.getTable("RequesterAccountMapping"));
			mapped.addSelectColumn(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"));
			mapped.setCriteria(eq("RequesterAccountMapping", "USERID", userId));
			crit = crit.and(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), new DerivedColumn("ACCOUNTID", mapped), QueryConstants.IN));
		}
		return accounts(crit);
	}

	/** Key of the GlobalConfig row (category MSP) holding the JSON array of reserved login URLs. */
	public static final String MSP_RESERVED_KEY = "MSPReservedLoginURLs";

	/** Whether value is in the JSON array stored under the key in GlobalConfig (category MSP). */
	public static boolean isValueInJSONArray(String key, String value) throws Exception {
		String stored = GlobalConfigUtil.getInstance().getGlobalConfigValue(key, "MSP");
		if (stored == null || value == null) {
			return false;
		}
		JSONArray array = new JSONArray(stored);
		for (int i = 0; i < array.length(); i++) {
			if (value.equals(array.optString(i))) {
				return true;
			}
		}
		return false;
	}

	private static Criteria eq(String table, String column, Object value) {
		return new Criteria(Column.getColumn(table, column), value, 0);
	}

	private static Row accountRow(Long accountId) throws Exception {
		return accountId == null ? null : DBUtilities.getInstance().getTheFirstRow("AccountDefinition", eq("AccountDefinition", "ORG_ID", accountId));
	}

	public boolean isMSPOrganization(Long accountId) throws Exception {
		return accountId != null && accountId.equals(getMSPOrganization());
	}

	public boolean isInactiveAccount(Long accountId) throws Exception {
		Row row = accountRow(accountId);
		return row != null && Boolean.FALSE.equals(row.get("ISACTIVE"));
	}

	/** The id of the account of that name, or null. */
	public Long getMSPAccountId(String accountName) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("AccountDefinition", eq("AccountDefinition", "ORG_NAME", accountName), "ORG_ID");
	}

	/** The id of the account of that name; a missing account is created with its super group and notifications. */
	public Long getOrCreateAccount(String accountName) throws Exception {
		Long accountId = getMSPAccountId(accountName);
		if (accountId == null) {
			DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
			Row org = new Row("SDOrganization");
			org.set("NAME", accountName);
			dobj.addRow(org);
			Row acc = new Row("AccountDefinition");
			acc.set("ORG_ID", org.get("ORG_ID"));
			acc.set("ORG_NAME", accountName);
			dobj.addRow(acc);
			dobj.addRow(portalAccount(org.get("ORG_ID")));
			DataAccessUtil.getInstance().add(dobj);
			accountId = (Long) org.get("ORG_ID");
			createSuperGroupForAccount(accountId, accountName);
			if (!ServiceDeskUtil.isSCPLicense()) {
				createNotificationsForAccount(accountId);
			}
		}
		return accountId;
	}

	/** The row that puts a new account in the current helpdesk. */
	public Row portalAccount(Object accountId) {
		Row row = new Row("PortalAccounts");
		row.set("HELPDESKID", MDHSettings.currentHelpdesk());
		row.set("ACCOUNTID", accountId);
		return row;
	}

	public JSONObject getAccountJSON(Long accountId) throws Exception {
		Row row = accountRow(accountId);
		return row == null ? null : new JSONObject().put("id", row.get("ORG_ID")).put("name", row.get("ORG_NAME"));
	}

	/** Id to name, by name, of the accounts meeting the criteria (null: all). */
	private static Map<Long, String> accounts(Criteria crit) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
		query.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
		query.setCriteria(crit);
		query.addSortColumn(new SortColumn(Column.getColumn("AccountDefinition", "ORG_NAME"), true));
		Map<Long, String> accounts = new LinkedHashMap<Long, String>();
		for (Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("AccountDefinition"); it.hasNext();) {
			Row row = it.next();
			accounts.put((Long) row.get("ORG_ID"), (String) row.get("ORG_NAME"));
		}
		return accounts;
	}

	/** {id, name} of every account (admin) or of the current user's accounts, optionally active ones only. */
	public JSONArray getAccountsAsJSON(boolean activeOnly, boolean isAdmin) throws Exception {
		Criteria crit = isAdmin ? null : new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), getUserAccounts().toArray(), QueryConstants.IN);
		if (activeOnly) {
			Criteria active = eq("AccountDefinition", "ISACTIVE", Boolean.TRUE);
			crit = crit == null ? active : crit.and(active);
		}
		JSONArray accounts = new JSONArray();
		for (Map.Entry<Long, String> account : accounts(crit).entrySet()) {
			accounts.put(new JSONObject().put("id", account.getKey()).put("name", account.getValue()));
		}
		return accounts;
	}

	/** Every account, the MSP organisation included: id to name, by name. */
	public Map getAllAccounts_ReadOnly() throws Exception {
		return Collections.unmodifiableMap(accounts(null));
	}

	public Map getAllAccounts_ReadOnly(Long userId) throws Exception {
		return Collections.unmodifiableMap(getAllAccounts(userId));
	}

	/** The accounts of the user: every account for SDAdmin, else those mapped in RequesterAccountMapping. */
	public ArrayList<Long> getUserAccounts(Long userId) throws Exception {
		ArrayList<Long> accounts = new ArrayList<Long>();
		if (userId == null) {
			return accounts;
		}
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
			accounts.addAll(getAllAccounts_ReadOnly().keySet());
			return accounts;
		}
		for (Iterator<Row> it = DataAccessUtil.getInstance().get("RequesterAccountMapping", eq("RequesterAccountMapping", "USERID", userId)).getRows("RequesterAccountMapping"); it.hasNext();) {
			accounts.add((Long) it.next().get("ACCOUNTID"));
		}
		return accounts;
	}

	public ArrayList<Long> getUserAccounts() throws Exception {
		return getUserAccounts(ServiceDeskUtil.getInstance().getUserId());
	}

	public Set getUserAccounts_ReadOnly(Long userId) throws Exception {
		return Collections.unmodifiableSet(new LinkedHashSet<Long>(getUserAccounts(userId)));
	}

	/** Whether the user (id as a String, null = current user) may work in the account; with onlyActive an inactive account is refused. */
	public boolean isUserPermittedForAccount(Long accountId, String userId, boolean onlyActive) throws Exception {
		Long user = userId == null ? ServiceDeskUtil.getInstance().getUserId() : Long.valueOf(userId);
		return accountId != null && getUserAccounts(user).contains(accountId) && !(onlyActive && isInactiveAccount(accountId));
	}

	public boolean isUserPermittedForAccount(Long accountId, String userId) throws Exception {
		return isUserPermittedForAccount(accountId, userId, false);
	}

	public boolean isUserAuthorizedForAccount(String accountId) throws Exception {
		return accountId != null && isUserPermittedForAccount(Long.valueOf(accountId), null);
	}

	/** A technician is restricted for an account that is not theirs. */
	public boolean isTechRestrictedForAccount(Long accountId, Long techId) throws Exception {
		return !getUserAccounts(techId).contains(accountId);
	}

	public Long getAccountForSite(Long siteId) throws Exception {
		return siteId == null ? null : (Long) DBUtilities.getInstance().getResultObject("AccountSiteMapping", eq("AccountSiteMapping", "SITEID", siteId), "ACCOUNTID");
	}

	/** The account a deleted site belonged to (kept in Arc_AccountSiteMapping when the site is deleted). */
	public Long getAccountForDeletedSite(Long siteId) throws Exception {
		return siteId == null ? null : (Long) DBUtilities.getInstance().getResultObject("Arc_AccountSiteMapping", eq("Arc_AccountSiteMapping", "SITEID", siteId), "ACCOUNTID");
	}

	/** The account of a change: the account of its site. */
	public Long getAccountForChange(Long changeId) throws Exception {
		return getAccountForSite((Long) DBUtilities.getInstance().getResultObject("ChangeDetails", eq("ChangeDetails", "CHANGEID", changeId), "SITEID"));
	}

	/** Site id to name of the account's sites, by name. */
	public Map getSitesForAccount(Long accountId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
		query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.addJoin(new Join("AccountSiteMapping", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
		query.setCriteria(eq("AccountSiteMapping", "ACCOUNTID", accountId));
		query.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
		Map<Long, String> sites = new LinkedHashMap<Long, String>();
		for (Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("SDOrganization"); it.hasNext();) {
			Row row = it.next();
			sites.put((Long) row.get("ORG_ID"), (String) row.get("NAME"));
		}
		return sites;
	}

	/** The account's sites that the user may see. */
	public Map getSitesForAccount(Long accountId, Long userId) throws Exception {
		return getUserAccounts(userId).contains(accountId) ? getSitesForAccount(accountId) : new LinkedHashMap<Long, String>();
	}

	/** The site name with its account: "Account » Site"; the name alone when the site has no account. */
	public String getAccAppendedName(String siteName, String siteId) throws Exception {
		String accountName = getAccountName(getAccountForSite(Long.valueOf(siteId)));
		return accountName == null ? siteName : accountName + " \u00bb " + siteName;
	}

	/** Technician id to name of the technicians serving any of the accounts that the user may see. */
	public Map getAccountTechs(Long[] accountIds, Long userId) throws Exception {
		List<Long> accounts = new ArrayList<Long>(Arrays.asList(accountIds));
		if (userId != null) {
			accounts.retainAll(getUserAccounts(userId));
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("HelpDeskCrew"));
		query.addSelectColumn(Column.getColumn("HelpDeskCrew", "*"));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addJoin(new Join("HelpDeskCrew", "AaaUser", new String[]{"TECHNICIANID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
		Map<Long, String> techs = new LinkedHashMap<Long, String>();
		if (accounts.isEmpty()) {
			return techs;
		}
		for (Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("AaaUser"); it.hasNext();) {
			Row row = it.next();
			List<Long> techAccounts = getUserAccounts((Long) row.get("USER_ID"));
			if (!Collections.disjoint(techAccounts, accounts)) {
				techs.put((Long) row.get("USER_ID"), (String) row.get("FIRST_NAME"));
			}
		}
		return techs;
	}

	/** The account managers (SDAccountManager technicians mapped to the account): user id to [name, login name, email]. */
	public Hashtable getAccManagersForAccount(Long accountId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("RequesterAccountMapping"));
		for (String t : new String[]{"RequesterAccountMapping", "AaaUser", "AaaLogin", "SDUser"}) {
			query.addSelectColumn(Column.getColumn(t, "*"));
		}
		query.addJoin(new Join("RequesterAccountMapping", "AaaUserRole", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUserRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("RequesterAccountMapping", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("RequesterAccountMapping", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		query.setCriteria(eq("RequesterAccountMapping", "ACCOUNTID", accountId).and(eq("AaaRole", "NAME", "SDAccountManager")));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		Hashtable managers = new Hashtable();
		for (Iterator<Row> it = dobj.getRows("AaaUser"); it.hasNext();) {
			Row user = it.next();
			Object userId = user.get("USER_ID");
			Row login = dobj.getRow("AaaLogin", eq("AaaLogin", "USER_ID", userId));
			Row sdUser = dobj.getRow("SDUser", eq("SDUser", "USERID", userId));
			managers.put(userId, new ArrayList<Object>(Arrays.asList(user.get("FIRST_NAME"), login == null ? null : login.get("NAME"), sdUser.get("EMAILID"))));
		}
		return managers;
	}

	/** The accounts mapped to an entity in mapTable (entityCol = entityId): [{id, name}], or bare ids when withNames is false. */
	public JSONArray getAccMappingList(String entity, String entityId, boolean withNames, String mapTable, String entityCol, String accCol) throws Exception {
		JSONArray accounts = new JSONArray();
		if (entityId == null) {
			return accounts;
		}
		for (Object accountId : MSPDeskUtil.getInstance().getAccountsForItem(entityId, mapTable, entityCol, accCol)) {
			accounts.put(withNames ? new JSONObject().put("id", accountId).put("name", getAccountName((Long) accountId)) : accountId);
		}
		return accounts;
	}

	public void setThreadLocalAccount(Long accountId) {
		AccountThreadLocal.setAccountId(accountId);
	}

	/** Sets the account (and, when given, the user) of the current thread for work done outside a request, e.g. by an action executor. */
	public void setDetailsInThreadLocal(HttpServletRequest request, String accountId, String callerClass, HttpServletResponse response, Long userId) throws Exception {
		logger.log(Level.FINE, "Account {0} set for the thread by {1}", new Object[]{accountId, callerClass});
		setThreadLocalAccount(accountId == null || "null".equals(accountId) ? null : Long.valueOf(accountId));
		if (userId != null) {
			ServiceDeskUtil.setCurrentUser(userId);
		}
	}

	/** The account fields an API user with ViewAccountInfo sees: GlobalConfig MSP/AccountFieldsForAPI, comma separated. A fresh set each call. */
	public LinkedHashSet<String> getConfiguredAccFieldsForAPI() throws Exception {
		LinkedHashSet<String> fields = new LinkedHashSet<String>();
		String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("AccountFieldsForAPI", "MSP");
		for (String field : value == null ? new String[0] : value.split(",")) {
			if (!field.trim().isEmpty()) {
				fields.add(field.trim());
			}
		}
		return fields;
	}

	/** Adds the account's super group through the user-group API: a group of every user of the account (no criteria), mapped with ISSUPERGROUP. */
	public void createSuperGroupForAccount(Long accountId, String accountName) throws Exception {
		JSONObject group = new JSONObject().put("name", accountName + " - All Users").put("account", new JSONObject().put("id", accountId));
		SDPAPIUtil.invokeAPICall("user_group", null, EntityOperation.ADD, group, null, null, Collections.<String, Object>singletonMap("isSuperGroup", Boolean.TRUE), true, false, true,
				ServiceDeskUtil.getInstance().getUserId(), true, null, false);
	}

	/** Gives the account its own copy of every default notification template (one mapped to no account). */
	public void createNotificationsForAccount(Long accountId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationContent"));
		query.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		query.addJoin(new Join("NotificationContent", "NotifyRulesAccountMapping", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONID"}, Join.INNER_JOIN));
		query.setCriteria(eq("NotifyRulesAccountMapping", "ACCOUNTID", null).or(eq("NotifyRulesAccountMapping", "ACCOUNTID", 0L)));
		DataObject copies = DataAccessUtil.getInstance().constructDataObject();
		for (Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("NotificationContent"); it.hasNext();) {
			Row template = it.next();
			Row copy = new Row("NotificationContent");
			for (String column : template.getColumns()) {
				if (!"NOTIFICATIONCONTENTID".equalsIgnoreCase(column)) {
					copy.set(column, template.get(column));
				}
			}
			copies.addRow(copy);
			Row mapping = new Row("NotifyRulesAccountMapping");
			mapping.set("NOTIFICATIONID", copy.get("NOTIFICATIONCONTENTID"));
			mapping.set("ACCOUNTID", accountId);
			copies.addRow(mapping);
		}
		if (!copies.isEmpty()) {
			DataAccessUtil.getInstance().add(copies);
		}
	}
}
