/*
 * Solutions are checked by the inherited steps alone, since no method is overridden here.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Validator of solutions. */
public class SolutionValidator extends DefaultEntityValidator {

	public SolutionValidator(Entity entity) {
		super(entity);
	}
}
