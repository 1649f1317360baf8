/*
 * Runs the MSP work order checks and preprocessing from MSPWorkOrderValidationUtil on the old and
 * new beans, then the base work order validator's; because the MSP step goes first, the base class
 * sees any changes it makes to the beans.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.workorder.util.MSPWorkOrderValidationUtil;

import java.util.logging.Logger;

public class MSPWorkOrderValidator extends WorkOrderValidator {
    private static final Logger LOGGER = Logger.getLogger(MSPWorkOrderValidator.class .getName());

    public MSPWorkOrderValidator(Entity entity) {
        super(entity);
    }


    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        MSPWorkOrderValidationUtil.getInstance().validateAndPreProcess(oldBean, newBean);
        super.validateAndPreProcess(oldBean, newBean);
    }
}
