/*
 * Site IP mappings get only the inherited steps, with no method overridden.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

public class SiteIPMappingValidator extends DefaultEntityValidator {

	public SiteIPMappingValidator(Entity entity) {
		super(entity);
	}
}
