/*
 * Rejects a region bean that carries any role_associations entries, then runs the parent
 * validation.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

public class MSPRegionEntityValidator extends RegionEntityValidator {

	public MSPRegionEntityValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)
			throws Exception {

		// A missing key or an empty array passes. One or more entries throw 4001 before the parent
		// validation runs.
		if (currentBean.has("role_associations") && currentBean.getJSONArray("role_associations").length() > 0) {
			throw new SDPAPIException(4001, "role_associations");
		}

		return super.validate(diff, currentBean, apiRequest);
	}
}
