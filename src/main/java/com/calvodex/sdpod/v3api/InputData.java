package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/** The input_data of a request: {"<entity>": {...}}, "list_info", "ids" (bulk) and "context". */
public class InputData {

	private JSONObject inputJSON;
	private Entity entity;
	private Long entityId;
	private EntityBeanObject currentBean;
	public ListInfo listInfoObj;

	public InputData(JSONObject inputJSON, Entity entity, Long entityId) {
		this.inputJSON = inputJSON == null ? new JSONObject() : inputJSON;
		this.entity = entity;
		this.entityId = entityId;
		if (this.inputJSON.has("list_info")) {
			listInfoObj = new ListInfo(this.inputJSON.optJSONObject("list_info"));
		}
	}

	public JSONObject getInputJSON() {
		return inputJSON;
	}

	public ListInfo getListInfo() {
		return listInfoObj;
	}

	public String getContextParam() {
		return inputJSON.optString("context", null);
	}

	/** The bean being added or updated; before the handler sets it, the bean of the entity's input. */
	public EntityBeanObject getCurrentBeanObject() {
		if (currentBean == null && entity != null && inputJSON.optJSONObject(entity.getName()) != null) {
			currentBean = EntityBeanUtil.toBean(entity, inputJSON.getJSONObject(entity.getName()));
		}
		return currentBean;
	}

	public void setCurrentBeanObject(EntityBeanObject bean) {
		currentBean = bean;
	}

	public Long getCurrentEntityID() {
		return entityId;
	}

	public void setCurrentEntityID(Long entityId) {
		this.entityId = entityId;
	}

	/** The ids of a bulk operation, or null. */
	public Long[] getEntityIDs() {
		JSONArray ids = inputJSON.optJSONArray("ids");
		if (ids == null) {
			return null;
		}
		Long[] result = new Long[ids.length()];
		for (int i = 0; i < result.length; i++) {
			result[i] = Long.valueOf(ids.get(i).toString());
		}
		return result;
	}
}
