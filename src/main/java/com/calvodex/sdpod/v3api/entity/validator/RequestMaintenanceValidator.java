/*
 * Checks a scheduled request by rebuilding both its stored and its new form as request beans and
 * handing them to performOtherValidations, before the inherited validate decides the result.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.*;
import com.calvodex.sdpod.v3api.bean.*;
import com.calvodex.sdpod.v3api.entity.*;
import java.util.*;

/** A scheduled request is checked as the request it makes. */
public class RequestMaintenanceValidator extends DefaultEntityValidator {

	public RequestMaintenanceValidator(Entity entity) {
		super(entity);
	}

	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		Entity request = Entity.getByName("request");
		// The old form comes from apiRequest.authInfo, so that must be set before validate runs.
		performOtherValidations(apiRequest, (WorkOrder) EntityBeanObject.getNewBeanObject(request, apiRequest.authInfo.oldBean), (WorkOrder) EntityBeanObject.getNewBeanObject(request, currentBean));
		return super.validate(diff, currentBean, apiRequest);
	}

	/**
	 * Empty here, and it returns nothing, so a rejection from it can only be an exception.
	 */
	protected void performOtherValidations(APIRequest apiRequest, WorkOrder oldWorkOrderBean, WorkOrder newWorkOrderBean) throws Exception {
	}
}
