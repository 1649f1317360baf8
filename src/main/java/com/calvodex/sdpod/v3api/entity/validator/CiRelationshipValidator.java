package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Checks of relationships between configuration items before they are written. */
public class CiRelationshipValidator extends DefaultEntityValidator {

	public CiRelationshipValidator(Entity entity) throws Exception {
		super(entity);
	}
}
