/*
 * Runs the request (work order) validation on request maintenance beans. The old and new
 * maintenance beans are each turned into request beans, validated and preprocessed by
 * MSPWorkOrderValidationUtil, and the new result is merged back before the parent validation runs.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.RequestMaintenance;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.workorder.util.MSPWorkOrderValidationUtil;

public class MSPRequestMaintenanceValidator extends RequestMaintenanceValidator {

	public MSPRequestMaintenanceValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		RequestMaintenance oldPmtBean = (RequestMaintenance)oldBean ;
		RequestMaintenance pmtBean = (RequestMaintenance)newBean;
		
		WorkOrder newWorkOrderBean =(WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"), pmtBean);
		// The old bean is converted too, so the utility can compare old and new request values.
		WorkOrder oldWorkOrderBean =(WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"), oldPmtBean);
		MSPWorkOrderValidationUtil.getInstance().validateAndPreProcess(oldWorkOrderBean, newWorkOrderBean);
		// Copies changes made by the utility back into the maintenance bean; it must precede the
		// parent call so the parent sees them.
		pmtBean.merge(newWorkOrderBean);
		super.validateAndPreProcess(oldBean, newBean);
	}
	
	/**
	 * Pre-database checks are delegated to the same work order utility used above.
	 */
	protected void performOtherValidations(APIRequest apiRequest, WorkOrder oldWorkOrderBean, WorkOrder newWorkOrderBean) throws Exception {
		MSPWorkOrderValidationUtil.getInstance().preDBInputValidations(apiRequest, oldWorkOrderBean, newWorkOrderBean);
	}
}
