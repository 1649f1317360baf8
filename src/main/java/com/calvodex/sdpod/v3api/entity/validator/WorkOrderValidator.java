/*
 * Requests are checked by the inherited steps alone, with no override of validate or preProcess.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Validator of requests.
 */
public class WorkOrderValidator extends DefaultEntityValidator {

	public WorkOrderValidator(Entity entity) {
		super(entity);
	}
}
