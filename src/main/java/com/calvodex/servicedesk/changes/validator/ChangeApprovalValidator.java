package com.calvodex.servicedesk.changes.validator;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;

/** Checks of a change approval before it is written. */
public class ChangeApprovalValidator extends DefaultEntityValidator {

	protected ChangeApprovalValidator() {
		super(Entity.getByName("change_approval"));
	}
}
