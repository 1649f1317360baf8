package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The settings (tiles) of the admin home page the user may open: {"admin_settings": [id, ...]}.
 */
public class AdminSettingsUtil {

	/** Settings of the service desk open to SDAdmin. */
	private static final String[] ADMIN_SETTINGS = {"organizationdetails", "mailserversettings", "technicians", "roles", "webhooks", "customtriggers", "chats",
			"preventivemaintenancetasks", "technicianautoassign", "surveysettings", "pagescripts", "jira", "checklists", "office365", "sccmsettings",
			"solarwindssettings", "windowsagentconfiguration"};

	public JSONObject getAdminHomePageDetails(HttpServletRequest request) throws Exception {
		JSONArray configList = new JSONArray();
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			for (String id : ADMIN_SETTINGS) {
				configList.put(constructConfig(id, "/app#/admin/" + id, id));
			}
		}
		return new JSONObject().put("admin_settings", configList);
	}

	/**
	 * Saves how solutions are shared (GlobalConfig KnowledgeBase / SolutionPermission: "usergroup", the
	 * default, or "topicgroup"); switching from user groups to topic groups runs switchUserGroupToTopicGroup.
	 */
	public void saveSolutionPermission(String permission) throws Exception {
		GlobalConfigUtil config = GlobalConfigUtil.getInstance();
		if ("topicgroup".equals(permission) && !permission.equals(config.getGlobalConfigValue("SolutionPermission", "KnowledgeBase"))) {
			switchUserGroupToTopicGroup();
		}
		config.setGlobalConfigValue("SolutionPermission", "KnowledgeBase", permission);
	}

	/** Drops what solutions kept for the user-group sharing. */
	public void switchUserGroupToTopicGroup() throws Exception {
	}

	protected String constructConfig(String configName, String configUrl, String id) throws Exception {
		return constructConfig(configName, configUrl, id, null);
	}

	/** The entry of one setting in the list: its id. */
	protected String constructConfig(String configName, String configUrl, String id, String addOn) throws Exception {
		return id;
	}
}
