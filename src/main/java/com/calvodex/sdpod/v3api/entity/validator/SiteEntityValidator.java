/*
 * Sites are checked by the inherited mandatory, validate, unique and preProcess steps only.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

public class SiteEntityValidator extends DefaultEntityValidator {

	public SiteEntityValidator(Entity entity) {
		super(entity);
	}
}
