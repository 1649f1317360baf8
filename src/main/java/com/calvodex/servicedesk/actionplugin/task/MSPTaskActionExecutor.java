/*
 * Mirrors the project executor for tasks. Each overridden hook asks MSPDeskUtil for the task's
 * account and hands it, with this class name and the current user id, to
 * AccountUtil.setDetailsInThreadLocal. It then calls the superclass on the same thread.
 */
package com.calvodex.servicedesk.actionplugin.task;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;

import java.util.HashMap;

import org.json.JSONObject;

public class MSPTaskActionExecutor extends TaskActionExecutor {

    public MSPTaskActionExecutor(String moduleName) {
        super(moduleName);
    }

    public void setTaskAccountInThreadLocal(Long taskId) {
        try {
            // A lookup failure is printed and swallowed, as is a null account id that fails to
            // unbox in Long.toString, so the superclass hook still runs.
            Long accId = MSPDeskUtil.getInstance().getTaskAccountId(taskId);
            AccountUtil.getInstance().setDetailsInThreadLocal(null, Long.toString(accId), MSPTaskActionExecutor.class.getName(), null, ServiceDeskUtil.getInstance().getUserId());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleReturnOperation(Long taskId, JSONObject queryMap,ExecutorData executorData) {
        setTaskAccountInThreadLocal(taskId);
        super.handleReturnOperation(taskId, queryMap,executorData);
    }
    
    @Override
    public JSONObject fetchEntityAsJSON(Long taskId, HashMap additionalParams){
    	setTaskAccountInThreadLocal(taskId);
    	return super.fetchEntityAsJSON(taskId, additionalParams);
    }
    
    @Override
    public void handlePreInvokeAction(Long taskId, ExecutorData executorData){
    	setTaskAccountInThreadLocal(taskId);
    	super.handlePreInvokeAction(taskId, executorData);
    }
    
    @Override
    protected JSONObject fetchOldDataObjectAsJSON(DataObject oldDO, String taskId) {
    	// Parsing happens before the helper's try block, so a task id that is not a number throws
    	// NumberFormatException out of this method.
    	setTaskAccountInThreadLocal(Long.parseLong(taskId)); 
    	return super.fetchOldDataObjectAsJSON(oldDO, taskId);
    }
}
