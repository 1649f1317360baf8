package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;

import java.util.Map;
import org.json.JSONObject;

/**
 * Shapes an entity's records between the stored and the JSON form: putInJSONObject for each field
 * read, getValueToStore for each field written, transformEntityJSON for each record replied.
 */
public class EntityTransformer {

	protected Entity entity;

	public EntityTransformer(Entity entity) {
		this.entity = entity;
	}

	/** Shapes a record replied; the handler then keeps only the list_info's fields_required (and id). */
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
	}

	public void putInJSONObject(EntityBeanObject jsonObj, Field field, Object value, ListInfo listInfo) throws Exception {
		jsonObj.put(field.getName(), value == null ? JSONObject.NULL : value);
	}

	public Object getValueToStore(Field field, Object jsonValue) throws Exception {
		return FieldTypes.valueOf(field, jsonValue);
	}
}
