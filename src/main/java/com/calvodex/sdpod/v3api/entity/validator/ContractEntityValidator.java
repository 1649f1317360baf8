/*
 * Checks the record as it will be written, and throws on the first rule that fails.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.FieldTypes;

import java.util.Map;

import org.json.JSONObject;

/**
 * A contract may not end before it starts (4001 on active_till), nor be its own parent (4001 on
 * parent_contract).
 */
public class ContractEntityValidator extends DefaultEntityValidator {

	public ContractEntityValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// FieldTypes accepts either a {"value": ms} object or a plain number, and throws 4001 on
		// that field for anything else.
		Long from = (Long) FieldTypes.valueOf(entity.getFieldByName("active_from"), currentBean.opt("active_from"));
		Long till = (Long) FieldTypes.valueOf(entity.getFieldByName("active_till"), currentBean.opt("active_till"));
		// The check is skipped when either date is missing, and equal dates pass.
		if (from != null && till != null && till < from) {
			throw new SDPAPIException(4001, "active_till");
		}
		JSONObject parent = currentBean.optJSONObject("parent_contract");
		// The ids are compared as text, so a numeric id matches the same id given as a string; a
		// record without an id skips this check.
		if (parent != null && currentBean.getId() != null && currentBean.getId().toString().equals(parent.opt("id").toString())) {
			throw new SDPAPIException(4001, "parent_contract");
		}
		return true;
	}
}
