package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Checks of releases before they are written. */
public class ReleaseDetailValidator extends DefaultEntityValidator {

	public ReleaseDetailValidator(Entity entity) throws Exception {
		super(entity);
	}
}
