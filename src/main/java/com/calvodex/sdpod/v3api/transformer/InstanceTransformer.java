/*
 * Replies with the fields of CMDB instances. Static fields go through the default transformer,
 * while dynamic fields are gathered into a single cm_fields object. A department reference is
 * first given its site's id and name.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

/**
 * CMDB instances: their own (dynamic) fields are replied under "cm_fields"; a department there
 * comes with its site.
 */
public class InstanceTransformer extends DefaultEntityTransformer {

	public InstanceTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void putInJSONObject(EntityBeanObject jsonObj, Field field, Object value, ListInfo listInfo) throws Exception {
		if (!field.isDynamicField()) {
			super.putInJSONObject(jsonObj, field, value, listInfo);
			return;
		}
		// The site is looked up in DepartmentDefinition by the department's id and added to the
		// same value object; a department without a site row is left unchanged.
		if (value instanceof JSONObject && field.getRefEntity() != null && "department".equals(field.getRefEntity().getName())) {
			Object siteId = DBUtilities.getInstance().getResultObject("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), ((JSONObject) value).get("id"), QueryConstants.EQUAL), "SITEID");
			if (siteId != null) {
				((JSONObject) value).put("site", new JSONObject().put("id", siteId.toString()).put("name", ServiceDeskUtil.getInstance().getSiteName(Long.valueOf(siteId.toString()))));
			}
		}
		JSONObject cmFields = jsonObj.optJSONObject("cm_fields");
		// Created for the first dynamic field and reused for the rest of the record.
		if (cmFields == null) {
			cmFields = new JSONObject();
			jsonObj.put("cm_fields", cmFields);
		}
		// JSONObject.NULL keeps the key present, since org.json drops a key that is put with null.
		cmFields.put(field.getName(), value == null ? JSONObject.NULL : value);
	}
}
