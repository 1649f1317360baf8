/*
 * Marks the request thread with a "global_add" entry in MDHThreadLocal before field and options
 * authorization whenever MDHSettings reports no MDH setup, and clears that entry in the matching
 * post-DB hooks. The authorization override must run before its post-DB counterpart so the entry
 * is set for the inherited logic and removed afterwards. Every method delegates to DefaultUDFAgent
 * after touching the thread-local.
 */
package com.calvodex.servicedesk.additionalfields;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

public class AccountUDFAgent extends DefaultUDFAgent {

    public AccountUDFAgent(String moduleName) {
        super(moduleName);
    }

    public void fieldsAuthorization(AuthInfo authInfo, EntityBeanObject eBeanObj, APIRequest request) throws Exception {
        if (!MDHSettings.getInstance().isMDHSetup()) {
            // The value is the string "true". It is set before calling super so the inherited
            // authorization already sees it on this thread.
            MDHThreadLocal.setAdditionalInfo("global_add", String.valueOf(Boolean.TRUE));
        }
        super.fieldsAuthorization(authInfo, eBeanObj, request);
    }

    public void optionsAuthorization(AuthInfo authInfo, EntityBeanObject eBeanObj, APIRequest request) throws Exception {
        if (!MDHSettings.getInstance().isMDHSetup()) {
            MDHThreadLocal.setAdditionalInfo("global_add", String.valueOf(Boolean.TRUE));
        }
        super.optionsAuthorization(authInfo, eBeanObj, request);
    }

    public void fieldsPostDBOperations(EntityEvent eEvent) {
        // Removal is unconditional, even when authorization never set the entry, so the thread
        // carries nothing into later work.
        MDHThreadLocal.removeAdditionalInfo("global_add");
        super.fieldsPostDBOperations(eEvent);
    }

    public void optionsPostDBOperations(EntityEvent eEvent) {
        MDHThreadLocal.removeAdditionalInfo("global_add");
        super.optionsPostDBOperations(eEvent);
    }
}
