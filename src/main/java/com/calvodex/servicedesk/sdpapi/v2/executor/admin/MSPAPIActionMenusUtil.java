/*
 * Makes action-menu administration aware of accounts in the MSP edition. Menu queries leave out
 * unimplemented menus and are left-joined to MenuActionAccountMapping, so each menu's account
 * mapping comes back with the menu. getMenuDetails then attaches that account as JSON. When a menu
 * tied to an account is saved, its templates are linked from that account's cached template set,
 * and the thread-local account is switched only around the cache lookup.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.MSPDCCommonUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.utils.MSPRequestTemplateCacheUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAPIActionMenusUtil extends SDPAPIActionMenusUtil {

	private static MSPAPIActionMenusUtil mspAPIActionMenusUtil = new MSPAPIActionMenusUtil();
	private static final Logger LOGGER = Logger.getLogger(MSPAPIActionMenusUtil.class.getName());

	public static MSPAPIActionMenusUtil getInstance() {
		return mspAPIActionMenusUtil;
	}

	@Override
	protected void setSearchCriteria(SelectQueryImpl sq, Criteria searchFieldCriteria) {
		Criteria exclude = MSPDCCommonUtil.excludeUnimplementedMenus(searchFieldCriteria);
		super.setSearchCriteria(sq, exclude);
	}

	/**
	 * Runs the parent template lookup with a temporary thread-local map holding "0" under key "1".
	 * The caller's map is restored in finally, so it comes back even if the parent throws.
	 */
	@Override
	public JSONObject getAllTemplateDetails() {
		HashMap resources = MSPThreadLocal.get();
		try {
			HashMap accMap = new HashMap();
			accMap.put("1", "0");
			MSPThreadLocal.set(accMap);
			return super.getAllTemplateDetails();
		} finally {
			MSPThreadLocal.set(resources);
		}
	}

	@Override
	protected SelectQueryImpl getMenuItemsSelectQuery() throws Exception {
		SelectQueryImpl sq = super.getMenuItemsSelectQuery();
		String[] joinCol = {"MENUID"};
	    // A left join keeps menus that have no account mapping; for them the mapping columns come
	    // back empty.
	    Join join = new Join("MenuAction", "MenuActionAccountMapping", joinCol, joinCol, Join.LEFT_JOIN);
		sq.addJoin(join);
		sq.addSelectColumn(Column.getColumn("MenuActionAccountMapping", "*"));
		return sq;
    }

	@Override
	public JSONObject getMenuDetails(DataObject menusDO, Long menuId, JSONObject allTempJSON, Map rolesTable) {
		JSONObject menuJSON = super.getMenuDetails(menusDO, menuId, allTempJSON, rolesTable);
		// An empty JSON from the parent is returned as it is. Lookup errors are logged at INFO and
		// leave the menu JSON without "account".
		if (menuJSON.length() > 0) {
			try {
				Row menuActionAccountMappingRow = menusDO.getRow("MenuActionAccountMapping",
						new Criteria(Column.getColumn("MenuActionAccountMapping", "MENUID"), menuId, QueryConstants.EQUAL));
				if (menuActionAccountMappingRow != null) {
					Long accountId = menuActionAccountMappingRow.getLong("ACCOUNTID");
					JSONObject accountsJSON = AccountUtil.getInstance().getAccountJSON(accountId);
					menuJSON.put("account", accountsJSON);
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception in getMenuDetails:: {0}", e.getMessage());
			}
		}
		return menuJSON;
	}

	/**
	 * When the JSON has both "account" and "templates", key "1" of the thread-local map is set to
	 * that account's id just for the cache read, then set back to the previous account id.
	 * Template ids, for example [5, 9], go into an IN criteria, and one MenuToTemplates row is
	 * added for each matching cached template, so an id missing from that account's cache adds no
	 * row. Any other JSON is handled by the parent.
	 */
	@Override
	public void addMenuToTemplatesRow(Row menuRow, JSONObject menuJson, DataObject menuDataDO) throws Exception {
		JSONObject accountJSON = menuJson.optJSONObject("account");
		if (accountJSON != null && menuJson.has("templates")) {
			Long accountId = accountJSON.getLong("id");
			Long existingAccountId = MSPThreadLocal.getAccountId();
			HashMap resources = MSPThreadLocal.get();
			resources.put("1", accountId.toString());
			MSPThreadLocal.set(resources);
			DataObject templatesDO = MSPRequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
			resources.put("1", existingAccountId.toString());
			MSPThreadLocal.set(resources);
			Long menuId = menuRow.getLong("MENUID");
			JSONArray tempList = menuJson.getJSONArray("templates");
			Long templateIds[] = new Long[tempList.length()];
			for (int index = 0; index < tempList.length(); index++) {
				JSONObject templatesJSON = tempList.getJSONObject(index);
				templateIds[index] = templatesJSON.getLong("id");
			}
			Criteria templateIdsCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateIds, QueryConstants.IN);
			Iterator templateIterators = templatesDO.getRows("RequestTemplate_List", templateIdsCrit);
			while (templateIterators.hasNext()) {
				Row templateRow = (Row) templateIterators.next();
				Row menu_To_TemplatesRow = new Row("MenuToTemplates");
				menu_To_TemplatesRow.set("MENUID", menuId);
				menu_To_TemplatesRow.set("TEMPLATEID", templateRow.getLong("TEMPLATEID"));
				menuDataDO.addRow(menu_To_TemplatesRow);
			}
		} else {
			super.addMenuToTemplatesRow(menuRow, menuJson, menuDataDO);
		}
	}
}
