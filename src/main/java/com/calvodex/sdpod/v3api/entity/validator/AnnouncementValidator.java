/*
 * Adds no checks of its own; every check comes from DefaultEntityValidator.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Validator of announcements. */
public class AnnouncementValidator extends DefaultEntityValidator {

	public AnnouncementValidator(Entity entity) {
		super(entity);
	}
}
