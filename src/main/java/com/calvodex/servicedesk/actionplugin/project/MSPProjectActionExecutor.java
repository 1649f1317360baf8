/*
 * Overrides the project action executor so each hook first looks up the project's account and
 * passes it, with this class name and the current user id, to AccountUtil.setDetailsInThreadLocal.
 * It then calls the matching superclass method on the same thread, so that call always comes after
 * the account step.
 */
package com.calvodex.servicedesk.actionplugin.project;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.project.config.MSPProjectConfigUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class MSPProjectActionExecutor extends ProjectActionExecutor {

    public MSPProjectActionExecutor(String moduleName) {
        super(moduleName);
    }

    public void setProjectAccountInThreadLocal(Long projectId) {
        try {
            // Any failure is only printed, including a null account id failing to unbox in
            // Long.toString, so callers still go on to the superclass call.
            Long accId = MSPProjectConfigUtil.getInstance().getProjectAccountID(projectId);
            AccountUtil.getInstance().setDetailsInThreadLocal(null, Long.toString(accId), MSPProjectActionExecutor.class.getName(), null, ServiceDeskUtil.getInstance().getUserId());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleReturnOperation(Long projectId, JSONObject queryMap, ExecutorData executorData) {
        setProjectAccountInThreadLocal(projectId);
        super.handleReturnOperation(projectId, queryMap,executorData);
    }
    
    @Override
    public JSONObject fetchEntityAsJSON(Long projectId, HashMap additionalParams){
    	setProjectAccountInThreadLocal(projectId);
    	return super.fetchEntityAsJSON(projectId, additionalParams);
    }
    
    @Override
    public void handlePreInvokeAction(Long projectId, ExecutorData executorData){
    	setProjectAccountInThreadLocal(projectId);
    	super.handlePreInvokeAction(projectId, executorData);
    }
    
    @Override
    protected JSONObject fetchOldDataObjectAsJSON(DataObject oldDO, String projectId) {
    	// The id is parsed before the helper's try block, so a non-numeric id throws
    	// NumberFormatException before the superclass runs.
    	setProjectAccountInThreadLocal(Long.parseLong(projectId));
    	return super.fetchOldDataObjectAsJSON(oldDO, projectId);
    }
}
