/*
 * Reads and writes accounts together with their organisation row, mail domains and portal mapping.
 * Queries are narrowed to the helpdesk and, for users without SDAdmin, to their own accounts.
 * convertToDO and updateDOForEdit keep SDOrganization's NAME equal to ORG_NAME and reconcile
 * AccountEmailDomains with the domain_name array, while handleDelete removes the domain and
 * PortalAccounts rows before the inherited delete. A plain add runs the inherited handling and the
 * default site's own API call in one transaction, taking the site from the request's
 * NEW_DEFAULT_SITE transient value.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Accounts and sub-accounts (AccountDefinition, with their organisation row in SDOrganization).
 * A user other than SDAdmin sees their own accounts; a new account's default site is added
 * under it once the account is written.
 */
public class AccountEntityHandler extends DefaultEntityHandler {

	public AccountEntityHandler(Entity entity) {
		super(entity);
	}

	/** An add runs in one transaction with its default site, which both requests join. */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		// Only a plain add needs the transaction; convenience operations and every other operation
		// go straight to the inherited handling.
		if (apiRequest.operation != EntityOperation.ADD || apiRequest.convenienceOperationName != null) {
			return super.handleOperation(apiRequest);
		}
		// A one-slot array lets the lambda hand its result out, since a lambda may capture only
		// effectively final locals.
		APIResult[] result = new APIResult[1];
		SDTxHandler.runInTransaction(() -> {
			result[0] = super.handleOperation(apiRequest);
			// Read after the inherited add has run; when it is absent, no site call is made.
			JSONObject site = (JSONObject) apiRequest.getTransientValue(AccountAPIUtil.NEW_DEFAULT_SITE);
			if (site != null) {
				// The site is added under the new account: the navigation names this entity and
				// apiRequest.entityId as the parent, and the DEFAULT_SITE_CREATION flag goes with
				// the call.
				APIRequest siteRequest = SDPAPIUtil.invokeAPICall("site", null, EntityOperation.ADD, site, new NavigationInfo(entity, apiRequest.entityId, null, null), null,
						Collections.<String, Object>singletonMap(AccountAPIUtil.DEFAULT_SITE_CREATION, Boolean.TRUE), true, apiRequest.requestPolicy.fromClient, true, apiRequest.userId, true,
						apiRequest, false);
				// The new site's id and name are copied into the account's reply as default_site.
				JSONObject created = (JSONObject) siteRequest.er.getData();
				((JSONObject) result[0].er.getData()).put("default_site", new JSONObject().put("id", created.get("id")).put("name", created.get("name")));
			}
		});
		return result[0];
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		MDHSettings.getInstance().updateHelpdeskCriteria(query);
		// Users without SDAdmin are limited to accounts whose ORG_ID is among their own. The
		// criterion is combined with any existing one, or becomes the criterion when there is
		// none.
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId)) {
			Criteria own = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), AccountUtil.getInstance().getUserAccounts(apiRequest.userId).toArray(), QueryConstants.IN);
			query.setCriteria(query.getCriteria() == null ? own : query.getCriteria().and(own));
		}
	}

	/**
	 * Selects the mail domain rows of one account.
	 */
	private static Criteria domainsOf(Long accountId) {
		return new Criteria(Column.getColumn("AccountEmailDomains", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
	}

	/** inactive is the opposite of the stored ISACTIVE; domain_name lists the account's mail domains. */
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
		// Only an explicit FALSE gives inactive true, so a null ISACTIVE reads as active.
		bean.put("inactive", Boolean.FALSE.equals(dobj.getFirstRow("AccountDefinition").get("ISACTIVE")));
		JSONArray domains = new JSONArray();
		// Each stored domain name is appended in the order the rows come back.
		for (Iterator<Row> it = DataAccessUtil.getInstance().get("AccountEmailDomains", domainsOf(bean.getId())).getRows("AccountEmailDomains"); it.hasNext();) {
			domains.put(it.next().get("DOMAINNAME"));
		}
		bean.put("domain_name", domains);
		bean.put("portal", MDHSettings.getInstance().getPortalShortNameForHelpdesk());
		return bean;
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dobj = super.convertToDO(apiRequest);
		// Must follow the inherited conversion, because the organisation row is built from the
		// ORG_ID and ORG_NAME of the account row just made.
		syncOrganizationName(dobj);
		// On add nothing is stored yet, so the present list starts empty and every given domain
		// gets a row.
		addDomains(dobj, apiRequest.inputData.getCurrentBeanObject(), new ArrayList<Object>());
		// The portal mapping row for the account's ORG_ID joins the same data object.
		dobj.addRow(AccountUtil.getInstance().portalAccount(dobj.getFirstValue("AccountDefinition", "ORG_ID")));
		return dobj;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		syncOrganizationName(dobj);
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		// A missing domain_name keeps all stored domains; a given array keeps those it lists and
		// deletes the rest. Example: stored [a.com, b.com] with [b.com, c.com] given deletes
		// a.com, keeps b.com, and then addDomains adds c.com.
		JSONArray wanted = bean.optJSONArray("domain_name");
		List<Object> kept = new ArrayList<Object>();
		for (Iterator<Row> it = DataAccessUtil.getInstance().get("AccountEmailDomains", domainsOf(apiRequest.entityId)).getRows("AccountEmailDomains"); it.hasNext();) {
			Row row = it.next();
			if (wanted == null || wanted.toList().contains(row.get("DOMAINNAME"))) {
				kept.add(row.get("DOMAINNAME"));
			} else {
				dobj.deleteRow(row);
			}
		}
		addDomains(dobj, bean, kept);
	}

	/**
	 * Adds a row for each given domain not found in present, so a domain already stored is not
	 * written again.
	 */
	private static void addDomains(DataObject dobj, EntityBeanObject bean, List<Object> present) {
		JSONArray domains = bean.optJSONArray("domain_name");
		for (int i = 0; domains != null && i < domains.length(); i++) {
			if (!present.contains(domains.get(i))) {
				Row row = new Row("AccountEmailDomains");
				row.set("ACCOUNTID", dobj.getFirstValue("AccountDefinition", "ORG_ID"));
				row.set("DOMAINNAME", domains.getString(i));
				dobj.addRow(row);
			}
		}
	}

	@Override
	public void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		// The dependent domain and portal rows are deleted first, then the inherited call removes
		// the account itself.
		DataAccessUtil.getInstance().delete(domainsOf(entityJSON.getId()));
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("PortalAccounts", "ACCOUNTID"), entityJSON.getId(), QueryConstants.EQUAL));
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}

	/** The organisation row carries the account's name too. */
	private static void syncOrganizationName(DataObject dobj) {
		// When the data object has no organisation row, one is created from the account's ORG_ID
		// and ORG_NAME. Otherwise NAME is updated only when it differs, compared through
		// String.valueOf, so a null ORG_NAME compares as "null".
		Row account = dobj.getFirstRow("AccountDefinition");
		Row org = dobj.getFirstRow("SDOrganization");
		if (org == null) {
			org = new Row("SDOrganization");
			org.set("ORG_ID", account.get("ORG_ID"));
			org.set("NAME", account.get("ORG_NAME"));
			dobj.addRow(org);
		} else if (!String.valueOf(account.get("ORG_NAME")).equals(org.get("NAME"))) {
			org.set("NAME", account.get("ORG_NAME"));
			dobj.updateRow(org);
		}
	}
}
