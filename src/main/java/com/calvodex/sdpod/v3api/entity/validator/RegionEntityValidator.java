/*
 * Regions are checked by the inherited DefaultEntityValidator steps alone, with no overrides.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

public class RegionEntityValidator extends DefaultEntityValidator {

	public RegionEntityValidator(Entity entity) {
		super(entity);
	}
}
