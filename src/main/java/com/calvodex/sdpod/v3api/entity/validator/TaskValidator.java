package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

/**
 * Tasks: associated_entity is general, request, project or milestone, and a task of one of the
 * last three names it. Without associated_entity it is the one named, else general.
 */
public class TaskValidator extends DefaultEntityValidator {

	private static final String[] ASSOCIATIONS = {"request", "project", "milestone"};

	public TaskValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		if (currentBean.isNull("associated_entity")) {
			String association = "general";
			for (String name : ASSOCIATIONS) {
				if (entity.getFieldByName(name) != null && currentBean.optJSONObject(name) != null) {
					association = name;
				}
			}
			currentBean.put("associated_entity", association);
		}
		String association = currentBean.getString("associated_entity");
		if (!"general".equals(association) && (entity.getFieldByName(association) == null || currentBean.optJSONObject(association) == null)) {
			throw new SDPAPIException(4001, "associated_entity");
		}
		return true;
	}
}
