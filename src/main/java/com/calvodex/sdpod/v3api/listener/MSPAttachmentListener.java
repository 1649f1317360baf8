/*
 * Marks newly saved attachments as global attachments of their account or subaccount, after the
 * parent attachment listener has run. The owning entity comes from the parent request for
 * sub-requests and from the navigation info otherwise. isGlobalAttachment then decides from the
 * license, the MDH setup, a thread-local flag or a per-request id list.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.asset.util.MSPAssetAttachmentUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MSPMDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPAttachmentListener extends AttachmentListener {

    private static Logger logger = Logger.getLogger(MSPAttachmentListener.class.getName());

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        super.afterDBEvent(event);

        try {
            // Any exception while marking is logged at INFO and swallowed, so it does not fail the
            // attachment save.
            if (event.getType().equals(EventType.ADD) || event.getType().equals(EventType.UPDATE)) {
                Entity parentEntity = null;
                APIRequest apiRequest = null;
                if (event.request.isSubRequest()) {
                    apiRequest = ((APIRequest.SubApiRequest) event.request).getParentRequest();
                    parentEntity = apiRequest.entity;
                } else {
                    apiRequest = event.request;
                    if (apiRequest.navigationInfo != null) {
                        parentEntity = apiRequest.navigationInfo.getParentEntity();
                    }
                }

                if (parentEntity != null) {
                    String parentEntityName = parentEntity.getName();
                    if (isGlobalAttachment(parentEntityName, apiRequest, event)) {
                        EntityBeanObject attObj = event.new_beanobj;
                        Long attId = attObj.getId();
                        // addAsGlobalAttachments takes a set, so the single new id is wrapped in
                        // one.
                        Set<Long> set = new HashSet<Long>(1);
                        set.add(attId);
                        MSPAssetAttachmentUtil.getInstance().addAsGlobalAttachments(parentEntityName, set);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error occurred while marking attachment as global : {0}", e);
        }
    }

    private Boolean isGlobalAttachment(String module, APIRequest apiRequest, EntityEvent event) throws Exception {
        // Other modules always give false. For accounts the order is: no SCP license gives false,
        // and no MDH setup gives true. Next, a thread-local addAsGlobalAttachment parsed as true
        // gives true. Last, the request's globalAttIdList decides by whether it holds the new id.
        // With neither flag nor list the result is false.
        if ("account".equalsIgnoreCase(module) || "subaccount".equalsIgnoreCase(module)) {
            if (!ServiceDeskUtil.isSCPLicense()) {
                return false;
            }
            if (!MSPMDHSettings.getInstance().isMDHSetup()) {
                return true;
            }

            if (MDHThreadLocal.getAdditionalInfo("addAsGlobalAttachment") != null) {
                // parseBoolean accepts only "true" in any case, so a value such as "yes" falls
                // through to the list check.
                Boolean addAsGlobalAttachment = Boolean.parseBoolean(MDHThreadLocal.getAdditionalInfo("addAsGlobalAttachment").toString());
                if (addAsGlobalAttachment) {
                    return true;
                }
            }

            if (apiRequest.getTransientValue("globalAttIdList") != null) {
                ArrayList<Long> globalAttIdList = (ArrayList<Long>) apiRequest.getTransientValue("globalAttIdList");
                Long attId = event.new_beanobj.getId();
                return globalAttIdList.contains(attId);
            }
        }
        return false;
    }

}
