/*
 * Each work order hook maps the work order to its site and the site to its account. It passes that
 * account, with this class name and the current user id, to AccountUtil.setDetailsInThreadLocal
 * before calling the superclass. The hooks handle failure in different ways.
 * isMenuAllowedForAccount compares an account with the one held in AccountThreadLocal.
 */
package com.calvodex.servicedesk.actionplugin.workorder;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.HashMap;

import org.json.JSONObject;

public class MSPWorkorderActionExecutor extends WorkorderActionExecutor{

	public MSPWorkorderActionExecutor(String moduleName) throws Exception {
		super(moduleName);
	}

	@Override
	public void handleReturnOperation(Long wkoid, JSONObject map, ExecutorData executorData) { 
		try {
			Long accId = AccountUtil.getInstance().getAccountForSite(MSPDeskUtil.getInstance().getSiteForWorkOrder(wkoid));
			AccountUtil.getInstance().setDetailsInThreadLocal(null, Long.toString(accId), MSPWorkorderActionExecutor.class.getName(), null, ServiceDeskUtil.getInstance().getUserId());
			// The superclass call sits inside the try, so if the site or account lookup fails, the
			// return operation is skipped and only the stack trace is printed.
			super.handleReturnOperation(wkoid,map,executorData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public JSONObject fetchEntityAsJSON(Long entityId, HashMap addtionalReq) {
		JSONObject jsonObject = null;
		try {
			Long accId = AccountUtil.getInstance().getAccountForSite(MSPDeskUtil.getInstance().getSiteForWorkOrder(entityId));
			AccountUtil.getInstance().setDetailsInThreadLocal(null, Long.toString(accId), MSPWorkorderActionExecutor.class.getName(), null, ServiceDeskUtil.getInstance().getUserId());
			// On any failure, including one in the superclass, the method returns null instead of
			// throwing.
			jsonObject = super.fetchEntityAsJSON(entityId, addtionalReq);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	@Override
	protected JSONObject fetchOldDataObjectAsJSON(DataObject oldWODO, String requestID) {
		try {
			Long accId = AccountUtil.getInstance().getAccountForSite(MSPDeskUtil.getInstance().getSiteForWorkOrder(Long.parseLong(requestID)));
			AccountUtil.getInstance().setDetailsInThreadLocal(null, Long.toString(accId), MSPWorkorderActionExecutor.class.getName(), null, ServiceDeskUtil.getInstance().getUserId());
		}catch(Exception e) {
			e.printStackTrace();
		}
		// This call is outside the try, so the superclass runs even when the account lookup
		// failed.
		return super.fetchOldDataObjectAsJSON(oldWODO, requestID);
	}
	
	@Override
	public void handlePreInvokeAction(Long wkoid, ExecutorData executorData) {
		try { 
			Long accId = AccountUtil.getInstance().getAccountForSite(MSPDeskUtil.getInstance().getSiteForWorkOrder(wkoid));
			AccountUtil.getInstance().setDetailsInThreadLocal(null, Long.toString(accId), MSPWorkorderActionExecutor.class.getName(), null, ServiceDeskUtil.getInstance().getUserId());
			super.handlePreInvokeAction(wkoid, executorData);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean isMenuAllowedForAccount(Long accountId) throws Exception{
		// A null account id is allowed for every thread. Otherwise the id must equal the one
		// AccountThreadLocal holds: 5 passes only when the thread holds 5.
		return (accountId == null || accountId.equals(AccountThreadLocal.getAccountId()));
	}
}
