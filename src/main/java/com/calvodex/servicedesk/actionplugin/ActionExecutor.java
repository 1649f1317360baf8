package com.calvodex.servicedesk.actionplugin;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;
import org.json.JSONObject;

/** Runs actions (custom menus and triggers) on the records of a module; a module's executor is registered as "ActionExecutor.<module>". */
public abstract class ActionExecutor {

	private static Logger logger = Logger.getLogger(ActionExecutor.class.getName());

	protected String moduleName;

	public ActionExecutor(String moduleName) {
		this.moduleName = moduleName;
	}

	public static ActionExecutor getExecutor(String module) {
		return (ActionExecutor) ServiceDeskUtil.getUtilClassInstance("ActionExecutor." + module, module);
	}

	/**
	 * Runs the action on the record: {"<module>": the record as the action gets it, "action": the action};
	 * null when the action's account ("accountid") is not allowed in the record's context.
	 */
	public JSONObject invokeAction(Long entityId, JSONObject action) throws Exception {
		ExecutorData data = new ExecutorData(moduleName, action);
		handlePreInvokeAction(entityId, data);
		if (!isMenuAllowedForAccount(action.has("accountid") ? action.getLong("accountid") : null)) {
			return null;
		}
		JSONObject entity = fetchEntityAsJSON(entityId, new HashMap());
		JSONObject result = new JSONObject().put(moduleName, entity == null ? JSONObject.NULL : entity).put("action", action);
		handleReturnOperation(entityId, result, data);
		logger.info("Action run on " + moduleName + " " + entityId + ": " + action);
		return result;
	}

	/** Runs the custom menu (id) on the record; 4007 for an unknown menu or record, 4002 when the menu is not allowed there. */
	public JSONObject invokeMenu(Long entityId, String menuId) throws Exception {
		RequestActionExecutionUtil util = (RequestActionExecutionUtil) ServiceDeskUtil.getUtilClassInstance("REQUEST_ACTION_EXECUTION_UTIL", null);
		for (Object menu : util.getAllMenuDetails().getJSONArray("menus")) {
			if (String.valueOf(((JSONObject) menu).get("id")).equals(menuId)) {
				JSONObject result = invokeAction(entityId, (JSONObject) menu);
				if (result == null) {
					throw new SDPAPIException(4002);
				}
				return result;
			}
		}
		throw new SDPAPIException(4007);
	}

	/** Runs the triggers (RuleDefinition rows) on the record after its add, or its update (oldDO given): then each also gets the old values and the difference. */
	public void invokeTriggers(Long entityId, DataObject triggers, DataObject oldDO, DataObject newDO) throws Exception {
		if (triggers == null || triggers.isEmpty()) {
			return;
		}
		JSONObject old = oldDO == null ? null : fetchOldDataObjectAsJSON(oldDO, entityId.toString());
		JSONObject diff = old == null ? null : getDiffJSONObject(old, fetchOldDataObjectAsJSON(newDO, entityId.toString()));
		for (Iterator<Row> it = triggers.getRows("RuleDefinition"); it.hasNext();) {
			Row rule = it.next();
			JSONObject action = new JSONObject().put("id", rule.get("RULEID")).put("name", rule.get("NAME"));
			invokeAction(entityId, old == null ? action : action.put("old", old).put("diff", diff));
		}
	}

	public void handlePreInvokeAction(Long entityId, ExecutorData executorData) {
	}

	public void handleReturnOperation(Long entityId, JSONObject map, ExecutorData executorData) {
	}

	/** Whether an action of the account (null: of every account) may run in the current context. */
	public boolean isMenuAllowedForAccount(Long accountId) throws Exception {
		return true;
	}

	/** The menus offered on the module's records: {"menus": [...]}. */
	public JSONObject getAllowedMenus(HashMap additionalParams) {
		return new JSONObject();
	}

	public abstract JSONObject fetchEntityAsJSON(Long entityId, HashMap additionalParams);

	protected abstract JSONObject fetchOldDataObjectAsJSON(DataObject oldDO, String entityId);

	/** The keys whose values differ: {key: {"old": …, "new": …}}. */
	public JSONObject getDiffJSONObject(JSONObject oldJSONObject, JSONObject newJSONObject) {
		JSONObject diff = new JSONObject();
		for (String key : newJSONObject.keySet()) {
			if (!String.valueOf(oldJSONObject.opt(key)).equals(String.valueOf(newJSONObject.opt(key)))) {
				diff.put(key, new JSONObject().put("old", oldJSONObject.opt(key)).put("new", newJSONObject.get(key)));
			}
		}
		return diff;
	}
}
