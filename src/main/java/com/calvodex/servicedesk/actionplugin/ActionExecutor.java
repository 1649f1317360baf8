package com.calvodex.servicedesk.actionplugin;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import java.util.HashMap;
import org.json.JSONObject;

/** Runs actions (custom menus and triggers) on the records of a module; a module's executor is registered as "ActionExecutor.<module>". */
public abstract class ActionExecutor {

	protected String moduleName;

	public ActionExecutor(String moduleName) {
		this.moduleName = moduleName;
	}

	public static ActionExecutor getExecutor(String module) {
		return (ActionExecutor) ServiceDeskUtil.getUtilClassInstance("ActionExecutor." + module, module);
	}

	/** Runs the action on the record: {"<module>": the record as the action gets it, "action": the action}. */
	public JSONObject invokeAction(Long entityId, JSONObject action) {
		ExecutorData data = new ExecutorData(moduleName, action);
		handlePreInvokeAction(entityId, data);
		JSONObject entity = fetchEntityAsJSON(entityId, new HashMap());
		JSONObject result = new JSONObject().put(moduleName, entity == null ? JSONObject.NULL : entity).put("action", action);
		handleReturnOperation(entityId, result, data);
		return result;
	}

	public void handlePreInvokeAction(Long entityId, ExecutorData executorData) {
	}

	public void handleReturnOperation(Long entityId, JSONObject map, ExecutorData executorData) {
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
