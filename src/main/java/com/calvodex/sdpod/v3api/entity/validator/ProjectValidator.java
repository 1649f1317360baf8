package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Projects: the checks of the entity definition (title mandatory, references allowed).
 */
public class ProjectValidator extends DefaultEntityValidator {

	public ProjectValidator(Entity entity) {
		super(entity);
	}
}
