package com.calvodex.servicedesk.sdpapi.v3.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.project_template.util.MSPProjectTemplateUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks of the account, template and site given in the input of project, change and release APIs.
 */
public class MSPProjectAndChangeAPIValidationUtil {

	private static MSPProjectAndChangeAPIValidationUtil instance = new MSPProjectAndChangeAPIValidationUtil();

	public static MSPProjectAndChangeAPIValidationUtil getInstance() {
		return instance;
	}

	/** The id of the account given as {"id": …} or {"name": …}; 4001 on field "account" when there is none. */
	public Long validateAndGetAccountID(JSONObject accountJSON) throws Exception {
		Criteria crit = accountJSON.has("id") ? new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountJSON.optLong("id", -1), QueryConstants.EQUAL)
				: new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), accountJSON.optString("name", null), QueryConstants.EQUAL);
		Long accountId = (Long) DBUtilities.getInstance().getResultObject("AccountDefinition", crit, "ORG_ID");
		if (accountId == null) {
			throw new SDPAPIException(4001, "account");
		}
		return accountId;
	}

	public boolean isValueNotUserGivenOrNull(String key, EntityBeanObject bean) {
		return !bean.isUserGivenField(key) || bean.isNull(key);
	}

	/**
	 * The account of a change (module 1), project (2) or release (3) being written: the one given
	 * (an existing account the user may work in, else 4001), else on update the stored one, else
	 * the account of the site given, else the MSP organisation. It is written back as {id}.
	 */
	public Long validateAndGetEntityAccountID(int module, EntityBeanObject oldBean, EntityBeanObject newBean, boolean isUpdate) throws Exception {
		AccountUtil accountUtil = AccountUtil.getInstance();
		Long accountId;
		if (!isValueNotUserGivenOrNull("account", newBean)) {
			Object account = newBean.get("account");
			accountId = validateAndGetAccountID(account instanceof JSONObject ? (JSONObject) account : new JSONObject().put("id", account));
			if (!accountUtil.isUserPermittedForAccount(accountId, null)) {
				throw new SDPAPIException(4001, "account");
			}
		} else if (isUpdate && oldBean.optJSONObject("account") != null) {
			accountId = oldBean.getEntityBeanObject("account").getId();
		} else {
			JSONObject site = newBean.optJSONObject("site");
			accountId = site != null && site.has("id") ? accountUtil.getAccountForSite(Long.valueOf(site.get("id").toString())) : null;
			accountId = accountId == null ? accountUtil.getMSPOrganization() : accountId;
		}
		newBean.put("account", EntityBeanUtil.getTempObject("account", accountId));
		return accountId;
	}

	/** A template given must serve the account (or every account); 4001 on "template" otherwise. */
	public void validateAccountAndTemplate(Long accountId, EntityBeanObject template, Entity entity) throws Exception {
		if (template == null || template.getId() == null) {
			return;
		}
		String module = "change".equals(entity.getName()) ? MSPProjectTemplateUtil.CHANGE : "release".equals(entity.getName()) ? MSPProjectTemplateUtil.RELEASE : MSPProjectTemplateUtil.PROJECT;
		List<Long> accounts = MSPProjectTemplateUtil.getInstance().getAccountsForTemplate(template.getId(), module);
		if (!accounts.isEmpty() && !accounts.contains(accountId)) {
			throw new SDPAPIException(4001, "template");
		}
	}

	/** The site given ({id} or {name}, written back as {id}) must be one of the account's, else 4001 on "site"; a null site stays. */
	public Long validateAccountAndSite(EntityBeanObject bean, Long accountId, boolean isUpdate) throws Exception {
		JSONObject site = bean.optJSONObject("site");
		if (site == null) {
			return null;
		}
		Map<Long, String> sites = AccountUtil.getInstance().getSitesForAccount(accountId);
		Long siteId = null;
		for (Map.Entry<Long, String> entry : sites.entrySet()) {
			if (site.has("id") ? entry.getKey().toString().equals(site.get("id").toString()) : entry.getValue().equalsIgnoreCase(site.optString("name"))) {
				siteId = entry.getKey();
			}
		}
		if (siteId == null) {
			throw new SDPAPIException(4001, "site");
		}
		bean.put("site", EntityBeanUtil.getTempObject("site", siteId));
		return siteId;
	}

	/** Puts the account's default site (else its first) on the bean and returns it; null when the account has none. */
	public Long setDefaultSiteForEntity(EntityBeanObject bean, Long accountId) throws Exception {
		Long siteId = (Long) DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL), "DEFAULTSITEID");
		if (siteId == null) {
			Iterator sites = AccountUtil.getInstance().getSitesForAccount(accountId).keySet().iterator();
			siteId = sites.hasNext() ? (Long) sites.next() : null;
		}
		if (siteId != null) {
			bean.put("site", EntityBeanUtil.getTempObject("site", siteId));
		}
		return siteId;
	}

	/** Each CI ({id}) must be of the account or stand for an asset shared with it; 4001 on "configuration_items" otherwise. */
	public void validateCIsVsAccount(JSONArray cis, Long accountId) throws Exception {
		SelectQuery shared = new SelectQueryImpl(Table.getTable("Resources"));
		shared.addSelectColumn(Column.getColumn("Resources", "CIID"));
		shared.setCriteria(MSPDeskUtil.getInstance().getShareAssetCriteria(accountId, "Resources"));
		checkAll(cis, "CI", "CIID", new Criteria(Column.getColumn("CI", "ACCOUNTID"), accountId, QueryConstants.EQUAL)
				.or(new Criteria(Column.getColumn("CI", "CIID"), new DerivedColumn("CIID", shared), QueryConstants.IN)), "configuration_items");
	}

	/** Each asset ({id}) must be of the account or shared with it; 4001 on "assets" otherwise. */
	public void validateAssetsVsAccount(JSONArray assets, Long accountId) throws Exception {
		SelectQuery own = new SelectQueryImpl(Table.getTable("ResourceAccountMapping"));
		own.addSelectColumn(Column.getColumn("ResourceAccountMapping", "RESOURCEID"));
		own.setCriteria(new Criteria(Column.getColumn("ResourceAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
		checkAll(assets, "Resources", "RESOURCEID", new Criteria(Column.getColumn("Resources", "RESOURCEID"), new DerivedColumn("RESOURCEID", own), QueryConstants.IN)
				.or(MSPDeskUtil.getInstance().getShareAssetCriteria(accountId, "Resources")), "assets");
	}

	/** A category mapped to accounts (CategoryAccountMapping) serves only those; 4001 on "category" otherwise. */
	public void validateCategoryAndAccount(EntityBeanObject category, Long accountId) throws Exception {
		if (category == null || category.getId() == null) {
			return;
		}
		Criteria ofCategory = new Criteria(Column.getColumn("CategoryAccountMapping", "CATEGORYID"), category.getId(), QueryConstants.EQUAL);
		DataAccessUtil dau = DataAccessUtil.getInstance();
		if (!dau.get("CategoryAccountMapping", ofCategory).isEmpty() && dau.get("CategoryAccountMapping", ofCategory.and(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL))).isEmpty()) {
			throw new SDPAPIException(4001, "category");
		}
	}

	/** All the records ({id} or ids) must be rows of the table that meet the criteria; 4001 on the field otherwise. */
	private static void checkAll(JSONArray values, String table, String key, Criteria allowed, String field) throws Exception {
		Set<Long> ids = new HashSet<Long>();
		for (int i = 0; values != null && i < values.length(); i++) {
			Object value = values.get(i);
			ids.add(Long.valueOf((value instanceof JSONObject ? ((JSONObject) value).get("id") : value).toString()));
		}
		if (!ids.isEmpty() && DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, key), ids.toArray(), QueryConstants.IN).and(allowed)).size(table) < ids.size()) {
			throw new SDPAPIException(4001, field);
		}
	}
}
