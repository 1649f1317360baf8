/*
 * Stores a user group's criteria array as text and parses it back into a JSONArray when replying;
 * other fields pass through the default transformer.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User groups: the criteria, a JSON array, are stored as its text.
 */
public class UserGroupTransformer extends DefaultEntityTransformer {

	public UserGroupTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public Object getValueToStore(Field field, Object jsonValue) throws Exception {
		// Null and JSON null criteria also take the default path, so only a present value is
		// checked.
		if (!"criteria".equals(field.getName()) || jsonValue == null || JSONObject.NULL.equals(jsonValue)) {
			return super.getValueToStore(field, jsonValue);
		}
		if (!(jsonValue instanceof JSONArray)) {
			throw new SDPAPIException(4001, "criteria");
		}
		return jsonValue.toString();
	}

	@Override
	public void putInJSONObject(EntityBeanObject jsonObj, Field field, Object value, ListInfo listInfo) throws Exception {
		// Stored text that is not a valid JSON array makes the JSONArray constructor throw.
		super.putInJSONObject(jsonObj, field, "criteria".equals(field.getName()) && value != null ? new JSONArray(value.toString()) : value, listInfo);
	}
}
