package com.calvodex.sdpod.v3api.utils.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import java.util.HashMap;
import java.util.ResourceBundle;

import org.json.JSONObject;

/**
 * Account rules of the v3 API: which account a record belongs to, who may work in it, and the
 * account's own reply.
 */
public class AccountAPIUtil {

	/** Transient value of the internal site add that creates a new account's default site. */
	public static final String DEFAULT_SITE_CREATION = "isDefaultSiteCreation";
	/** Transient value of an account add: the new default site given, created once the account is written. */
	public static final String NEW_DEFAULT_SITE = "newDefaultSite";

	private static AccountAPIUtil instance = new AccountAPIUtil();

	public static AccountAPIUtil getInstance() {
		return instance;
	}

	/** The account of a record reached under an account (the path's parent), else of its account field; the user must be permitted for it. */
	public boolean isAuthorized(EntityBeanObject eob, APIRequest apiRequest, AuthInfo info) throws Exception {
		Long accountId = null;
		if (apiRequest.navigationInfo != null && "account".equals(apiRequest.navigationInfo.getParentEntity().getName())) {
			accountId = apiRequest.navigationInfo.getParentId();
		} else if (eob != null && eob.optJSONObject("account") != null) {
			accountId = eob.getEntityBeanObject("account").getId();
		}
		return accountId == null || AccountUtil.getInstance().isUserPermittedForAccount(accountId, String.valueOf(apiRequest.userId));
	}

	public boolean isRequestForDefaultSiteCreation(APIRequest apiRequest) {
		return apiRequest != null && apiRequest.operation == EntityOperation.ADD && Boolean.TRUE.equals(apiRequest.getTransientValue(DEFAULT_SITE_CREATION))
				&& apiRequest.navigationInfo != null && "account".equals(apiRequest.navigationInfo.getParentEntity().getName());
	}

	/**
	 * The record's account ({id} or {name}; on update the stored one when not given): mandatory
	 * (4012), an existing account the user may work in (4001). Written back as {id}.
	 */
	public Long validateAccountInBean(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		Object account = newBean.has("account") ? newBean.get("account") : oldBean == null ? null : oldBean.opt("account");
		if (account == null || JSONObject.NULL.equals(account)) {
			throw new SDPAPIException(4012, "account");
		}
		Long accountId = validateAndGetAccountIdForAPI(account instanceof JSONObject ? (JSONObject) account : new JSONObject().put("id", account), null, apiRequest.userId);
		if (accountId == null) {
			throw new SDPAPIException(4001, "account");
		}
		newBean.put("account", EntityBeanUtil.getTempObject("account", accountId));
		return accountId;
	}

	/** The id of the account given by id or name when it exists and the user may work in it, else null. */
	public Long validateAndGetAccountIdForAPI(JSONObject accountJson, String accountName, Long userId) throws Exception {
		Long accountId;
		try {
			accountId = accountJson.has("id") ? Long.valueOf(accountJson.get("id").toString())
					: AccountUtil.getInstance().getMSPAccountId(accountJson.has("name") ? accountJson.getString("name") : accountName);
		} catch (NumberFormatException e) {
			return null;
		}
		return accountId != null && AccountUtil.getInstance().getUserAccounts(userId).contains(accountId) ? accountId : null;
	}

