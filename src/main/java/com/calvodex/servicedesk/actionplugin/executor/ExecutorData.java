package com.calvodex.servicedesk.actionplugin.executor;

import org.json.JSONObject;

/** One run of an action (a custom menu or trigger) on a module's record. */
public class ExecutorData {

	public final String module;
	public final JSONObject action;

	public ExecutorData(String module, JSONObject action) {
		this.module = module;
		this.action = action;
	}
}
