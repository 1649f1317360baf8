package com.calvodex.servicedesk.actionplugin.task;

import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.project.ProjectActionExecutor;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Actions on tasks.
 */
public class TaskActionExecutor extends ActionExecutor {

	public TaskActionExecutor(String moduleName) {
		super(moduleName);
	}

	/** The task as the v3 API gives it to the current user, or null. */
	public JSONObject fetchEntityAsJSON(Long taskId, HashMap additionalParams) {
		return ProjectActionExecutor.fetchThroughAPI("task", taskId);
	}

	protected JSONObject fetchOldDataObjectAsJSON(DataObject oldDO, String taskId) {
		return ProjectActionExecutor.rowAsJSON(oldDO.getFirstRow("TaskDetails"));
	}
}
