/*
 * Validates account advisory input after the parent checks. An added advisory must carry a
 * non-blank advisory_message, and an update is checked only if it changes that message. The
 * show_to_requester attribute is dropped from the input whenever the requesters-advisory feature
 * is off.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.Map;

public class AccountAdvisoryValidator extends DefaultEntityValidator{

    public AccountAdvisoryValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        super.validateAndPreProcess(oldBean, newBean);
        APIRequest apiRequest = APIContext.getAPIRequest();
        String advisoryMessage = "";
        boolean validateAdvisoryMessage = false;
        if(apiRequest.operation == EntityOperation.ADD ) {
            // A missing message on add is rejected with code 4012, separately from the blank check
            // below.
            if (!newBean.has("advisory_message")) {
                throw new SDPAPIException("sdp.api.validation.mandatory.notfound", new Object[]{"advisory_message"}, 4012, "advisory_message");
            }
            advisoryMessage = newBean.getString("advisory_message");
            validateAdvisoryMessage = true;
        }else if(apiRequest.operation == EntityOperation.UPDATE ) {
            // Updates that leave advisory_message unchanged skip the blank check entirely.
            Map<String,FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
            if(diff.containsKey("advisory_message")){
                advisoryMessage = newBean.getString("advisory_message");
                validateAdvisoryMessage = true;
            }
        }
        // Whitespace-only text counts as blank and is rejected with code 4001.
        if(validateAdvisoryMessage && "".equals(advisoryMessage.trim())){
            throw new SDPAPIException("sdp.msp.account.advisory.empty", 4001, "advisory_message");
        }
        // Runs for every operation, so with the feature off the field is silently stripped rather
        // than rejected.
        if( !FeatureConfigurator.IS_REQUESTERS_ADVISORY_ENABLED
                && newBean.has("show_to_requester")) {
            newBean.remove("show_to_requester");
        }
    }
}
