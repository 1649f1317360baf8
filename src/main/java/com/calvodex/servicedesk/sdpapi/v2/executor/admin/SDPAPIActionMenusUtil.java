/*
 * Menus are read by getMenus: it builds a MenuAction query left-joined to MenuToTemplates, narrows
 * it to the Request module through the overridable setSearchCriteria, loads template names once,
 * and turns each menu row into details through getMenuDetails. addMenu collects the menu row, one
 * MenuToTemplates row per given template and an optional MenuActionAccountMapping row in one data
 * object and writes them with a single add.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.admin;

import com.adventnet.ds.query.*;
import com.adventnet.persistence.*;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.MSPRequestTemplateCacheUtil;
import java.util.*;
import java.util.logging.*;
import org.json.*;

/** The v2 admin calls on request custom menus (MenuAction) and the request templates they serve (MenuToTemplates). */
public class SDPAPIActionMenusUtil {

	private static Logger logger = Logger.getLogger(SDPAPIActionMenusUtil.class.getName());

	public JSONArray getMenus() throws Exception {
		SelectQueryImpl sq = getMenuItemsSelectQuery();
		// The criteria replaces any already on the query, so only menus whose MODULE is "Request"
		// are read.
		setSearchCriteria(sq, new Criteria(Column.getColumn("MenuAction", "MODULE"), "Request", QueryConstants.EQUAL));
		DataObject menus = DataAccessUtil.getInstance().get(sq);
		// Names are loaded once for all menus, so each menu's template lookup is a map check, not
		// a query; when the cache read fails this map is empty and every menu lists no templates.
		JSONObject templates = getAllTemplateDetails();
		JSONArray list = new JSONArray();
		menus.getRows("MenuAction").forEachRemaining(menu -> list.put(getMenuDetails(menus, menu.getLong("MENUID"), templates, null)));
		return list;
	}

	protected void setSearchCriteria(SelectQueryImpl sq, Criteria searchFieldCriteria) {
		sq.setCriteria(searchFieldCriteria);
	}

	/** Template id to name, of the templates of the thread's account. */
	public JSONObject getAllTemplateDetails() {
		JSONObject names = new JSONObject();
		try {
			// Keys are the template id as a string, matching the string ids getMenuDetails looks
			// up.
			MSPRequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache().getRows("RequestTemplate_List").forEachRemaining(t -> names.put(t.get("TEMPLATEID").toString(), t.get("TEMPLATENAME")));
		} catch (Exception e) {
			// The failure is logged, not thrown, so a menu listing still succeeds with empty
			// template lists.
			logger.log(Level.SEVERE, "Cannot read the request templates", e);
		}
		return names;
	}

	protected SelectQueryImpl getMenuItemsSelectQuery() throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MenuAction"));
		// A left join keeps menus that have no template rows.
		sq.addJoin(new Join("MenuAction", "MenuToTemplates", new String[]{"MENUID"}, new String[]{"MENUID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("MenuAction", "*"));
		sq.addSelectColumn(Column.getColumn("MenuToTemplates", "*"));
		return sq;
	}

	/** {id, name, templates: [{id, name}] (those in allTempJSON)}; {} for a menu not in menusDO. */
	public JSONObject getMenuDetails(DataObject menusDO, Long menuId, JSONObject allTempJSON, Map rolesTable) {
		Row row = menusDO.getRow("MenuAction", new Criteria(Column.getColumn("MenuAction", "MENUID"), menuId, QueryConstants.EQUAL));
		JSONArray templates = new JSONArray();
		// Template ids absent from allTempJSON are left out: if menu 5 maps templates 10 and 11
		// and the map holds only "10", templates is [{id: "10", name: <its name>}].
		menusDO.getRows("MenuToTemplates", new Criteria(Column.getColumn("MenuToTemplates", "MENUID"), menuId, QueryConstants.EQUAL)).forEachRemaining(t -> {
			String id = t.get("TEMPLATEID").toString();
			if (allTempJSON.has(id)) {
				templates.put(new JSONObject().put("id", id).put("name", allTempJSON.get(id)));
			}
		});
		// The id is returned as a string; a null row gives {} even when template rows exist.
		return row == null ? new JSONObject() : new JSONObject().put("id", menuId.toString()).put("name", row.get("NAME")).put("templates", templates);
	}

	/** Adds the request menu {name, templates: [{id}], account: {id}}; its id. */
	public Long addMenu(JSONObject menuJson) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row menu = new Row("MenuAction");
		// getString throws when "name" is missing, so nothing is written for such input.
		menu.set("NAME", menuJson.getString("name"));
		dobj.addRow(menu);
		addMenuToTemplatesRow(menu, menuJson, dobj);
		if (menuJson.optJSONObject("account") != null) {
			Row account = new Row("MenuActionAccountMapping");
			// The mapping takes the MENUID held by the menu row, tying it to the row added in the
			// same data object.
			account.set("MENUID", menu.getLong("MENUID"));
			account.set("ACCOUNTID", menuJson.getJSONObject("account").getLong("id"));
			dobj.addRow(account);
		}
		// One add writes the menu with its template and account rows together.
		DataAccessUtil.getInstance().add(dobj);
		return menu.getLong("MENUID");
	}

	public void addMenuToTemplatesRow(Row menuRow, JSONObject menuJson, DataObject menuDataDO) throws Exception {
		// A missing "templates" key gives an empty array, so only the menu row is added; each
		// element must be an object with a numeric "id", else the cast or getLong throws.
		for (Object template : menuJson.optJSONArray("templates", new JSONArray())) {
			Row row = new Row("MenuToTemplates");
			row.set("MENUID", menuRow.getLong("MENUID"));
			row.set("TEMPLATEID", ((JSONObject) template).getLong("id"));
			menuDataDO.addRow(row);
		}
	}
}
