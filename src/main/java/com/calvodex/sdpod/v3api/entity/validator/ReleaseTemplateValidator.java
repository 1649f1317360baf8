package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Checks of release templates before they are written. */
public class ReleaseTemplateValidator extends DefaultEntityValidator {

	public ReleaseTemplateValidator(Entity entity) throws Exception {
		super(entity);
	}
}