	/**
	 * Limits the query to the records mapped (mapTable) to the thread's account, or at the MSP
	 * level (account 0 or none) to the user's accounts unless the user is SDAdmin.
	 */
	public void applyAccountScopeForAPI(APIRequest apiRequest, SelectQuery query, String baseTable, String baseIdCol, String mapTable, String mapIdCol, String mapAccountCol) throws Exception {
		Criteria scope = getAccountScopeCriteriaForAPI(apiRequest, mapTable, mapAccountCol, null);
		if (scope == null) {
			return;
		}
		if (!query.getTableList().contains(Table.getTable(mapTable))) {
			query.addJoin(new Join(baseTable, mapTable, new String[]{baseIdCol}, new String[]{mapIdCol}, Join.LEFT_JOIN));
		}
		query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(), scope));
	}

	public Criteria getAccountScopeCriteriaForAPI(APIRequest apiRequest, String mapTable, String mapAccountCol, Criteria criteria) throws Exception {
		Long accountId = AccountThreadLocal.getAccountId();
		Column column = Column.getColumn(mapTable, mapAccountCol);
		Criteria scope = null;
		if (accountId != null && accountId != 0) {
			scope = new Criteria(column, accountId, QueryConstants.EQUAL);
		} else if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId)) {
			scope = new Criteria(column, AccountUtil.getInstance().getUserAccounts(apiRequest.userId).toArray(), QueryConstants.IN);
		}
		return APIFrameworkUtil.mergeCriteria(criteria, scope);
	}

	/** The site bean of a new account's default site. */
	public EntityBeanObject getSiteEobForDefaultSite(JSONObject siteObj) {
		EntityBeanObject site = EntityBeanObject.getNewBeanObject(Entity.getByName("site"));
		for (String key : siteObj.keySet()) {
			site.put(key, siteObj.get(key));
			site.setUserGivenField(key);
		}
		return site;
	}

	/** Moves the additional fields of the bean from one holder key to another. */
	public void renameUDFHolderName(EntityBeanObject bean, String from, String to) {
		if (bean.has(from)) {
			bean.put(to, bean.remove(from));
		}
	}

	/** The SCP edition has no default site per account. */
	public void removeUnwantedFieldsForSCP(EntityBeanObject accountJson, APIRequest apiRequest) {
		accountJson.remove("default_site");
	}

	/** Whether the caller asked for the configured account fields only (input_data context "configured_fields"). */
	public boolean showOnlyConfiguredFields(APIRequest apiRequest) {
		return apiRequest.inputData != null && "configured_fields".equals(apiRequest.inputData.getContextParam());
	}

	/** The account's reply: its additional fields under their API name. */
	public void handleResponseForAccountComponent(EntityBeanObject accountJson, APIRequest apiRequest) {
		renameUDFHolderName(accountJson, "ci_accountci_fields", "accountudf_fields");
	}

	/** A record with a site (department, support group) gets text "Account » Site » Name" for pickers. */
	public void getAccountAppendedTextForClient(EntityBeanObject entityJSON) throws Exception {
		JSONObject site = entityJSON.optJSONObject("site");
		if (site != null && site.has("id") && entityJSON.has("name")) {
			String siteName = site.has("name") ? site.getString("name") : ServiceDeskUtil.getInstance().getSiteName(Long.valueOf(site.get("id").toString()));
			entityJSON.put("text", AccountUtil.getInstance().getAccAppendedName(siteName, site.get("id").toString()) + " \u00bb " + entityJSON.get("name"));
		}
	}

	/** Adds the ${account.<field>} variables of the account fields configured for the API, each labelled with its field. */
	public void includeAccountFieldsInMap(ResourceBundle bnd, HashMap map, boolean withLabels, boolean configuredOnly) throws Exception {
		for (String field : AccountUtil.getInstance().getConfiguredAccFieldsForAPI()) {
			map.put("${account." + field + "}", field);
		}
	}

	/** Puts the request's account, with the account fields configured for the API, in the bean. */
	public void includeAccountDataInBean(WorkOrder woBean, boolean configuredOnly) throws Exception {
		Long accountId = ((MSPWorkOrder) woBean).getAccountID();
		JSONObject account = AccountUtil.getInstance().getAccountJSON(accountId);
		if (account == null) {
			return;
		}
		for (String name : AccountUtil.getInstance().getConfiguredAccFieldsForAPI()) {
			Field field = Entity.getByName("account").getFieldByName(name);
			if (field != null && field.isStored()) {
				account.put(name, FieldTypes.toJSON(field, DBUtilities.getInstance().getResultObject(field.getTableName(), new Criteria(Column.getColumn(field.getTableName(), "ORG_ID"), accountId, QueryConstants.EQUAL), field.getColumnName())));
			}
		}
		woBean.put("account", account);
	}

	/** The text with the account's variables ($AccountName, ${account.<field>}) replaced by its values. */
	public String replaceAccountDollarVariables(String content, Long accountId) throws Exception {
		JSONObject account = AccountUtil.getInstance().getAccountJSON(accountId);
		if (account == null) {
			return content;
		}
		content = content.replace("$AccountName", account.getString("name"));
		for (String field : account.keySet()) {
			content = content.replace("${account." + field + "}", String.valueOf(account.get(field)));
		}
		return content;
	}
}
