/*
 * Reads the custom triggers and menus of requests and shapes them as JSON for the action executors
 * and the trigger edit form. Triggers are a module's RuleDefinition rows with TYPE POST, cached
 * under "<module>_AUTOACTIONS". Menus are the MenuAction rows of module Request, left-joined to
 * MenuToTemplates so that a menu without templates still appears. getAllMenuDetails turns each
 * menu into {id, name, templates}, and isMenuOfService tests that list against a request's
 * template. The protected constructor and the overridable hooks let a subclass change the module
 * criteria or add account details.
 */
package com.calvodex.servicedesk.actionplugin.workorder.util;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.*;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.*;
import java.util.*;
import javax.servlet.http.HttpServletRequest;
import org.json.*;

/** Request custom triggers (RuleDefinition, run after a request event: TYPE POST) and custom menus (MenuAction, of their templates: MenuToTemplates). */
public class RequestActionExecutionUtil {

	/**
	 * The callers shown obtain this class through
	 * ServiceDeskUtil.getUtilClassInstance("REQUEST_ACTION_EXECUTION_UTIL") instead of
	 * constructing it.
	 */
	protected RequestActionExecutionUtil() {
	}

	protected SelectQueryImpl createRuleSelectQuery(Criteria criteria) {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RuleDefinition"));
		sq.addSelectColumn(Column.getColumn("RuleDefinition", "*"));
		sq.setCriteria(criteria);
		return sq;
	}

	/** The module's POST triggers, cached until the rules change. */
	public DataObject getActionTriggerDO(String module, Long siteId) throws Exception {
		// The cache key depends only on the module, so every caller for one module shares one data
		// object. Passing RuleDefinition to addToCache ties the entry to that table.
		DataObject rules = (DataObject) SDCacheUtil.getFromCache(module + "_AUTOACTIONS");
		if (rules == null) {
			rules = DataAccessUtil.getInstance().get(createRuleSelectQuery(new Criteria(Column.getColumn("RuleDefinition", "MODULE"), module, QueryConstants.EQUAL).and(Column.getColumn("RuleDefinition", "TYPE"), "POST", QueryConstants.EQUAL)));
			SDCacheUtil.addToCache(module + "_AUTOACTIONS", rules, Arrays.asList("RuleDefinition"));
		}
		return rules;
	}

	/** The trigger "action_id" for its edit form, with the roles and the sites the form offers. */
	public JSONObject getAutoActionEditObj(HttpServletRequest request) throws Exception {
		// action_id must be present and numeric; a null or non-numeric value makes Long.valueOf
		// throw NumberFormatException.
		Row rule = DBUtilities.getInstance().getTheFirstRow("RuleDefinition", new Criteria(Column.getColumn("RuleDefinition", "RULEID"), Long.valueOf(request.getParameter("action_id")), QueryConstants.EQUAL));
		// A LinkedHashMap keeps the roles in the order the rows came back, and that order becomes
		// the order of the roles array.
		Map roles = new LinkedHashMap();
		DataAccessUtil.getInstance().get("AaaRole", null).getRows("AaaRole").forEachRemaining(r -> roles.put(r.get("ROLE_ID"), r.get("NAME")));
		Vector sites = new Vector();
		DataAccessUtil.getInstance().get("SiteDefinition", null).getRows("SiteDefinition").forEachRemaining(r -> sites.add(r.get("SITEID").toString()));
		return new JSONObject().put("id", rule.get("RULEID")).put("name", rule.get("NAME")).put("module", rule.get("MODULE"))
				.put("roles", getRolesJSONArray(roles)).put("sites", new JSONArray(getSiteVector(sites)));
	}

	/** The roles (id to name) as [{id, text}]. */
	public JSONArray getRolesJSONArray(Map rolesTable) throws Exception {
		JSONArray roles = new JSONArray();
		// Example: a map {1: "Admin"} gives [{"id": 1, "text": "Admin"}].
		rolesTable.forEach((id, name) -> roles.put(new JSONObject().put("id", id).put("text", name)));
		return roles;
	}

	/** The names of the sites (ids as text), in their order. */
	public Vector getSiteVector(Vector vec) throws Exception {
		return DBUtilities.getInstance().getResultVector("SDOrganization", null, "ORG_ID", "NAME", vec);
	}

	protected Criteria getModuleCriteria() {
		return new Criteria(Column.getColumn("MenuAction", "MODULE"), "Request", QueryConstants.EQUAL);
	}

	public SelectQueryImpl getMenuItemsSelectQuery() throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MenuAction"));
		// The left join keeps menus that have no MenuToTemplates row, and such a menu gets an
		// empty templates list below.
		sq.addJoin(new Join("MenuAction", "MenuToTemplates", new String[]{"MENUID"}, new String[]{"MENUID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("MenuAction", "*"));
		sq.addSelectColumn(Column.getColumn("MenuToTemplates", "*"));
		sq.setCriteria(getModuleCriteria());
		return sq;
	}

	/** {"menus": [{id, name, templates: [ids]}]}. */
	public JSONObject getAllMenuDetails() throws Exception {
		DataObject menus = DataAccessUtil.getInstance().get(getMenuItemsSelectQuery());
		JSONArray list = new JSONArray();
		for (Iterator<Row> it = menus.getRows("MenuAction"); it.hasNext();) {
			Row menu = it.next();
			JSONArray templates = new JSONArray();
			// The rows are filtered in memory within the data object already fetched, so each menu
			// costs no extra query.
			menus.getRows("MenuToTemplates", new Criteria(Column.getColumn("MenuToTemplates", "MENUID"), menu.get("MENUID"), QueryConstants.EQUAL)).forEachRemaining(t -> templates.put(t.get("TEMPLATEID")));
			list.put(addAccountDetailsToMenu(menus, menu, new JSONObject().put("id", menu.get("MENUID")).put("name", menu.get("NAME")).put("templates", templates)));
		}
		return new JSONObject().put("menus", list);
	}

	/**
	 * This is a hook for subclasses. The base adds nothing and returns the menu JSON as it was
	 * given.
	 */
	public JSONObject addAccountDetailsToMenu(DataObject menuListDO, Row menuRow, JSONObject menuJSON) throws Exception {
		return menuJSON;
	}

	/** A menu without templates serves every request, else those of its templates (serviceId: the request's template). */
	public boolean isMenuOfService(JSONObject menuDetails, Long serviceId, Long accountId) {
		JSONArray templates = menuDetails.getJSONArray("templates");
		// Example: templates [] gives true for any serviceId, while templates [5, 7] gives true
		// for 7 and false for 9.
		return templates.isEmpty() || templates.toList().contains(serviceId);
	}
}
