/*
 * Gives the script module an executor whose hooks do nothing: the return and pre-invoke handlers
 * return at once, and the menu, entity, old-data and diff lookups all return null, so callers must
 * cope with null results.
 */
package com.calvodex.servicedesk.actionplugin.script;

import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPScriptActionExecutor extends ActionExecutor {
	
	private static Logger logger = Logger.getLogger(MSPScriptActionExecutor.class.getName());

	public MSPScriptActionExecutor(String moduleName) {
		super(moduleName);
	}
	 
	/**
	 * Both handlers ignore their arguments, including executorData, and change no state.
	 */
	@Override
	public void handleReturnOperation(Long linkId, JSONObject map, ExecutorData executorData) {
		return;
	}
	
	@Override
	public void handlePreInvokeAction(Long linkId, ExecutorData executorData) {
		return;
	}
	
	@Override
	public JSONObject getAllowedMenus(HashMap additionalParams)
	{
		return null;
	}
	
	public JSONObject fetchEntityAsJSON(Long linkId, HashMap additionalParams) {
		return null;
	}
	
	@Override
	public JSONObject fetchOldDataObjectAsJSON(DataObject oldDO,String id) {
		return null;
	}
	
	@Override
	public JSONObject getDiffJSONObject(JSONObject oldJSONObject, JSONObject newJSONObject) {
		return null;
	}
}
