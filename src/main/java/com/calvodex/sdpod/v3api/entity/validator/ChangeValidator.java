package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Checks of changes before they are written. */
public class ChangeValidator extends DefaultEntityValidator {

	public ChangeValidator(Entity entity) throws Exception {
		super(entity);
	}
}
