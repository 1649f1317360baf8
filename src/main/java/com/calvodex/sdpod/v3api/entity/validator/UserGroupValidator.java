package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Checks a user group before it is written.
 */
public class UserGroupValidator extends DefaultEntityValidator {

	public UserGroupValidator(Entity entity) {
		super(entity);
	}
}
